/*
 * Holds one link packet's header fields and a 2000-byte little-endian body, and renders both as a
 * debug string. toString builds a lookup from command code to Command on its first call, then
 * appends every body byte as an index:value pair.
 */
package app.drone.command.link;

import android.util.SparseArray;

import app.billing.Util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DronePacket {
    public ByteBuffer buffer = ByteBuffer.allocate(2000)
            .order(ByteOrder.LITTLE_ENDIAN);
    public SparseArray<Command> commandNames;
    public byte flags;
    public int type;
    public int subtype;
    public int payloadLength;
    public short seq;
    public short cmd;
    public short crc;
    public boolean receive;

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder()
                .append("Seq ").append(seq)
                .append(" dir ").append(receive ? "receive" : "send")
                .append(" type ").append(type)
                .append(" subtype ").append(subtype)
                .append(" cmd ").append(cmd).append(":");

        // The lookup is built lazily and kept in the field, so later calls reuse it.
        if (commandNames == null) {
            commandNames = new SparseArray<>();
            for (Command value : Command.values()) {
                commandNames.put(value.commandCode, value);
            }
        }
        s.append(commandNames.get(cmd)).append(" payload ").append(payloadLength).append(": ");


        // A duplicate has its own position and limit, so dumping the bytes leaves the real
        // buffer's cursor untouched.
        ByteBuffer temp = buffer.duplicate();
        // A nonzero position means the buffer is still being written; flipping limits the dump to
        // the bytes written so far, e.g. 3 bytes give 0:… 1:… 2:….
        if (temp.position() != 0) {
            ((Buffer) temp).flip();
        }

        int i = 0;

        StringBuffer sb = new StringBuffer();
        while (temp.remaining() > 0) {
            int byteAdd = temp.get();
            // Masking turns a signed byte into 0 to 255, e.g. -1 prints as 255.
            byteAdd = byteAdd & 0xff;
            sb.append(Util.format("%d:%03d ", new Object[]{i, byteAdd}));
            i++;
        }
        s.append(sb.toString());

        return s.toString();
    }
}

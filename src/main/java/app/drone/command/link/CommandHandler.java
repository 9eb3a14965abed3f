/*
 * Builds framed control packets from a Command and an optional payload, numbers the sequenced ones
 * and hands each frame to the send thread. Payloads come from the data pool through
 * acquireDataBuffer and frames from the send pool; both pools hold 300-byte little-endian buffers.
 * Once the frame is built, sendCommand returns the payload buffer to its pool, and the frame
 * either goes to the send thread or back to its pool. All sequenced commands share the one counter
 * commandSeq.
 */
package app.drone.command.link;

import app.billing.Crc;
import app.billing.PooledByteBuffer;
import app.drone.TelloDrone;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class CommandHandler extends ConnectionHandler {

    public PooledByteBuffer sendPool;
    public PooledByteBuffer sendDataPool;

    public short commandSeq = 0;

    public CommandHandler(final TelloDrone controller) {
        super(controller);
        sendPool = PooledByteBuffer.create("Send Pool", 300, ByteOrder.LITTLE_ENDIAN);
        sendDataPool = PooledByteBuffer.create("Senddata Pool", 300, ByteOrder.LITTLE_ENDIAN);
    }

    public final void sendSingleByteCommand(Command command, byte data) {
        PooledByteBuffer buffer = acquireDataBuffer();
        buffer.buffer.put(data);
        // flip makes the single byte readable, so sendCommand sees remaining() == 1.
        buffer.buffer.flip();
        sendCommand(command, buffer);
    }

    public final void sendCommand(Command command, PooledByteBuffer data) {
        byte header = command.header;
        short seqCommand = command.commandCode;
        boolean requiresSeq = command.requiresAck;
        boolean cancellable = command.hasSeq;
        ByteBuffer dataBuffer = data == null ? null : data.buffer;
        PooledByteBuffer bigPacket = sendPool.acquire();
        ByteBuffer packet = bigPacket.buffer;
        packet.clear();
        packet.put((byte)0xcc);

        int dataLen = dataBuffer == null ? 0 : dataBuffer.remaining();
        // The length field is the whole frame size times 8: 11 fixed bytes (start byte, length 2,
        // crc8, header, command 2, sequence 2, crc16 2) plus the payload. One data byte gives (11
        // + 1) * 8 = 96.
        int fullLen = (11 + dataLen) * 8;

        packet.putShort((short)fullLen);
        // The header checksum is computed once the start byte and length are written, so it sits
        // at offset 3.
        byte crc8 = Crc.crc8(packet);
        packet.put(crc8);
        packet.put(header);
        packet.putShort(seqCommand);
        // The counter is incremented before it is written, so the first sequenced packet carries
        // 1.
        if(requiresSeq) {
            commandSeq++;
            packet.putShort(commandSeq);
            if(cancellable) {
                // sizeHint carries the sequence number so the send thread can resend and cancel
                // the packet, and flags is the number of sends left.
                bigPacket.sizeHint = commandSeq;
                bigPacket.flags = 5; // 5 times attempt to resend
            } else {
                // A zero sizeHint makes the send thread send the frame once and release it.
                bigPacket.sizeHint = 0;
                bigPacket.flags = 0;
            }
        } else {
            packet.putShort((short)0);
            bigPacket.sizeHint = 0;
            bigPacket.flags = 0;
        }

        if(dataBuffer != null) {
            packet.put(dataBuffer);
        }
        // The trailing checksum covers every byte written so far, payload included.
        short crc = Crc.crc16(packet);
        packet.putShort(crc);

        packet.flip();
        // Without a send thread the packet is not queued; its buffer goes back to its pool.
        if(sendThread != null) {
            sendThread.enqueue(bigPacket, 0);
        } else {
            bigPacket.pool.release(bigPacket);
        }
        // The payload was copied into the frame, so its buffer can go back to its pool here.
        if(data != null) {
            data.pool.release(data);
        }
    }

    public PooledByteBuffer acquireDataBuffer() {
        return sendDataPool.acquire();
    }

}

package app.media.codec;

import java.nio.ByteBuffer;

/**
 * One NAL unit of the drone's H.264 stream: its NAL type (88 marks a unit that lost a packet) and
 * its bytes from the start code on. The buffer belongs to a pool, so it is valid only during the
 * call that hands the packet on.
 */
public class NaluPacket {
    public final int type;
    public final ByteBuffer data;

    public NaluPacket(int type, ByteBuffer data) {
        this.type = type;
        this.data = data;
    }
}

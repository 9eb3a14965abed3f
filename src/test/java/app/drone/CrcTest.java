package app.drone;

import static org.junit.Assert.assertEquals;

import app.billing.Crc;

import java.nio.ByteBuffer;

import org.junit.Test;

/** The drone protocol's checksums, on a TAKEOFF packet as the drone expects it: cc 58 00 7c 68 54 00 e4 01 c2 16. */
public class CrcTest {
    @Test
    public void checksumsCoverTheBytesUpToThePosition() {
        ByteBuffer b = ByteBuffer.allocate(20);
        b.put(new byte[] {(byte) 0xcc, 0x58, 0x00});
        assertEquals((byte) 0x7c, Crc.crc8(b));
        b.put(new byte[] {0x7c, 0x68, 0x54, 0x00, (byte) 0xe4, 0x01});
        assertEquals((short) 0x16c2, Crc.crc16(b));
        assertEquals(9, b.position());
    }
}

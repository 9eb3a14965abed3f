package app.billing;

import java.nio.ByteBuffer;

/**
 * The drone protocol's checksums over a buffer's bytes from index 0 up to its position: CRC-8
 * (reflected polynomial 0x8C, initial value 0x77) and CRC-16 (reflected polynomial 0x8408,
 * initial value 0x3692). The buffer's position is left unchanged.
 */
public class Crc {
    public static byte crc8(ByteBuffer buffer) {
        int crc = 0x77;
        for (int i = 0; i < buffer.position(); i++) {
            crc ^= buffer.get(i) & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return (byte) crc;
    }

    public static short crc16(ByteBuffer buffer) {
        int crc = 0x3692;
        for (int i = 0; i < buffer.position(); i++) {
            crc ^= buffer.get(i) & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return (short) crc;
    }
}

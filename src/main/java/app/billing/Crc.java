package app.billing;

import java.nio.ByteBuffer;

/**
 * The drone protocol's checksums over a buffer's bytes from index 0 up to its position: CRC-8
 * (reflected polynomial 0x8C, initial value 0x77) and CRC-16 (reflected polynomial 0x8408,
 * initial value 0x3692). The buffer's position is left unchanged.
 */
public class Crc {
    public static byte crc8(ByteBuffer buffer) {
        return (byte) reflected(buffer, 0x77, 0x8C);
    }

    public static short crc16(ByteBuffer buffer) {
        return (short) reflected(buffer, 0x3692, 0x8408);
    }

    private static int reflected(ByteBuffer buffer, int crc, int polynomial) {
        for (int i = 0; i < buffer.position(); i++) {
            crc ^= buffer.get(i) & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ polynomial : crc >>> 1;
            }
        }
        return crc;
    }
}

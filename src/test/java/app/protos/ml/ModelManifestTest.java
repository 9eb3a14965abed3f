package app.protos.ml;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.google.android.gms.internal.firebase_ml.zzxc;

import org.junit.Test;

/** ModelManifest.parseFrom reads protobuf wire format and refuses malformed input. */
public class ModelManifestTest {

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void wellFormedBytesParse() {
        // varint 150, a 3-byte string, a fixed64, a fixed32 and a group holding a varint
        byte[] good = bytes(0x08, 0x96, 0x01, 0x12, 3, 'a', 'b', 'c', 0x19, 1, 2, 3, 4, 5, 6, 7, 8,
                0x25, 1, 2, 3, 4, 0x2B, 0x08, 0x01, 0x2C);
        assertNotNull(ModelManifest.parseFrom(good, null));
        assertNotNull(ModelManifest.parseFrom(new byte[0], null));
    }

    @Test
    public void malformedBytesThrow() {
        byte[][] bad = {
                bytes(0x12, 5, 'a'),         // length past the end
                bytes(0x08, 0x96),           // varint cut off
                bytes(0x0F, 0),              // wire type 7
                bytes(0x00, 1),              // field number 0
                bytes(0x2B, 0x08, 0x01),     // group never closed
                bytes(0x2B, 0x34),           // group closed by another field's end tag
                bytes(0x1D, 1, 2),           // fixed32 cut off
        };
        for (byte[] b : bad) {
            assertThrows(zzxc.class, () -> ModelManifest.parseFrom(b, null));
        }
    }
}

package app.billing;

import android.media.Image;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class YuvConverter {

    public static byte[] toNv21(Image image) {
        byte[] nv21;

        // Get the YUV data
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

        int rowStride = image.getPlanes()[0].getRowStride();

        int width = image.getWidth(), height = image.getHeight();
        int ySize = width*height;
        int uvSize = width*height/4;

        nv21 = new byte[ySize + uvSize*2];

        if (rowStride == width) { // likely
            // Copy whole plane from buffer to byte array
            yBuffer.get(nv21, 0, ySize);
        } else {
            // Take into account padding (end of row in buffer != end of row in image)

            // Do y copy
            int pos = 0;
            for (int row = 0; row < height; row++) {
                // Go to the start of the row in buffer, past the padding of earlier rows
                ((Buffer) yBuffer).position(row * rowStride);
                // Read data for one row of the image
                yBuffer.get(nv21, pos, width);
                // Advance position in output
                pos += width;
            }
        }

        rowStride = image.getPlanes()[2].getRowStride();
        int pixelStride = image.getPlanes()[2].getPixelStride();

        // Known common case: interleaved U/V with two byte wide pixel stride
        if (pixelStride == 2 && rowStride == width && uBuffer.get(0) == vBuffer.get(1)) {
            byte savePixel = vBuffer.get(1);
            vBuffer.put(1, (byte)0x00);
            if (uBuffer.get(0) == 0x00) {
                vBuffer.put(1, (byte)0xFF);
                if (uBuffer.get(0) == 0xFF) {
                    // We need to restore the V value and can safely use get(...)
                    vBuffer.put(1, savePixel);
                    // Do block copy of the interleaved VU data
                    vBuffer.get(nv21, ySize, uvSize);
                    return nv21;
                }
            }
            // We need to restore the V value
            vBuffer.put(1, savePixel);
        }

        // Do u/v copy
        int pos = ySize;
        for (int row = 0; row < height/2; row++) {
            for (int col = 0; col < width/2; col++) {
                int vuPos = col*pixelStride + row*rowStride;
                nv21[pos++] = vBuffer.get(vuPos);
                nv21[pos++] = uBuffer.get(vuPos);
            }
        }

        return nv21;
    }
}

/*
 * Base class for TFLite detectors. The constructor chooses a thread count or a delegate from
 * Device, memory-maps the model from app assets into an Interpreter, and allocates one input
 * buffer sized width by height by 3 channels. preprocess fills that buffer from a bitmap, either
 * as raw bytes or as mean/std-normalized floats, and returns it as the single input. Subclasses
 * supply the outputs map and implement recognizeImage. describeTensor formats a tensor's index,
 * name, type, shape, byte size and element count as text.
 */
package app.detection.tflite;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;

import app.tracking.tester.DetectionSorter;
import app.tracking.tester.Region;

import com.aldero.mimevex.MimeVexApp;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;
import org.tensorflow.lite.gpu.GpuDelegate;
import org.tensorflow.lite.nnapi.NnApiDelegate;

public abstract class TfLiteDetector extends DetectionSorter {
    public int width, height;
    public float imageMean, imageStd;
    public Device device;
    public Interpreter interpreter;
    public boolean isQuantized = false;
    
    // Preallocated buffers for storing image data in.
    public int[] intValues;
    
    // imgData is input to the interpreter and is pre-allocated for the Interpreter.
    public ByteBuffer imgData;

    /**
     * Keyed by output tensor index; subclasses fill it and pass it to the interpreter.
     */
    public Map<Integer, Object> outputs;

    public enum Device {
        CPU_1,
        CPU_2,
        CPU_3,
        GPU,
        NNAPI;
    }

    public TfLiteDetector(String path, boolean isQuantized, int imageWidth, int imageHeight, float mean, float std, Device device) throws IOException {

        this.device = device;
        this.width = imageWidth;
        this.height = imageHeight;
        this.imageMean = mean;
        this.imageStd = std;
        Interpreter.Options options = new Interpreter.Options();
        // The CPU entries only set the thread count, while GPU and NNAPI add a delegate and leave
        // the thread count unset.
        switch (device) {
            case CPU_1: options.numThreads = 1; break;
            case CPU_2: options.numThreads = 2; break;
            case CPU_3: options.numThreads = 3; break;
            case GPU: {
                GpuDelegate delegate = new GpuDelegate();
                options.delegates.add(delegate);
                break;
            }
            case NNAPI: {
                NnApiDelegate delegate = new NnApiDelegate();
                options.delegates.add(delegate);
                break;
            }
        }

        AssetFileDescriptor fileDescriptor =
                MimeVexApp.instance.getAssets().openFd(path);
        FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
        FileChannel fileChannel = inputStream.getChannel();
        long startOffset = fileDescriptor.getStartOffset();
        long declaredLength = fileDescriptor.getDeclaredLength();
        // Maps only the asset's own slice, starting at its offset inside the package file.
        MappedByteBuffer model = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        // The mapping stays valid once the file is closed.
        inputStream.close();
        fileDescriptor.close();

        interpreter = new Interpreter(model, options);

        // Pre-allocate buffers.
        
        this.isQuantized = isQuantized;
        int numBytesPerChannel;
        if (isQuantized) {
            numBytesPerChannel = 1; // Quantized
        } else {
            numBytesPerChannel = 4; // Floating point
        }
        // A 128x128 float input takes 128 * 128 * 3 * 4 = 196608 bytes, and a quantized one takes
        // 49152.
        imgData = ByteBuffer.allocateDirect(1 * width * height * 3 * numBytesPerChannel);
        imgData.order(ByteOrder.nativeOrder());
        intValues = new int[width * height];
    }

    public final String describeTensor(Tensor tensor) {
        StringBuffer sb = new StringBuffer();
        sb.append("Tensor " + Tensor.index(tensor.nativeHandle));
        sb.append(": '" + Tensor.name(tensor.nativeHandle) + "' " + tensor.dtype);
        sb.append("\n");
        sb.append(" shape " + tensor.shapeCopy.length + ":");
        for (int i : tensor.shapeCopy) {
            sb.append(i + " ");
        }
        sb.append("\n");
        sb.append(" NumBytes:" + Tensor.numBytes(tensor.nativeHandle));
        sb.append("\n");
        sb.append(" Dimensions: " + tensor.shapeCopy.length);
        sb.append("\n");
        // The element count is the product of the dimensions, e.g. shape [1, 896, 16] gives 14336.
        int elementCount = 1;
        for (int i : tensor.shapeCopy) {
            elementCount *= i;
        }
        sb.append(" Elements:" + elementCount);
        sb.append("\n");
        return sb.toString();
    }
    
    public abstract List<Region> recognizeImage(final Bitmap bitmap);
    
    /** Writes Image data into a {@code ByteBuffer}. */
    public Object[] preprocess(final Bitmap bitmap)  {
        // The bitmap is expected to match the model size, because pixels are indexed with the
        // model width as row stride. A bitmap with more pixels than intValues holds makes
        // getPixels throw.
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Rewinding makes each call overwrite the previous frame from position 0.
        imgData.rewind();
        for (int i = 0; i < height; ++i) {
            for (int j = 0; j < width; ++j) {
                int pixelValue = intValues[i * width + j];
                if (isQuantized) {
                    // Quantized model
                    imgData.put((byte) ((pixelValue >> 16) & 0xFF));
                    imgData.put((byte) ((pixelValue >> 8) & 0xFF));
                    imgData.put((byte) (pixelValue & 0xFF));
                } else { // Float model
                    // With mean and std of 128, a red value of 64 is written as -0.5.
                    imgData.putFloat((((pixelValue >> 16) & 0xFF) - imageMean) / imageStd);
                    imgData.putFloat((((pixelValue >> 8) & 0xFF) - imageMean) / imageStd);
                    imgData.putFloat(((pixelValue & 0xFF) - imageMean) / imageStd);
                }
            }
        }

        return new Object[]{imgData};
    }
}

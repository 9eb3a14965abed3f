// Stand-in for TFLite's Tensor: nativeHandle is its handle, dtype its data type, shapeCopy its shape, as the TFLite
// stand-in (NativeInterpreterWrapper) reads them from the model placeholder; index, name and numBytes look a handle up.
package org.tensorflow.lite;

import java.util.ArrayList;
import java.util.List;

public class Tensor {
    private static final List<Tensor> handles = new ArrayList<>();

    public final long nativeHandle;
    public final String dtype;
    public final int[] shapeCopy;
    private final int index;
    private final String name;

    public Tensor(int index, String name, String dataType, int[] shape) {
        this.index = index;
        this.name = name;
        this.dtype = dataType;
        this.shapeCopy = shape;
        synchronized (handles) {
            nativeHandle = handles.size();
            handles.add(this);
        }
    }

    private static Tensor of(long handle) {
        synchronized (handles) {
            return handles.get((int) handle);
        }
    }

    public static int index(long handle) {
        return of(handle).index;
    }

    public static String name(long handle) {
        return of(handle).name;
    }

    public static int numBytes(long handle) {
        Tensor t = of(handle);
        int n = t.dtype.equals("uint8") ? 1 : 4;
        for (int d : t.shapeCopy) n *= d;
        return n;
    }
}

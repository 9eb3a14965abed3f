// Stand-in for TFLite's Tensor: a is its handle, b_4 its data type, c its shape, as the TFLite stand-in
// (h.a.a.b) reads them from the model placeholder; index, name and numBytes look a handle up.
package org.tensorflow.lite;

import java.util.ArrayList;
import java.util.List;

public class Tensor {
    private static final List<Tensor> handles = new ArrayList<>();

    public final long a;
    public final String b_4;
    public final int[] c;
    private final int index;
    private final String name;

    public Tensor(int index, String name, String dataType, int[] shape) {
        this.index = index;
        this.name = name;
        this.b_4 = dataType;
        this.c = shape;
        synchronized (handles) {
            a = handles.size();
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
        int n = t.b_4.equals("uint8") ? 1 : 4;
        for (int d : t.c) n *= d;
        return n;
    }
}

// Stand-in for TFLite's Interpreter: reads the model placeholder (see b) and runs it on the CPU. Options a_2:
// a is the thread count, e the delegates; the stand-in runs on the calling thread whatever they ask for.
package h.a.a;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Tensor;

public class c_2 {
    public final b b;

    public c_2(ByteBuffer model, a_2 options) {
        this.b = new b(model);
    }

    /** Tensors are allocated when the model is read, so there is nothing left to allocate. */
    public void a() {
    }

    /** The output tensor at index i. */
    public Tensor a(int i) {
        return b.g[i];
    }

    public void a(Object[] inputs, Map<Integer, Object> outputs) {
        b.run(inputs, outputs);
    }

    public static class a_2 {
        public int a = -1;
        public final List<Object> e = new ArrayList<>();
    }
}

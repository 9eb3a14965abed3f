// Stand-in for TFLite's Interpreter: reads the model placeholder (see NativeInterpreterWrapper) and runs it on the
// CPU. Options: numThreads is the thread count, delegates the delegates; the stand-in runs on the calling thread
// whatever they ask for.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Interpreter {
    public final NativeInterpreterWrapper wrapper;

    public Interpreter(ByteBuffer model, Options options) {
        this.wrapper = new NativeInterpreterWrapper(model);
    }

    /** The stand-in interpreter is never closed, so there is nothing to check. */
    public void checkNotClosed() {
    }

    /** The output tensor at index i. */
    public Tensor getOutputTensor(int i) {
        return wrapper.outputTensors[i];
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        wrapper.run(inputs, outputs);
    }

    public static class Options {
        public int numThreads = -1;
        public final List<Object> delegates = new ArrayList<>();
    }
}

// Stand-in for TFLite's GPU delegate. The TFLite stand-in (Interpreter) runs every model on the CPU; the delegate
// only records the choice in the interpreter's options.
package org.tensorflow.lite.gpu;

public class GpuDelegate {
}

// Stand-in for TFLite's native interpreter wrapper: inputTensors and outputTensors are the tensors that the model
// placeholder names, one line each ("input|output NAME 1x300x300x3 uint8|float32"; "anchors STRIDE:PER_CELL ..."
// for an anchor model). run() finds the bright region of the RGB input image (mean channel above mid-grey) and
// writes it as one detection in the model's output layout:
// - four outputs (boxes 1xNx4 as top, left, bottom, right; classes 1xN; scores 1xN; count 1): class 0 for a region
//   taller than wide in the input, class 1 otherwise, score the share of bright pixels in its box;
// - two outputs (regressors 1xAxK, raw scores 1xAx1) over the anchor grid: on the anchor nearest the region's
//   centre, the centre offset, width and height in input pixels, keypoints at the centre, and a raw score that
//   passes the sigmoid's 0.5 when over half the box is bright; every other anchor scores -10.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class NativeInterpreterWrapper {
    public final Tensor[] inputTensors;
    public final Tensor[] outputTensors;
    private final List<int[]> anchorLayers = new ArrayList<>();

    NativeInterpreterWrapper(ByteBuffer model) {
        byte[] bytes = new byte[model.remaining()];
        model.duplicate().get(bytes);
        List<Tensor> in = new ArrayList<>(), out = new ArrayList<>();
        for (String line : new String(bytes, StandardCharsets.US_ASCII).split("\n")) {
            String[] p = line.trim().split("\\s+");
            if (p[0].equals("anchors")) {
                for (int i = 1; i < p.length; i++) {
                    String[] s = p[i].split(":");
                    anchorLayers.add(new int[]{Integer.parseInt(s[0]), Integer.parseInt(s[1])});
                }
            } else if (p[0].equals("input") || p[0].equals("output")) {
                List<Tensor> list = p[0].equals("input") ? in : out;
                int[] shape = Arrays.stream(p[2].split("x")).mapToInt(Integer::parseInt).toArray();
                list.add(new Tensor(list.size(), p[1], p[3], shape));
            }
        }
        if (in.size() != 1 || in.get(0).shapeCopy.length != 4 || in.get(0).shapeCopy[3] != 3)
            throw new IllegalArgumentException("Model needs one 1xHxWx3 image input");
        inputTensors = in.toArray(new Tensor[0]);
        outputTensors = out.toArray(new Tensor[0]);
    }

    public Tensor getInputTensor(int i) {
        return inputTensors[i];
    }

    void run(Object[] inputs, Map<Integer, Object> outputs) {
        Tensor input = inputTensors[0];
        int h = input.shapeCopy[1], w = input.shapeCopy[2];
        boolean bytesIn = input.dtype.equals("uint8");
        ByteBuffer image = ((ByteBuffer) inputs[0]).duplicate().order(((ByteBuffer) inputs[0]).order());
        if (image.capacity() < Tensor.numBytes(input.nativeHandle))
            throw new IllegalArgumentException("Input holds " + image.capacity() + " bytes, model needs "
                    + Tensor.numBytes(input.nativeHandle));
        int left = w, top = h, right = -1, bottom = -1, bright = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = (y * w + x) * 3;
                boolean isBright = bytesIn
                        ? (image.get(i) & 0xff) + (image.get(i + 1) & 0xff) + (image.get(i + 2) & 0xff) >= 3 * 128
                        : image.getFloat(i * 4) + image.getFloat(i * 4 + 4) + image.getFloat(i * 4 + 8) >= 0;
                if (!isBright) continue;
                bright++;
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x + 1);
                bottom = Math.max(bottom, y + 1);
            }
        }
        float fill = bright == 0 ? 0 : (float) bright / ((right - left) * (bottom - top));
        if (outputTensors.length == 4) {
            float[][][] boxes = (float[][][]) outputs.get(0);
            float[][] classes = (float[][]) outputs.get(1), scores = (float[][]) outputs.get(2);
            float[] count = (float[]) outputs.get(3);
            for (int i = 0; i < scores[0].length; i++) {
                Arrays.fill(boxes[0][i], 0);
                classes[0][i] = 0;
                scores[0][i] = 0;
            }
            count[0] = 0;
            if (bright > 0) {
                boxes[0][0] = new float[]{(float) top / h, (float) left / w, (float) bottom / h, (float) right / w};
                classes[0][0] = bottom - top > right - left ? 0 : 1;
                scores[0][0] = fill;
                count[0] = 1;
            }
        } else if (outputTensors.length == 2 && !anchorLayers.isEmpty()) {
            float[][][] regressors = (float[][][]) outputs.get(0), scores = (float[][][]) outputs.get(1);
            for (int j = 0; j < scores[0].length; j++) {
                Arrays.fill(regressors[0][j], 0);
                scores[0][j][0] = -10;
            }
            if (bright > 0) {
                float cx = (left + right) / 2f / w, cy = (top + bottom) / 2f / h;
                int nearest = -1, j = 0;
                float ax = 0, ay = 0, best = Float.MAX_VALUE;
                for (int[] layer : anchorLayers) {
                    int rows = (h + layer[0] - 1) / layer[0], cols = (w + layer[0] - 1) / layer[0];
                    for (int y = 0; y < rows; y++) {
                        for (int x = 0; x < cols; x++) {
                            float px = (x + 0.5f) / cols, py = (y + 0.5f) / rows;
                            float d = (px - cx) * (px - cx) + (py - cy) * (py - cy);
                            if (d < best) {
                                best = d;
                                nearest = j;
                                ax = px;
                                ay = py;
                            }
                            j += layer[1];
                        }
                    }
                }
                if (j != scores[0].length)
                    throw new IllegalStateException("Anchor layout gives " + j + " anchors, output has " + scores[0].length);
                float[] r = regressors[0][nearest];
                for (int k = 0; k + 1 < r.length; k += 2) {
                    r[k] = (cx - ax) * w;
                    r[k + 1] = (cy - ay) * h;
                }
                r[2] = right - left;
                r[3] = bottom - top;
                scores[0][nearest][0] = 10 * (fill - 0.5f);
            }
        } else {
            throw new IllegalArgumentException("Model output layout not supported by the stand-in");
        }
    }
}

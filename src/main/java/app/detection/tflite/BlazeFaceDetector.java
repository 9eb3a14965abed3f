/*
 * Runs a single-class face model on a 128x128 bitmap and turns its raw outputs into scored face
 * regions with keypoints. execute() allocates the regressors and scores arrays from the
 * interpreter's output tensor shapes, publishes them as outputs, and builds the anchor grid;
 * recognizeImage reads outputs and anchors, which only execute sets, so execute must have run
 * first. recognizeImage then runs the interpreter into those shared arrays and turns logits into
 * probabilities. It decodes boxes and keypoints against the anchor with the same row index,
 * writing them back into regressors in place. Finally it keeps scores of at least 0.8, drops
 * overlaps above 0.3, and shrinks the survivors by 0.75.
 */
package app.detection.tflite;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Trace;

import app.tracking.tester.Region;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;

public class BlazeFaceDetector extends TfLiteDetector {

    public BlazeFaceDetector(Device device) throws IOException {
        // Arguments are the model asset, float input, a 128x128 input, and mean and std of 128, so
        // each channel byte v becomes (v - 128) / 128; for example 255 gives 0.9921875 and 0 gives
        // -1.
        super("face_detection_front.tflite", false,128, 128,
                128, 128, device);
    }

    public boolean reduceLowestLayer = false;
    public boolean fixedAnchorSize = true;

    /**
     * numAnchors must equal the anchor count that execute builds and the row count of both output
     * tensors. With strides {8,16,16,16} and a 128 input, stride 8 gives a 16x16 grid with 2
     * anchors per cell (512). The three stride-16 layers share an 8x8 grid with 6 per cell (384),
     * for 896 in total.
     */
    public int numClasses = 1, numAnchors = 896;
    /**
     * Keypoint k occupies row indices 4 + 2k and 5 + 2k, after the four box values, so six
     * keypoints use indices 4 to 15.
     */
    public int keypointOffset = 4;
    public int numKeypoints = 6;
    public int coordsPerKeypoint = 2;
    public boolean xFirst = true;
    public float scoreClip = 100f;
    /**
     * Raw regressor values are divided by these before being multiplied by the anchor size; with
     * anchor size 1, a raw offset of 12.8 moves a center by 0.1 of the image.
     */
    public float yScale = 128, xScale = 128, wScale = 128, hScale = 128;
    public boolean applySigmoid = true;
    public boolean exponentialBoxSize = false;

    /**
     * Layer i gets scale minScale + (maxScale - minScale) * i / (layers - 1), so with four layers,
     * layer 0 is 0.1484375 and layer 3 is 0.75.
     */
    public float minScale = 0.1484375f;
    public float maxScale = 0.75f;
    public float anchorOffsetY = 0.5f;
    public float anchorOffsetX = 0.5f;
    public float interpolatedAspectRatio = 1f;
    public int[] strides = new int[]{8, 16, 16, 16};
    /**
     * Empty arrays make execute derive each grid size from the input size divided by the layer's
     * stride.
     */
    public int[] featureMapHeights = new int[]{};
    public int[] featureMapWidths = new int[]{};
    public float[] aspectRatios = new float[]{1f};

    /**
     * Center and size are in normalized image units (0 to 1).
     */
    public class Anchor {
        public float xCenter, yCenter, width, height;

        public Anchor(float xCenter, float yCenter, float width, float height) {
            this.xCenter = xCenter;
            this.yCenter = yCenter;
            this.width = width;
            this.height = height;
        }
    }

    public Anchor[] anchors;

    @Override
    public List<Region> recognizeImage(final Bitmap bitmap) {

        // Log this method so that it can be analyzed with systrace.
        Trace.beginSection("prepare input");

        Object inputArray[] = preprocess(bitmap);

        Trace.endSection();

        Trace.beginSection("prepare output");

        Trace.endSection();


        Trace.beginSection("run");
        interpreter.runForMultipleInputsOutputs(inputArray, outputs);
        Trace.endSection();

        // One region is created per anchor, even below the threshold; the later passes only touch
        // rows whose score reaches thresholdScore.
        DetectionWithKeypoints[] regions = new DetectionWithKeypoints[numAnchors];

        float thresholdScore = 0.8f;

        for (int j = 0; j < numAnchors; j++) {
            // The maximum over classes starts at the smallest positive float, so with the sigmoid
            // on, the first class always wins and classIndex becomes 0 for this one-class model.
            float score = Float.MIN_VALUE;
            int classIndex = -1;
            for (int i = 0; i < numClasses; i++) {
                float s = scores[0][j][i];
                if (applySigmoid) {
                    // sigmoid
                    if (scoreClip > 0) {
                        // Clamps the logit to [-scoreClip, scoreClip], e.g. -150 becomes -100.
                        s = s<-scoreClip ? -scoreClip : s;
                        s = s> scoreClip ?  scoreClip : s;
                    }
                    // The sigmoid maps logit 0 to 0.5, and a logit of about 1.386 (ln 4) to the
                    // 0.8 threshold.
                    s = (float) (1 / (1 + Math.exp(-s)));
                }
                if (score < s) {
                    score = s;
                    classIndex = i;
                }
            }

            regions[j] = new DetectionWithKeypoints();
            regions[j].xCoords = new float[numKeypoints];
            regions[j].yCoords = new float[numKeypoints];
            regions[j].score = score;
            regions[j].id = classIndex;
            regions[j].label = "Face";
        }

        for (int j = 0; j < numAnchors; j++) {
            if (regions[j].score >= thresholdScore) {
                float x1, x2, y1, y2;

                // Net effect when xFirst is set: raw index 0 offsets the x center and index 1 the
                // y center. Index 2 sets the horizontal extent and index 3 the vertical one. For
                // example, an anchor at (0.5, 0.5) of size 1 with raw [12.8, -6.4, 32, 32] gives
                // center (0.6, 0.45) and a 0.25 by 0.25 box.
                if (xFirst) {
                    y1 = regressors[0][j][0];
                    x1 = regressors[0][j][1];
                    y2 = regressors[0][j][2];
                    x2 = regressors[0][j][3];
                } else {
                    x1 = regressors[0][j][0];
                    y1 = regressors[0][j][1];
                    x2 = regressors[0][j][2];
                    y2 = regressors[0][j][3];
                }

                float xCenter = y1 / xScale * anchors[j].height + anchors[j].xCenter;
                float yCenter = x1 / yScale * anchors[j].width + anchors[j].yCenter;

                float h, w;

                if (exponentialBoxSize) {
                    w = (float) Math.exp(x2/wScale) * anchors[j].width;
                    h = (float) Math.exp(y2/hScale) * anchors[j].height;
                } else {
                    w = x2/wScale * anchors[j].width;
                    h = y2/hScale * anchors[j].height;
                }

                // Decoded values overwrite the raw ones in the same row, which is only possible
                // because the raw values were copied to locals first. Slots 0 to 3 now hold top,
                // bottom, left and right; in the example above these are 0.325, 0.575, 0.475 and
                // 0.725.
                regressors[0][j][0] = yCenter - w / 2.f;
                regressors[0][j][1] = yCenter + w / 2.f;
                regressors[0][j][2] = xCenter - h / 2.f;
                regressors[0][j][3] = xCenter + h / 2.f;

                for (int k = 0; k < numKeypoints; k++) {
                    int offset = k * coordsPerKeypoint + keypointOffset;
                    // With xFirst, the first value of each pair is the x offset.
                    x1 = xFirst ? regressors[0][j][offset] : regressors[0][j][offset+1];
                    y1 = xFirst ? regressors[0][j][offset+1] : regressors[0][j][offset];

                    xCenter = x1 / xScale * anchors[j].height + anchors[j].xCenter;
                    yCenter = y1 / yScale * anchors[j].width + anchors[j].yCenter;

                    // Each keypoint is stored back as y then x, which is the order the next loop
                    // reads when filling yCoords and xCoords.
                    regressors[0][j][offset] = yCenter;
                    regressors[0][j][offset+1] = xCenter;
                }
            }
        }

        for (int j = 0; j < numAnchors; j++) {
            if (regions[j].score >= thresholdScore) {
                // RectF takes left, top, right and bottom, so the decoded slots are read in the
                // order 2, 0, 3, 1.
                regions[j].setBox(new RectF(
                        regressors[0][j][2],
                        regressors[0][j][0],
                        regressors[0][j][3],
                        regressors[0][j][1]
                ));

                for (int k = 0; k < numKeypoints; k++) {
                    int offset = k * coordsPerKeypoint + keypointOffset;
                    regions[j].yCoords[k] = regressors[0][j][offset];
                    regions[j].xCoords[k] = regressors[0][j][offset+1];
                }
            }
        }

        ArrayList<Region> regionList = new ArrayList<>();
        for (int i = 0; i < numAnchors; ++i) {
            if (regions[i].score >= thresholdScore) {
                regionList.add(regions[i]);
            }
        }

        // Sorting with the inherited comparator decides which region of an overlapping group comes
        // first and is kept.
        Collections.sort(regionList, comparator);

        ArrayList<Region> clear = new ArrayList<>();
        final RectF intersection = new RectF();
        for (int i = 0; i < regionList.size(); i++) {
            Region r = regionList.get(i);
            if (r == null) {
                continue;
            }
            // Starting at j = i compares r with itself, which nulls its own slot; r is already
            // held in a local and is still added. Any later region whose intersection-over-union
            // with r exceeds 0.3 is nulled and skipped. For example, two 0.2 by 0.2 boxes shifted
            // 0.1 apart give 0.02 / 0.06, about 0.33, so the second is dropped.
            for (int j = i; j < regionList.size(); j++) {
                Region toCompare = regionList.get(j);
                if (toCompare == null) {
                    continue;
                }
                if (intersection.setIntersect(r.box, toCompare.box)) {
                    final float intersectionArea = intersection.height() * intersection.width();
                    float overlap = intersectionArea /
                            (r.area + toCompare.area - intersectionArea);
                    if (overlap > 0.3f) {
                        regionList.set(j, null);
                    }
                }
            }
            clear.add(r);
        }

        for (Region region : clear) {
            // For these DetectionWithKeypoints regions, scale also pulls the keypoints
            // horizontally toward the box center.
            region.scale(0.75f);
        }

        return clear;
    }

    public float[][][] regressors;
    public float[][][] scores;

    @Override
    public void execute() {
        Interpreter tfLite = interpreter;

        Map<Integer, Object> outputMap = new HashMap<>();
        // The regressor rows must be at least 4 + 2 * numKeypoints = 16 wide for the decode loop,
        // and both tensors need at least numAnchors rows.
        int[] dims = tfLite.getOutputTensor(0).shapeCopy;
        regressors = new float[dims[0]][dims[1]][dims[2]];
        outputMap.put(0, regressors);

        dims = tfLite.getOutputTensor(1).shapeCopy;
        scores = new float [dims[0]][dims[1]][dims[2]];
        outputMap.put(1, scores);

        outputs = outputMap;

        // now prepare anchor boxes

        List<Anchor> anchors = new ArrayList<>();

        int normal = strides.length;
        int layerId = 0;

        while (layerId < normal) {

            List<Float> anchorHeight = new ArrayList<>();
            List<Float> anchorWidth = new ArrayList<>();
            List<Float> aspectRatios = new ArrayList<>();
            List<Float> scales = new ArrayList<>();

            // For same strides, we merge the anchors in the same order.
            int last_same_stride_layer = layerId;

            // Consecutive layers with equal stride are merged into one grid. With {8,16,16,16},
            // the first pass covers layer 0 and the second covers layers 1 to 3, adding two anchor
            // shapes per layer.
            while (last_same_stride_layer<strides.length && strides[last_same_stride_layer] == strides[layerId]) {

                // Layer 1 gives 0.1484375 + 0.6015625 / 3, about 0.349.
                float scale = (float) (minScale + (maxScale - minScale) * 1.0f * last_same_stride_layer / (strides.length - 1.0f));

                if (last_same_stride_layer == 0 && reduceLowestLayer) {
                    // For first layer, it can be specified to use predefined anchors.
                    aspectRatios.add(1.0f);
                    aspectRatios.add(2.0f);
                    aspectRatios.add(0.5f);
                    scales.add(0.1f);
                    scales.add(scale);
                    scales.add(scale);
                } else {
                    for (float aspectRatio : this.aspectRatios) {
                        aspectRatios.add(aspectRatio);
                        scales.add(scale);
                    }

                    // An extra anchor uses the geometric mean of this layer's scale and the next
                    // one's, with 1.0 after the last layer; for layer 3 that is sqrt(0.75 * 1),
                    // about 0.866.
                    if (this.interpolatedAspectRatio > 0.0) {
                        float scaleNext;
                        if (last_same_stride_layer == strides.length - 1) {
                            scaleNext = 1.0f;
                        } else {
                            scaleNext = (float) (minScale + (maxScale - minScale) * 1.0f * (last_same_stride_layer + 1) / (strides.length - 1));
                        }

                        scales.add((float) Math.sqrt(scale * scaleNext));
                        aspectRatios.add(this.interpolatedAspectRatio);
                    }
                }
                last_same_stride_layer++;
            }

            for (int i = 0; i < aspectRatios.size(); i++) {
                // Height is scale / sqrt(ratio) and width is scale * sqrt(ratio), so ratio 1 gives
                // a square of side scale.
                float ratioSqrts = (float) Math.sqrt(aspectRatios.get(i));
                anchorHeight.add(scales.get(i) / ratioSqrts);
                anchorWidth.add(scales.get(i) * ratioSqrts);
            }

            int featureMapHeight = 0;
            int featureMapWidth = 0;

            if (featureMapHeights.length > 0) {
                featureMapHeight = featureMapHeights[layerId];
                featureMapWidth = featureMapWidths[layerId];
            } else {
                int stride = strides[layerId];
                // With a 128 input, stride 8 gives a 16x16 grid and stride 16 gives 8x8.
                featureMapHeight = (int) Math.ceil(height / stride);
                featureMapWidth = (int) Math.ceil(1.0 * width / stride);
            }

            for (int y = 0; y < featureMapHeight; y++) {
                for (int x = 0; x < featureMapWidth; x++) {
                    for (int anchorId = 0; anchorId < anchorHeight.size(); anchorId++) {
                        // The anchors' center coordinates and sizes are normalized.
                        float xCenter = (x + anchorOffsetX) / featureMapWidth;
                        float yCenter = (y + anchorOffsetY) / featureMapHeight;

                        float w, h;
                        if (fixedAnchorSize) {
                            // With fixed size, every anchor is 1 by 1, so box size comes from the
                            // regressor values and scales alone.
                            w = h = 1.0f;
                        } else {
                            w = anchorHeight.get(anchorId);
                            h = anchorWidth.get(anchorId);
                        }

                        anchors.add(new Anchor(xCenter, yCenter, w, h));
                    }
                }
            }

            // Skips past the layers already merged into this grid.
            layerId = last_same_stride_layer;

        }

        this.anchors = anchors.toArray(new Anchor[anchors.size()]);
    }
}

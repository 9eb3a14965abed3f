/*
 * Runs the localizer TFLite model on a bitmap and turns its four output arrays into Region
 * objects. The constructor reads labelmap.txt into labels and logs every input and output tensor
 * of the interpreter. execute allocates the output arrays and maps them to output indices 0 to 3,
 * and it must run before recognizeImage, which reads those same arrays after the interpreter fills
 * them. Detections scoring at least THRESHOLD become regions labelled by class number.
 */
package app.detection.tflite;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Trace;
import android.util.Log;

import app.billing.Logger;
import app.tracking.tester.Region;

import com.aldero.mimevex.MimeVexApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocalizerDetector extends TfLiteDetector {
    private static final int NUM_DETECTIONS = 100;
    private static final float THRESHOLD = .6f;

    public List<String> labels = new ArrayList<>();

    public LocalizerDetector(Device device) throws IOException {
        super("localizer.tflite", true, 192, 192, 128.0f, 128.0f, device);

        BufferedReader br = null;
        // Each line of the asset becomes one entry in labels, in file order.
        br = new BufferedReader(new InputStreamReader(MimeVexApp.instance.getAssets().open("labelmap.txt")));
        String line;
        while ((line = br.readLine()) != null) {
            labels.add(line);
        }
        br.close();

        // log the model's input and output tensors
        Logger.logDebug("TfDetector","INPUT");
        // Each pass checks that the interpreter is still open before it reads the tensor count and
        // the tensor; the loop ends at the first index past the last input.
        for (int i = 0; ; i++) {
            interpreter.checkNotClosed();
            if (i >= interpreter.wrapper.inputTensors.length)
                break;
            interpreter.checkNotClosed();
            Log.d("TfDetector", i + "\n " + describeTensor(interpreter.wrapper.getInputTensor(i)));
        }
        Log.d("TfDetector","OUTPUT");
        for (int i = 0; ; i++) {
            interpreter.checkNotClosed();
            if (i >= interpreter.wrapper.outputTensors.length)
                break;
            Log.d("TfDetector", i + "\n " + describeTensor(interpreter.getOutputTensor(i)));
        }
    }

    /**
     * Allocated by execute and filled in place by the interpreter, so they stay null until execute
     * has run.
     */
    public float boxes[][][];
    public float classes[][];
    public float scores[][];
    public float numDetections[];

    @Override
    public List<Region> recognizeImage(final Bitmap bitmap) {
        // Log this method so that it can be analyzed with systrace.
        Trace.beginSection("recognizeImage");
        Trace.beginSection("prepare input");
        Object[] input = preprocess(bitmap);

        Trace.endSection();

        Trace.beginSection("prepare output");

        Trace.endSection();
        // Run the inference call.
        Trace.beginSection("run");
        // The interpreter writes its results into the arrays registered in outputs; nothing is
        // returned.
        interpreter.runForMultipleInputsOutputs(input, outputs);
        Trace.endSection();

        ArrayList<Region> resultsList = new ArrayList<>(NUM_DETECTIONS);
        float detectionCount = numDetections[0];

        // Scans all 100 slots; each slot is judged by its score alone.
        for (int i = 0; i < NUM_DETECTIONS; ++i) {
            // The raw class is shifted by one, so a class value of 0.0 gives id 1 and the label
            // "label 1".
            final int classId = (int)classes[0][i]+1;
            // A slot scoring 0.59 is dropped and one scoring 0.6 is kept.
            if(scores[0][i]>=THRESHOLD){
                String label = "label "+classId;
                if (label == null) {
                    continue;
                }
                // The model gives each box as top, left, bottom, right; these are reordered into
                // RectF's left, top, right, bottom.
                RectF box = new RectF(boxes[0][i][1]/*left*/,boxes[0][i][0]/*top*/,boxes[0][i][3]/*right*/,boxes[0][i][2]/*bottom*/);
                Region result = new Region();

                result.setBox(box);
                result.label = label;
                result.id = classId;
                result.score = scores[0][i];
                resultsList.add(result);
            }
        }
        Trace.endSection();
        return resultsList;
    }


    /**
     * Creates fresh arrays on every call and registers them under output indices 0 to 3;
     * recognizeImage reads the fields, so the fields and the map must come from the same call.
     */
    @Override
    public void execute() {
        outputs = new HashMap<>();
        boxes = new float[1][NUM_DETECTIONS][4];
        classes = new float[1][NUM_DETECTIONS];
        scores = new float[1][NUM_DETECTIONS];
        numDetections = new float[1];
        outputs.put(0, boxes);
        outputs.put(1, classes);
        outputs.put(2, scores);
        outputs.put(3, numDetections);
    }
}

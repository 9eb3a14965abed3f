/*
 * Runs the SSD TFLite model on a bitmap and keeps up to ten detections above a fixed score as
 * Region objects. The constructor loads labelmap.txt into labels, and execute allocates the output
 * arrays that recognizeImage reads after each inference. An optional allowedInitials string
 * restricts results to labels whose first character it contains.
 */
package app.detection.tflite;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Trace;

import app.tracking.tester.Region;

import com.aldero.mimevex.MimeVexApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SsdDetector extends TfLiteDetector {
    /**
     * Only the first ten output slots are allocated and scanned.
     */
    private static final int NUM_DETECTIONS = 10;
    private static final float SCORES_THRESHOLD = .6f;

    /**
     * When null, every label passes; "p" keeps only labels whose first character is 'p'.
     */
    public String allowedInitials;
    public List<String> labels = new ArrayList<>();

    public SsdDetector(Device device) throws IOException {
        super("detect.tflite", true, 300, 300, 128f, 128f, device);

        BufferedReader br = null;
        String line;
        br = new BufferedReader(new InputStreamReader(MimeVexApp.instance.getAssets().open("labelmap.txt")));
        while ((line = br.readLine()) != null)
            labels.add(line);
        br.close();
    }

    public float boxes[][][];
    public float classes[][];
    public float scores[][];
    public float numDetections[];

    @Override
    public List<Region> recognizeImage(final Bitmap bitmap) {
        Trace.beginSection("recognizeImage");
        Trace.beginSection("prepare input");
        Object[] input = preprocess(bitmap);
        Trace.endSection();

        Trace.beginSection("prepare output");
        Trace.endSection();
        Trace.beginSection("run");
        interpreter.runForMultipleInputsOutputs(input, outputs);
        Trace.endSection();

        ArrayList<Region> resultsList = new ArrayList<>(NUM_DETECTIONS);

        for (int i = 0; i < NUM_DETECTIONS; ++i) {
            // The raw class is shifted by one to index labels, so a class value of 0.0 reads the
            // second line of labelmap.txt.
            final int id = (int) classes[0][i] + 1;
            if (scores[0][i] < SCORES_THRESHOLD) continue;
            String label = labels.get(id);
            if (label == null) continue;
            // The first character of the label decides the filter; indexOf returns -1 when that
            // character is not in allowedInitials.
            if (allowedInitials != null && allowedInitials.indexOf(label.charAt(0)) < 0) continue;
            // Reorders the model's top, left, bottom, right into RectF's left, top, right, bottom.
            RectF box = new RectF(boxes[0][i][1], boxes[0][i][0], boxes[0][i][3], boxes[0][i][2]);
            Region result = new Region();
            result.setBox(box);
            // The stored label drops its first two characters; the first of them was used by the
            // initial filter above.
            result.label = label.substring(2);
            result.id = id;
            result.score = scores[0][i];
            resultsList.add(result);
        }
        Trace.endSection();
        return resultsList;
    }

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

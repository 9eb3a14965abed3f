/*
 * Holds one tracked region as a box in normalized coordinates and keeps it following the detector.
 * The constructor copies the first Region's box, and each update moves the center straight onto
 * the new Region while blending the size with sizeFactor. Callers read the box as steering values
 * through getNormalizedX and getNormalizedY, and poll isExpired or isStale against lastSeenMillis,
 * which each update refreshes.
 */
package app.tracking.tester;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

// a tracked region with smoothed bounds in normalized coordinates
public class TrackState {

    public static long staleTimeoutMs = 250; // max age of the last update before the track counts as expired
    public static float sizeFactor = 0.8f; // 80% current + 20% updated box size
    /**
     * Both constructors use this counter: each new instance takes the current count as its index,
     * so indexes run 0, 1, 2 in creation order.
     */
    public static int instanceCount;
    public final int index;
    public float baseline = 0;
    public float cutoff, area;
    public Region source;
    public RectF bounds;
    public String label;
    public float confidence = 1;
    public long lastSeenMillis = System.currentTimeMillis();


    public interface PointsProvider {
        List<PointF> getPoints();
    }

    public interface FloatArrayProvider {
        float[] getValues();
    }

    public TrackState(Region initialSource) {
        this.source = initialSource;
        // Copies the box, so update, which rewrites bounds field by field, never changes the
        // Region's own box.
        this.setBounds(new RectF(initialSource.box));
        this.label = initialSource.label;
        this.confidence = initialSource.score;
        this.index = instanceCount++;
    }

    public void update(Region source) {
        this.source = source;
        float oldWidth = bounds.width();
        float newWidth = source.box.width();
        float oldHeight = bounds.height();
        float newHeight = source.box.height();
        float newCenterY = source.box.centerY();
        float newCenterX = source.box.centerX();


        // smooth the size; the center follows the new box directly
        float h = sizeFactor * oldHeight + (1f - sizeFactor) * newHeight;
        // With sizeFactor 0.8, an old width of 0.4 and a new width of 0.2 give 0.32 + 0.04 = 0.36.
        float w =  sizeFactor * oldWidth + (1f - sizeFactor) * newWidth;

        bounds.top =    newCenterY - h / 2;
        bounds.bottom = newCenterY + h / 2;

        bounds.left =   newCenterX - w / 2;
        bounds.right =  newCenterX + w / 2;
        this.area = bounds.width() * bounds.height();
        this.confidence = source.score;
        this.lastSeenMillis = System.currentTimeMillis();
    }
    
    public TrackState() {
        index = instanceCount++;
    }

    /**
     * Centre 0.75 with width 0.2 gives 2 * 0.25 / 0.8 = 0.625. Width 0.7 hits the 0.5 floor and
     * gives 1.0, so wider boxes reach the edge value sooner.
     */
    public float getNormalizedX() {
        double normalizedWidth = Math.max(0.5f, 1 - bounds.width()); // divisor clamped to at least 0.5
        return (float) (2 * (bounds.centerX() - 0.5f) / normalizedWidth);
    }

    public void setBounds(RectF bounds) {
        this.bounds = bounds;
        if (bounds != null) {
            this.area = bounds.width() * bounds.height();
        }
    }

    public float getNormalizedY() {
        // A zero cutoff maps centerY linearly from 0..1 to -1..1.
        if (cutoff == 0) {
            return 2 * (bounds.centerY() - 0.5f);
        } else {
            // The top edge is measured against the cutoff, and its distance is clamped to 0.5 on
            // either side: cutoff 0.3 with top 0.1 gives -0.2 / 0.3 ≈ -0.67, and with top 0.6
            // gives 0.3 / 0.5 = 0.6.
            float cutoffDist = bounds.top - cutoff;
            return cutoffDist < 0
                    ? Math.max(cutoffDist, -0.5f) / Math.min(cutoff, 0.5f)
                    : Math.min(cutoffDist, 0.5f) / Math.min(1 - cutoff, 0.5f);
        }
    }

    public boolean isStale() {
        return System.currentTimeMillis() - lastSeenMillis > 3000;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - lastSeenMillis > staleTimeoutMs;
    }

    @Override
    public String toString() {
        return String.format("%s (%d):%d%%", label, index, ((int) (100 * confidence)));
    }
}

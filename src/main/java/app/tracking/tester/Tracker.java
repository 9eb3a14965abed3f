/*
 * Base for trackers that run a detector on camera Images, match the detections to lasting
 * TrackState tracks by overlap, choose a target according to SelectMode, and notify listeners.
 * processFrame skips frames while busy, updates a smoothed fps and the shared
 * TrackState.sizeFactor, then passes the detect result to handleResult. busy is cleared here only
 * when detection throws. updateTracks rebuilds the track list and the target, and setTracked
 * publishes them with an UPDATE_TRACKED event. selectRegion lets the user pick the target, in ID
 * mode only.
 */
package app.tracking.tester;

import android.graphics.PointF;
import android.graphics.RectF;
import android.media.Image;

import app.billing.EventDispatcher;
import app.billing.Logger;
import app.billing.Settings2;

import java.util.ArrayList;
import java.util.List;

public abstract class Tracker {
    public enum TrackerEvent {
        UPDATE_TRACKED,
        UPDATE_FPS,
        STOPPED
    }

    public enum SelectMode {
        PROMINENT, GROUP, ID
    }

    public long frames = 0;
    /**
     * Set at the start of processFrame; every frame that arrives while it is set is dropped.
     */
    public boolean busy;
    public SelectMode selectMode = SelectMode.PROMINENT;

    public int fps;

    /**
     * Counts frames whose detection succeeded since fpsTimestamp.
     */
    public int frameCountInSecond;
    public long fpsTimestamp = 0;
    public List<TrackState> trackedObjects = new ArrayList<>();

    public EventDispatcher<Tracker, TrackerEvent> listeners = new EventDispatcher<>(this);

    public TrackState target;

    public boolean stopped = false;

    public RectF bounds = new RectF(.01f, .001f, .99f, 5.9f);

    /**
     * Copied into the target's cutoff; when set to Float.MIN_VALUE it is computed once from the
     * next target.
     */
    public float minSize = 0;

    /**
     * Divided by a track's width to give its baseline.
     */
    public float threshold = .7f;

    /**
     * True only for ID mode; selectRegion ignores input otherwise.
     */
    public boolean byId;

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    public String modeName() {
        switch (selectMode) {
            case PROMINENT:
                return "Most prominent";
            case GROUP:
                return "Group";
            default:
                return "Select to track";
        }
    }

    /** The instruction shown to the user when the tracker starts. */
    public String getOptions() {
        return modeName();
    }

    public abstract boolean isReady();

    public abstract Object detect(Image image);

    public abstract void handleResult(Object result);

    public void processFrame(Image image) {
        if (busy) {
            return;
        }
        busy = true;
        if (System.currentTimeMillis() - fpsTimestamp > 1000) {
            // Averages the last second's rate with the old fps; example: 30 frames in 1200 ms
            // gives 25, and with an old fps of 20 the new value is 22, so sizeFactor becomes 0.8.
            int newFps = (frameCountInSecond * 1000 / (int) (System.currentTimeMillis() - fpsTimestamp) + fps) / 2;
            if (newFps != fps) {
                fps = newFps;
                listeners.dispatch(TrackerEvent.UPDATE_FPS);
                // sizeFactor is static, so it applies to every TrackState at once.
                TrackState.sizeFactor =  fps > 20 ? 0.8f : fps > 15 ? 0.7f : fps > 10 ? 0.6f : 0.5f;
            }
            frameCountInSecond = 0;
            fpsTimestamp = System.currentTimeMillis();
        }
        frames++;
        try {
            handleResult(detect(image));
            frameCountInSecond++;
        } catch (Throwable e) {
            Logger.logError("Tracker", "Tracker: detection failed", e);
            busy = false;
        }
    }

    public void stop() {
        stopped = true;
        // STOPPED goes out before the listeners are cleared, so current listeners still receive
        // it.
        listeners.dispatch(TrackerEvent.STOPPED);
        listeners.listeners.clear();
        trackedObjects = new ArrayList<>();
        target = null;
    }

    public Tracker(SelectMode selectMode) {
        this.selectMode = selectMode;
        this.byId = selectMode == SelectMode.ID;
        // Copies changes of the lost-object delay into the static TrackState.staleTimeoutMs, which
        // is shared by every track.
        Settings2.getInstance().listeners.addListener((source, event) -> {
            Settings2 settings = (Settings2) source;
            Settings2.SettingKey settingKey = (Settings2.SettingKey) event;
            switch (settingKey) {
                case FOLLOW_LOST_OBJECT_DELAY:
                    TrackState.staleTimeoutMs = settings.getInt(settingKey);
            }
        }, new Settings2.SettingKey[]{Settings2.SettingKey.FOLLOW_LOST_OBJECT_DELAY});
    }

    public String describeTarget() {
        if (target == null) {
            return String.format("T %dfps [%d]", fps, trackedObjects.size());
        }
        return String.format("T %dfps [%d] Delta %.2f/%.2f Pos %.2f/%.2f Dim %.2f/%.2f@%.2f ", fps,
                trackedObjects.size(),
                target.getNormalizedX(), target.getNormalizedY(),
                target.bounds.left, target.bounds.top, target.bounds.width(), target.bounds.height(),
                target.baseline
        );
    }

    /**
     * An empty rect is a tap at (left, top) and picks the track whose center is nearest by squared
     * distance; a drag picks the track with the largest overlap. Example: a tap at (0.5, 0.5) with
     * centers at (0.4, 0.5) and (0.7, 0.5) gives 0.01 against 0.04 and picks the first.
     */
    public void selectRegion(RectF rect) {
        if (!byId || rect == null) {
            return;
        }
        TrackState detected = null;
        if (rect.isEmpty()) {
            PointF tap = new PointF(rect.left, rect.top);
            double minDistance = Double.MAX_VALUE;
            if (trackedObjects != null) {
                for (TrackState candidate : trackedObjects) {
                    // The copy is needed because intersect overwrites its receiver.
                    RectF r = new RectF(candidate.bounds);
                    PointF t = new PointF(r.centerX(), r.centerY());
                    double d = ((t.x - tap.x) * (t.x - tap.x)) + ((t.y - tap.y) * (t.y - tap.y));
                    if (d < minDistance) {
                        minDistance = d;
                        detected = candidate;
                    }
                }
            }
        } else {
            if (trackedObjects == null) {
                return;
            }
            double maxArea = 0;
            for (TrackState candidate : trackedObjects) {
                RectF r = new RectF(candidate.bounds);
                if (r.intersect(rect)) {
                    if (Math.abs(r.width() * r.height()) > maxArea) {
                        maxArea = Math.abs(r.width() * r.height());
                        detected = candidate;
                    }
                }
            }
            if (detected == null) {
                // The center point forms an empty rect, so the retry takes the tap path and does
                // not recurse again.
                selectRegion(new RectF(rect.centerX(), rect.centerY(),
                        rect.centerX(), rect.centerY()));
                return;
            }
        }
        // With no candidates detected stays null, so the target is cleared.
        target = detected;
    }

    /**
     * Greedy matching: each existing track in turn takes the unclaimed region with the highest
     * intersection over union. Claimed entries are set to null in the caller's list, so no region
     * feeds two tracks. Unmatched tracks survive until stale, and leftover regions start new
     * tracks.
     */
    public void updateTracks(List<Region> regions) {
        TrackState currentTarget = target;
        List<TrackState> newTracks = new ArrayList<>();

        for (TrackState track : trackedObjects) {
            int position = -1;
            float maxRatio = 0;
            if (track != null) {
                RectF overlap = new RectF();
                for (int trackPosition = 0; trackPosition < regions.size(); ++trackPosition) {
                    if (regions.get(trackPosition) == null) {
                        continue;
                    }
                    if (!overlap.setIntersect(track.bounds, regions.get(trackPosition).box)) {
                        continue;
                    }
                    float ratio = overlap.height() * overlap.width();
                    // Example: overlap 0.02 with areas 0.04 and 0.03 gives 0.02 / 0.05 = 0.4.
                    ratio /= track.area + regions.get(trackPosition).area - ratio;
                    if (maxRatio < ratio) {
                        maxRatio = ratio;
                        position = trackPosition;
                    }
                }
            }
            if (position >= 0) {
                track.update(regions.get(position));
                // Example: threshold 0.7 and width 0.35 give a baseline of 2.
                track.baseline = threshold / track.bounds.width();
                newTracks.add(track);
                regions.set(position, null);
            } else if (!track.isStale()) {
                newTracks.add(track);
            }
        }
        for (Region region : regions) {
            if (region == null) {
                continue;
            }
            TrackState ts = new TrackState(region);
            ts.baseline = threshold / ts.bounds.width();
            newTracks.add(ts);

        }
        switch (selectMode) {
            case PROMINENT:
                for (TrackState ts : newTracks) {
                    if (ts == null) {
                        continue;
                    }
                    // The largest area wins; a null or expired current target is replaced by the
                    // first track seen.
                    if (currentTarget == null || currentTarget.isExpired() || currentTarget.area < ts.area) {
                        currentTarget = ts;
                    }
                }
                break;
            case GROUP:
                if (newTracks.size() <= 0) {
                    currentTarget = null;
                    setTracked(newTracks, null);
                    return;
                } else {
                    RectF bounds = null;
                    // The group box is the union of all boxes, its confidence the minimum, and its
                    // baseline the mean; the same synthetic "Group" track is reused across calls
                    // while it stays the target.
                    float confidence = 1;
                    float base = 0;
                    for (TrackState ts : newTracks) {
                        if (bounds == null) {
                            bounds = new RectF(ts.bounds);
                        } else {
                            bounds.union(ts.bounds);
                        }
                        confidence = Math.min(confidence, ts.confidence);
                        base += ts.baseline;
                    }
                    Region r = new Region();
                    r.setBox(bounds);
                    r.score = confidence;
                    if (currentTarget == null) {
                        currentTarget = new TrackState();
                        currentTarget.label = "Group";
                        currentTarget.setBounds(bounds);
                    }
                    currentTarget.update(r);
                    currentTarget.baseline = base / newTracks.size();
                }
                break;
            case ID:
                // Keeps the target picked by selectRegion; the stale check applies only when byId
                // is false.
                if (!byId && currentTarget != null && currentTarget.isStale()) {
                    currentTarget = null;
                }
                break;
        }

        setTracked(newTracks, currentTarget);
    }

    public void setTracked(List<TrackState> newTracks, TrackState newTarget) {
        // A stale candidate clears the target instead.
        if (newTarget != null && !newTarget.isStale()) {
            target = newTarget;
            if (minSize == Float.MIN_VALUE) {
                // Example: a target top of 0.15 gives 0.2, and a top of 0.3 gives 0.3.
                minSize = newTarget.bounds.top > .2f ? newTarget.bounds.top : .2f;
            }
            newTarget.cutoff = minSize;
        } else {
            target = null;
        }
        trackedObjects = newTracks;
        // Dispatched after target and list are both set, so listeners see a consistent state.
        listeners.dispatch(TrackerEvent.UPDATE_TRACKED);
    }
}

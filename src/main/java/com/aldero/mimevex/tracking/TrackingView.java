/*
 * Draws tracker results over decoded video and lets the user drag out a selection rectangle. Track
 * bounds, points, cutoffs and the selection are in relative coordinates from 0 to 1, and they are
 * scaled by the canvas size at draw time. A Tracker is attached with setTracker. Its events
 * trigger a redraw, and on each frame onDraw reads the tracker's tracked objects and its target.
 * The SHOW_DEBUG setting turns labels and shape points on or off, and setDisplayFlags chooses
 * which layers onDraw shows. Touch gestures build the selection and send it out through
 * selectEvents.
 */
package com.aldero.mimevex.tracking;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.tracking.tester.TrackState;
import app.tracking.tester.Tracker;
import app.billing.EventDispatcher;
import app.billing.Logger;
import app.billing.Settings2;
import app.media.codec.VideoDecoderView;

import java.util.List;

public class TrackingView extends VideoDecoderView {
    /**
     * Palette picked by index modulo its length of eight, so index 9 picks COLORS[1], green. It
     * colors debug labels and shape points.
     */
    public static final int[] COLORS = {
        Color.RED, Color.GREEN, Color.YELLOW, Color.CYAN, Color.BLUE, Color.WHITE, Color.MAGENTA, Color.BLACK
    };

    /**
     * Current drag rectangle in relative coordinates, or null when none is being dragged. It is
     * cleared on finger up after being dispatched.
     */
    public RectF selection;
    /**
     * Gets the finished selection on finger up, and null on finger down to signal that the
     * previous selection is gone.
     */
    public EventDispatcher<TrackingView, RectF> selectEvents = new EventDispatcher<>(this);

    public Paint trackPaint = new Paint();
    public Paint activePaint = new Paint();
    public Paint matchPaint = new Paint();
    public Paint missPaint = new Paint();
    public Paint selectionPaint = new Paint();
    public Tracker tracker;
    /**
     * Relative drag start and latest point. While startPoint is null, MOVE and UP build no
     * selection.
     */
    public PointF startPoint = null, endPoint = null;
    /**
     * Follows the SHOW_DEBUG setting; while false, drawLabel and drawShape draw nothing.
     */
    public boolean debugMode;
    public boolean showTracks = false;
    public boolean showActive = false;
    public boolean showLast = false;
    public boolean showSelection = false;
    /**
     * Last non-null target seen by onDraw, kept so showLast can still draw it after the tracker
     * drops its target.
     */
    public TrackState lastTrack;
    public EventDispatcher.Listener<Settings2, Settings2.SettingKey> settingsListener;
    public EventDispatcher.Listener<Tracker, Tracker.TrackerEvent> trackerListener = (tracker1, event) -> {
        // postInvalidate is used rather than invalidate because Android allows it from threads
        // other than the UI thread.
        TrackingView.this.postInvalidate();
    };

    public TrackingView(Context context) {
        super(context);
        initPaints();
    }
    public TrackingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public TrackingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * All five paints share a 6px stroke and text size 50 and differ only in color and alpha. The
     * settings listener is kept in settingsListener so attach and detach can add and remove that
     * same instance.
     */
    private void initPaints() {
        trackPaint.setColor(Color.BLUE);
        trackPaint.setAlpha(0x99);
        trackPaint.setStrokeWidth(6f);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setTextSize(50);

        activePaint.setColor(Color.YELLOW);
        activePaint.setAlpha(0x66);
        activePaint.setStrokeWidth(6f);
        activePaint.setStyle(Paint.Style.STROKE);
        activePaint.setTextSize(50);
        matchPaint.setColor(Color.GREEN);
        matchPaint.setAlpha(0x88);
        matchPaint.setStrokeWidth(6f);
        matchPaint.setStyle(Paint.Style.STROKE);
        matchPaint.setTextSize(50);
        missPaint.setColor(Color.RED);
        missPaint.setAlpha(0x66);
        missPaint.setStrokeWidth(6f);
        missPaint.setStyle(Paint.Style.STROKE);
        missPaint.setTextSize(50);

        selectionPaint.setColor(Color.WHITE);
        selectionPaint.setAlpha(0x66);
        selectionPaint.setStrokeWidth(6f);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setTextSize(50);

        Settings2.getInstance().listeners.addListener(settingsListener = (settings, key) -> {
            // Only SHOW_DEBUG changes update debugMode.
            if (key == Settings2.SettingKey.SHOW_DEBUG)
                debugMode = settings.getBoolean(key);
        }, new Settings2.SettingKey[]{Settings2.SettingKey.SHOW_DEBUG});
    }

    // The settings outlive the view: its listener is there only while the view is attached.
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Settings2.getInstance().listeners.listeners.add(settingsListener);
    }

    @Override
    public void onDetachedFromWindow() {
        Settings2.getInstance().listeners.listeners.remove(settingsListener);
        super.onDetachedFromWindow();
    }

    /**
     * Moves trackerListener from the old tracker to the new one, so only the current tracker
     * triggers redraws. Passing null only detaches.
     */
    public void setTracker(Tracker tracker) {
        if (this.tracker != null)
            this.tracker.listeners.listeners.remove(trackerListener);
        this.tracker = tracker;
        if (this.tracker != null)
            this.tracker.listeners.listeners.add(trackerListener);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tracker != null) {
            // Read once into locals, so every check below in this frame sees the same list and
            // target.
            List<TrackState> trackedObjects = tracker.trackedObjects;
            TrackState target = tracker.target;
            if (trackedObjects != null && showTracks)
                for (TrackState track : trackedObjects) {
                    // The target is skipped here because it is drawn below in its own colors.
                    if (track != target) {
                        drawRect(canvas, track.bounds, trackPaint, false);
                        drawLabel(canvas, track.bounds, trackPaint, track);
                        drawShape(canvas, track.source, trackPaint);
                    }
                }
            if (target != null) {
                lastTrack = target;
                if (showActive) {
                    // An expired target is drawn in yellow through drawTrack, and a live one in
                    // green with matchPaint.
                    if (target.isExpired())
                        drawTrack(canvas, target, true);
                    else {
                        drawRect(canvas, target.bounds, matchPaint, true);
                        drawTopMarker(canvas, target.bounds, matchPaint);
                        drawLabel(canvas, target.bounds, matchPaint, target);
                        drawShape(canvas, target.source, matchPaint);
                    }
                    // A cutoff of 0 means none. Otherwise a dot goes at the horizontal center at
                    // height cutoff; for example, 0.25 on an 800px-tall canvas puts it at y=200.
                    if (target.cutoff != 0)
                        drawPoint(canvas, new PointF(0.5f, target.cutoff), activePaint);
                }
            } else {
                // With no target, the remembered last track is drawn in red with missPaint.
                if (showLast && lastTrack != null) {
                    drawTrack(canvas, lastTrack, false);
                }
            }
            if (showSelection && selection != null)
                drawRect(canvas, selection, selectionPaint, false);
        }
    }

    /**
     * When active is true, activePaint is used and a top marker is added; otherwise missPaint is
     * used with no marker. Both cases fill the box.
     */
    public final void drawTrack(Canvas canvas, TrackState track, boolean active) {
        if (active) {
            drawRect(canvas, track.bounds, activePaint, true);
            drawTopMarker(canvas, track.bounds, activePaint);
            drawLabel(canvas, track.bounds, activePaint, track);
            drawShape(canvas, track.source, activePaint);
        } else {
            drawRect(canvas, track.bounds, missPaint, true);
            drawLabel(canvas, track.bounds, missPaint, track);
            drawShape(canvas, track.source, missPaint);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Touch position as a fraction of the view size: x=540 in a 1080px-wide view gives 0.5,
        // matching the relative coordinates used for drawing.
        float x = event.getX() / getWidth(), y = event.getY() / getHeight();
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Both points start at the touch, so a tap with no move still yields a
                    // zero-size rectangle on UP.
                    startPoint = endPoint = new PointF(x, y);
                    selection = null;
                    selectEvents.dispatch(selection);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (startPoint != null) {
                        endPoint = new PointF(x, y);
                        // min and max order the corners, so dragging up or left still gives left
                        // <= right and top <= bottom.
                        selection = new RectF(Math.min(startPoint.x, endPoint.x), Math.min(startPoint.y, endPoint.y), Math.max(endPoint.x, startPoint.x), Math.max(endPoint.y, startPoint.y));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (startPoint != null) {
                        endPoint = new PointF(x, y);
                        selection = new RectF(Math.min(startPoint.x, endPoint.x), Math.min(startPoint.y, endPoint.y), Math.max(endPoint.x, startPoint.x), Math.max(endPoint.y, startPoint.y));
                        selectEvents.dispatch(selection);
                    }
                    // Reset after dispatch, so the next gesture starts clean and no old rectangle
                    // is drawn.
                    selection = null;
                    startPoint = null;
                    endPoint = null;
                    break;
            }
        } catch (Exception e) {
            // Exceptions from listeners or from building the rectangle are logged, and the event
            // is still consumed and the view redrawn below.
            Logger.logThrowable("TrackingView", e);
        }

        invalidate();
        // Returning true claims the gesture, so MOVE and UP events keep arriving after DOWN.
        return true;
    }

    /**
     * Clearing startPoint makes any drag in progress be ignored until the next finger down.
     */
    public void setDisplayFlags(boolean showTracks, boolean showActive, boolean showLast, boolean showSelection) {
        this.showTracks = showTracks;
        this.showLast = showLast;
        this.showActive = showActive;
        this.showSelection = showSelection;
        // Clear any persisting selection
        startPoint = null;
    }

    public final void drawLabel(Canvas canvas, RectF bounds, Paint drawPaint, TrackState track) {
        if (debugMode) {
            // A copy, so recoloring by track.index leaves the shared paint as it was. The text
            // goes at the bottom-left corner of the bounds, in pixels.
            Paint debugPaint = new Paint(drawPaint);
            debugPaint.setColor(COLORS[track.index % COLORS.length]);
            String text = track.toString();
            debugPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawText(text, bounds.left * canvas.getWidth(), bounds.bottom * canvas.getHeight(), debugPaint);
        }
    }

    /**
     * Draws a filled circle at the specified point.
     * @param graphicsContext2D Canvas to draw on.
     */
    public final void drawPoint(Canvas graphicsContext2D, PointF p, Paint paint) {
        // This sets the style on the caller's paint, which is why drawRect and drawTopMarker set
        // STROKE again before they draw.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        graphicsContext2D.drawCircle(p.x * graphicsContext2D.getWidth(), p.y * graphicsContext2D.getHeight(), 5, paint);
    }

    /**
     * Draws a circle at the top center of the specified bounds.
     * @param graphicsContext2D Canvas to draw on.
     */
    public final void drawTopMarker(Canvas graphicsContext2D, RectF bounds, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        // A 9px-radius ring at the center of the top edge, scaled from relative bounds.
        graphicsContext2D.drawCircle(bounds.centerX() * graphicsContext2D.getWidth(), bounds.top * graphicsContext2D.getHeight(), 9, paint);
    }

    /**
     * Draws a rectangle at the specified bounds.
     * @param graphicsContext2D Canvas to draw on.
     * @param bounds RectF defining the bounds to use for the rectangle, in relative coordinates.
     * @param drawPaint Paint to use for drawing
     * @param fill Whether the rectangle should be filled.
     */
    public final void drawRect(Canvas graphicsContext2D, RectF bounds, Paint drawPaint, boolean fill) {
        // Relative bounds scaled to pixels: left 0.1 on a 1000px-wide canvas becomes 100.
        RectF r = new RectF(bounds.left * graphicsContext2D.getWidth(), bounds.top * graphicsContext2D.getHeight(), bounds.right * graphicsContext2D.getWidth(), bounds.bottom * graphicsContext2D.getHeight());
        drawPaint.setStyle(Paint.Style.STROKE);
        graphicsContext2D.drawRect(r, drawPaint);
        // The fill uses a copy with alpha 0x40 drawn over the outline. The caller's paint is
        // changed only by having its style set to STROKE.
        if (fill) {
            Paint fillPaint = new Paint(drawPaint);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setAlpha(0x40);
            graphicsContext2D.drawRect(r, fillPaint);
        }
    }

    public final void drawShape(Canvas g, Object o, Paint paint)
    {
        if (debugMode) {
            Paint shapePaint = new Paint(paint);
            if (o instanceof TrackState.PointsProvider) {
                TrackState.PointsProvider provider = (TrackState.PointsProvider) o;
                // Points are drawn from last to first, so point 0 ends up on top; each one gets
                // COLORS[i % 8].
                for (int i = provider.getPoints().size() - 1; i >= 0; i--) {
                    PointF p = provider.getPoints().get(i);
                    shapePaint.setColor(COLORS[i % COLORS.length]);
                    drawPoint(g, p, shapePaint);
                }
            }
            if (o instanceof TrackState.FloatArrayProvider) {
                final float[] points = ((TrackState.FloatArrayProvider) o).getValues();
                int w =  g.getWidth(), h = g.getHeight();
                for (int i = 0; i < points.length; i++) {
                    shapePaint.setColor(COLORS[i % COLORS.length]);
                    // Scales in place: even entries are x values, scaled by width, and odd entries
                    // are y values, scaled by height. With w=1000 and h=800, {0.5, 0.25} becomes
                    // {500, 200}. drawLines then reads each group of four values as one segment.
                    points[i] *= (i & 1) == 0 ? w : h;
                }
                shapePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                g.drawLines(points, shapePaint);
            }
        }
    }
}

/*
 * Custom view that draws a rounded ring with a knob and turns touches into stick positions in
 * -1..1 on each axis, sent to every registered JoystickListener. The stick's centre moves to where
 * a press begins: an ACTION_DOWN inside the allowed area stores touchOffset, and later moves are
 * measured from that point and clamped to the ring radius. Its size is a percentage, taken from
 * the JOYSTICK_SIZE setting, of the smaller measured dimension, and a tag of R anchors it near the
 * right edge instead of the left. Nothing is drawn until setDraw(true) or setSizePercent is
 * called.
 */
package com.aldero.mimevex.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.billing.EventDispatcher;
import app.billing.Settings2;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * JoystickView is a component which displays a draggable 'joystick'.
 * Movement of the stick is broadcast to a {@link JoystickListener} if present.
 *
 */
public class JoystickView extends View {
	// list of listeners to report joystick movement to
	public Set<JoystickListener> listeners;
		
	/**
	 * Half the scaled size, and also the largest distance the knob can move from centre on each
	 * axis.
	 */
	public int circleRadius;
	public int knobRadius;
	public int dotRadius;
	public Paint ringPaint, knobPaint;
	
	// postion of the joystick centre
	public int centerX;
	public int centerY;
	/**
	 * Last reported position, each in -1..1, and 0 after release.
	 */
	public float normalizedX;
	public float normalizedY;
	// position of the draggable 'joystick head'
	public float offsetX;
	public float offsetY;
	
	/**
	 * Distance from the resting centre to where the press began; subtracting it places the drawn
	 * stick under the finger.
	 */
	public float touchOffsetX;
	public float touchOffsetY;

	public boolean visible;
	/**
	 * True only between a press that began inside the allowed area and its UP or CANCEL.
	 */
	public boolean pressed = false;
	public int size;
	/**
	 * Percentage of the smaller view dimension used by the stick; 30 until the setting listener or
	 * setSizePercent changes it.
	 */
	public int sizePercent = 30;
	public boolean rightAligned = false;
	public Paint highlightPaint;
	public EventDispatcher.Listener<Settings2, Settings2.SettingKey> settingsListener;
	
	public JoystickView(Context context) {
		super(context);
		init();
	}
	
	public JoystickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public final void updateLayout() {
		// Example: size 600 at 30 percent gives 180, so knob 27, dot 9 and ring radius 90; size
		// 2000 would give a knob of 90, capped at 50.
		int adjustedSize = size * sizePercent / 100;
		knobRadius = (int) (adjustedSize * 0.15);
		if (knobRadius > 50) {
			knobRadius = 50;
		}
		dotRadius = knobRadius / 3;
		circleRadius = adjustedSize / 2;
		centerX = getMeasuredWidth() / 2;
		// With tag R the ring's outer edge sits 10 px from the right edge; any other tag, or none,
		// puts it 10 px from the left edge.
		rightAligned = "R".equals(getTag());
		if (rightAligned) {
			centerX = getMeasuredWidth() - circleRadius - knobRadius - 10;
		}
		else {
			centerX = circleRadius + knobRadius + 10;
		}
		centerY = getMeasuredHeight() / 2;
	}

	public JoystickView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Returns false for a listener already present, so each listener gets each event once.
	 */
	public boolean addListener(JoystickListener listener) {
		if (listeners.contains(listener)) {
			return false;
		}
		else {
			return listeners.add(listener);
		}
	}
	
	public final void init() {
		// Copy-on-write, so the event loops iterate over a snapshot and a listener added or
		// removed during a callback does not disturb them.
		listeners = new CopyOnWriteArraySet<JoystickListener>();
		setFocusable(true);
		
		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringPaint.setColor(Color.GRAY);
		// Alpha 153 of 255 is 60 percent opacity; the highlight's 89 is about 35 percent.
		ringPaint.setAlpha(153);
		ringPaint.setStrokeWidth(6);
		ringPaint.setStyle(Style.STROKE);

		knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		knobPaint.setColor(Color.DKGRAY);
		knobPaint.setAlpha(153);
		knobPaint.setStrokeWidth(1);
		knobPaint.setStyle(Style.FILL_AND_STROKE);

		highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		highlightPaint.setColor(Color.RED);
		highlightPaint.setAlpha(89);
		highlightPaint.setStrokeWidth(1);
		highlightPaint.setStyle(Style.FILL_AND_STROKE);

		// The lambda acts only on JOYSTICK_SIZE, passing its integer value to setSizePercent.
		Settings2.getInstance().listeners.addListener(settingsListener = (settings, key) -> {
            if (key == Settings2.SettingKey.JOYSTICK_SIZE) {
                setSizePercent(settings.getInt(key));
            }
        }, new Settings2.SettingKey[]{Settings2.SettingKey.JOYSTICK_SIZE});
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

	public Point getCenter() {
		// Centre where the current press began, or the resting centre when no offset is stored.
		return new Point(centerX - (int)touchOffsetX, centerY - (int)touchOffsetY);
	}
	
	public int getRadiusCircle() {
		return circleRadius;
	}

	@Override 
	public void onDraw(Canvas canvas) {
		if (visible) {
			// draw the bounding ring and the draggable joystick head
			RectF rect = new RectF(centerX - touchOffsetX - circleRadius - knobRadius, centerY - touchOffsetY - circleRadius - knobRadius, centerX - touchOffsetX + circleRadius + knobRadius, centerY - touchOffsetY + circleRadius + knobRadius);
			canvas.drawRoundRect(rect, knobRadius, knobRadius, ringPaint);
			canvas.drawCircle(centerX - touchOffsetX + (int) offsetX, centerY - touchOffsetY + (int) offsetY, knobRadius, knobPaint);
			
			canvas.save();
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// The smaller dimension is used so the stick fits both ways; layout is recalculated on
		// every measure.
		size = Math.min(widthSize, heightSize);
		updateLayout();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			final int width = getMeasuredWidth();
			final int height = getMeasuredHeight();
			// A press counts only when it is more than knobRadius from the top, bottom and near
			// side edge, and, on the side the stick is anchored away from, also more than
			// circleRadius further in.
			if (event.getY() > knobRadius && event.getY() < height - knobRadius && event.getX() > knobRadius + (rightAligned? circleRadius: 0) && event.getX() < width - knobRadius - (rightAligned? 0: circleRadius)) {
				// Example: centre x 100 and a press at x 160 give touchOffsetX -60, so the stick
				// is drawn centred on x 160.
				touchOffsetX = centerX - event.getX();
				touchOffsetY = centerY - event.getY();
				pressed = true;
			}
		}
		// DOWN also passes through here, so the first report is for the pressing point itself, at
		// offset 0.
		if (pressed && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN)) {
			offsetX = (event.getX() - (centerX - touchOffsetX));
			// Each axis is clamped on its own: with radius 90, a drag 150 px right gives 90 and
			// normalizedX 1, and a diagonal can reach (1, 1), outside the circle.
			offsetX = Math.max(Math.min(offsetX, circleRadius), -circleRadius);
			offsetY = (event.getY() - (centerY - touchOffsetY));
			offsetY = Math.max(Math.min(offsetY, circleRadius), -circleRadius);

			normalizedX = offsetX / circleRadius;
			normalizedY = offsetY / circleRadius;
			for (JoystickListener listener : listeners) {
				listener.onStickMoved(this, normalizedX, normalizedY);
			}
			invalidate();
		} 
		else if (pressed && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			// Release resets every offset so the next draw shows the knob at the resting centre,
			// and listeners get onStickReleased rather than a zero move.
			pressed = false;
			normalizedX = 0;
			normalizedY = 0;
			touchOffsetX = 0;
			touchOffsetY = 0;
			offsetX = 0;
			offsetY = 0;
			for (JoystickListener listener : listeners) {
				listener.onStickReleased(this);
			}
			invalidate();
		}
		// Returning true on DOWN keeps the later MOVE and UP events coming to this view.
		return true;
	}
	
	public interface JoystickListener {
		
		/**
		 * pan and tilt receive normalizedX and normalizedY.
		 */
		public void onStickMoved(JoystickView joyStick, float pan, float tilt);
		public void onStickReleased(JoystickView joyStick);
	}

	public void setDraw(boolean value) {
		visible = value;
		// postInvalidate allows this to be called from any thread.
		postInvalidate();
	}

	/**
	 * Also makes the stick visible, through setDraw(true).
	 */
	public void setSizePercent(int sizePercent) {
		this.sizePercent = sizePercent;
		updateLayout();
		setDraw(true);
		postInvalidate();
	}
}

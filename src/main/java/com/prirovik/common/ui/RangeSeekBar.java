/*
 * Draws a horizontal track with two round thumbs whose values run from MIN to MAX, and turns
 * touches into thumb moves. Values map to pixels through valueToX and back through xToValue, both
 * leaving one thumb radius of margin at each end. A drag reports every step through
 * onRangeChanging and the final range once, through onRangeChanged, on release or cancel.
 */
package com.prirovik.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar from 0 to 100 with two thumbs that mark a range. A thumb is dragged by touch, and the left
 * one never passes the right one.
 */
public class RangeSeekBar extends View {
	public static final float MIN = 0f;
	public static final float MAX = 100f;

	private final SeekBar leftSeekBar = new SeekBar(MIN, 0xFF4CAF50);
	private final SeekBar rightSeekBar = new SeekBar(MAX, 0xFFF44336);
	/**
	 * The thumb being dragged: chosen on the down event and cleared on release or cancel, so null
	 * means no drag is under way.
	 */
	private SeekBar currentSeekBar;
	private OnRangeChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RangeSeekBar(Context context) {
		this(context, null);
	}

	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setValue(float left, float right) {
		// The two inputs are ordered before clamping, so setValue(80, 20) gives left 20 and right
		// 80, and setValue(-5, 120) gives 0 and 100.
		leftSeekBar.value = Math.max(MIN, Math.min(left, right));
		rightSeekBar.value = Math.min(MAX, Math.max(left, right));
		invalidate();
	}

	public float[] getCurrentRange() {
		return new float[]{leftSeekBar.value, rightSeekBar.value};
	}

	public void setOnRangeChangedListener(OnRangeChangedListener listener) {
		this.listener = listener;
	}

	private float thumbRadius() {
		return getHeight() / 4f;
	}

	private float valueToX(float value) {
		float r = thumbRadius();
		// Example: width 200 and height 40 give r = 10, so value 50 maps to 10 + 180 * 0.5 = 100.
		return r + (getWidth() - 2 * r) * (value - MIN) / (MAX - MIN);
	}

	private float xToValue(float x) {
		float r = thumbRadius();
		float width = getWidth() - 2 * r;
		// Before layout the usable width is zero or less, and MIN is returned instead of dividing
		// by it; touches past either end give values outside the range, which moveCurrentTo
		// clamps.
		return width <= 0 ? MIN : MIN + (x - r) / width * (MAX - MIN);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cy = getHeight() / 2f;
		paint.setStrokeWidth(getHeight() / 8f);
		paint.setColor(0xFF9E9E9E);
		canvas.drawLine(valueToX(MIN), cy, valueToX(MAX), cy, paint);
		paint.setColor(0xFF2196F3);
		canvas.drawLine(valueToX(leftSeekBar.value), cy, valueToX(rightSeekBar.value), cy, paint);
		leftSeekBar.draw(canvas, valueToX(leftSeekBar.value), cy, thumbRadius(), paint);
		rightSeekBar.draw(canvas, valueToX(rightSeekBar.value), cy, thumbRadius(), paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float value = xToValue(event.getX());
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The nearer thumb is taken; on a tie, the one on the side of the touch.
				float toLeft = Math.abs(value - leftSeekBar.value);
				float toRight = Math.abs(value - rightSeekBar.value);
				// The side rule is what lets stacked thumbs be pulled apart: with both at MAX,
				// always taking the right thumb would leave it pinned, since it can go neither
				// above MAX nor below the left one.
				currentSeekBar = toLeft < toRight || (toLeft == toRight && value < leftSeekBar.value)
						? leftSeekBar : rightSeekBar;
				if (getParent() != null) {
					// A scrolling parent must not take the drag.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				// Returning true on the down event is what makes the view receive the moves and
				// the release that follow.
				return true;
			case MotionEvent.ACTION_MOVE:
				if (currentSeekBar != null) {
					moveCurrentTo(value);
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (currentSeekBar != null) {
					moveCurrentTo(value);
					currentSeekBar = null;
					if (listener != null) {
						listener.onRangeChanged(this, leftSeekBar.value, rightSeekBar.value);
					}
				}
				return true;
		}
		return super.onTouchEvent(event);
	}

	private void moveCurrentTo(float value) {
		if (currentSeekBar == leftSeekBar) {
			// Each thumb is clamped against the other, so during a drag they can meet but not
			// cross.
			leftSeekBar.value = Math.max(MIN, Math.min(value, rightSeekBar.value));
		} else {
			rightSeekBar.value = Math.min(MAX, Math.max(value, leftSeekBar.value));
		}
		invalidate();
		if (listener != null) {
			// leftOrRight is 0 for the left thumb and 1 for the right one.
			listener.onRangeChanging(this, currentSeekBar, currentSeekBar == leftSeekBar ? 0 : 1,
					leftSeekBar.value, rightSeekBar.value);
		}
	}

	/**
	 * One thumb of the bar.
	 */
	public static class SeekBar {
		/**
		 * In bar units, not pixels.
		 */
		float value;
		final int color;

		SeekBar(float value, int color) {
			this.value = value;
			this.color = color;
		}

		void draw(Canvas canvas, float cx, float cy, float radius, Paint paint) {
			paint.setColor(color);
			canvas.drawCircle(cx, cy, radius, paint);
		}
	}

	public interface OnRangeChangedListener {
		void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue);

		void onRangeChanging(RangeSeekBar view, SeekBar currentSeekBar, int leftOrRight, float leftValue,
				float rightValue);
	}
}

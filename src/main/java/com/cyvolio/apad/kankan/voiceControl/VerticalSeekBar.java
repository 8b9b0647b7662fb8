/*
 * Stands the stock SeekBar on end by swapping width and height in measuring and sizing, rotating
 * the canvas, and mapping a touch's y to progress itself. Its own listener interface passes a
 * VerticalSeekBar to callbacks. mFromUser is raised only around touch-driven changes, so the
 * listener can tell drags from progress set in code.
 */
package com.cyvolio.apad.kankan.voiceControl;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar drawn and dragged bottom to top: the bottom is 0 and the top is the maximum.
 */
public class VerticalSeekBar extends SeekBar {

	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(VerticalSeekBar seekBar);

		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	private OnSeekBarChangeListener mListener;
	private boolean mFromUser;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Like SeekBar, the listener hears every change of the progress, not only the user's.
	 */
	@Override
	public synchronized void setProgress(int progress) {
		int old = getProgress();
		super.setProgress(progress);
		// Re-sends the current size through the swapped onSizeChanged, so the superclass places
		// the thumb again for the new progress.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
		// Compared with the value before the call, so setting an equal value, or one clamped to
		// the same value, fires nothing.
		if (mListener != null && getProgress() != old) {
			mListener.onProgressChanged(this, getProgress(), mFromUser);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Width and height are passed swapped, so the superclass lays out the track and thumb
		// along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// Measured as a horizontal bar with the specs swapped, then the result is swapped back to
		// upright.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c) {
		// Rotating by -90 degrees turns the horizontal drawing upward, and translating by -height
		// in the rotated frame brings it back into the view. The order matters because the
		// translate applies after the rotation.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled bar returns false, so the touch is not consumed and can go to other views.
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mListener != null) {
				mListener.onStartTrackingTouch(this);
			}
			setProgressFromY(event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			setProgressFromY(event.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setProgressFromY(event.getY());
			if (mListener != null) {
				mListener.onStopTrackingTouch(this);
			}
			break;
		}
		return true;
	}

	private void setProgressFromY(float y) {
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (height <= 0) {
			return;
		}
		// Example: height 200, padding 10 top and bottom, max 100, touch at y=110. The track is
		// 180, fromBottom is 200-10-110=80, and progress is round(100*80/180)=44. Touches past
		// either end give values outside 0..max, which are clamped below.
		float fromBottom = getHeight() - getPaddingBottom() - y;
		int progress = Math.round(getMax() * fromBottom / height);
		// Raised only for this call, so the listener sees fromUser true for touches and false for
		// progress set from code.
		mFromUser = true;
		setProgress(Math.max(0, Math.min(getMax(), progress)));
		mFromUser = false;
	}
}

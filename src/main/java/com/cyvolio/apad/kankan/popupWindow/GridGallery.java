/*
 * Makes a GridView consume every ACTION_MOVE event before normal dispatch, so dragging cannot
 * scroll the grid while taps and item clicks still get through. The three constructors mirror the
 * standard view constructors and also store the context.
 */
package com.cyvolio.apad.kankan.popupWindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class GridGallery extends GridView {
	private Context context;
	
	public GridGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	public GridGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public GridGallery(Context context) {
		super(context);
		this.context = context;
	}
	
	// Swallow move events so the grid itself does not scroll
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        }
		return super.dispatchTouchEvent(ev);
	}

}

/*
 * A Button whose only addition sets the selected flag and a background picture in one call.
 */
package com.cyvolio.apad.kankan.popupWindow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button of the filter popup that shows whether it is the chosen one.
 */
public class MyButton extends Button {

	public MyButton(Context context) {
		super(context);
	}

	public MyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Marks the button chosen or not, and shows the picture for that state.
	 */
	public void setButtonState(boolean selected, int drawableId) {
		// The caller picks the picture for the state it passes; the two values are not checked
		// against each other.
		setSelected(selected);
		setBackgroundResource(drawableId);
	}
}

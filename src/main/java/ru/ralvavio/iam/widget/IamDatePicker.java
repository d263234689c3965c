/*
 * Date picker that always asks its parent not to intercept touches, so that swipes on its wheels
 * are not taken over by an enclosing scroll view.
 */
package ru.ralvavio.iam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import net.simonvt.datepicker.DatePicker;

public class IamDatePicker extends DatePicker {

	public IamDatePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public IamDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IamDatePicker(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		ViewParent p = getParent();
		if (p != null) {
			p.requestDisallowInterceptTouchEvent(true);
		}
		// Returning false leaves every touch to the child wheels.
		return false;
	}
}

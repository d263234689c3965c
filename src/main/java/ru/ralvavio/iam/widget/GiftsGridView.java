/*
 * GridView whose own scrolling can be switched off with setScrollingEnabled. While enabled, it
 * asks its parent not to intercept touches, so the grid scrolls itself inside a scrolling
 * container. While disabled, it consumes touches without scrolling.
 */
package ru.ralvavio.iam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class GiftsGridView extends GridView {

	private boolean mScrollingEnabled = true;
	
	public GiftsGridView(Context context) {
		super(context);
	}
	
	public GiftsGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GiftsGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mScrollingEnabled){
			getParent().requestDisallowInterceptTouchEvent(true);
			return super.onTouchEvent(ev);
		}
		// Returning true consumes the event, so the grid does not scroll and the event is not
		// passed back up.
		return true;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mScrollingEnabled){
			getParent().requestDisallowInterceptTouchEvent(true);
			return super.onInterceptTouchEvent(ev);
		}
		// Not intercepting lets the grid's cells still receive touches.
		return false;
	}
	
	public void setScrollingEnabled(boolean enabled){
		mScrollingEnabled = enabled;
	}
}

/*
 * Lets a RelativeLayout take every touch event away from its children while an action-mode flag is
 * set; otherwise interception falls back to RelativeLayout's own behavior.
 */
package ru.ralvavio.iam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class TouchInterceptingRelativeLayout extends RelativeLayout {
	private boolean mChecked;
	private boolean mActionModeEnabled;

	public TouchInterceptingRelativeLayout(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public TouchInterceptingRelativeLayout(Context ctx) {
		super(ctx);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mActionModeEnabled) {
			// in action mode all touches go to this layout, not its children
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Takes effect from the next event passed through onInterceptTouchEvent.
	 */
	public void setActionModeEnabled(boolean enabled) {
		this.mActionModeEnabled = enabled;
	}
}

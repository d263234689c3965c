package ru.ralvavio.iam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Checkable;
import android.widget.FrameLayout;

/**
 * Content container of a chat row. The list checks a row by activating it (a row root that is not
 * Checkable), and the activation reaches this container, which keeps it as its checked state.
 * The state_checked drawable state is shown only while action mode is enabled.
 */
public class CheckableFrameLayout extends FrameLayout implements Checkable {
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mChecked;
	private boolean mActionModeEnabled;

	public CheckableFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean checked) {
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	public void setActivated(boolean activated) {
		super.setActivated(activated);
		setChecked(activated);
	}

	public void setActionModeEnabled(boolean enabled) {
		mActionModeEnabled = enabled;
		refreshDrawableState();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mActionModeEnabled) {
			// in action mode a tap anywhere on the message selects it, so children get no touches
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (mActionModeEnabled && mChecked) {
			mergeDrawableStates(state, CHECKED_STATE_SET);
		}
		return state;
	}
}

package ru.ralvavio.iam.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Title strip over a ViewPager: the current page's title in the middle, underlined, and the
 * neighbours' titles fading at the edges; it follows the pager while it scrolls. The indicator is
 * the pager's page change listener and passes the events on to the listener set with
 * setOnPageChangeListener. Text colour and size come from android:textColor and
 * android:textSize (white, 15sp by default).
 */
public class RalvaVioTitlePageIndicator extends RalvaVioPageIndicator {

	/**
	 * Implemented by a pager adapter whose pages are users; online users get a dot by the title.
	 */
	public interface UserState {
		boolean isOnline(int position);
	}

	private static final int[] ATTRS = { android.R.attr.textSize, android.R.attr.textColor };
	private static final int ONLINE_COLOR = 0xFF7AC143;

	private final Paint mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintOnline = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int mTextColor;
	private final float mDensity;

	public RalvaVioTitlePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		float textSize = a.getDimension(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15,
				getResources().getDisplayMetrics()));
		mTextColor = a.getColor(1, 0xFFFFFFFF);
		a.recycle();
		mPaintText.setTextSize(textSize);
		mPaintText.setColor(mTextColor);
		mPaintLine.setColor(mTextColor);
		mPaintOnline.setColor(ONLINE_COLOR);
	}

	public void setTypeface(Typeface typeface) {
		mPaintText.setTypeface(typeface);
		requestLayout();
		invalidate();
	}

	/**
	 * Redraws the titles after the adapter's pages or titles changed.
	 */
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
		if (adapter == null) {
			return;
		}
		float half = getWidth() / 2f;
		float position = mCurrentPage + mPageOffset;
		float baseline = getPaddingTop() - mPaintText.ascent();
		float lineTop = getHeight() - getPaddingBottom() - 3 * mDensity;
		float dot = 3 * mDensity;
		int count = adapter.getCount();
		for (int i = Math.max(0, mCurrentPage - 1); i < Math.min(count, mCurrentPage + 3); i++) {
			// 0 in the middle, -1 and 1 at the edges; full opacity in the middle, 0.6 at the edges
			float distance = Math.abs(i - position);
			float alpha = distance <= 1 ? 1 - 0.4f * distance : 0.6f * (2 - distance);
			if (alpha <= 0) {
				continue;
			}
			CharSequence title = adapter.getPageTitle(i);
			String text = title == null ? "" : title.toString();
			boolean online = adapter instanceof UserState && ((UserState) adapter).isOnline(i);
			float textWidth = mPaintText.measureText(text);
			float width = textWidth + (online ? 3 * dot : 0);
			float left = half + (i - position) * half - width / 2;
			left = Math.max(getPaddingLeft(), Math.min(left, getWidth() - getPaddingRight() - width));

			mPaintText.setAlpha((int) (Color.alpha(mTextColor) * alpha));
			canvas.drawText(text, left, baseline, mPaintText);
			if (online) {
				mPaintOnline.setAlpha(mPaintText.getAlpha());
				canvas.drawCircle(left + textWidth + 2 * dot, baseline + mPaintText.ascent() / 2, dot, mPaintOnline);
			}
			if (distance < 0.5f) {
				mPaintLine.setAlpha((int) (Color.alpha(mTextColor) * (1 - 2 * distance)));
				canvas.drawRect(left, lineTop, left + textWidth, lineTop + 3 * mDensity, mPaintLine);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (getPaddingTop() + getPaddingBottom() + mPaintText.descent() - mPaintText.ascent()
				+ 7 * mDensity);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}
}

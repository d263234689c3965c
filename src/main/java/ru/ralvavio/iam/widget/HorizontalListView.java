package ru.ralvavio.iam.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Horizontally scrolling list that recycles its item views. Positions are laid out from the
 * start edge: the left one when mScrollRightToLeft is set (content moves right to left as it
 * scrolls), otherwise the right one, with later positions further to the left.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	public boolean mScrollRightToLeft = true;

	private ListAdapter mAdapter;
	private final List<LinkedList<View>> mScrap = new ArrayList<LinkedList<View>>();
	// Offsets are measured from the start edge along the scrolling direction.
	private int mScroll;
	private int mMaxScroll = Integer.MAX_VALUE;
	private int mFirstPosition;
	private int mFirstOffset;
	private boolean mDataChanged;
	private boolean mDragging;
	private boolean mFlingStopped;
	private final Scroller mScroller;
	private final GestureDetector mGesture;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private final Runnable mFlingStep = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mFlingStopped = !mScroller.isFinished();
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (!mDragging) {
					if (Math.abs(distanceX) < Math.abs(distanceY)) {
						return false;
					}
					mDragging = true;
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				mScroll += (int) (mScrollRightToLeft ? distanceX : -distanceX);
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				int velocity = (int) (mScrollRightToLeft ? -velocityX : velocityX);
				mScroller.fling(mScroll, 0, velocity, 0, 0, mMaxScroll, 0, 0);
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (!mFlingStopped) {
					clickChildAt((int) e.getX(), (int) e.getY());
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		mScrap.clear();
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
			for (int i = 0; i < adapter.getViewTypeCount(); i++) {
				mScrap.add(new LinkedList<View>());
			}
		}
		mScroll = 0;
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = 0;
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			// wrap_content: as tall as the tallest shown item, or the first item before layout
			for (int i = 0; i < getChildCount(); i++) {
				height = Math.max(height, getChildAt(i).getMeasuredHeight());
			}
			if (getChildCount() == 0 && mAdapter != null && mAdapter.getCount() > 0) {
				View child = mAdapter.getView(0, null, this);
				LayoutParams params = child.getLayoutParams();
				measureChild(child, params != null && params.height >= 0
						? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				height = child.getMeasuredHeight();
			}
			height += getPaddingTop() + getPaddingBottom();
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			removeAllViewsInLayout();
			return;
		}
		if (mDataChanged || changed) {
			// lay out again from the first position, keeping the scroll offset; the old children
			// are dropped, as their positions may no longer exist
			removeAllViewsInLayout();
			mFirstPosition = 0;
			mFirstOffset = 0;
			mMaxScroll = Integer.MAX_VALUE;
			mDataChanged = false;
		}
		if (mScroller.computeScrollOffset()) {
			mScroll = mScroller.getCurrX();
		}
		mScroll = Math.max(mScroll, 0);
		fill();
		if (mScroll > mMaxScroll) {
			mScroll = mMaxScroll;
			mScroller.forceFinished(true);
			fill();
		}

		int width = getWidth();
		int offset = mFirstOffset - mScroll;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int childLeft = mScrollRightToLeft ? offset : width - offset - w;
			child.layout(childLeft, getPaddingTop(), childLeft + w, getPaddingTop() + child.getMeasuredHeight());
			offset += w;
		}
		if (!mScroller.isFinished()) {
			post(mFlingStep);
		}
	}

	/**
	 * Adds the items that come into view between mScroll and mScroll + width and recycles the
	 * ones that left it. Reaching the last item fixes mMaxScroll.
	 */
	private void fill() {
		int width = getWidth();
		int count = mAdapter.getCount();
		int end = mFirstOffset;
		for (int i = 0; i < getChildCount(); i++) {
			end += getChildAt(i).getMeasuredWidth();
		}
		int position = mFirstPosition + getChildCount();
		while (end < mScroll + width && position < count) {
			end += addItem(position++, -1).getMeasuredWidth();
		}
		if (position >= count) {
			mMaxScroll = Math.max(0, end - width);
		}
		while (mFirstOffset > mScroll && mFirstPosition > 0) {
			mFirstOffset -= addItem(--mFirstPosition, 0).getMeasuredWidth();
		}
		while (getChildCount() > 0 && mFirstOffset + getChildAt(0).getMeasuredWidth() <= mScroll) {
			mFirstOffset += getChildAt(0).getMeasuredWidth();
			recycle(0);
			mFirstPosition++;
		}
		while (getChildCount() > 0 && end - getChildAt(getChildCount() - 1).getMeasuredWidth() >= mScroll + width) {
			end -= getChildAt(getChildCount() - 1).getMeasuredWidth();
			recycle(getChildCount() - 1);
		}
	}

	private View addItem(int position, int index) {
		int type = mAdapter.getItemViewType(position);
		View convertView = type >= 0 && type < mScrap.size() ? mScrap.get(type).poll() : null;
		View child = mAdapter.getView(position, convertView, this);
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, index, params, true);
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		measureChild(child, params.height == LayoutParams.WRAP_CONTENT
				? MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
				: MeasureSpec.makeMeasureSpec(params.height >= 0 ? params.height : height, MeasureSpec.EXACTLY));
		return child;
	}

	private void measureChild(View child, int heightSpec) {
		LayoutParams params = child.getLayoutParams();
		int widthSpec = params != null && params.width >= 0
				? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, heightSpec);
	}

	private void recycle(int index) {
		View child = getChildAt(index);
		removeViewInLayout(child);
		int type = mAdapter.getItemViewType(mFirstPosition + index);
		if (type >= 0 && type < mScrap.size()) {
			mScrap.get(type).add(child);
		}
	}

	private void clickChildAt(int x, int y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				int position = mFirstPosition + i;
				if (mAdapter.isEnabled(position)) {
					performItemClick(child, position, mAdapter.getItemId(position));
				}
				return;
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// the detector sees every event, also those a child handles, so drags over children scroll
		mGesture.onTouchEvent(ev);
		super.dispatchTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			mDragging = false;
		}
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// once the list scrolls, the child under the finger gets ACTION_CANCEL
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}

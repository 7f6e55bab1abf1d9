/*
 * Adapter changes and size changes only set m_dataChanged and request a layout. onLayout then
 * rebuilds one child per adapter item, measures each, records its left edge in m_lefts and the row
 * width, and restores the offset through scrollToX. scrollToX is the one path that changes
 * m_currX: once the row is laid out it clamps the offset, repositions children by shifting their
 * recorded lefts, and notifies the scroll listener. Horizontal drags reach scrollToX through the
 * gesture detector, and on release with paging on the offset snaps to the nearest page.
 */
package ro.garnerio.android.commonlibrary;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Adapter view that lays its items out in one row and scrolls sideways. x is the offset of the
 * viewport into the row, 0 at the start. With paging on, each item is one page as wide as the
 * list, and the paging delegate is told of each page set.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	public interface OnScrollListener {
		void onScrolled(HorizontalListView v, int x);
	}

	public interface ArrowNavigationListener {
		void onNavigated(int direction);
	}

	public interface PagingDelegate {
		void pageChanged(int position);
	}

	/** Gap in px between consecutive items. */
	public int interItemSpace = 0;

	private ListAdapter m_adapter;
	private boolean m_dataChanged;
	/**
	 * Briefly set to -1 during layout so that scrollToX cannot skip repositioning.
	 */
	private int m_currX;
	private int m_childWidthHint;
	/**
	 * Left edge of each child within the row, rebuilt on every layout; setSelection reads it by
	 * adapter position.
	 */
	private int[] m_lefts = new int[0];
	/**
	 * Row width without the trailing gap, used as the right bound when clamping.
	 */
	private int m_contentWidth;
	private boolean m_isScrolling;
	private OnScrollListener m_scrollListener;
	private ArrowNavigationListener m_arrowListener;
	private PagingDelegate m_pagingDelegate;
	private int m_pageIndex;
	private GestureDetector m_gestureDetector;

	private DataSetObserver m_observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			m_dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context) {
		super(context);
		init();
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		m_gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				m_isScrolling = false;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The gesture is only claimed when horizontal movement beats vertical, and the
				// parent is then stopped from intercepting, so an enclosing vertical scroller
				// cannot take the drag over.
				if (!m_isScrolling && isEnabled() && Math.abs(distanceX) > Math.abs(distanceY)) {
					m_isScrolling = true;
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
				}
				if (m_isScrolling) {
					// distanceX is the previous x minus the current x, so dragging the finger left
					// gives a positive value and moves the viewport right along the row.
					scrollToX(m_currX + (int) distanceX);
				}
				return m_isScrolling;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					// The hit test uses x only, and i doubles as the adapter position because
					// onLayout adds one child per item in adapter order.
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						performItemClick(child, i, m_adapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	public void setChildWidthHint(int width) {
		m_childWidthHint = width;
	}

	public void setOnScrollListener(OnScrollListener listener) {
		m_scrollListener = listener;
	}

	public void setOnArrowNavigationListener(ArrowNavigationListener listener) {
		m_arrowListener = listener;
	}

	public void enablePaging(PagingDelegate delegate) {
		m_pagingDelegate = delegate;
	}

	public int getPageIndex() {
		return m_pageIndex;
	}

	/**
	 * Moves to page index, also before layout, and tells the paging delegate after the current
	 * event.
	 */
	public void setPageIndex(final int index) {
		m_pageIndex = index;
		// Before layout getWidth() is 0, so this goes to offset 0, but with paging on onLayout
		// recomputes the offset from m_pageIndex.
		scrollToX(index * getWidth());
		if (m_pagingDelegate != null) {
			post(new Runnable() {
				@Override
				public void run() {
					m_pagingDelegate.pageChanged(index);
				}
			});
		}
	}

	/**
	 * Jumps to offset x; before layout it is kept and clamped once the row is laid out.
	 */
	public void setCurrX(int x) {
		scrollToX(x);
	}

	/**
	 * Scrolls one item left (View.FOCUS_LEFT) or right; true when the offset changed.
	 */
	public boolean arrowScroll(int direction) {
		// The hint wins; otherwise the first child's width plus the gap; with neither the step is
		// 0, nothing moves and false is returned.
		int step = m_childWidthHint > 0 ? m_childWidthHint : (getChildCount() > 0 ? getChildAt(0).getWidth() + interItemSpace : 0);
		int old = m_currX;
		scrollToX(m_currX + (direction == View.FOCUS_LEFT ? -step : step));
		return old != m_currX;
	}

	private void scrollToX(int x) {
		if (getWidth() > 0 && !m_dataChanged) {
			// Example: row 1000 px, list 300 px gives x within 0 to 700; a row narrower than the
			// list clamps to 0. Clamping is skipped while children are stale, and the raw value is
			// kept until the next layout.
			x = Math.max(0, Math.min(x, m_contentWidth - getWidth()));
		}
		// An unchanged offset neither repositions children nor calls the listener.
		if (x == m_currX) {
			return;
		}
		m_currX = x;
		positionChildren();
		if (m_scrollListener != null) {
			m_scrollListener.onScrolled(this, m_currX);
		}
	}

	@Override
	public ListAdapter getAdapter() {
		return m_adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (m_adapter != null) {
			// The old adapter is detached so its data changes no longer trigger relayouts here.
			m_adapter.unregisterDataSetObserver(m_observer);
		}
		m_adapter = adapter;
		if (m_adapter != null) {
			m_adapter.registerDataSetObserver(m_observer);
		}
		m_dataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		if (position >= 0 && position < m_lefts.length) {
			setCurrX(m_lefts[position]);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Items may size themselves from the list, so they are made again for the new size.
		m_dataChanged = true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (m_adapter == null) {
			removeAllViewsInLayout();
			m_lefts = new int[0];
			return;
		}
		if (m_dataChanged) {
			// getView gets null as the recycled view, so every item view is made anew on each data
			// or size change.
			removeAllViewsInLayout();
			for (int i = 0; i < m_adapter.getCount(); i++) {
				View child = m_adapter.getView(i, null, this);
				ViewGroup.LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = generateDefaultLayoutParams();
				}
				// Adding in layout, with the flag true, avoids requesting another layout pass from
				// inside this one.
				addViewInLayout(child, -1, params, true);
			}
			m_dataChanged = false;
		}

		int height = bottom - top;
		m_lefts = new int[getChildCount()];
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			// A fixed width is used exactly, MATCH_PARENT takes the list's width (one item per
			// page), and anything else measures unconstrained to the child's own size.
			int widthSpec = params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: params.width == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int heightSpec = params.height >= 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(height, params.height == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
			child.measure(widthSpec, heightSpec);
			m_lefts[i] = x;
			// Example: two 100 px children with a 10 px gap give lefts 0 and 110, x ends at 220
			// and the content width at 210.
			x += child.getMeasuredWidth() + interItemSpace;
		}
		m_contentWidth = Math.max(0, x - interItemSpace);

		// With paging on, the offset comes from the page index, so a new list width keeps the same
		// page in view.
		int wanted = m_pagingDelegate != null ? m_pageIndex * getWidth() : m_currX;
		m_currX = -1;
		scrollToX(wanted);
	}

	private void positionChildren() {
		for (int i = 0; i < getChildCount() && i < m_lefts.length; i++) {
			View child = getChildAt(i);
			// Children are placed relative to the viewport; all share top 0 and keep their
			// measured size.
			int left = m_lefts[i] - m_currX;
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		m_gestureDetector.onTouchEvent(ev);
		// Children still receive every event, even while the detector is scrolling.
		super.dispatchTouchEvent(ev);
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && m_isScrolling) {
			m_isScrolling = false;
			if (m_pagingDelegate != null && getWidth() > 0) {
				// Snaps to the nearest page: width 300 and offset 460 give (460 + 150) / 300 =
				// page 2.
				setPageIndex((m_currX + getWidth() / 2) / getWidth());
			}
		}
		// Every event is reported as consumed.
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Once a drag is under way, the events are taken from the children.
		return m_isScrolling;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (m_arrowListener != null && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
				m_arrowListener.onNavigated(View.FOCUS_LEFT);
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
				m_arrowListener.onNavigated(View.FOCUS_RIGHT);
			}
		}
		// The arrow listener is only notified; the key still goes on to normal dispatch.
		return super.dispatchKeyEvent(event);
	}
}

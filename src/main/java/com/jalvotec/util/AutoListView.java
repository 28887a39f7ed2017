/*
 * Extends ListView to report two gestures: a downward drag of more than 60dp that is recorded
 * while the first row sits fully at the top calls OnRefreshListener, and coming to rest with the
 * last position visible calls OnLoadListener. The start Y is recorded on ACTION_DOWN, or on the
 * first ACTION_MOVE that finds the list at the top, and is compared on ACTION_UP. The isLoading
 * and loadFull flags are set by the scroll callback and by onLoadComplete, onRefreshComplete and
 * setResultSize. They choose the footer text through updateFooter and block a second load until
 * the caller reports completion.
 */
package com.jalvotec.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的 ListView
 * 在顶部下拉 -> onRefresh；滑动到最后一行 -> onLoad；底部文字显示加载状态
 */
public class AutoListView extends ListView implements OnScrollListener {

	protected static final String TAG = "AutoListView";

	private static final String Tips_Load_More = "上拉加载更多";
	private static final String Tips_Loading = "加载中…";
	private static final String Tips_Load_Full = "已加载全部";

	private TextView footer;

	private OnRefreshListener onRefreshListener;
	private OnLoadListener onLoadListener;

	private boolean isLoading = false;   //正在加载更多
	private boolean loadFull = false;    //已加载全部

	private boolean isRecord = false;    //是否记录了下拉的起点
	private float startY;
	private float refreshDistance;       //下拉多远才刷新

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Converts 60 dp to pixels; on a screen of density 2.0 the drag must exceed 120 px.
		refreshDistance = 60 * context.getResources().getDisplayMetrics().density;

		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		footer.setPadding(padding, padding, padding, padding);
		footer.setText(Tips_Load_More);
		// Added as not selectable, yet still a list position: getCount includes it, which is why
		// the bottom check below compares against getCount() - 1.
		addFooterView(footer, null, false);

		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	/**
	 * 刷新结束
	 */
	public void onRefreshComplete() {
		loadFull = false;
		updateFooter();
	}

	/**
	 * 加载更多结束
	 */
	public void onLoadComplete() {
		isLoading = false;
		updateFooter();
	}

	/**
	 * 本次加载的记录数，0 表示已加载全部
	 */
	public void setResultSize(int resultSize) {
		// Only a zero-size page marks the end; any other size clears loadFull, so later scrolling
		// can load again.
		loadFull = (resultSize == 0);
		updateFooter();
	}

	private void updateFooter() {
		// isLoading is checked first, so the loading text wins while a load is pending even if
		// loadFull is also set.
		if (isLoading) {
			footer.setText(Tips_Loading);
		} else if (loadFull) {
			footer.setText(Tips_Load_Full);
		} else {
			footer.setText(Tips_Load_More);
		}
	}

	/**
	 * 第一行完整显示在顶部
	 */
	private boolean isAtTop() {
		// An empty list counts as at the top. Comparing against the list's top padding means a
		// first row that is partly scrolled off is not treated as at the top.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isRecord = isAtTop();
			startY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			//按下时可能被子控件接收，在顶部移动时补记起点
			if (!isRecord && isAtTop()) {
				isRecord = true;
				startY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			// Refresh needs a recorded start, the list still at the top on release, and a downward
			// move larger than refreshDistance; every event still goes on to ListView below, so
			// normal scrolling keeps working.
			if (isRecord && isAtTop() && ev.getY() - startY > refreshDistance) {
				Log.i(TAG, "下拉刷新");
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
			}
			isRecord = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			isRecord = false;
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * 停止滑动且最后一行可见时加载更多
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only the idle state is checked, so a fling triggers at most once, when it settles. The
		// footer is the last position, so this holds once the footer row is on screen. With no
		// OnLoadListener the flags stay unchanged.
		if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
			if (isLoading || loadFull) {
				return;
			}
			if (onLoadListener != null) {
				Log.i(TAG, "滑动到底部，加载更多");
				isLoading = true;
				updateFooter();
				onLoadListener.onLoad();
			}
		}
	}

	/**
	 * 下拉刷新监听
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}

	/**
	 * 加载更多监听
	 */
	public interface OnLoadListener {
		public void onLoad();
	}
}

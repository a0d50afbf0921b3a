/*
 * Pull-to-refresh works by letting the header's content height follow the finger while the first
 * row is shown. Releasing above mHeaderReadyHeight starts a refresh; releasing at any smaller
 * height collapses the header. The footer starts a load-more on a click, or on a release after an
 * upward drag at the last row has armed its hint. startLoadMore and loadData refuse to start while
 * a refresh or a load is running. The listener's callbacks run synchronously on the thread of the
 * touch or call that started them.
 */
package com.hi.fish.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hi.fish.activity.R;
import com.hi.fish.util.DpiUtil;

/**
 * ListView with a pull-to-refresh header (its one header row) and a load-more footer. The
 * listener's onRefresh / onLoadMore fetch the data; the caller ends them with stopRefresh /
 * stopLoadMore.
 */
public class XListView extends ListView {

	private IXListViewListener mListener;

	private LinearLayout mHeaderView;
	private View mHeaderContent;
	private View mHeaderArrow;
	private View mHeaderProgressBar;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	/**
	 * 60 dp in pixels, for example 120 px at density 2.0. A header pulled taller than this arms
	 * the refresh.
	 */
	private int mHeaderReadyHeight;

	private View mFooterView;
	private View mFooterContent;
	private View mFooterProgressBar;
	private TextView mFooterHint;

	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad = true;
	private boolean mPullRefreshing;
	private boolean mPullLoading;
	/**
	 * -1 marks that no gesture is in progress, so the next event's raw y becomes the start point.
	 */
	private float mLastY = -1;
	/** This touch stretched the header or footer: it is no tap on a row. */
	private boolean mPulled;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderView = (LinearLayout) inflater.inflate(R.layout.xlistview_header, null);
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgressBar = mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		mHeaderReadyHeight = (int) (60 * getResources().getDisplayMetrics().density);
		// The header starts collapsed. Only its content's height changes afterwards, never the
		// header row itself.
		setHeaderHeight(0);
		// It is added as not selectable, so a tap on the header fires no item click.
		addHeaderView(mHeaderView, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgressBar = mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(mFooterView, null, false);
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		// Negative heights are clamped to 0, so an upward drag shrinks the header only until it is
		// closed.
		params.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(params);
	}

	private int getHeaderHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// GONE takes away the footer's space as well as hiding it.
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		if (enable) {
			resetFooter();
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void stopRefresh() {
		// The flag check makes a stray call do nothing, so it cannot collapse a header the user is
		// pulling.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			showHeaderState(false, "下拉刷新");
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			resetFooter();
		}
	}

	private void resetFooter() {
		mPullLoading = false;
		mFooterProgressBar.setVisibility(View.INVISIBLE);
		mFooterHint.setVisibility(View.VISIBLE);
		mFooterHint.setText("查看更多");
	}

	/** 由代码发起刷新：显示刷新头，然后调用 onRefresh */
	public void loadData(Activity activity) {
		if (mPullRefreshing || mPullLoading) {
			return;
		}
		// Opens the header to the height DpiUtil gives for this activity, so a refresh started
		// from code looks like one started by a pull.
		setHeaderHeight(DpiUtil.getXListViewHeight(activity));
		startRefresh();
	}

	private void showHeaderState(boolean refreshing, String hint) {
		mHeaderArrow.setVisibility(refreshing ? View.INVISIBLE : View.VISIBLE);
		mHeaderProgressBar.setVisibility(refreshing ? View.VISIBLE : View.INVISIBLE);
		mHeaderHint.setText(hint);
	}

	private void startRefresh() {
		mPullRefreshing = true;
		showHeaderState(true, "正在加载...");
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading || mPullRefreshing) {
			return;
		}
		mPullLoading = true;
		mFooterProgressBar.setVisibility(View.VISIBLE);
		mFooterHint.setVisibility(View.INVISIBLE);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mPulled = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The pull goes to the header only while refresh is enabled and idle and the first row
			// is shown. The header must also already be open, so upward moves can shrink it, or
			// the move must go downward.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				// Dividing by 1.8 makes the header trail the finger: a 90 px move grows it by 50
				// px.
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / 1.8f));
				showHeaderState(false, getHeaderHeight() > mHeaderReadyHeight ? "松开刷新数据" : "下拉刷新");
				// Pinning the list to its top keeps the move stretching the header instead of
				// scrolling rows. Returning true keeps ListView from handling the move.
				setSelection(0);
				mPulled = true;
				return true;
			}
			if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
				// The changed hint text is the only mark that arms the footer; the release branch
				// below compares against it.
				mFooterHint.setText("松开载入更多");
				mPulled = true;
			}
			break;
		// Every action other than down and move, such as up or cancel, ends the gesture.
		default:
			mLastY = -1;
			if (!mPullRefreshing && getHeaderHeight() > 0) {
				if (mEnablePullRefresh && getHeaderHeight() > mHeaderReadyHeight) {
					// The header snaps back to the ready height and stays open there while the
					// refresh runs.
					setHeaderHeight(mHeaderReadyHeight);
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
			} else if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1
					&& "松开载入更多".equals(mFooterHint.getText().toString())) {
				startLoadMore();
			}
			if (mPulled) {
				// Turning the release into a cancel keeps ListView from treating a pull as a tap
				// on the row under the finger.
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}

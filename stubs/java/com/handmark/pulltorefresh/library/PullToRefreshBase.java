/*
 * Stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library): the base of the
 * pull-to-refresh views. A stand-in written from the app's callers, not the original code.
 *
 * A vertical LinearLayout holding a small header TextView, the refreshable view and a small
 * footer TextView. The header (pull from the start) or the footer (pull from the end) is shown
 * while refreshing.
 *
 * A refresh starts in two ways:
 * - a pull: a touch drag down while the refreshable view is at its start, or up while it is at
 *   its end when the mode allows pulling from the end, released after at least 48dp of travel;
 * - setRefreshing(), which refreshes from the start (from the end in mode PULL_FROM_END).
 * Either one calls the refresh listener at once: OnRefreshListener.onRefresh, or
 * OnRefreshListener2.onPullDownToRefresh / onPullUpToRefresh by direction. onRefreshComplete()
 * ends the refreshing state. No refresh starts while one is running.
 *
 * The mode comes from setMode or from the XML attribute ptrMode ("both", "pullFromStart",
 * "pullFromEnd", "disabled"), read by name in the res-auto namespace or in the app's own
 * namespace. Without it the mode is PULL_FROM_START.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * The library's Mode also has MANUAL_REFRESH_ONLY. This stub has only these four, and any
	 * other ptrMode value, including manualOnly, falls back to PULL_FROM_START.
	 */
	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean canPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean canPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	private static final String NS_RES_AUTO = "http://schemas.android.com/apk/res-auto";
	private static final String NS_RES = "http://schemas.android.com/apk/res/";
	private static final String LOADING_TEXT = "Loading...";

	private static final int PULL_NONE = 0;
	private static final int PULL_FROM_START = 1;
	private static final int PULL_FROM_END = 2;
	private static final int PULL_DISTANCE_DP = 48;

	private final T mRefreshableView;
	private final TextView mHeaderView;
	private final TextView mFooterView;
	private final int mTouchSlop;
	private final float mPullDistance;

	private Mode mMode;
	private boolean mRefreshing = false;
	private CharSequence mLastUpdatedLabel = null;
	private OnRefreshListener<T> mOnRefreshListener = null;
	private OnRefreshListener2<T> mOnRefreshListener2 = null;

	private float mDownY;
	private int mPulling = PULL_NONE;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mMode = readMode(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPullDistance = PULL_DISTANCE_DP * context.getResources().getDisplayMetrics().density;

		mHeaderView = createIndicator(context);
		super.addView(mHeaderView, -1, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		mRefreshableView = createRefreshableView(context, attrs);
		super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		mFooterView = createIndicator(context);
		super.addView(mFooterView, -1, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
	}

	/** Builds the wrapped view. Called from the constructor, before subclass fields are set. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the wrapped view shows its very start, so a pull down may begin. */
	protected abstract boolean isReadyForPullStart();

	/** True when the wrapped view shows its very end, so a pull up may begin. */
	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
		mOnRefreshListener2 = null;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}

	public final boolean isRefreshing() {
		return mRefreshing;
	}

	/** Shows the refreshing state and calls the refresh listener, unless already refreshing. */
	public final void setRefreshing() {
		if (!mRefreshing) {
			startRefreshing(mMode == Mode.PULL_FROM_END ? PULL_FROM_END : PULL_FROM_START);
		}
	}

	/** Ends the refreshing state; a new pull or setRefreshing() can start the next one. */
	public final void onRefreshComplete() {
		mRefreshing = false;
		mHeaderView.setVisibility(View.GONE);
		mFooterView.setVisibility(View.GONE);
	}

	/** The header's labels. */
	public final ILoadingLayout getLoadingLayoutProxy() {
		return new ILoadingLayout() {
			@Override
			public void setLastUpdatedLabel(CharSequence label) {
				mLastUpdatedLabel = label;
				updateHeaderText();
			}
		};
	}

	/** Children declared inside the view in XML belong to the refreshable view. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		((ViewGroup) mRefreshableView).addView(child, index, params);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = PULL_NONE;
			break;

		case MotionEvent.ACTION_MOVE:
			if (mPulling == PULL_NONE && !mRefreshing) {
				float dy = ev.getY() - mDownY;
				if (dy > mTouchSlop && mMode.canPullFromStart() && isReadyForPullStart()) {
					mPulling = PULL_FROM_START;
				} else if (dy < -mTouchSlop && mMode.canPullFromEnd() && isReadyForPullEnd()) {
					mPulling = PULL_FROM_END;
				}
				if (mPulling != PULL_NONE) {
					// The gesture is a pull from here on: the wrapped view stops tracking it.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				}
			}
			if (mPulling != PULL_NONE) {
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPulling != PULL_NONE) {
				int direction = mPulling;
				mPulling = PULL_NONE;
				if (ev.getActionMasked() == MotionEvent.ACTION_UP
						&& Math.abs(ev.getY() - mDownY) >= mPullDistance && !mRefreshing) {
					startRefreshing(direction);
				}
				return true;
			}
			break;

		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void startRefreshing(int direction) {
		mRefreshing = true;
		if (direction == PULL_FROM_END) {
			mFooterView.setVisibility(View.VISIBLE);
		} else {
			mHeaderView.setVisibility(View.VISIBLE);
		}

		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		} else if (mOnRefreshListener2 != null) {
			if (direction == PULL_FROM_END) {
				mOnRefreshListener2.onPullUpToRefresh(this);
			} else {
				mOnRefreshListener2.onPullDownToRefresh(this);
			}
		}
	}

	private void updateHeaderText() {
		if (mLastUpdatedLabel == null) {
			mHeaderView.setText(LOADING_TEXT);
		} else {
			mHeaderView.setText(LOADING_TEXT + "\n" + mLastUpdatedLabel);
		}
	}

	private static TextView createIndicator(Context context) {
		TextView indicator = new TextView(context);
		indicator.setGravity(Gravity.CENTER);
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		indicator.setPadding(padding, padding, padding, padding);
		indicator.setText(LOADING_TEXT);
		indicator.setVisibility(View.GONE);
		return indicator;
	}

	private static Mode readMode(Context context, AttributeSet attrs) {
		String value = attrs.getAttributeValue(NS_RES_AUTO, "ptrMode");
		if (value == null) {
			value = attrs.getAttributeValue(NS_RES + context.getPackageName(), "ptrMode");
		}
		if ("both".equals(value)) {
			return Mode.BOTH;
		} else if ("pullFromEnd".equals(value)) {
			return Mode.PULL_FROM_END;
		} else if ("disabled".equals(value)) {
			return Mode.DISABLED;
		}
		return Mode.PULL_FROM_START;
	}
}

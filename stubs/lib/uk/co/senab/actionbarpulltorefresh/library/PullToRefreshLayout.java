// Stand-in for the ActionBar-PullToRefresh library (only another API of it is served): a pull
// down on a child that is scrolled to its top starts a refresh, which lasts until
// setRefreshComplete.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

    private static final int PULL_DISTANCE_DP = 64;

    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private float mInitialY;
    private final int mTouchSlop;

    public PullToRefreshLayout(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * This only clears the flag, since no header bar is ever shown or hidden here, unlike the
     * library, which shows one in the action bar while refreshing.
     */
    public void setRefreshComplete() {
        mRefreshing = false;
    }

    private boolean childrenAtTop() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).canScrollVertically(-1)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                return !mRefreshing && ev.getY() - mInitialY > mTouchSlop && childrenAtTop();
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mRefreshing
                && ev.getY() - mInitialY >= PULL_DISTANCE_DP * getResources().getDisplayMetrics().density) {
            mRefreshing = true;
            View target = getChildCount() > 0 ? getChildAt(0) : this;
            if (mListener != null) {
                mListener.onRefreshStarted(target);
            }
        }
        return true;
    }
}

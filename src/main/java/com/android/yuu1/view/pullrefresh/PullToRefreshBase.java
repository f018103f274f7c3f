/*
 * Three children are stacked vertically: a header of zero height, the subclass's view filling the
 * remaining space, and a footer that stays gone until a load. checkDrag, used by both intercept
 * and touch handling, claims a vertical drag only when the subclass reports its content at the top
 * or at the end. onTouchEvent then stretches the header, or on release starts a refresh or a load.
 * mRefreshing and mLoading stay set until the matching complete call, and canLoad keeps a load
 * from overlapping either one. Subclasses supply the view and the two edge checks, and call
 * onScrolledToEnd for loading driven by scrolling.
 */
package com.android.yuu1.view.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A header above the refreshable view shows while it is pulled down and while it refreshes; a
 * footer below it shows while more data loads. Pulling down (at the top) refreshes, pulling up
 * (at the bottom, when pull-load is on) or scrolling to the end (when scroll-load is on) loads
 * more. The listener's work ends with onPullDownRefreshComplete / onPullUpRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T mRefreshableView;
    private final TextView mHeader;
    private final TextView mFooter;
    /**
     * 60 dp in pixels. It is the header height while refreshing, the footer's height, and the
     * stretch a pull must reach.
     */
    private final int mHeaderHeight;
    private final int mTouchSlop;
    private OnRefreshListener<T> mListener;
    private boolean mPullRefreshEnabled = true;
    private boolean mPullLoadEnabled;
    private boolean mScrollLoadEnabled;
    /**
     * Starts true and is set true again by every refresh.
     */
    private boolean mHasMoreData = true;
    private boolean mRefreshing;
    private boolean mLoading;
    /** 0 no drag, 1 pulling down, -1 pulling up */
    private int mDrag;
    /**
     * Y of the last ACTION_DOWN, in this view's coordinates.
     */
    private float mDownY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mHeaderHeight = (int) (60 * getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeader = newBar(context);
        // Height 0 hides the header. Only setHeaderHeight changes it after this.
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // Called from this constructor, so a subclass's own field initializers have not yet run
        // when it executes.
        mRefreshableView = createRefreshableView(context);
        // Height 0 with weight 1 gives the content all the height left after the header and the
        // footer.
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        mFooter = newBar(context);
        mFooter.setText("正在加载...");
        mFooter.setVisibility(GONE);
        addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight));
    }

    private static TextView newBar(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(0xFF666666);
        return tv;
    }

    protected abstract T createRefreshableView(Context context);

    /** true when the content is scrolled to its top */
    protected abstract boolean isReadyForPullDown();

    /** true when the content is scrolled to its end */
    protected abstract boolean isReadyForPullUp();

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mListener = listener;
    }

    public void setPullRefreshEnabled(boolean enabled) {
        mPullRefreshEnabled = enabled;
    }

    public void setPullLoadEnabled(boolean enabled) {
        mPullLoadEnabled = enabled;
    }

    public void setScrollLoadEnabled(boolean enabled) {
        mScrollLoadEnabled = enabled;
    }

    /** false stops loading more until set true again or a pull-down refresh starts */
    public void setHasMoreData(boolean hasMoreData) {
        mHasMoreData = hasMoreData;
    }

    /**
     * Shows the refreshing header and calls onPullDownToRefresh after delayMillis, even when
     * pull-down is off (screens make their first load this way).
     */
    public void doPullRefreshing(boolean smoothScroll, long delayMillis) {
        // Posted, so the refresh starts on the UI thread after delayMillis. A refresh still
        // running when the delay ends is not started again.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mRefreshing) {
                    startRefreshing();
                }
            }
        }, delayMillis);
    }

    public void onPullDownRefreshComplete() {
        mRefreshing = false;
        // Collapsing the header to 0 hides it. mHasMoreData was already reset when this refresh
        // started.
        setHeaderHeight(0);
    }

    public void onPullUpRefreshComplete() {
        mLoading = false;
        mFooter.setVisibility(GONE);
    }

    private void startRefreshing() {
        mRefreshing = true;
        // A refresh reloads from the beginning, so more data is assumed again.
        mHasMoreData = true;
        setHeaderHeight(mHeaderHeight);
        mHeader.setText("正在刷新...");
        if (mListener != null) {
            mListener.onPullDownToRefresh(this);
        }
    }

    private void startLoading() {
        mLoading = true;
        mFooter.setVisibility(VISIBLE);
        if (mListener != null) {
            mListener.onPullUpToRefresh(this);
        }
    }

    /** Called by a subclass when its content has been scrolled to the end. */
    protected void onScrolledToEnd() {
        // Loading on scroll obeys the same canLoad as pull-up. It never overlaps a refresh or a
        // running load, and it stops after setHasMoreData(false).
        if (mScrollLoadEnabled && canLoad()) {
            startLoading();
        }
    }

    private boolean canLoad() {
        return mHasMoreData && !mLoading && !mRefreshing;
    }

    private void setHeaderHeight(int height) {
        LayoutParams lp = (LayoutParams) mHeader.getLayoutParams();
        lp.height = height;
        mHeader.setLayoutParams(lp);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepts only once checkDrag has claimed the drag, so taps and ordinary scrolls still
        // reach the content view.
        return checkDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A DOWN that reaches here means no child took it, so this view must accept it to receive
        // the rest of the gesture. Other events it has not claimed are refused.
        if (!checkDrag(ev) && ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        // A negative dy means an upward drag.
        float dy = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (mDrag == 1) {
                    // The header follows half the finger distance and never goes below 0: a 200 px
                    // pull gives 100 px. The release text appears once that reaches mHeaderHeight.
                    int h = (int) Math.max(0, dy / 2);
                    setHeaderHeight(h);
                    mHeader.setText(h >= mHeaderHeight ? "松开刷新" : "下拉刷新");
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean release = ev.getActionMasked() == MotionEvent.ACTION_UP;
                if (mDrag == 1) {
                    // A refresh needs a lift, not a cancel, with the header stretched to full
                    // height. Otherwise the header snaps shut.
                    if (release && dy / 2 >= mHeaderHeight) {
                        startRefreshing();
                    } else {
                        setHeaderHeight(0);
                    }
                } else if (mDrag == -1 && release && -dy / 2 >= mHeaderHeight && canLoad()) {
                    // Pull-up shows no stretch. It loads on a lift after twice mHeaderHeight of
                    // upward travel, provided canLoad still holds: at density 2 the 120 px header
                    // needs 240 px.
                    startLoading();
                }
                // Cleared on both lift and cancel, so the next gesture starts unclaimed.
                mDrag = 0;
                break;
        }
        return true;
    }

    /** Records the gesture start and decides whether this view takes the drag; true once it has. */
    private boolean checkDrag(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            // Every DOWN resets the claim, so a claim never carries over from one gesture to the
            // next.
            mDrag = 0;
        } else if (action == MotionEvent.ACTION_MOVE && mDrag == 0) {
            // Decided on the first MOVE past the slop, and the direction then stays fixed for the
            // gesture.
            float dy = ev.getY() - mDownY;
            // Pull-down needs no refresh running. Pull-up also needs more data and no load or
            // refresh in progress.
            if (dy > mTouchSlop && mPullRefreshEnabled && !mRefreshing && isReadyForPullDown()) {
                mDrag = 1;
            } else if (-dy > mTouchSlop && mPullLoadEnabled && canLoad() && isReadyForPullUp()) {
                mDrag = -1;
            }
        }
        return mDrag != 0;
    }
}

/*
 * mNext is the one scheduled step. startAutoScroll posts it, each run posts itself again after
 * mInterval, and stopAutoScroll or a touch-down removes it. mAutoScroll records whether that step
 * should resume once a touch ends, so the touch handler and the start and stop calls share this
 * flag and the single Runnable.
 */
package com.android.yuu1.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that moves to the next page every interval ms while auto-scroll is on, back to the
 * first page after the last (animated only with border animation on), and holds while touched.
 */
public class AutoScrollViewPager extends ViewPager {

    private long mInterval = 5000;
    private boolean mBorderAnimation = true;
    private boolean mAutoScroll;

    private final Runnable mNext = new Runnable() {
        @Override
        public void run() {
            // A missing adapter counts as zero pages. With zero or one page no page change is
            // made, but the step still posts itself again.
            int count = getAdapter() == null ? 0 : getAdapter().getCount();
            if (count > 1) {
                int next = getCurrentItem() + 1;
                if (next < count) {
                    setCurrentItem(next, true);
                } else {
                    setCurrentItem(0, mBorderAnimation);
                }
            }
            // This is posted again even when nothing moved, so an adapter that later gains pages
            // starts cycling without another start call.
            postDelayed(this, mInterval);
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        mInterval = interval;
    }

    public void setBorderAnimation(boolean borderAnimation) {
        mBorderAnimation = borderAnimation;
    }

    public void startAutoScroll() {
        mAutoScroll = true;
        // Removing first keeps a repeated start from queuing two copies of mNext, which would
        // double the pace.
        removeCallbacks(mNext);
        postDelayed(mNext, mInterval);
    }

    public void stopAutoScroll() {
        mAutoScroll = false;
        removeCallbacks(mNext);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(mNext);
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mAutoScroll) {
            // Resumes with a full interval after the finger lifts. If stopAutoScroll ran during
            // the touch, mAutoScroll is false and nothing is posted.
            postDelayed(mNext, mInterval);
        }
        return super.dispatchTouchEvent(ev);
    }
}

/*
 * The pull is detected in checkPull, which both onInterceptTouchEvent and onTouchEvent use, so a
 * drag that begins on a child is taken over once it qualifies. While mPulling is set, onTouchEvent
 * sets the header height from the drag. On release it restores the header's layout height and
 * decides whether to call onTurn. The header stretches only after setHeader; without a header the
 * pull is still tracked and can still turn.
 */
package com.android.yuu1.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * The game detail panel. Dragged down while at its top, the header stretches; let go past
 * TURN_DIP, it calls onTurn (the screen then shows only the screenshots).
 */
public class PullGameDetailView extends ScrollView {

    public interface OnTurnListener {
        void onTurn();
    }

    private static final int TURN_DIP = 80;

    private OnTurnListener mListener;
    private View mHeader;
    /**
     * The header's layout-params height when the pull began, which may be a WRAP_CONTENT or
     * MATCH_PARENT constant. It is restored on release.
     */
    private int mHeaderLpHeight;
    /**
     * The header's measured pixel height when the pull began, which the drag is added to.
     */
    private int mHeaderStart;
    private float mDownY;
    private boolean mPulling;
    private final int mTouchSlop;

    public PullGameDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnTurnListener(OnTurnListener listener) {
        mListener = listener;
    }

    public void setHeader(View header) {
        mHeader = header;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Every gesture starts unpulled, and mDownY is the point the drag distance is measured
            // from.
            mDownY = ev.getY();
            mPulling = false;
        }
        return checkPull(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!checkPull(ev)) {
            return super.onTouchEvent(ev);
        }
        // Half the downward drag and never negative: a 300 px drag gives dy = 150.
        float dy = Math.max(0, ev.getY() - mDownY) / 2;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                setHeaderHeight(mHeaderStart + (int) dy);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPulling = false;
                // Restores the original layout value rather than mHeaderStart, so a wrap_content
                // header goes back to wrapping.
                setHeaderHeight(mHeaderLpHeight);
                // Turns only on a lift, not a cancel, and only once dy reaches 80 dp. At density 2
                // that is dy of 160 px, a finger travel of 320 px.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP
                        && dy >= TURN_DIP * getResources().getDisplayMetrics().density && mListener != null) {
                    mListener.onTurn();
                }
                break;
        }
        return true;
    }

    /** Starts the pull on a downward drag at the top; true while pulling. */
    private boolean checkPull(MotionEvent ev) {
        // Starts only at the very top and past the touch slop, so normal scrolling and upward
        // drags go on to the ScrollView.
        if (!mPulling && ev.getActionMasked() == MotionEvent.ACTION_MOVE && getScrollY() == 0
                && ev.getY() - mDownY > mTouchSlop) {
            mPulling = true;
            if (mHeader != null) {
                // Captured once per pull, before any change to the header, so later moves do not
                // add up on one another.
                mHeaderLpHeight = mHeader.getLayoutParams().height;
                mHeaderStart = mHeader.getHeight();
            }
        }
        return mPulling;
    }

    private void setHeaderHeight(int height) {
        if (mHeader != null) {
            ViewGroup.LayoutParams lp = mHeader.getLayoutParams();
            lp.height = height;
            mHeader.setLayoutParams(lp);
        }
    }
}

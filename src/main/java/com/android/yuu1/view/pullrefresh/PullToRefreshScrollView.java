/*
 * Fits a ScrollView to PullToRefreshBase, reading the edges from its scroll offset and the height
 * of its single child.
 */
package com.android.yuu1.view.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * Pull-to-refresh around a ScrollView; add the content to getRefreshableView().
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context) {
        return new ScrollView(context);
    }

    @Override
    protected boolean isReadyForPullDown() {
        return getRefreshableView().getScrollY() == 0;
    }

    @Override
    protected boolean isReadyForPullUp() {
        ScrollView sv = getRefreshableView();
        View child = sv.getChildAt(0);
        // The bottom is reached when the scroll offset plus the visible height covers the child.
        // With no child, pull-up never starts. For a 1500 px child in an 800 px view, a scrollY of
        // 700 qualifies.
        return child != null && sv.getScrollY() + sv.getHeight() >= child.getHeight();
    }
}

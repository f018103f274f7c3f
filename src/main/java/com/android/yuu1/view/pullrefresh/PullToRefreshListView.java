/*
 * Supplies the ListView and the two edge tests that PullToRefreshBase uses to claim drags. The
 * pull-up test also drives loading on scroll through onScrolledToEnd when a fling or drag comes to
 * rest.
 */
package com.android.yuu1.view.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Pull-to-refresh around a ListView. With scroll-load on, a scroll that comes to rest on the
 * last row loads more.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context) {
        ListView lv = new ListView(context);
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Checked only when scrolling settles, so reaching the end triggers one check
                // rather than one per frame. onScrolledToEnd itself checks scroll-load and
                // canLoad.
                if (scrollState == SCROLL_STATE_IDLE && isReadyForPullUp()) {
                    onScrolledToEnd();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        return lv;
    }

    @Override
    protected boolean isReadyForPullDown() {
        ListView lv = getRefreshableView();
        // An empty list counts as being at the top. Otherwise the first row must be showing with
        // its top not above the padding, so a partly scrolled first row does not count.
        return lv.getChildCount() == 0
                || lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0).getTop() >= lv.getPaddingTop();
    }

    /** The last row is fully shown, and there is at least one data row besides headers and footers. */
    @Override
    protected boolean isReadyForPullUp() {
        ListView lv = getRefreshableView();
        int count = lv.getCount();
        int last = lv.getChildCount() - 1;
        // getCount includes header and footer views. For example, 1 header and 3 rows gives a
        // count of 4, so position 3 must be the last one visible.
        return count > lv.getHeaderViewsCount() + lv.getFooterViewsCount() && last >= 0
                && lv.getLastVisiblePosition() == count - 1
                && lv.getChildAt(last).getBottom() <= lv.getHeight() - lv.getPaddingBottom();
    }
}

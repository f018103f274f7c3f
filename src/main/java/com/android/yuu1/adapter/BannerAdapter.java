/*
 * Adds nothing to GuideActivityAdapter: each given view is added to the pager when its page is
 * built and removed when the page is dropped.
 */
package com.android.yuu1.adapter;

import android.view.View;

import java.util.List;

/**
 * Banner pages: prebuilt image views, shown in order; AutoScrollViewPager does the wrapping.
 */
public class BannerAdapter extends GuideActivityAdapter {

    public BannerAdapter(List<View> views) {
        super(views);
    }
}

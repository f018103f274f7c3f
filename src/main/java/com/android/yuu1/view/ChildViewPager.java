/*
 * Adds nothing to ViewPager but a constructor and a static mPager shared by all instances. This
 * class never assigns mPager, so it stays null until other code sets it.
 */
package com.android.yuu1.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The tab pager inside the game detail's scroll view; mPager holds the one on screen. A
 * ViewPager already keeps its parent from taking a horizontal swipe.
 */
public class ChildViewPager extends ViewPager {

    public static ViewPager mPager;

    public ChildViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

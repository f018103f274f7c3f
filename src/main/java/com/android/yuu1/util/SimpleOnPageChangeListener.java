package com.android.yuu1.util;

import android.support.v4.view.ViewPager;

/** A page listener whose methods do nothing; override what is needed. */
public class SimpleOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
}

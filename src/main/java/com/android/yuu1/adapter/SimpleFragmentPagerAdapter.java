/*
 * Serves pages from the caller's fragment list by reference. This non-state adapter keeps the
 * fragments it creates in the manager and reuses them by position. getItem is therefore asked only
 * for positions the manager holds no fragment for.
 */
package com.android.yuu1.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages are the caller's fragment list, read live: refill it and call notifyDataSetChanged.
 */
public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

    private final List<? extends Fragment> mFragments;

    public SimpleFragmentPagerAdapter(FragmentManager fm, List<? extends Fragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}

/*
 * Gives a ViewPager fragments from a list held by reference. The state adapter asks getItem only
 * when a page must be created, and it saves and destroys fragments that leave the kept range.
 */
package com.android.yuu1.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pages are the given fragments. A state adapter, so a new adapter with new fragment instances
 * (after a user change) shows those instances, not ones the manager still holds.
 */
public class NewImActivityAdapter extends FragmentStatePagerAdapter {

    /**
     * Not copied, so the count follows the caller's list; getItem returns the stored instance at
     * each position rather than building a new one.
     */
    private final List<? extends Fragment> mFragments;

    public NewImActivityAdapter(FragmentManager fm, List<? extends Fragment> fragments) {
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

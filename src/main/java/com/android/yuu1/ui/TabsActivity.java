/*
 * onCreate sets the shared layout, links the pager and the radio strip to each other, then calls
 * the subclass's init, where tabs are added. The strip and the pager stay in step both ways: a
 * swipe checks the matching radio button, and a check moves the pager. Each tab's radio button and
 * fragment share one index because addTab appends both together.
 */
package com.android.yuu1.ui;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.yuu1.R;
import com.android.yuu1.adapter.SimpleFragmentPagerAdapter;
import com.android.yuu1.model.User;
import com.android.yuu1.util.New;

import java.util.List;

/**
 * Base of the tabbed screens: the title bar, a tab strip and a pager holding the fragments given to
 * addTab, in this activity's own fragment manager. init runs once the layout is set.
 */
public abstract class TabsActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
	private RadioGroup rg_tabs;
	private ViewPager vp_tabs;
	/**
	 * The same list object the adapter holds, so adding to it and notifying is how a new page
	 * appears.
	 */
	private List<BaseFragment> mFragments = New.list();
	private SimpleFragmentPagerAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_tabs);
		rg_tabs = find(R.id.rg_tabs);
		vp_tabs = find(R.id.vp_tabs);
		mAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager(), mFragments);
		vp_tabs.setAdapter(mAdapter);
		vp_tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Checking the button also calls onCheckedChanged, which asks for the page already
				// shown.
				rg_tabs.check(rg_tabs.getChildAt(position).getId());
			}
		});
		rg_tabs.setOnCheckedChangeListener(this);
		// Called last, so subclasses can use addTab and hideTabs with the views already in place.
		init(savedInstanceState);
	}

	public abstract void init(Bundle savedInstanceState);

	/** Tabs keep the order of the calls; the first one is selected. */
	public void addTab(CharSequence title, BaseFragment fragment) {
		RadioButton tab = (RadioButton) getLayoutInflater().inflate(R.layout.item_tab, rg_tabs, false);
		tab.setText(title);
		// The checked state is red and every other state grey; the empty state set comes last so
		// that it matches everything not checked.
		tab.setTextColor(new ColorStateList(new int[][] { { android.R.attr.state_checked }, {} },
				new int[] { 0xFFE8453C, 0xFF666666 }));
		rg_tabs.addView(tab);
		mFragments.add(fragment);
		mAdapter.notifyDataSetChanged();
		if (mFragments.size() == 1) {
			// Checking the first tab fires onCheckedChanged, which shows page 0.
			rg_tabs.check(tab.getId());
		}
	}

	/** Hides the tab strip for good; later addTab calls do not show it. */
	public void hideTabs() {
		rg_tabs.setVisibility(View.GONE);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Turns the checked id into its child index in the group, which is also the fragment's
		// index in mFragments.
		vp_tabs.setCurrentItem(group.indexOfChild(group.findViewById(checkedId)));
	}

	/** The tabs whose views exist reload in their own onUserChanged. */
	@Override
	public void onUserChanged(User user) {
		super.onUserChanged(user);
		for (BaseFragment fragment : mFragments) {
			// Fragments whose view is not created yet are skipped.
			if (fragment.getView() != null) {
				fragment.onUserChanged(user);
			}
		}
	}
}

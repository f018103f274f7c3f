/*
 * Single-page game list: it hides the tab strip and hosts one GameListFragment whose title and URL
 * come from the intent extras.
 */
package com.android.yuu1.ui;

import android.os.Bundle;
import android.view.View;

import com.android.yuu1.R;

/**
 * 游戏列表界面
 *
 */
public class GameListActivity extends TabsActivity {
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_CUSTOM = 0x2000;
	private int type = TYPE_NORMAL;

	public static final String KEY_TITLE = "title";
	public static final String KEY_URL = "url";
	private String customUrl = "";
	private String title = "游戏列表";

	@Override
	public void init(Bundle savedInstanceState) {
		setLeft(R.drawable.slt_ic_back);
		hideTabs();

		mFragment = new GameListFragment();
		title = getIntent().getStringExtra(KEY_TITLE);
		customUrl = getIntent().getStringExtra(KEY_URL);
		Bundle bundle = new Bundle();
		bundle.putString(KEY_TITLE, title);
		// The fragment receives the URL from the extras with "&order=rmtj" appended.
		bundle.putString(KEY_URL, customUrl + "&order=rmtj");
		mFragment.setArguments(bundle);
		setTitle(title);
		addTab(title, mFragment);
	}

	private GameListFragment mFragment;

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

}

/*
 * Builds one tab in TabsActivity.init. The search key becomes the title and, together with op
 * list, the body params handed to the fragment through its arguments. The tab strip is hidden so
 * that only the list shows.
 */
package com.android.yuu1.ui;

import android.os.Bundle;
import android.view.View;

import com.android.yuu1.R;

import java.util.HashMap;

/**
 * The games found for the "SearchKey" extra: one GameListFragment on op list of tp=search, whose
 * rows open GameDetailActivity1.
 */
public class SearchResultActivity extends TabsActivity {

	@Override
	public void init(Bundle savedInstanceState) {
		String key = getIntent().getStringExtra("SearchKey");
		setTitle(key);
		setLeft(R.drawable.slt_ic_back);
		hideTabs();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("op", "list");
		map.put("keyword", key);
		Bundle bundle = new Bundle();
		bundle.putString(GameListFragment.KEY_URL, "http://api.example/index.php?tp=search");
		// A HashMap is used because it is Serializable, which putSerializable requires.
		bundle.putSerializable(GameListFragment.KEY_PARAMS, map);
		GameListFragment fragment = new GameListFragment();
		fragment.setArguments(bundle);
		addTab(key, fragment);
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}
}

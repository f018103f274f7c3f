package com.android.yuu1.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.model.GameBean;
import com.android.yuu1.util.New;
import com.android.yuu1.util.Tag;

import java.util.HashMap;

/**
 * The games found for the "SearchKey" extra: one GameListFragment on op list of tp=search, whose
 * rows open GameDetailActivity1; with none found it says so.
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
		bundle.putSerializable(GameListFragment.KEY_PARAMS, map);
		GameListFragment fragment = new ResultFragment();
		fragment.setArguments(bundle);
		addTab(key, fragment);
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	/** The game list, with a note in place of the list when the search finds nothing. */
	public static class ResultFragment extends GameListFragment {
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			((TextView) find(R.id.null_text)).setText("没有找到相关游戏");
		}

		@Override
		public void onResponse(IAsync.ResponseData data) {
			super.onResponse(data);
			if (((Tag) data.getTag()).arg1 != REQUEST_LOAD_MORE) {
				boolean found = New.parse(data.getContent(), GameBean.class).isSuccess();
				find(R.id.null_layout).setVisibility(found ? View.GONE : View.VISIBLE);
			}
		}
	}
}

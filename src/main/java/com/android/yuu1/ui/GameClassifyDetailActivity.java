/*
 * Hosts three ClassifyDetailFragment tabs for one game category, each given a different "order"
 * argument, and keeps DownloadService bound while the screen exists. init reads the category type
 * and title from the intent sent by GameCategoryRankActivity. The bindService call in init is
 * paired with unbindService in onDestroy, both using the same shared connection instance.
 */
package com.android.yuu1.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.yuu1.R;
import com.android.yuu1.service.DownloadService;
import com.android.yuu1.util.DownloadServiceConnection;

public class GameClassifyDetailActivity extends TabsActivity {
	private String title;
	public int type = 0;

	@Override
	public void init(Bundle savedInstanceState) {
		// A missing extra gives type 0, which GameCategoryRankActivity uses for the overall
		// ranking.
		type = getIntent().getIntExtra("type", 0);
		title = getIntent().getStringExtra("title");

		setTitle(title);
		setLeft(R.drawable.slt_ic_back);

		ClassifyDetailFragment fragment;
		Bundle bundle ;
		fragment = new ClassifyDetailFragment();
		bundle = new Bundle();
		bundle.putString("order", "rmtj");
		fragment.setArguments(bundle);
		ClassifyDetailFragment fragment2 = new ClassifyDetailFragment();
		Bundle bundle2 = new Bundle();
		bundle2.putString("order", "mdown");
		fragment2.setArguments(bundle2);
		ClassifyDetailFragment fragment3 = new ClassifyDetailFragment();
		Bundle bundle3 = new Bundle();
		bundle3.putString("order", "integral");
		fragment3.setArguments(bundle3);
		addTab("热门推荐", fragment);
		addTab("下载最多", fragment2);
		addTab("U币最多", fragment3);
		
		// BIND_AUTO_CREATE starts DownloadService if it is not already running.
		bindService(new Intent(this, DownloadService.class), DownloadServiceConnection.getInstance(), Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(DownloadServiceConnection.getInstance());
	}
}

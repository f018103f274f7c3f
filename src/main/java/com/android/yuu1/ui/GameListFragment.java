/*
 * Shows a pull-to-refresh list of games, posted for from a URL and parameter map given as fragment
 * values, and opens a detail screen for a tapped row. Pull-down posts page 1 and pull-up posts a
 * load-more body built from the last GameBean. Both requests are tagged TYPE_CUSTOM, so onResponse
 * parses them and keeps the result in mGameBean, and handleData rebuilds the row maps the adapter
 * binds.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.yuu1.R;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.model.GameBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.DataController;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.android.yuu1.util.Tag;
import com.android.yuu1.view.pullrefresh.PullToRefreshBase;
import com.lidroid.xutils.http.RequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameListFragment extends PullListFragment implements AdapterView.OnItemClickListener,
		QuickAdapter.ViewBinder {
	
	public static final int TYPE_NORMAL = 0;
	/**
	 * Request tag value, 1 << 13 = 8192, which onResponse switches on to recognise this list's
	 * responses.
	 */
	public static final int TYPE_CUSTOM = 1 << 13;
	
	public static final String KEY_TITLE = "title";
	public static final String KEY_URL = "url";
	public static final String KEY_PARAMS = "params";
	public static final String KEY_SHOW_COLLECT = "collect";

    private String url = "";
    private String title = "游戏列表";
	
	private QuickAdapter mAdapter;
	private List<Map<String, Object>> mData;
	private GameBean mGameBean;
	private RequestParams params;
	private RequestParams newParams;
	private HashMap<String, String> map;
	/**
	 * Last accepted page-1 result; the id of its first entry is compared with the next refresh to
	 * detect an unchanged list.
	 */
	private GameBean firstGameBean;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		title = getValue(KEY_TITLE);
		url = getValue(KEY_URL);
		map = getValue(KEY_PARAMS);	
		params = T.mapToParams(map);
		// newParams is the same object as params, so the "page" body parameter added in
		// performRequest is also present in params when load-more requests are built from it.
		newParams = params;
		mData = New.list();
		mAdapter = new QuickAdapter(getActivity(), mData, R.layout.item_list_game,
				new String[] { "name", "icon", "ratingbar", "size", "count", "collect", ""},
				new int[] { R.id.tv_name, R.id.iv_icon, R.id.ratingbar, R.id.tv_size, R.id.tv_count, R.id.tv_collect,
				R.id.iv_download});

		setMode(2);
		getPullToRefreshList().setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				performRequest();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// arg1 REQUEST_LOAD_MORE marks a load-more request
				addRequestPost(
						url,
						DataController.buildLoadMoreUrl(params, mGameBean, false), Tag.create(TYPE_CUSTOM, REQUEST_LOAD_MORE),
						true).request();
			}
		});
		

		mAdapter.setViewBinder(this);
		setAdapter(mAdapter);
		setOnItemClickListener(this);
		// Starts a pull-down refresh when the view opens, which reaches performRequest through the
		// listener above.
		getPullToRefreshList().doPullRefreshing(true, 500);
	}
	
	private void performRequest() {
		newParams.addBodyParameter("page", "1");
		addRequestPost(url, newParams, Tag.create(TYPE_CUSTOM)).request();
	}
	
	@Override
	public void onUserChanged(User user) {
		super.onUserChanged(user);
		performRequest();
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = data.getTag();
		switch (tag.what) {
		case TYPE_CUSTOM:
			GameBean gameBean = New.parse(data.getContent(), GameBean.class);
			if (gameBean.isSuccess()) {	
				if (tag.arg1 == REQUEST_LOAD_MORE)
					DataController.loadMore(mGameBean, gameBean);
				else {
					// A refresh is dropped when both the new and the previous page-1 results exist
					// and their first entries share an id: previous first id 42 and new first id
					// 42 shows the toast, and break skips handleData and the load-more switch. A
					// first refresh, with firstGameBean null, always falls through.
					if (!(gameBean == null || firstGameBean == null || !firstGameBean.getInfo().get(0).getId().equals(gameBean.getInfo().get(0).getId()))) {
						T.toast("暂时没有新内容哦!");
						break;
					}
					mGameBean = gameBean;
					firstGameBean = gameBean;
				}
				handleData();
				getPullToRefreshList().setScrollLoadEnabled(T.isLoadMore(gameBean.getInfo().size(), gameBean));
			}
			break;
		}
	}
	
	private void handleData() {
		// The whole row list is rebuilt from mGameBean on every response, so load-more results
		// appear only through what DataController.loadMore leaves in mGameBean.
		mData.clear();
		for (GameBean.GameInfo bean : mGameBean.getInfo()) {
			Map<String, Object> map = New.map();
			map.put("name", bean.getName());
			map.put("icon", bean.getIcon());
			map.put("id", bean.getId());
			map.put("ratingbar", bean.getScore());
			map.put("size", bean.getSize());
			map.put("info", bean);
			map.put("count", bean.getMdown() + "人下载");
			mData.add(map);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean setViewValue(View parent, View view, Object data,
			int position) {
		if (view.getId() == R.id.iv_download) {
			view.setVisibility(View.GONE);
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
		Intent intent = new Intent(getActivity(), GameDetailActivity1.class);
		// "id" was put into the row by handleData from the game's id and is passed to
		// GameDetailActivity1 as the "id" extra.
		String gameId = (String) map.get("id");
		intent.putExtra("id", gameId);
		startActivity(intent);
	}

}

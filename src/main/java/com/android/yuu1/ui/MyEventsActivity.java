/*
 * Lists the activities the logged-in user has joined, as the only tab of a TabsActivity whose tab
 * strip is hidden. EventsFragment posts op myact with the user's uid. A pull down replaces the
 * list, while a pull up asks for more using parameters that DataController.buildLoadMoreUrl
 * derives from the current mBean. Each reply rebuilds mData from the whole bean, toggles the empty
 * view and sets scroll loading through T.isLoadMore. Tapping a row opens EventsDetailsActivity
 * with its id and actorder.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.model.EventBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.DataController;
import com.android.yuu1.util.New;
import com.android.yuu1.util.SharedPreferencesHelper;
import com.android.yuu1.util.T;
import com.android.yuu1.util.Tag;
import com.android.yuu1.view.pullrefresh.PullToRefreshBase;
import com.lidroid.xutils.http.RequestParams;

import java.util.List;
import java.util.Map;

public class MyEventsActivity extends TabsActivity {
	@Override
	public void init(Bundle savedInstanceState) {
		setTitle("我的活动");
		hideTabs();
		setLeft(R.drawable.slt_ic_back);
		addTab("我的活动", new EventsFragment());
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	public static class EventsFragment extends PullListFragment implements
			AdapterView.OnItemClickListener {
		/**
		 * Row maps for the adapter. The keys id and actorder are not bound to views but are read
		 * back in onItemClick.
		 */
		private List<Map<String, Object>> mData;
		private QuickAdapter mAdapter;
		/**
		 * Accumulated response: replaced on refresh, merged into on load-more, and the source for
		 * every list rebuild.
		 */
		private EventBean mBean;
		private RequestParams params;
		private LinearLayout null_layout;
		private TextView null_text;

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			null_layout = find(R.id.null_layout);
			null_text = find(R.id.null_text);
			null_text.setText("暂时没有您的活动数据！");
			mData = New.list();
			mAdapter = new QuickAdapter(getActivity(), mData,
					R.layout.item_list_my_events, new String[] { "icon",
							"name", "text01", "text02" }, new int[] {
							R.id.iv_icon, R.id.tv_name, R.id.tv_text01,
							R.id.tv_text02 });
			setAdapter(mAdapter);
			setOnItemClickListener(this);
			setMode(5);
			getPullToRefreshList().setOnRefreshListener(
					new PullToRefreshBase.OnRefreshListener<ListView>() {
						@Override
						public void onPullDownToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							performRequest();
						}

						@Override
						public void onPullUpToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							params = new RequestParams();
							params.addBodyParameter("op", "myact");
							params.addBodyParameter("uid", User.getInstance()
									.getUid());
							// Load-more depends on mBean from an earlier reply, which
							// buildLoadMoreUrl reads to form the request.
							addRequestPost(
									"http://app.gamehub.example/index.php?tp=actinfo",
									DataController.buildLoadMoreUrl(params,
											mBean, false), Tag.create(0,
											REQUEST_LOAD_MORE)).request();
						}
					});
			// Starts an initial refresh as soon as the view is created.
			getPullToRefreshList().doPullRefreshing(true, 500);
		}

		private void performRequest() {
			params = new RequestParams();
			params.addBodyParameter("op", "myact");
			params.addBodyParameter("uid", User.getInstance().getUid());
			addRequestPost("http://app.gamehub.example/index.php?tp=actinfo", params, Tag.create(0))
					.request();
		}

		@Override
		public void onResponse(IAsync.ResponseData data) {
			super.onResponse(data);
			Tag tag = data.getTag();
			switch (tag.what) {
			case 0:
				EventBean tmpBean = New.parse(data.getContent(),
						EventBean.class);
				if (tmpBean.isSuccess()) {
					SharedPreferencesHelper.remove("events_sum");
					// arg1 REQUEST_LOAD_MORE marks a load-more request
					if (tag.arg1 == REQUEST_LOAD_MORE) {
						// Merges the new reply into mBean, so mBean must already hold an earlier
						// reply.
						DataController.loadMore(mBean, tmpBean);
					} else {
						mBean = tmpBean;
					}
					// Cleared and refilled from all of mBean each time, so after a load-more the
					// list holds the old and new rows together.
					mData.clear();
					for (EventBean.ImActivityInfo event : mBean.getInfo()) {
						Map<String, Object> map = New.map();
						map.put("icon", event.getApic());
						map.put("name", event.getAname());
						map.put("text01", event.getShortname());
						map.put("text02", event.getTotal() + "人已参加");
						map.put("id", event.getId());
						map.put("actorder", event.getActorder());
						mData.add(map);
					}
					mAdapter.notifyDataSetChanged();
				}
				// Runs on failure too, so a failed first load shows the empty message while a
				// failed later load keeps the existing rows.
				if (mData.isEmpty()) {
					null_layout.setVisibility(View.VISIBLE);
				} else {
					null_layout.setVisibility(View.GONE);
				}
				// Uses only the latest reply's size, not the merged total, to decide whether more
				// rows can load.
				getPullToRefreshList()
						.setScrollLoadEnabled(
								T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
				break;
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Map<String, Object> map = (Map<String, Object>) parent
					.getItemAtPosition(position);
			// String.valueOf turns the stored values into strings, so both extras are always
			// passed as strings.
			String mId = String.valueOf(map.get("id"));
			String actorder = String.valueOf(map.get("actorder"));
			Intent intent = new Intent(getActivity(), EventsDetailsActivity.class);
			intent.putExtra("id", mId);
			intent.putExtra("actorder", actorder);
			startActivity(intent);
		}
	}
}

/*
 * Lists the logged-in user's not-yet-joined activities in a pull-to-refresh list. onViewCreated
 * wires the adapter and the refresh listener, then starts a programmatic pull refresh. Pull-down
 * sends a fresh request built by initParams, and pull-up sends a load-more request built from the
 * last successful response. onResponse replaces or merges imActivityBean, rebuilds the row maps
 * and toggles the empty-state layout, while setViewValue formats the joined count and colours the
 * state label.
 */
package com.android.yuu1.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.model.EventsBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.DataController;
import com.android.yuu1.util.New;
import com.android.yuu1.util.Request;
import com.android.yuu1.util.T;
import com.android.yuu1.util.Tag;
import com.android.yuu1.view.pullrefresh.PullToRefreshBase;
import com.lidroid.xutils.http.RequestParams;

import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class EventsNotAttendFragment extends PullListFragment implements
		QuickAdapter.ViewBinder, AdapterView.OnItemClickListener {
	/**
	 * The last successful response, merged into by load-more. It is null until the first success,
	 * and a null value blocks load-more.
	 */
	private EventsBean imActivityBean;

	private List<Map<String, Object>> groupData;
	private QuickAdapter adapter;
	private RequestParams params;
	private TextView null_text;
	private LinearLayout null_layout;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Empty-state layout, shown by onResponse whenever groupData has no rows.
		null_layout = find(R.id.null_layout);
		null_text = find(R.id.null_text);
		null_text.setText("暂时没有新任务数据！");
		
		setMode(2);

		groupData = New.list();
		// Unlike the logged-out list in EventsIndexFragment, the fifth key here is state, so
		// tv_text04 shows a coloured status label.
		adapter = new QuickAdapter(getActivity(), groupData,
				R.layout.item_newactivity, new String[] { "icon", "aname",
						"shortname", "total", "state" }, new int[] {
						R.id.iv_img, R.id.tv_text01, R.id.tv_text02,
						R.id.tv_text03, R.id.tv_text04 });

		adapter.setViewBinder(this);
		getListView().setDividerHeight(T.dip2px(10));
		setAdapter(adapter);
		setOnItemClickListener(this);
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
						// Without an earlier successful response there is no page to continue
						// from, so the pull-up indicator is simply closed.
						if (imActivityBean != null
								&& imActivityBean.isSuccess()) {
							addRequestPost(
									"http://api.example/index.php?tp=actinfo",
									DataController.buildLoadMoreUrl(initParams(),
											imActivityBean, User.getInstance()
											.isLogin()),
									Tag.create(0, REQUEST_LOAD_MORE)).request();
						} else {
							onRefreshComplete();
						}
					}
				});
		// performRequest is reached only through onPullDownToRefresh, so this programmatic refresh
		// is what sends the first load.
		getPullToRefreshList().doPullRefreshing(true, 500);
	}
	
	/**
	 * Builds new params on each call and stores them in the field. The uid is read at call time,
	 * so a changed user is picked up on the next request.
	 */
	private RequestParams initParams() {
		params = new RequestParams();
        params.addBodyParameter("op", "uactlist");
        params.addBodyParameter("info", "newact");
        params.addBodyParameter("uid", User.getInstance().getUid());
        return params;
	}

	private void performRequest() {
		addRequestPost("http://api.example/index.php?tp=actinfo", initParams(), Tag.create(0)).request();
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = data.getTag();
		switch (tag.what) {
		case 0:
			EventsBean tmpBean = New.parse(data.getContent(), EventsBean.class);
			// A failed response leaves imActivityBean and the rows unchanged.
			if (tmpBean.isSuccess()) {
				if (tag.arg1 == REQUEST_LOAD_MORE) {
					DataController.loadMore(imActivityBean, tmpBean);
				} else {
					this.imActivityBean = tmpBean;
				}
				groupData.clear();
				// Rows are rebuilt from the whole bean, so after a load-more the list holds every
				// page so far.
				for (EventsBean.EventsInfo info : imActivityBean.getInfo()) {
					Map<String, Object> map = New.map();
					map.put("aname", info.getAname());
					map.put("icon", info.getApic());
					map.put("shortname", info.getShortname());
					map.put("total", info.getTotal());
					map.put("id", info.getId());
					map.put("actorder", info.getActorder());
					map.put("state", info.getState());
					groupData.add(map);
				}
				adapter.notifyDataSetChanged();
				// Scroll loading follows T.isLoadMore on the newest page's size and response.
				getPullToRefreshList().setScrollLoadEnabled(
						T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
			}
			// This check runs even after a failed response: if the first load fails, groupData is
			// still empty and the empty-state layout appears.
			if(groupData.isEmpty()){
				null_layout.setVisibility(View.VISIBLE);
			}else{
				null_layout.setVisibility(View.GONE);
			}
			break;
		}
	}

	@Override
	public boolean setViewValue(View parent, View view, Object data,int position) {
		if (view.getId() == R.id.tv_text03) {
			String total = String.valueOf(data);
			TextView tv_text03 = (TextView) view.findViewById(R.id.tv_text03);
			tv_text03.setText(total + "人已参加");
		} else if (view.getId() == R.id.tv_text04) {
			String state = String.valueOf(data);
			TextView tv_text04 = (TextView) view.findViewById(R.id.tv_text04);
			tv_text04.setText(state);
			// Known states get a green, red or grey background; any other text leaves the
			// background unchanged.
			if (state.equals("未参加")) {
				tv_text04.setBackgroundResource(R.drawable.shape_btn_greenbg);
			} else if (state.equals("未开始")) {
				tv_text04.setBackgroundResource(R.drawable.shape_btn_red);
			} else if (state.equals("已结束")) {
				tv_text04.setBackgroundResource(R.drawable.shape_btn_grey);
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Returns the base URL followed by a query string carrying tp, op, info, uid and pt, the same
	 * op, info and uid values that initParams sends as body parameters.
	 */
	private String newact(String uid) {
		final RequestParams params = new RequestParams();
		params.addQueryStringParameter("tp", "andv4/actinfo");
		params.addQueryStringParameter("op", "uactlist");
		params.addQueryStringParameter("info", "newact");
		params.addQueryStringParameter("uid", uid);
		params.addQueryStringParameter("pt", "android");
		return Request.getUrlWithQueryString("http://api.example/index.php?", params);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
		// Reads the values that onResponse stored per row; neither is bound to a view.
		String actorder = (String) map.get("actorder");
		String actid = (String) map.get("id");

		Intent intent = new Intent();
		intent.putExtra("id", actid);
		intent.putExtra("actorder", actorder);
		intent.setClass(getActivity(), EventsDetailsActivity.class);
		startActivity(intent);
	}
}

/*
 * Shows the user's upcoming joined events in a pull-to-refresh list. Pulling down posts the params
 * from initParams with tag what 0; pulling up posts load-more params built from the last result,
 * marked with arg1 REQUEST_LOAD_MORE. onResponse either replaces the stored bean or merges the new
 * page into it, then rebuilds every row map from the whole bean; setViewValue formats the
 * participant count and a fixed label. Tapping a row opens EventsDetailsActivity with that event's
 * id and actorder.
 */
package com.android.yuu1.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.adapter.QuickAdapter.ViewBinder;
import com.android.yuu1.model.EventsBean;
import com.android.yuu1.model.EventsBean.EventsInfo;
import com.android.yuu1.model.User;
import com.android.yuu1.util.DataController;
import com.android.yuu1.util.New;
import com.android.yuu1.util.Request;
import com.android.yuu1.util.T;
import com.android.yuu1.util.Tag;
import com.android.yuu1.view.pullrefresh.PullToRefreshBase;
import com.android.yuu1.view.pullrefresh.PullToRefreshBase.OnRefreshListener;
import com.lidroid.xutils.http.RequestParams;

import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class EventsAttendFragment extends PullListFragment implements ViewBinder,OnItemClickListener{
	private List<Map<String, Object>> groupData;
	private QuickAdapter adapter;
	private LinearLayout null_layout;
	private TextView null_text;
	private EventsBean imActivityBean;
	private RequestParams params;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		null_layout = find(R.id.null_layout);
		null_text = find(R.id.null_text);
		null_text.setText("暂时没有进行中的任务数据！");
		setMode(2);
		groupData = New.list();
		// The keys map row-map values to views in order; the empty key binds tv_text04, which
		// setViewValue fills the same way whatever the data.
		adapter = new QuickAdapter(getActivity(), groupData, 
				R.layout.item_newactivity,
				new String[] { "icon", "aname","shortname", "total",""},
				new int[] { R.id.iv_img, R.id.tv_text01, R.id.tv_text02, R.id.tv_text03,R.id.tv_text04 });
		adapter.setViewBinder(this);
		getListView().setDividerHeight(T.dip2px(10));
		setAdapter(adapter);
		setOnItemClickListener(this);
		getPullToRefreshList().setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				performRequest();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Load-more needs an earlier successful page to build from; otherwise the pull-up
				// is simply finished.
				if (imActivityBean != null&&imActivityBean.isSuccess()) {
					addRequestPost("http://app.example/index.php?tp=actinfo", DataController.buildLoadMoreUrl(initParams(), imActivityBean, User.getInstance().isLogin()), Tag.create(0, REQUEST_LOAD_MORE)).request();
					request();
				} else {
					onRefreshComplete();
				}
			}
		});
		// Starts the first load, which calls onPullDownToRefresh and so performRequest.
		getPullToRefreshList().doPullRefreshing(true, 500);
	}
	
	/**
	 * Builds a new parameter set on every call, replacing the stored field.
	 */
	private RequestParams initParams(){
		params = new RequestParams();
		params.addBodyParameter("op", "uactlist");
		params.addBodyParameter("info", "coming");
		params.addBodyParameter("uid", User.getInstance().getUid());
		return params;
	}
	
	private void performRequest(){
		addRequestPost("http://app.example/index.php?tp=actinfo", initParams(), Tag.create(0)).request();
	}
	
	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = data.getTag();
		Map<String, Object> map;
		switch (tag.what) {
		case 0:
			// A refresh replaces the stored bean and a load-more merges into it; a page of fewer
			// than 10 items turns off further loading. The row list is cleared and rebuilt from
			// the full bean, so merged pages keep their order.
			EventsBean tmpBean = New.parse(data.getContent(), EventsBean.class);
			if (tmpBean.isSuccess()) {
				if (tag.arg1 == REQUEST_LOAD_MORE) {
					DataController.loadMore(imActivityBean, tmpBean);
					if (tmpBean.getInfo().size() < 10)
						getPullToRefreshList().setHasMoreData(false);
				} else {
					imActivityBean = tmpBean;
				}
				groupData.clear();
				for (EventsInfo info : imActivityBean.getInfo()) {
					map = New.map();
					map.put("aname", info.getAname());
					map.put("icon", info.getApic());
					map.put("shortname", info.getShortname());
					map.put("total", info.getTotal());
					map.put("actorder", info.getActorder());
					map.put("id", info.getId());
					groupData.add(map);
				}
				adapter.notifyDataSetChanged();
				getPullToRefreshList().setScrollLoadEnabled(T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
			}
			// The empty view also shows when the very first load fails, since groupData is still
			// empty then.
			if (groupData.isEmpty()) {
				null_layout.setVisibility(View.VISIBLE);
			} else {
				null_layout.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean setViewValue(View parent, View view, Object data, int position) {
		boolean handled = true;
		if (view.getId() == R.id.tv_text03) {
			String total = String.valueOf(data);
			TextView tv_text03 = (TextView) view.findViewById(R.id.tv_text03);
			tv_text03.setText(total+"人已参加");
		}else if(view.getId() == R.id.tv_text04){
			String actorder = String.valueOf(data);
			TextView tv_text04 = (TextView) view.findViewById(R.id.tv_text04);
			tv_text04.setText("已参加");
			tv_text04.setBackgroundResource(R.drawable.shape_btn_yellowbg);
		}
		else {
			handled = false;
		}
		return handled;
	}
	
	private String buildUrl(String uid) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("tp", "andv4/actinfo");
		params.addQueryStringParameter("op", "uactlist");
		params.addQueryStringParameter("info", "coming");
		params.addQueryStringParameter("uid", uid);
		params.addQueryStringParameter("pt", "android");
		return Request.getUrlWithQueryString("http://app.example/index.php?", params);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
		String actorder = (String) map.get("actorder");
		String actid = (String) map.get("id");
		Intent intent = new Intent();
		intent.putExtra("id", actid);
		intent.putExtra("actorder", actorder);
		intent.setClass(getActivity(), EventsDetailsActivity.class);
		startActivity(intent);
	}

}

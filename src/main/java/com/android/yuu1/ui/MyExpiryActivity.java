/*
 * Shows the signed-in user's redeemed goods as a pull-to-refresh list. A pull-down refresh calls
 * performRequest, and a pull-up sends a load-more request built from mBean. Both use tag what 0,
 * so onResponse tells them apart by arg1. A refresh replaces mBean, and a load-more page is merged
 * into it. Either way refreshdata rebuilds the adapter's maps from mBean. allRequestFinished then
 * closes both pull indicators.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.model.ExpiryBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.DataController;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.android.yuu1.util.Tag;
import com.android.yuu1.view.pullrefresh.PullToRefreshBase;
import com.android.yuu1.view.pullrefresh.PullToRefreshListView;
import com.lidroid.xutils.http.RequestParams;

import java.util.List;
import java.util.Map;

public class MyExpiryActivity extends AsyncActivity {
	
	
	private PullToRefreshListView mPullListView;
	private ListView mListView;
	private QuickAdapter mAdapter;
	private RelativeLayout rl_more;
	
	private List<Map<String, Object>> mData;
	private RequestParams params;
	/**
	 * Read once when the activity object is built, so a later sign-in or sign-out is not reflected
	 * here.
	 */
	private String uid=User.getInstance().getUid();
	
	/**
	 * mBean holds every row shown, and load-more pages are merged into it. fristBean is the last
	 * full refresh, used only for the no-new-content check.
	 */
	private ExpiryBean mBean;
	private ExpiryBean fristBean;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_account_prize);
		setTitle("我的兑奖");
		setLeft(R.drawable.slt_ic_back);
		
		initViews();
	}
	
	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}


	private void initViews() {
		mPullListView = find(R.id.lv_pull);
		rl_more = find(R.id.rl_more);
		mListView = mPullListView.getRefreshableView();
		mData = New.list();
		// Each row map's keys "name", "time" and "state" bind in order to tv_name, tv_time and
		// tv_state.
		mAdapter = new QuickAdapter(this, mData, R.layout.item_account_exchange,  
	                new String[]{"name","time","state"},  
	                new int[]{ R.id.tv_name, R.id.tv_time,R.id.tv_state});  
		
		mListView.setDivider(null);
		mListView.setVerticalScrollBarEnabled(false);
		mListView.setSelector(R.drawable.transparent);
		mListView.setAdapter(mAdapter);
		
		mAdapter.setViewBinder(new QuickAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View parent, View view, Object data, int position) {
				// Only the state view is bound here; returning false lets the adapter fill the
				// other views itself.
				if (view.getId()==R.id.tv_state) {
					TextView tv = ((TextView) view);
					if (data.toString().equals("待审核")) {
						tv.setTextColor(getResources().getColor(R.color.orange));
					}else if (data.toString().equals("已审核")) {
						tv.setTextColor(getResources().getColor(R.color.subject_text_color));
					}else{
						tv.setTextColor(getResources().getColor(R.color.theme_red));
					}
					tv.setText(data.toString());

					return true;
				}
				return false;
			}
		});
		
		
		rl_more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The static tab index is set before MainActivity starts, and this screen is
				// finished so back does not return to it.
				MainActivity.index=String.valueOf(MainActivity.TAB_EXCHANGE);
				Intent intent=new Intent(MyExpiryActivity.this,MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				performRequest();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Fresh params for each page, and the paging fields come from mBean. A load-more
				// therefore expects a prior successful refresh to have set mBean.
				params = new RequestParams();
				params.addBodyParameter("op", "mygoods");
				params.addBodyParameter("uid", uid);

				// arg1 REQUEST_LOAD_MORE marks a load-more page request
				addRequestPost(
						"http://app.example/index.php?tp=userinfo",
						DataController.buildLoadMoreUrl(params,
								mBean, false),
						Tag.create(0, REQUEST_LOAD_MORE), User
								.getInstance().isLogin()).request();
			}
		});

		mPullListView.doPullRefreshing(true, 500);
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);

		Tag tag = data.getTag();

		switch (tag.what) {
		case 0:
			ExpiryBean tmpBean = New.parse(data.getContent(), ExpiryBean.class);

			if (tmpBean.isSuccess()) {
				// Refresh and load-more both use what 0; arg1 REQUEST_LOAD_MORE marks a load-more page, which
				// is merged into mBean instead of replacing it.
				if (tag.arg1 == REQUEST_LOAD_MORE) {
					DataController.loadMore(mBean, tmpBean);
				} else {
					// same first item as the last refresh: nothing new to show
					if (fristBean != null && tmpBean != null
							&& fristBean.getInfo().get(0).getGoods_name().equals(tmpBean.getInfo().get(0).getGoods_name())) {
						T.toast("暂时没有新内容哦!");
						// This break leaves the switch before refreshdata and before the
						// scroll-load flag is updated, so the list and paging state stay as they
						// were.
						break;
					}
					mBean = tmpBean;
					fristBean = tmpBean;
				}
				refreshdata();
			}
			// With an empty or missing page, pull-up loading is turned off. Otherwise T.isLoadMore
			// decides from the page size whether another page may exist.
			if (tmpBean.getInfo()==null||tmpBean.getInfo().isEmpty()) {
				mPullListView.setScrollLoadEnabled(false);
			}else{
				mPullListView.setScrollLoadEnabled(T.isLoadMore(tmpBean.getInfo().size(),tmpBean));
			}
				break;

			}
		}


	
	private void performRequest() {
		params = new RequestParams();
		params.addBodyParameter("op", "mygoods");
		params.addBodyParameter("uid", uid);
		addRequestPost("http://app.example/index.php?tp=userinfo",
					params,Tag.create(0)).request();
		
	}
	public void refreshdata(){
		// Rows are rebuilt from all of mBean each time, not appended, so the merged result of
		// load-more appears in full.
		mData.clear();
			for (ExpiryBean.ExpiryInfo info : mBean.getInfo()) {
				Map<String, Object> map = New.map();
				map.put("name", info.getGoods_name());
				// The creation time is formatted with the pattern yyyy/MM/dd HH:mm:ss, giving for
				// example 2020/01/02 13:04:05.
				map.put("time", T.millisecondToTime(info.getCreatetime(), "yyyy/MM/dd HH:mm:ss"));
				map.put("state", getState(info.getIs_verify()));
				mData.add(map);
			
		}
			mAdapter.notifyDataSetChanged();

	}

	@Override
	public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
		// Both completion calls run whichever pull started the request, so neither indicator is
		// left spinning.
		super.allRequestFinished(requestData);
		mPullListView.onPullUpRefreshComplete();
		mPullListView.onPullDownRefreshComplete();
	}
	
	public String getState(String state){
		String label="";
		// Codes 0, 1 and 2 map to the three status labels, and any other number returns the empty
		// label. A non-numeric string makes Integer.valueOf throw NumberFormatException.
		switch (Integer.valueOf(state)) {
		case 0:
			label="待审核";
			break;
		case 1:
			label="已审核";
			break;
		case 2:
			label="已拒绝";
			break;
		}
		return label;
	}



}

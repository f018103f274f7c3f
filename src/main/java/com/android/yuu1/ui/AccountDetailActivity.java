/*
 * Shows the user's current balance and a paged history of balance changes in a pull-to-refresh
 * list. A pull-down sends a first-page POST through performRequest, and a pull-up sends a
 * load-more POST built from the pages already held. Both replies arrive in onResponse under tag
 * what 0; arg1 tells them apart. mBean holds the merged pages and fristBean holds the last first
 * page; refreshdata rebuilds the list rows from mBean. allRequestFinished ends both refresh
 * indicators. Tapping the balance row opens GetMoreUBActivity.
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
import com.android.yuu1.model.AccountDetailBean;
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

public class AccountDetailActivity extends AsyncActivity {
	private RequestParams params;
	private PullToRefreshListView mRefreshListView;
	private ListView mListView;
	private QuickAdapter mAdapter;
	private List<Map<String, Object>> mData;
	/**
	 * Every page loaded so far; load-more replies are merged into it, and it is the only source
	 * refreshdata reads.
	 */
	private AccountDetailBean mBean;
	/**
	 * Read once, when the activity is constructed; a later login change does not update the uid
	 * that requests send.
	 */
	private String uid = User.getInstance().getUid();
	private TextView accountUBTextView;
	private RelativeLayout rl_account;
	/**
	 * The last first page accepted, kept so that a refresh returning the same newest entry can be
	 * detected and ignored.
	 */
	private AccountDetailBean fristBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_account_details);
		setTitle("账户详情");
		setLeft(R.drawable.slt_ic_back);
		initViews();
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	private void initViews() {
		rl_account=(RelativeLayout) findViewById(R.id.rl_account_daily_register);
		accountUBTextView = (TextView) findViewById(R.id.tv_account_detail_ub);
		mRefreshListView = (PullToRefreshListView) findViewById(R.id.rlv_account_history);
		accountUBTextView.setText(String
				.valueOf(User.getInstance().getAccount()));
		this.mListView = this.mRefreshListView.getRefreshableView();
		this.mData = New.list();
		// Each row map's keys task, time and account fill the three views in the same order as the
		// id array.
		this.mAdapter = new QuickAdapter(this, this.mData,
				R.layout.item_account_details, new String[] { "task", "time",
						"account" }, new int[] { R.id.tv_msg_title,
						R.id.tv_msg_time, R.id.tv_detail_ub });
		this.mAdapter.setViewBinder(new QuickAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View parent, View view, Object data,
					int position) {
				boolean handled = false;
				switch (view.getId()) {
				case R.id.tv_detail_ub:

					// The amount arrives as a numeric string and its sign picks the style: "-5" is
					// shown green and unchanged, while "5" is shown red as "+5", and so is "0".
					if (Integer.valueOf((String)data)<0) {
						((TextView) view).setTextColor(getResources().getColor(R.color.green));
						((TextView) view).setText((String)data);	
					}else {
						((TextView) view).setTextColor(getResources().getColor(R.color.theme_red));
						((TextView) view).setText("+"+data);
					}
					
					// Returning true marks the amount view as bound here; every other view id
					// returns false.
					handled = true;
					break;

				default:
					break;
				}
				return handled;
			}
		});
		this.mListView.setDivider(null);
		this.mListView.setVerticalScrollBarEnabled(false);
		this.mListView.setSelector(R.drawable.transparent);
		this.mListView.setAdapter(this.mAdapter);

		this.mRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						performRequest();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {

						// Uses the same op and uid as the first page, but
						// DataController.buildLoadMoreUrl derives the params from mBean. The login
						// state is passed as cacheIt, which this overload also uses as
						// checkRunning.
						params = new RequestParams();
						params.addBodyParameter("op", "myub");
						params.addBodyParameter("uid", uid);
						addRequestPost("http://api.example/index.php?tp=userinfo",
								DataController.buildLoadMoreUrl(params, mBean,false),
								Tag.create(0, REQUEST_LOAD_MORE),
								User.getInstance().isLogin()).request();
						// 请求
					}
				});
		// Starts a pull-down refresh when the screen opens, so the first page loads without user
		// action.
		this.mRefreshListView.doPullRefreshing(true,500);
		
		rl_account.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(AccountDetailActivity.this, GetMoreUBActivity.class);
				startActivity(intent);
			}
		});
		
	}

	@Override
	public void onResponse(ResponseData data) {
		super.onResponse(data);
		Tag tag = data.getTag();
		switch (tag.what) {
		// Tag what 0 is the only tag this screen sends; arg1 equal to REQUEST_LOAD_MORE marks a
		// pull-up page.
		case 0:
			AccountDetailBean tmpBean = New.parse(
					data.getContent(), AccountDetailBean.class);
			if (tmpBean.isSuccess()) {
				if (tag.arg1 == REQUEST_LOAD_MORE) {
					DataController.loadMore(mBean, tmpBean);
				} else {
					// If the newest entry's create time matches the stored first page, nothing new
					// arrived: a message is shown, and break leaves the whole switch. The list and
					// the scroll-load setting therefore stay unchanged.
					if (null != fristBean && null != tmpBean
							&& fristBean.getInfo() != null && !fristBean.getInfo().isEmpty()
							&& tmpBean.getInfo() != null && !tmpBean.getInfo().isEmpty()
							&& fristBean.getInfo().get(0).getCreatetime()==tmpBean.getInfo().get(0).getCreatetime()) {
						T.toast("暂时没有新内容哦!");
						break;
					}

					// A new first page replaces all earlier pages, so later load-more requests
					// build on this one.
					mBean = tmpBean;
					fristBean = tmpBean;
				}

				refreshdata();
			}
			// An empty or missing page turns off scroll loading; otherwise T.isLoadMore decides
			// from the page's size and bean. This also runs when isSuccess is false.
			if (tmpBean.getInfo() == null || tmpBean.getInfo().isEmpty()) {
				mRefreshListView.setScrollLoadEnabled(false);
			} else {
				mRefreshListView.setScrollLoadEnabled(T.isLoadMore(tmpBean.getInfo()
						.size(), tmpBean));
			}
			
			break;

		default:
			break;
		}
	}

	/**
	 * First-page request: tag what 0 with no arg1, and false as cacheIt.
	 */
	private void performRequest() {
		params = new RequestParams();
		params.addBodyParameter("op", "myub");
		params.addBodyParameter("uid", uid);
		addRequestPost("http://api.example/index.php?tp=userinfo", params,
				Tag.create(0), false).request();
	}

	/**
	 * Rebuilds every row from mBean rather than appending, so merged pages appear in order, with
	 * the create time formatted as yyyy/MM/dd HH:mm:ss.
	 */
	public void refreshdata() {
		this.mData.clear();
		for (AccountDetailBean.AccountDetailInfo info : mBean.getInfo()) {
			Map<String, Object> map = New.map();
			map.put("task", info.getTask());
			map.put("time",
					T.millisecondToTime(info.getCreatetime(),
							"yyyy/MM/dd HH:mm:ss"));
			map.put("account", info.getAccount());
			this.mData.add(map);
		}
		this.mAdapter.notifyDataSetChanged();
	}

	/**
	 * Both completions are called because either pull direction may have started the finished
	 * request.
	 */
	@Override
	public void allRequestFinished(
			Map<Object, com.android.yuu1.ui.IAsync.ResponseData> requestData) {
		super.allRequestFinished(requestData);
		this.mRefreshListView.onPullUpRefreshComplete();
		this.mRefreshListView.onPullDownRefreshComplete();
	}
}

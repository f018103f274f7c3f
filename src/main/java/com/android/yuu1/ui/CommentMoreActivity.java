/*
 * Shows the comments for the activity named by the "actid" extra and lets a logged-in user add
 * one. Pull-down is disabled, so lists load through the refresh listener. The first page comes
 * from performRequest, and later pages are tagged REQUEST_LOAD_MORE and built by DataController
 * from the current mCommentBean. onResponse either replaces mCommentBean or merges the new page
 * into it, then handleData rebuilds the adapter rows from the whole bean. A comment written in
 * CommentActivity is handed back to this screen's caller, and this screen then closes.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.model.CommentBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.DataController;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.android.yuu1.util.Tag;
import com.android.yuu1.view.pullrefresh.PullToRefreshBase;
import com.android.yuu1.view.pullrefresh.PullToRefreshListView;
import com.lidroid.xutils.http.RequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 评论信息展示界面
 * 
 */
public class CommentMoreActivity extends AsyncActivity implements QuickAdapter.ViewBinder,
		View.OnClickListener {

	private PullToRefreshListView mPullListView;
	private ListView mListView;
	private QuickAdapter mAdapter;
	/**
	 * Backing list shared with mAdapter; each row map uses the same keys as the from array given
	 * to the adapter.
	 */
	private List<Map<String, Object>> mData;
	/**
	 * Holds every page loaded so far; load-more requests are built from it by
	 * DataController.buildLoadMoreUrl.
	 */
	private CommentBean mCommentBean;
	private LinearLayout null_layout;
	private TextView null_text;
	/**
	 * Reassigned before every request; in the load-more branch it is passed through
	 * buildLoadMoreUrl, whose result is what is actually sent.
	 */
	private RequestParams params;

	private String actid;

	private TextView comment_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_comment_more);
		setLeft(R.drawable.slt_ic_back);
		setTitle("更多评论");
		actid = getIntent().getExtras().getString("actid");

		mData = New.list();
		mAdapter = new QuickAdapter(this, mData, R.layout.item_comment_more,
				new String[] { "name", "content", "time", "model" },
				new int[] { R.id.cm_name, R.id.cm_content, R.id.cm_time,
						R.id.cm_model });

		null_layout = find(R.id.null_layout);
		null_text = find(R.id.null_text);
		null_text.setText("暂时没有评论信息！");

		mPullListView = find(R.id.ptr_list);
		mListView = mPullListView.getRefreshableView();

		// Only scroll-to-bottom loading is active, and whether it stays on is decided again after
		// each successful reply.
		mPullListView.setPullRefreshEnabled(false);
		mPullListView.setScrollLoadEnabled(true);

		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				performRequest();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				params = new RequestParams();
				params.addBodyParameter("op", "comment");
				params.addBodyParameter("actid", actid);
				// REQUEST_LOAD_MORE marks a load-more request
				addRequestPost(
						"http://app.gamehub.example/index.php?tp=actinfo",
						DataController.buildLoadMoreUrl(params, mCommentBean,
								false), Tag.create(0, REQUEST_LOAD_MORE))
						.request();
			}
		});

		comment_btn = find(R.id.comment_btn);
		comment_btn.setOnClickListener(this);
		mAdapter.setViewBinder(this);
		mListView.setAdapter(mAdapter);
		mListView.setDivider(null);
		// Nothing else in this class calls performRequest except the pull-down callback, so the
		// first page depends on this refresh call.
		mPullListView.doPullRefreshing(true, 500);
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	private void performRequest() {
		params = new RequestParams();
		params.addBodyParameter("op", "comment");
		params.addBodyParameter("actid", actid);
		addRequestPost("http://app.gamehub.example/index.php?tp=actinfo", params, Tag.create(0)).request();
	}

	@Override
	public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
		super.allRequestFinished(requestData);
		// Both indicators are ended because either a first load or a load-more may have been
		// running.
		mPullListView.onPullDownRefreshComplete();
		mPullListView.onPullUpRefreshComplete();
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = data.getTag();
		switch (tag.what) {
		case 0:
			CommentBean tmpBean = New.parse(data.getContent(),
					CommentBean.class);
			if (tmpBean != null) {
				if (tmpBean.isSuccess()) {
					// A load-more reply is merged into the existing bean; any other reply replaces
					// it and drops earlier pages.
					if (tag.arg1 == REQUEST_LOAD_MORE) {
						DataController.loadMore(mCommentBean, tmpBean);
					} else {
						mCommentBean = tmpBean;
					}
					handleData();
					// Further scroll loading is allowed or blocked based on the size of the page
					// just received, not the merged total.
					mPullListView.setScrollLoadEnabled(T.isLoadMore(tmpBean
							.getInfo().size(), tmpBean));
				}
			}
			// The empty view is updated even when parsing fails or the server reports failure, so
			// it always matches the rows currently held.
			if (mData.isEmpty()) {
				null_layout.setVisibility(View.VISIBLE);
			} else {
				null_layout.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	private void handleData() {
		// Rows are cleared and rebuilt from the whole bean each time, so rows from earlier calls
		// are never kept twice.
		if (mCommentBean.isSuccess()) {
			mData.clear();
			for (CommentBean.CommendInfo info : mCommentBean.getInfo()) {
				Map<String, Object> map = New.map();
				map.put("name", info.getUsername());
				map.put("content", info.getContent());
				map.put("time", info.getPubdate());
				map.put("model", info.getModel());
				mData.add(map);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean setViewValue(View parent, View view, Object data,
			int position) {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// CommentActivity returns the new comment as a "CommendInfo" extra; it is passed on
		// unchanged with the same result code, and this screen then closes.
		if (requestCode == EventsDetailsActivity.COMMENT_REQUST_CODE && resultCode == EventsDetailsActivity.COMMENT_RESULT_CODE) {
			CommentBean.CommendInfo info = (CommentBean.CommendInfo) data.getExtras().get("CommendInfo");
			setResult(EventsDetailsActivity.COMMENT_RESULT_CODE, new Intent().putExtra("CommendInfo", info));
			onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.comment_btn:
			// CommentActivity receives the endpoint, a title and the form fields as a HashMap
			// extra; its result comes back to onActivityResult under COMMENT_REQUST_CODE.
			if (User.getInstance().isLogin()) {
				Intent intent = new Intent(this, CommentActivity.class);
				intent.putExtra("url", "http://app.gamehub.example/index.php?tp=actinfo");
				intent.putExtra("title", "活动评论");
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("op", "wcomment");
				map.put("uid", User.getInstance().getUid());
				map.put("actid", actid);
				intent.putExtra("params", map);
				startActivityForResult(intent, EventsDetailsActivity.COMMENT_REQUST_CODE);
			} else {
				startActivity(new Intent(this, LoginActivity.class));
			}
			break;
		}
	}
}

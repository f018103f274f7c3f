/*
 * Shows the post from the Intent at the top, then fills a pull-to-refresh list with its replies
 * and lets the user post new ones. The list and a new reply both go to URL and are told apart by
 * the Tag's what: 0 for a page of replies, 1 for a posted reply. onResponse either replaces mBean
 * or merges a page into it, then rebuilds mData from it, so the adapter shows every page fetched
 * so far. A successful reply triggers a fresh pull-down from the first page. allRequestFinished
 * ends whichever pull gesture started the batch.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.model.BaseBean;
import com.android.yuu1.model.GodDetailBean;
import com.android.yuu1.model.ReplyFindCommentsBean;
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

/**
 * One circle post (the "info" extra, its qid set by FindDetailActivity) with its paged replies and a
 * reply box. A reply is posted like a new topic (op setp) with the post id as pid; RESULT_OK after one.
 */
public class ReplyFindCommentsActivity extends AsyncActivity implements View.OnClickListener {
	/**
	 * Shared endpoint for the reply list (op reply) and for posting (op setp); only the op body
	 * parameter picks the action.
	 */
	private static final String URL = "http://api.example/index.php?tp=quan";
	/**
	 * Read once in onCreate; every request built later takes its ids from it.
	 */
	private GodDetailBean.GodDetailInfo info;
	/**
	 * Every page loaded so far, merged by DataController.loadMore. It is null until the first list
	 * response, and buildLoadMoreUrl turns a null bean into a request for page 1.
	 */
	private ReplyFindCommentsBean mBean;
	/**
	 * Adapter rows keyed by the names the adapter binds; rebuilt whole from mBean on each list
	 * response.
	 */
	private List<Map<String, Object>> mData = New.list();
	private QuickAdapter mAdapter;
	private PullToRefreshListView mPullListView;
	private EditText edt_input;
	private TextView tv_submit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_reply_find_comments);
		setTitle("回复详情");
		setLeft(R.drawable.slt_ic_back);
		info = (GodDetailBean.GodDetailInfo) getIntent().getSerializableExtra("info");
		((TextView) find(R.id.tv_name)).setText(info.getUsername());
		((TextView) find(R.id.tv_content)).setText(info.getContent());
		((TextView) find(R.id.tv_date)).setText(info.getPubdate());
		edt_input = find(R.id.edt_input);
		tv_submit = find(R.id.tv_submit);
		tv_submit.setOnClickListener(this);

		// The from-keys and view ids pair up by position: hpic to iv_img, username to tv_name,
		// content to tv_content, pubdate to tv_date.
		mAdapter = new QuickAdapter(this, mData, R.layout.item_reply_find_comment,
				new String[] { "hpic", "username", "content", "pubdate" },
				new int[] { R.id.iv_img, R.id.tv_name, R.id.tv_content, R.id.tv_date });
		mPullListView = find(R.id.ptr_list);
		mPullListView.getRefreshableView().setAdapter(mAdapter);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down starts over: the plain params carry no page, and arg1 stays unset,
				// so onResponse replaces mBean instead of appending.
				addRequestPost(URL, listParams(), Tag.create(0)).request();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// arg1 REQUEST_LOAD_MORE marks a load-more request
				addRequestPost(URL, DataController.buildLoadMoreUrl(listParams(), mBean, false),
						Tag.create(0, REQUEST_LOAD_MORE)).request();
			}
		});
		// Starts the first load through the refresh listener's pull-down path, passing 500 as the
		// delay.
		mPullListView.doPullRefreshing(true, 500);
	}

	/**
	 * Base body for the reply list: op reply and the post id. The pull-up path copies it and adds
	 * the next page.
	 */
	private RequestParams listParams() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("op", "reply");
		params.addBodyParameter("id", info.getId());
		return params;
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	@Override
	public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
		super.allRequestFinished(requestData);
		// Both ends are reset because the batch is not checked for which gesture started it.
		mPullListView.onPullDownRefreshComplete();
		mPullListView.onPullUpRefreshComplete();
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = data.getTag();
		switch (tag.what) {
		case 0:
			ReplyFindCommentsBean tmpBean = New.parse(data.getContent(), ReplyFindCommentsBean.class);
			if (tmpBean.isSuccess()) {
				// A load-more appends the new page's rows to mBean and takes its page number; a
				// pull-down replaces mBean, so earlier pages are dropped.
				if (tag.arg1 == REQUEST_LOAD_MORE) {
					DataController.loadMore(mBean, tmpBean);
				} else {
					mBean = tmpBean;
				}
				// Rebuilt from all of mBean's rows rather than appended to, so a refresh leaves no
				// stale rows.
				mData.clear();
				for (ReplyFindCommentsBean.ReplyFindCommentsInfo reply : mBean.getInfo()) {
					Map<String, Object> map = New.map();
					map.put("hpic", reply.getHpic());
					map.put("username", reply.getUsername());
					map.put("content", reply.getContent());
					map.put("pubdate", reply.getPubdate());
					mData.add(map);
				}
				mAdapter.notifyDataSetChanged();
				// Whether scrolling loads more is decided from the page just received (tmpBean and
				// its row count), not from the merged list.
				mPullListView.setScrollLoadEnabled(T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
			}
			break;
		case 1:
			// Re-enabled before the result is read, so a refused post still lets the user try
			// again.
			tv_submit.setEnabled(true);
			BaseBean bean = New.parse(data.getContent(), BaseBean.class);
			T.toast(bean.getMsg());
			if (bean.isSuccess()) {
				// Tells the caller that a reply was added; it stays set if the user then backs
				// out.
				setResult(RESULT_OK);
				edt_input.setText("");
				// Reloads from page 1 with no delay, so the new reply appears in the list.
				mPullListView.doPullRefreshing(true, 0);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// FindDetailActivity opens this screen for guests too.
		if (!User.getInstance().isLogin()) {
			startActivity(new Intent(this, LoginActivity.class));
			return;
		}
		String content = edt_input.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			T.toast("回复内容不能为空");
			return;
		}
		RequestParams params = new RequestParams();
		params.addBodyParameter("op", "setp");
		params.addBodyParameter("uid", User.getInstance().getUid());
		params.addBodyParameter("qid", info.getQid());
		params.addBodyParameter("pid", info.getId());
		params.addBodyParameter("content", content);
		// Tagged 1 so that onResponse handles the answer as a posted reply rather than as a page
		// of the list.
		addRequestPost(URL, params, Tag.create(1), false).request();
		// Disabled until the answer arrives, so a second tap cannot post the same reply twice.
		tv_submit.setEnabled(false);
	}
}

/*
 * Loads one comment's detail and lets the user like it or reply. Every request comes back through
 * onResponse, told apart by tag: 0 loads the detail, 1 is the like, 2 is the reply. A like raises
 * the count locally and a successful reply reloads the detail, while showLike keeps the activity
 * result current so the caller sees the count whenever the screen closes.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.model.BaseBean;
import com.android.yuu1.model.CommentBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.android.yuu1.view.pullrefresh.PullToRefreshBase;
import com.android.yuu1.view.pullrefresh.PullToRefreshListView;
import com.lidroid.xutils.http.RequestParams;

import java.util.List;
import java.util.Map;

/**
 * One game comment (extras "id", "position", "title") with its replies, a like and a reply box. The
 * detail reply's first info entry is the comment, the rest are its replies. The result carries the
 * comment's like count for GameCommentFragment.
 */
public class ReplyCommentsActivity extends AsyncActivity implements View.OnClickListener {
	private static final String URL = "http://app.example/index.php?tp=comment";
	private String id;
	private int position;
	/**
	 * Stays null until the first detail load succeeds, and the like tap is ignored until then,
	 * since a successful like increments this object's count.
	 */
	private CommentBean.CommendInfo mComment;
	private List<Map<String, Object>> mData = New.list();
	private QuickAdapter mAdapter;
	private PullToRefreshListView mPullListView;
	private TextView tv_name, tv_content, tv_date, tv_like, tv_submit;
	private EditText edt_input;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_reply_comments);
		String title = getIntent().getStringExtra("title");
		setTitle(title == null ? "评论详情" : title);
		setLeft(R.drawable.slt_ic_back);
		id = getIntent().getStringExtra("id");
		// -1 when the caller gave no position; it is passed back unchanged in the result.
		position = getIntent().getIntExtra("position", -1);

		tv_name = find(R.id.tv_name);
		tv_content = find(R.id.tv_content);
		tv_date = find(R.id.tv_date);
		tv_like = find(R.id.tv_like);
		tv_submit = find(R.id.tv_submit);
		edt_input = find(R.id.edt_input);
		tv_like.setOnClickListener(this);
		tv_submit.setOnClickListener(this);

		mAdapter = new QuickAdapter(this, mData, R.layout.item_reply_comment,
				new String[] { "name", "content", "date" },
				new int[] { R.id.tv_name, R.id.tv_content, R.id.tv_date });
		mPullListView = find(R.id.ptr_list);
		mPullListView.getRefreshableView().setAdapter(mAdapter);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				performRequest();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
		// No request is sent directly here; the pull-down listener above calls performRequest when
		// the refresh view starts refreshing.
		mPullListView.doPullRefreshing(true, 500);
	}

	private void performRequest() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("op", "detail");
		params.addBodyParameter("id", id);
		// Tag 0 marks the detail load, which onResponse tells apart from the like and reply posts.
		addRequestPost(URL, params, 0).request();
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	@Override
	public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
		super.allRequestFinished(requestData);
		// The pull-down indicator is ended here, whether the detail load succeeded or not.
		mPullListView.onPullDownRefreshComplete();
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		int tag = data.getTag();
		switch (tag) {
		case 0:
			CommentBean bean = New.parse(data.getContent(), CommentBean.class);
			if (bean.isSuccess()) {
				mComment = bean.getInfo().get(0);
				tv_name.setText(mComment.getNickname());
				tv_content.setText(mComment.getContent());
				tv_date.setText(mComment.getCommentTime());
				showLike();
				mData.clear();
				// subList(1, size) skips the comment itself: with four entries the list shows
				// three replies, and with one entry it is emptied.
				for (CommentBean.CommendInfo info : bean.getInfo().subList(1, bean.getInfo().size())) {
					Map<String, Object> map = New.map();
					map.put("name", info.getNickname());
					map.put("content", info.getContent());
					map.put("date", info.getCommentTime());
					mData.add(map);
				}
				mAdapter.notifyDataSetChanged();
			}
			break;
		case 1:
			BaseBean likeBean = New.parse(data.getContent(), BaseBean.class);
			if (likeBean.isSuccess()) {
				// The count rises locally instead of reloading; showLike then updates both the
				// label and the returned result.
				mComment.setGood(mComment.getGood() + 1);
				showLike();
			} else {
				// Re-enabled only on failure, so a like that went through keeps the button off.
				tv_like.setEnabled(true);
				T.toast(likeBean.getMsg());
			}
			break;
		case 2:
			// The reply button is re-enabled and the server's message shown whatever the outcome.
			tv_submit.setEnabled(true);
			BaseBean replyBean = New.parse(data.getContent(), BaseBean.class);
			T.toast(replyBean.getMsg());
			if (replyBean.isSuccess()) {
				edt_input.setText("");
				performRequest();
			}
			break;
		}
	}

	/** Shows the like count and returns it as the result. */
	private void showLike() {
		tv_like.setText(String.valueOf(mComment.getGood()));
		// setResult runs on every update, so the result holds the latest count along with the
		// position and id the caller passed in.
		setResult(RESULT_OK, new Intent().putExtra("like", mComment.getGood()).putExtra("position", position)
				.putExtra("id", id));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_like:
			if (mComment != null) {
				RequestParams params = new RequestParams();
				params.addBodyParameter("op", "good");
				params.addBodyParameter("id", id);
				addRequestPost(URL, params, 1, false).request();
				// One like per visit, as in the comment list.
				tv_like.setEnabled(false);
			}
			break;
		case R.id.tv_submit:
			String content = edt_input.getText().toString().trim();
			if (TextUtils.isEmpty(content)) {
				T.toast("回复内容不能为空");
				return;
			}
			RequestParams params = new RequestParams();
			params.addBodyParameter("op", "replay");
			// The comment id goes as pid, with the user's uid and the device brand and model
			// joined by a hyphen.
			params.addBodyParameter("pid", id);
			params.addBodyParameter("uid", User.getInstance().getUid());
			params.addBodyParameter("content", content);
			params.addBodyParameter("model", Build.BRAND + "-" + Build.MODEL);
			addRequestPost(URL, params, 2, false).request();
			// Disabled until the tag 2 response arrives, so repeated taps cannot post one reply
			// twice.
			tv_submit.setEnabled(false);
			break;
		}
	}
}

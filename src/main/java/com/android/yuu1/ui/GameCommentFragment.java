/*
 * Shows a game's comments in a scroll-to-load list, fetching pages by POST and letting the user
 * like, reply to or write comments. onViewCreated wires the adapter and starts the first load.
 * List requests carry a Tag that onResponse uses to tell a refresh from a load-more. Replies
 * update commentBean, and handleData rebuilds the mData row maps from it, so rows, like clicks and
 * reply results all index commentBean's info list by position. The like and comment screens report
 * back through onActivityResult, which patches a like count or refetches the list.
 */
package com.android.yuu1.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.model.BaseBean;
import com.android.yuu1.model.CommentBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.DataController;
import com.android.yuu1.util.New;
import com.android.yuu1.util.OnClickListenerWithTag;
import com.android.yuu1.util.T;
import com.android.yuu1.util.Tag;
import com.android.yuu1.view.pullrefresh.PullToRefreshBase;
import com.android.yuu1.view.pullrefresh.PullToRefreshListView;
import com.lidroid.xutils.http.RequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameCommentFragment extends AsyncFragment implements QuickAdapter.ViewBinder, View.OnClickListener {
	/**
	 * REQUEST_COMMENT_LIST and LIKE_RECOMMEND are the Tag.what codes that onResponse switches on.
	 */
	public final static int REQUEST_COMMENT_LIST = 1;
	public static final int LIKE_RECOMMEND = 2;
	private LinearLayout null_layout;
	private TextView null_text;
	private View v_submit;

	private ListView mListView;
	private PullToRefreshListView mPullListView;

	private QuickAdapter mAdapter;
	private List<Map<String, Object>> mData = New.list();

	/** This game's loaded comments (rows, likes and replies index them by position). */
	public CommentBean commentBean;
	/**
	 * Its first comment id is compared with each fresh first page to detect that nothing new
	 * arrived.
	 */
	public CommentBean firstcommentBean;
	private RequestParams params;
	private String id;

	/**
	 * Request code for the reply screen, whose result carries the comment's updated like count.
	 */
	public static final int TYPE_LIKE = 20;

	/**
	 * Keys are ids of comments liked in this fragment; a present key disables that row's like
	 * view.
	 */
	public Map<String, Boolean> isSelected = New.map();
	private GameDetailActivity1 mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fmt_game_comment, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a GameDetailActivity1, or this cast throws ClassCastException.
		this.mActivity = (GameDetailActivity1) activity;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mPullListView = find(R.id.ptr_list);
		// Users cannot pull down; only scrolling to the end of the list asks for more rows.
		mPullListView.setPullRefreshEnabled(false);
		mPullListView.setScrollLoadEnabled(true);
		mListView = mPullListView.getRefreshableView();

		null_layout = find(R.id.null_layout);
		null_text = find(R.id.null_text);
		null_text.setText("暂无评论数据数据");
		
		v_submit = find(R.id.v_submit);
		v_submit.setOnClickListener(this);

		// The game id from the fragment arguments, sent as "id" in list requests and in the
		// comment form.
		id = getValue("gid");
		// Keys pair with view ids by index; "v_like" and "v_reply" get no map values and are set
		// up by setViewValue instead.
		mAdapter = new QuickAdapter(getActivity(), mData, R.layout.item_list_game_comment, new String[] { "name",
				"content", "date", "replyCount", "good", "v_like", "v_reply" }, new int[] {
				R.id.tv_name, R.id.tv_content, R.id.tv_date, R.id.tv_reply, R.id.tv_like, R.id.v_like, R.id.v_reply });
		mAdapter.setViewBinder(this);
		mListView.setDivider(null);
		mListView.setAdapter(mAdapter);

		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				performRequest();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (commentBean != null && commentBean.isSuccess()) {
					params = new RequestParams();
					params.addBodyParameter("op", "list");
					params.addBodyParameter("id", id);
					// arg1 REQUEST_LOAD_MORE marks a load-more request
					addRequestPost("http://app.example/index.php?tp=comment",
							DataController.buildLoadMoreUrl(params, commentBean, User.getInstance().isLogin()),
							Tag.create(REQUEST_COMMENT_LIST, REQUEST_LOAD_MORE)).request();
				}
			}
		});
		mPullListView.doPullRefreshing(true, 500);
	}

	/**
	 * Requests the first page with only op and id, and a Tag without REQUEST_LOAD_MORE, so
	 * onResponse replaces the cached beans.
	 */
	private void performRequest() {
		params = new RequestParams();
		params.addBodyParameter("op", "list");
		params.addBodyParameter("id", id);
		addRequestPost("http://app.example/index.php?tp=comment", params, Tag.create(REQUEST_COMMENT_LIST)).request();
	}

	@Override
	public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
		super.allRequestFinished(requestData);
		mPullListView.onPullUpRefreshComplete();
		mPullListView.onPullDownRefreshComplete();
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = data.getTag();
		switch (tag.what) {
		case REQUEST_COMMENT_LIST:
			CommentBean tmpBean = New.parse(data.getContent(), CommentBean.class);
			if (tmpBean.isSuccess()) {
				// arg1 REQUEST_LOAD_MORE marks a load-more reply, so its page is appended to the cached
				// commentBean instead of replacing it.
				if (tag.arg1 == REQUEST_LOAD_MORE) {
					DataController.loadMore(commentBean, tmpBean);
				} else {
					// When a refresh's first comment id matches the cached first page while rows
					// are shown, it toasts and returns early, leaving the list and empty view
					// unchanged. For example, a cached first id "42", a new first id "42" and ten
					// rows give only the toast.
					if (tmpBean != null && firstcommentBean != null
							&& firstcommentBean.getInfo().get(0).getId().equals(tmpBean.getInfo().get(0).getId())
							&& mAdapter.getCount() > 0) {
						T.toast("暂时没有新内容哦!");
						return;
					} else {
						// Both fields point at the same bean, so later load-more appends
						// also change firstcommentBean.
						commentBean = tmpBean;
						firstcommentBean = commentBean;
					}
				}
				handleData();
				// Scroll loading stays on only while T.isLoadMore judges this page full enough to
				// have a successor.
				mPullListView.setScrollLoadEnabled(T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
			}
			// Runs even after a failed reply, so the empty view matches whatever rows are shown.
			if (mData.isEmpty()) {
				null_layout.setVisibility(View.VISIBLE);
			} else {
				null_layout.setVisibility(View.GONE);
			}
			break;
		case LIKE_RECOMMEND:
			// arg1 is the row position set when the like view was bound, so the count goes to that
			// row's comment.
			int position = tag.arg1;
			BaseBean baseBean = New.parse(data.getContent(), BaseBean.class);
			if (baseBean.isSuccess()) {
				CommentBean.CommendInfo info = commentBean.getInfo().get(position);
				// The count is bumped locally instead of refetched, so 5 likes show as 6.
				info.setGood(info.getGood() + 1);
				handleData();
			} else {
				T.toast(baseBean.getMsg());
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result with a nonzero count, a non-empty id and a real position updates the row,
		// and the count replaces the old value rather than adding to it.
		if (Activity.RESULT_OK == resultCode && TYPE_LIKE == requestCode) {
			int count = data.getIntExtra("like", 0);
			int position = data.getIntExtra("position", -1);
			String id = data.getStringExtra("id");
			if (count != 0 && !TextUtils.isEmpty(id) && position != -1) {
				CommentBean.CommendInfo info = commentBean.getInfo().get(position);
				info.setGood(count);
				handleData();
			}
		}
		// A result from the comment form refetches the first page whatever its resultCode.
		if (requestCode == EventsDetailsActivity.COMMENT_REQUST_CODE) {
			performRequest();
		}
	}

	/**
	 * Must run after every change to commentBean, since rows are rebuilt only from it; a failed
	 * bean leaves the rows as they were.
	 */
	private void handleData() {
		if (commentBean.isSuccess()) {
			mData.clear();
			for (CommentBean.CommendInfo info : commentBean.getInfo()) {
				Map<String, Object> map = New.map();
				map.put("name", info.getNickname());
				map.put("content", info.getContent());
				map.put("date", info.getCommentTime());
				map.put("replyCount", info.getCount());
				map.put("good", String.valueOf(info.getGood()));
				mData.add(map);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v_submit:
			// Writing a comment needs a login, the host activity, a game id and a game name;
			// otherwise the login screen opens.
			if (User.getInstance().isLogin() && mActivity != null && !TextUtils.isEmpty(id)
					&& !TextUtils.isEmpty(mActivity.getGameName())) {
				Intent intent = new Intent(getActivity(), CommentActivity.class);
				intent.putExtra("title", mActivity.getGameName());
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("op", "wcomment");
				map.put("id", id);
				map.put("uid", User.getInstance().getUid());
				// CommentActivity gets the POST body as a HashMap plus the URL, and its request
				// code makes onActivityResult reload the list.
				intent.putExtra("params", map);
				intent.putExtra("url", "http://app.example/index.php?tp=comment");
				startActivityForResult(intent, EventsDetailsActivity.COMMENT_REQUST_CODE);
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		}
	}

	@Override
	public boolean setViewValue(View parent, View view, Object data, final int position) {
		boolean handled = true;
		if (view.getId() == R.id.v_like) {
			// A comment stays disabled once liked here, because isSelected entries (by comment id)
			// are never removed.
			view.setEnabled(isSelected.get(commentBean.getInfo().get(position).getId()) == null ? true : false);
			// The Tag's arg1 keeps the row position, so the click and its LIKE_RECOMMEND reply
			// find the same comment.
			view.setOnClickListener(new OnClickListenerWithTag(Tag.create(LIKE_RECOMMEND, position)) {
				@Override
				public void onClick(View v) {
					if (User.getInstance().isLogin() && mActivity != null && !TextUtils.isEmpty(id)
							&& !TextUtils.isEmpty(mActivity.getGameName())) {
						CommentBean.CommendInfo info = commentBean.getInfo().get(getTag().arg1);
						params = new RequestParams();
						params.addBodyParameter("op", "good");
						params.addBodyParameter("id", info.getId());
						addRequestPost("http://app.example/index.php?tp=comment", params, getTag(), false).request();
						// The view is disabled and recorded as soon as the request is sent, so
						// repeated taps send one request.
						view.setEnabled(false);
						isSelected.put(info.getId(), true);
					} else {
						T.toast("Hi！游客赶快注册账户来参加互动吧！");
					}
				}
			});
		} else if (view.getId() == R.id.v_reply) {
			// Only arg1, the row position, is read when the reply screen opens.
			view.setOnClickListener(new OnClickListenerWithTag(Tag.create(0, position)) {
				@Override
				public void onClick(View v) {
					if (User.getInstance().isLogin() && mActivity != null && !TextUtils.isEmpty(id)
							&& !TextUtils.isEmpty(mActivity.getGameName())) {
						Intent intent = new Intent(getActivity(), ReplyCommentsActivity.class);
						intent.putExtra("id", commentBean.getInfo().get(getTag().arg1).getId());
						intent.putExtra("position", getTag().arg1);
						if (mActivity != null && mActivity.getGameName() != null) {
							intent.putExtra("title", mActivity.getGameName());
						}
						// Opened with TYPE_LIKE so onActivityResult can copy back the like count
						// for this position.
						startActivityForResult(intent, TYPE_LIKE);
					} else {
						T.toast("Hi！游客赶快注册账户来参加互动吧！");
					}
				}
			});
		} else {
			handled = false;
		}
		return handled;
	}
}

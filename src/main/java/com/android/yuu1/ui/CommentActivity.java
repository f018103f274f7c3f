/*
 * Lets the user post a comment to the URL and with the base fields passed in the intent, then
 * closes on success. Submitting needs a logged-in user and non-empty text; the request is the
 * intent's fields plus a "brand-model" device string and the content, tagged 0. The button stays
 * disabled until the response arrives. For an activity comment, a locally built comment is
 * returned to the caller with COMMENT_RESULT_CODE.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.model.BaseBean;
import com.android.yuu1.model.CommentBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.lidroid.xutils.http.RequestParams;

import java.util.HashMap;

public class CommentActivity extends AsyncActivity implements View.OnClickListener {

	/**
	 * The comment built locally at submit time, later returned to the caller.
	 */
	private CommentBean.CommendInfo info;

	private EditText edt_input;

	private HashMap<String, String> map;

	private RelativeLayout v_actionbar;

	private TextView tv_tips;

	private TextView tv_submit;

	private String title = "";

	private RequestParams params;

	/**
	 * Read once, when the activity is constructed.
	 */
	private String uid = User.getInstance().getUid();

	private String url;

	private String id;

	private String model;

	private String brand;

	private String actid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_comment);
		title = getIntent().getStringExtra("title");
		url = getIntent().getStringExtra("url");
		// The params extra must be a HashMap of strings. Each submit converts it afresh, so a retry
		// posts no fields of the one before.
		map = (HashMap<String, String>) getIntent().getSerializableExtra(
				"params");
		params = T.mapToParams(map);
		setTitle(title);
		setLeft(R.drawable.slt_ic_back);
		initViews();

		brand = Build.BRAND;
		model = Build.MODEL;

	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	private void initViews() {
		v_actionbar = (RelativeLayout) findViewById(R.id.v_actionbar);

		edt_input = (EditText) findViewById(R.id.edt_input);

		tv_tips = (TextView) findViewById(R.id.tv_tips);

		tv_submit = (TextView) findViewById(R.id.tv_submit);
		tv_submit.setOnClickListener(this);
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		// Only tag 0 is handled; re-enabling the submit button first lets the user retry after a
		// failure.
		int tag = data.getTag();
		switch (tag) {
		case 0:
			tv_submit.setEnabled(true);
			tv_submit.setText("提交");
			BaseBean bean = New.parse(data.getContent(), BaseBean.class);
			if (bean.isSuccess()) {
				T.toast("发布成功!");

				// Only an activity comment returns COMMENT_RESULT_CODE, with the comment built
				// locally at submit time.
				if (title.equals("活动评论")) {
					setResult(EventsDetailsActivity.COMMENT_RESULT_CODE,
							new Intent().putExtra("CommendInfo", info));
				}

				onBackPressed();
			} else {
				T.toast(bean.getMsg());
			}

			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_submit:

			if (User.getInstance().isLogin()) {
				// Trims the text and then strips every plain space, so " a b " is posted as "ab",
				// and text made only of spaces counts as empty.
				String content = edt_input.getText().toString().trim()
						.replace(" ", "");
				if (TextUtils.isEmpty(content)) {
					T.toast("评论内容不能为空");
					return;
				}
				tv_submit.setEnabled(false);
				tv_submit.setText("提交中...");

				params = T.mapToParams(map);
				// 手机型号
				params.addBodyParameter("model", brand + "-" + model);
				params.addBodyParameter("content", content);
				info = new CommentBean.CommendInfo();
				info.setUsername(User.getInstance().getNickname());
				info.setContent(content);
				info.setCommentTime("刚刚");

				addRequestPost(url, params, 0).request();

			} else {
				// Users who are not logged in are sent to the login screen, and nothing is posted.
				startActivity(new Intent(CommentActivity.this,
						LoginActivity.class));
			}

			break;
		default:
			break;
		}
	}

}

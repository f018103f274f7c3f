/*
 * Collects feedback text and a contact detail and posts them to the feedback endpoint. A
 * TextWatcher shows how many of 200 characters remain and enables submit only while the text is
 * non-empty. Submit shows a progress dialog and posts with tag 1; onResponse hides the dialog,
 * shows the server message and closes the screen on success.
 */
package com.android.yuu1.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.model.BaseBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.DialogHelper;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.lidroid.xutils.http.RequestParams;

public class FeedbackActivity extends AsyncActivity implements View.OnClickListener {

	private TextView edt_content, edt_connect, tv_submit;
	private TextView tv_count;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_feedback);
		setTitle("意见反馈");
		setLeft(R.drawable.slt_ic_back);
		
		edt_content = find(R.id.edt_content);
		tv_count = find(R.id.tv_count);
		edt_connect = find(R.id.edt_connect);
		tv_submit = find(R.id.tv_submit);
		edt_content.addTextChangedListener(textWatcher);
		
		tv_submit.setOnClickListener(this);
		
	}
	
	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}
	
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Remaining count out of 200: a length of 15 shows "185字".
			tv_count.setText((200 - edt_content.length()) + "字");
			if (edt_content.length() > 0) {
				tv_submit.setEnabled(true);
			} else {
				tv_submit.setEnabled(false);
			}
		}
	};
	
	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		BaseBean bean;
		// Only tag 1 is ever sent from here; tag 0 and any other tag are ignored.
		int tag = data.getTag();
		switch (tag) {
		case 0:
			break;
		case 1:
			bean = New.parse(data.getContent(), BaseBean.class);
			DialogHelper.hidePbarDialog();
			// The server message is shown whether or not the submit succeeded, but the screen
			// closes only on success.
			T.toast(bean.getMsg());
			if (bean.isSuccess()) {
				onBackPressed();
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
			String uid = User.getInstance().getUid();
			String content = edt_content.getText().toString();
			// Sent as given, even when empty; only the content field controls whether the button
			// is enabled.
			String lxfs = edt_connect.getText().toString();
			RequestParams params = new RequestParams();
			params.addBodyParameter("op", "feedback");
			params.addBodyParameter("uid", uid);
			params.addBodyParameter("content", content);
			params.addBodyParameter("lxfs", lxfs);
			addRequestPost("http://app.sample.example/index.php?tp=feedback", params, 1).request();
			DialogHelper.showPbarDialog(this);
			break;

		default:
			break;
		}
	}
}

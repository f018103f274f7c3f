/*
 * Validates the form, then posts a registration that also logs in on success. It uses the app-wide
 * request object. A reply refused for an unbound phone opens PhoneVerificationActivity with the
 * entered number, and this screen then closes on the next onResume that finds a logged-in user.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.yuu1.App;
import com.android.yuu1.R;
import com.android.yuu1.model.User;
import com.android.yuu1.model.UserBean;
import com.android.yuu1.util.New;
import com.android.yuu1.util.SharedPreferencesHelper;
import com.android.yuu1.util.T;
import com.lidroid.xutils.http.RequestParams;

/**
 * 注册: registers an account and logs it in. When the reply asks for the phone to be verified,
 * PhoneVerificationActivity does that (and logs in); this screen closes once logged in.
 */
public class RegisterActivity extends AsyncActivity implements View.OnClickListener {
	private EditText edt_username;
	private EditText edt_userpwd;
	private EditText edt_phone;
	private TextView v_register;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_register);
		setTitle("注册");
		setLeft(R.drawable.slt_ic_back);
		// Shares the session with PhoneVerificationActivity, as LoginActivity does.
		setRequest(App.getInstance().getRequest());
		edt_username = find(R.id.edt_username);
		edt_userpwd = find(R.id.edt_userpwd);
		edt_phone = find(R.id.edt_phone);
		v_register = find(R.id.v_register);
		v_register.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume instead of waiting for a result, so a login finished on another
		// screen closes this one too.
		if (User.getInstance().isLogin()) {
			finish();
		}
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Username and phone are trimmed; the password is taken exactly as typed.
		String userName = edt_username.getText().toString().trim();
		String password = edt_userpwd.getText().toString();
		String phone = edt_phone.getText().toString().trim();
		if (TextUtils.isEmpty(userName)) {
			T.toast("用户名不能为空");
			return;
		}
		if (TextUtils.isEmpty(password)) {
			T.toast("密码不能为空");
			return;
		}
		// Only the length of the trimmed text is checked: a 10-character entry is refused here and
		// never sent.
		if (phone.length() != 11) {
			T.toast("手机号码位数不正确");
			return;
		}
		// The button stays disabled until onResponse, so repeated taps cannot send duplicate
		// registrations.
		v_register.setEnabled(false);
		v_register.setText("正在注册,请稍后");
		RequestParams params = new RequestParams();
		params.addBodyParameter("op", "register");
		params.addBodyParameter("username", userName);
		params.addBodyParameter("pwd", password);
		params.addBodyParameter("phone", phone);
		// source is the stored channel, falling back to MainActivity.CHANNEL when none is stored.
		params.addBodyParameter("source", SharedPreferencesHelper.getString("channel", MainActivity.CHANNEL));
		addRequestPost("http://api.example/index.php?tp=register", params, 0, false).request();
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		// Restored before parsing so both the success and the failure path leave the button
		// usable.
		v_register.setEnabled(true);
		v_register.setText("注册");
		UserBean userBean = New.parse(data.getContent(), UserBean.class);
		if (userBean.isSuccess()) {
			User.login(this, userBean, data.getContent(), true);
			T.toast("注册成功");
			finish();
		} else {
			T.toast(userBean.getMsg());
			if (userBean.needBoundPhone()) {
				Intent intent = new Intent(this, PhoneVerificationActivity.class);
				intent.putExtra("type", PhoneVerificationActivity.CHECK_PHONE);
				// The phone is read again from the field, so the verification screen gets the
				// number the form shows now.
				intent.putExtra("phone", edt_phone.getText().toString().trim());
				startActivity(intent);
			}
		}
	}
}

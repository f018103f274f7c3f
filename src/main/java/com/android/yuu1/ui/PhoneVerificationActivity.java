/*
 * Verifies or binds a phone number in two steps, with the intent's type extra choosing which. The
 * get-code label sends the number under tag 0; on success a 120-second countdown starts, driven by
 * a Timer that posts ticks to the main-thread handler, which shows the seconds and re-enables the
 * label when done. The complete button sends a six-digit code under tag CHECK_PHONE, either to
 * bind through login or to verify through register. A successful reply logs the user in and closes
 * the screen.
 */
package com.android.yuu1.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.yuu1.App;
import com.android.yuu1.R;
import com.android.yuu1.model.BaseBean;
import com.android.yuu1.model.User;
import com.android.yuu1.model.UserBean;
import com.android.yuu1.util.L;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.lidroid.xutils.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 手机验证(绑定手机号)该类主要是手机验证、绑定用
 */
public class PhoneVerificationActivity extends AsyncActivity implements View.OnClickListener {
	public static final int CHECK_PHONE = 1;// 手机验证
	public static final int BIND_PHONE = 2;// 绑定手机号码
	/**
	 * Countdown length in seconds; with one tick a second, the label becomes usable again about
	 * 121 seconds after the code is sent.
	 */
	public static final int MAX_TIME = 120;// 获取验证码倒计时时间
	private EditText edt_phone, edt_check_code;
	private TextView tv_get_check_code;
	private TextView v_complete;
	private TimerTask task;
	private Timer timer;
	/**
	 * Shared by the timer tick, which decrements it, and the handler, which displays it and resets
	 * it to MAX_TIME when the countdown ends.
	 */
	private int count = MAX_TIME;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// arg1 holds count before its decrement, so it reaches 0 on the 121st tick; other
				// ticks show the already-decremented count, so the first tick shows 119.
				if (msg.arg1 == 0) {
					stopLoop();
					count = MAX_TIME;
					tv_get_check_code.setClickable(true);
					tv_get_check_code.setText("重新获取验证码");
				} else {
					tv_get_check_code.setText(count + "");
				}
				break;
			}

		}
	};
	private String phone;
	private int type = CHECK_PHONE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_phoneverification);
		setTitle("手机号验证");
		setLeft(R.drawable.slt_ic_back);
		// A missing extra defaults to CHECK_PHONE, and any value other than BIND_PHONE takes the
		// verify path.
		type = getIntent().getIntExtra("type", CHECK_PHONE);
		L.e("type" + type);
		phone = getIntent().getStringExtra("phone");
		initViews();
		setRequest(App.getInstance().getRequest());
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_get_check_code:
			String phoneNumber = edt_phone.getText().toString().trim();
			// Only the length is checked: exactly 11 characters after trimming.
			if (phoneNumber.length() != 11) {
				T.toast("手机号码位数不正确");
				return;
			}
			RequestParams params = new RequestParams();
			params.addBodyParameter("op", "getPhoneCode");
			params.addBodyParameter("phone", phoneNumber);
			addRequestPost("http://api.example/index.php?tp=register", params, 0).request();
			// Blocks repeat sends until the reply; it is re-enabled on failure or when the
			// countdown ends.
			tv_get_check_code.setClickable(false);
			break;
		case R.id.v_complete:
			String phoneCode = edt_check_code.getText().toString().trim();
			if (phoneCode.length() != 6) {
				T.toast("验证码位数不对");
				return;
			}
			// Both branches use tag CHECK_PHONE, so onResponse treats bind and verify replies the
			// same way.
			if (type == BIND_PHONE) {
				// This is the params variable declared in the first case; all cases of a switch
				// share one scope, so it is only assigned here.
				params = new RequestParams();
				params.addBodyParameter("op", "logbind");
				params.addBodyParameter("code", phoneCode);
				addRequestPost("http://api.example/index.php?tp=login", params, CHECK_PHONE).request();
			} else {
				params = new RequestParams();
				params.addBodyParameter("op", "verPhoneCode");
				params.addBodyParameter("code", phoneCode);
				addRequestPost("http://api.example/index.php?tp=register", params, CHECK_PHONE).request();
			}
			break;
		}

	}

	private void startTime() {
		// Cancels any running countdown first, so two timers never decrement count at once.
		stopLoop();
		task = new TimerTask() {
			@Override
			public void run() {
				// The tick is moved onto the main thread, so count is changed on the same thread
				// the handler reads it from.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Message msg = Message.obtain();
						msg.what = 0;
						msg.arg1 = count--;
						handler.sendMessage(msg);
					}
				});
			}
		};
		timer = new Timer();
		// First tick after one second, then one every second.
		timer.schedule(task, 1000, 1000);
	}

	private void stopLoop() {
		if (timer != null) {
			timer.purge();
			timer.cancel();
		}
		// Fields are cleared so stopLoop can be called again harmlessly, as startTime and
		// onDestroy both do.
		timer = null;
		task = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops ticks from reaching the handler once the screen is gone.
		stopLoop();
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		int tag = data.getTag();
		switch (tag) {
		case 0:
			BaseBean bean = New.parse(data.getContent(), BaseBean.class);
			// Success starts the countdown and failure re-enables the label; the server message is
			// shown either way.
			if (bean.isSuccess()) {
				startTime();
			} else {
				tv_get_check_code.setClickable(true);
			}
			T.toast(bean.getMsg());
			break;
		case CHECK_PHONE: // 手机验证、绑定
			UserBean result = New.parse(data.getContent(), UserBean.class);
			// On success the user is logged in from both the parsed bean and the raw reply, a
			// result code is set and the screen closes; on failure only the server message is
			// shown.
			if (result.isSuccess()) {
				User.login(this, result, data.getContent(), true);
				setResult(RESULT_CANCELED);
				onBackPressed();
			} else {
				T.toast(result.getMsg());
			}
			break;
		}
	}

	private void initViews() {
		edt_phone = (EditText) findViewById(R.id.edt_phone);
		edt_check_code = (EditText) findViewById(R.id.edt_check_code);
		tv_get_check_code = (TextView) findViewById(R.id.tv_get_check_code);
		v_complete = (TextView) findViewById(R.id.v_complete);

		// A phone passed in the intent pre-fills the field, and the user can still edit it.
		if (!TextUtils.isEmpty(phone)) {
			edt_phone.setText(phone);
		}
		v_complete.setOnClickListener(this);
		tv_get_check_code.setOnClickListener(this);
	}
}

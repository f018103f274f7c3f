/*
 * Lets the user set or change the prize-exchange password, confirmed by an SMS code sent to the
 * bound phone. On create it posts a tag 2 request for the bound phone, and the response either
 * fills and locks the phone field or unlocks it for typing. Tapping the code button posts tag 0;
 * on success a Timer, whose ticks hop to the UI thread and message the handler, runs a 120-second
 * countdown on the button. Tapping commit checks the fields in order and posts tag 1; on success
 * the new password is stored in the cached user and the success screen opens. All three requests
 * reuse the params field and are told apart in onResponse by tag.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.model.BaseBean;
import com.android.yuu1.model.ExPwdBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.lidroid.xutils.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 兑奖密码页面
 *
 */
public class ExchangePwdActivity extends AsyncActivity implements View.OnClickListener {

	private EditText et_old_ex_pwd, et_ex_pwd, et_ex_pwd_verify, et_ex_phone, et_phone_verify;
	private TextView change_pwd_toast, ex_pwd_commit, tv_get_verify_code;
	
	private LinearLayout ll_old_expwd;
    private RequestParams params;
    
    private TimerTask task;
    private Timer timer;

	/**
	 * Bound phone from the tag 2 response, kept unmasked; it stays empty until that response
	 * arrives, or when no phone is bound, and then verifyPhone falls back to the typed field.
	 */
	private String phone = "";
	/**
	 * Current exchange password from the cached user; non-empty means a change rather than a first
	 * setting, which picks the button text and hides the hint in initViews. commitPwd reassigns it
	 * to the new value.
	 */
	private String goodsPwd;
	/**
	 * Seconds left in the resend countdown; each timer tick decrements it, and the handler resets
	 * it to MAX_TIME when it sees zero.
	 */
	private int count = MAX_TIME;
	public static final int MAX_TIME = 120;
	/**
	 * From the intent extra "isEx": when true the old-password row is shown, and commitPwd
	 * requires old_pwd and sends it.
	 */
	private boolean isEx = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_exchange_pwd);
		isEx = getIntent().getBooleanExtra("isEx", false);
		loadInit();
		goodsPwd = User.getInstance().getGoods_pwd();
		setTitle("兑奖设置");
		setLeft(R.drawable.slt_ic_back);
		initViews();
	}

	private void loadInit() {
		params = new RequestParams();
		params.addBodyParameter("op", "show_goodspwd");
        params.addBodyParameter("uid", User.getInstance().getUid());
        // tag 2: bound phone info
        addRequestPost("https://app.sample.example/index.php?tp=userinfo", params, 2, false).request();
	}
	
	private void initViews() {
		ll_old_expwd = (LinearLayout) findViewById(R.id.ll_old_expwd);
		et_old_ex_pwd = (EditText) findViewById(R.id.et_old_ex_pwd);
		change_pwd_toast = (TextView) findViewById(R.id.change_pwd_toast);
		ex_pwd_commit = (TextView) findViewById(R.id.ex_pwd_commit);
		et_ex_pwd = (EditText) findViewById(R.id.et_ex_pwd);
		et_ex_pwd_verify = (EditText) findViewById(R.id.et_ex_pwd_verify);
		et_ex_phone = (EditText) findViewById(R.id.et_ex_phone);
		et_phone_verify = (EditText) findViewById(R.id.et_phone_verify);
		tv_get_verify_code = (TextView) findViewById(R.id.tv_get_verify_code);
		if (isEx) {
			ll_old_expwd.setVisibility(View.VISIBLE);
		} else {
			ll_old_expwd.setVisibility(View.GONE);
		}
		tv_get_verify_code.setOnClickListener(this);
		ex_pwd_commit.setOnClickListener(this);
		// Locked until the tag 2 response shows that no phone is bound.
		et_ex_phone.setEnabled(false);
		if(goodsPwd != null && !goodsPwd.equals("")) {
			change_pwd_toast.setVisibility(View.INVISIBLE);
			ex_pwd_commit.setText("确认修改");
		} else {
			change_pwd_toast.setVisibility(View.VISIBLE);
			ex_pwd_commit.setText("立即设置");
		}
	}
	
	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}
	
	private void verifyPhone() {
		params = new RequestParams();
		params.addBodyParameter("op", "getPhoneCode");
		// Sends the unmasked stored phone, because the field only holds the masked form from
		// encryptPhone; the field text is used only when no phone was bound.
		params.addBodyParameter("phone", TextUtils.isEmpty(phone) ? et_ex_phone.getText().toString() : phone);
		// tag 0: send verification code
		addRequestPost("https://app.sample.example/index.php?tp=userinfo", params, 0, false).request();
		// Disabled at once so repeated taps send no more codes before the tag 0 response; it is
		// enabled again when the send fails or the countdown reaches zero.
		tv_get_verify_code.setEnabled(false);
	}

	/**
	 * Checks run in order: old password (when isEx), new password present, new differs from old,
	 * at least 4 characters, confirmation present and equal, then code present. The first failure
	 * shows a toast and sends nothing, so only a full pass reaches the tag 1 post.
	 */
	private void commitPwd() {
		String oldPwd = et_old_ex_pwd.getText().toString();
		String exPwd = et_ex_pwd.getText().toString();
		String vExPwd = et_ex_pwd_verify.getText().toString();
		String code = et_phone_verify.getText().toString();
		params = new RequestParams();
		params.addBodyParameter("op", "goods_pwd");
        params.addBodyParameter("uid", User.getInstance().getUid());
        if (isEx) {
        	if (TextUtils.isEmpty(oldPwd)) {
        		T.toast("请输入原始兑奖密码！");
        		return;
        	}
			params.addBodyParameter("old_pwd", oldPwd);
		}
		if (TextUtils.isEmpty(exPwd)) {
			T.toast("请输入兑奖密码！");
		} else if (isEx && oldPwd.equals(exPwd)) {
			T.toast("兑奖密码未做修改！");
		} else if (exPwd.length() < 4) {
			T.toast("兑奖密码至少为4位密码！");
		} else {
			params.addBodyParameter("pwd", exPwd);
			if (TextUtils.isEmpty(vExPwd)) {
				T.toast("确认密码还未填写！");
			} else if (!vExPwd.equals(exPwd)) {
				T.toast("两次密码不一致！");
			} else {
		        params.addBodyParameter("pwd2", vExPwd);
		        // Set before the code check, but it reaches the stored user only through a
		        // successful tag 1 response.
		        goodsPwd = vExPwd;
		        if (TextUtils.isEmpty(code)) {
		        	T.toast("请输入手机验证码！");
				} else {
					params.addBodyParameter("code", code);
					// tag 1: submit exchange password
					addRequestPost("https://app.sample.example/index.php?tp=userinfo", params, 1).request();
					// Hidden again when the tag 1 response arrives.
					showPbar();
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_get_verify_code:
			verifyPhone();
			break;
			
		case R.id.ex_pwd_commit:
			commitPwd();
			break;
		default:
			break;
		}
	}
	
    /**
     * stopLoop runs first so that two countdowns never tick together. The first tick comes one
     * second after scheduling, then one comes each second.
     */
    private void startTime( ) {
        stopLoop();
        task = new TimerTask() {

            @Override
            public void run() {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Message msg = Message.obtain( );
                        msg.what = 0;
                        // arg1 takes the value before the decrement, while the handler shows count
                        // after it. Starting from 120, the first tick sends 120 and shows 119. The
                        // tick that sends 0 comes one second after 0 was shown, so the button
                        // reopens about 121 seconds after the start.
                        msg.arg1 = count--;
                        handler.sendMessage(msg);
                    }
                });
            }
        };
        timer = new Timer( );
        timer.schedule(task, 1000, 1000 );
    }
    
    /**
     * Does nothing to the timer when none is running. Both fields are nulled so that startTime
     * always builds a new Timer, because a cancelled Timer cannot be scheduled again.
     */
    private void stopLoop() {
        if ( timer != null ) {
            timer.purge();
            timer.cancel();
        }
        timer = null;
        task = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer thread so it no longer ticks once the screen is destroyed.
        stopLoop();
    }
    
    private Handler handler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 0:
                if ( msg.arg1 == 0 ) {
                    stopLoop();
                    count = MAX_TIME;
                    tv_get_verify_code.setEnabled(true);
                    tv_get_verify_code.setText("获取验证码");
                } else {
                    tv_get_verify_code.setText(count+"");
                }
                break;

            default:
                break;
            }
        }
    };

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		// Tags: 0 is the code send, 1 is the password submit, 2 is the bound-phone lookup.
		int tag = (int) data.getTag();
		ExPwdBean exBean = null;
		BaseBean baseBean = null;
		switch (tag) {
		case 2:
			exBean = New.parseInfo(data.getContent(), ExPwdBean.class);
			if (exBean.isSuccess()) {
				phone = exBean.getTel();
				if (phone != null && !phone.equals("")) {
					// Shown masked; the raw number stays in phone for verifyPhone.
					et_ex_phone.setText(com.android.yuu1.util.T.encryptPhone(phone));
					et_ex_phone.setEnabled(false);
				} else {
					et_ex_phone.setEnabled(true);
				}
			} else if (exBean.getMsg() != null) {
				T.toast(exBean.getMsg());
			}
			break;
		case 1:
			baseBean = New.parseInfo(data.getContent(), BaseBean.class);
			hidePbar();
			if (baseBean.isSuccess()) {
				T.toast("兑奖密码修改成功！");
				// Writes the new password into the cached user and persists it, so a later visit
				// treats the password as already set.
				User.mBean.getInfo().setGoods_pwd(goodsPwd);
				User.putUserBean();
				Intent intent = new Intent();
				intent.setClass(this, ExPwdSuccessActivity.class);
				startActivity(intent);
				finish();
			} else if (baseBean.getMsg() != null) {
				T.toast(baseBean.getMsg());
			}
			break;
		case 0:
			baseBean = New.parseInfo(data.getContent(), BaseBean.class);
			if (baseBean.isSuccess()) {
				T.toast("验证码已发出，请注意查收！");
				tv_get_verify_code.setEnabled(false);
				startTime();
			} else {
				if (baseBean.getMsg() != null) {
					T.toast(baseBean.getMsg());
				}
				// Reopened on failure so the user can request a code again.
				tv_get_verify_code.setEnabled(true);
			}
			break;
		}
	}
}

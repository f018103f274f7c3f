/*
 * Mirrors the two SettingsHelper flags in checkboxes and writes each change straight back. The
 * text rows lead to feedback, about or logout. The logout row's visibility follows login state:
 * onCreate calls onUserChanged once with the current user, and later changes arrive through the
 * same override.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.android.yuu1.R;
import com.android.yuu1.model.User;
import com.android.yuu1.util.SettingsHelper;
import com.android.yuu1.util.T;

/**
 * 设置: the switches SettingsHelper reads (Wi-Fi download reminder, delete the package after
 * install), feedback, about, and logging out while logged in.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	private View tv_logout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_settings);
		setTitle("设置");
		setLeft(R.drawable.slt_ic_back);
		CheckBox cb_wifi_remind = find(R.id.cb_wifi_remind);
		CheckBox cb_delete_package = find(R.id.cb_delete_package);
		// Checked states are set before the listeners are attached, so filling them in does not
		// write back to SettingsHelper.
		cb_wifi_remind.setChecked(SettingsHelper.getInstance().isWifiRemind());
		cb_delete_package.setChecked(SettingsHelper.getInstance().isDeletePackage());
		cb_wifi_remind.setOnCheckedChangeListener(this);
		cb_delete_package.setOnCheckedChangeListener(this);
		find(R.id.tv_feedback).setOnClickListener(this);
		find(R.id.tv_about).setOnClickListener(this);
		tv_logout = find(R.id.tv_logout);
		tv_logout.setOnClickListener(this);
		// Initial call, so the logout row matches the current login before any user change
		// arrives.
		onUserChanged(User.getInstance());
	}

	@Override
	public void onUserChanged(User user) {
		super.onUserChanged(user);
		tv_logout.setVisibility(user.isLogin() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only these two checkboxes use this listener, so any id other than cb_wifi_remind is
		// taken to be the delete-package box.
		if (buttonView.getId() == R.id.cb_wifi_remind) {
			SettingsHelper.getInstance().setWifiRemind(isChecked);
		} else {
			SettingsHelper.getInstance().setDeletePackage(isChecked);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_feedback:
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		case R.id.tv_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.tv_logout:
			// The user-changed broadcast hides the button again through onUserChanged.
			User.logout(this);
			T.toast("已退出登录");
			break;
		}
	}
}

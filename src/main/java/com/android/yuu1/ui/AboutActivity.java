/*
 * Shows a static about screen: it sets the title, shows the app's version name after a fixed
 * label, and makes the left title-bar button act as Back.
 */
package com.android.yuu1.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.util.T;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_about);
		setTitle("关于我们");
		TextView tv_name=find(R.id.tv_name);
		tv_name.setText("优易手游助手 "+T.getVersionName());
		setLeft(R.drawable.slt_ic_back);
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

}

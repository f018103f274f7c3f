/*
 * Edits the shipping address. The four fields start from the logged-in user's cached values, and
 * the submit tap posts them all with the uid. Only a successful reply copies the same values into
 * the cached user and stores it; any failure leaves the cache untouched and shows the server's
 * message.
 */
package com.android.yuu1.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.yuu1.R;
import com.android.yuu1.model.BaseBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.lidroid.xutils.http.RequestParams;

/**
 * 收货信息: the shipping address, filled from the user and saved with the request
 * PrizeExchangeAcitivity.commitReceipt sends.
 */
public class ReceiptInfoActivity extends AsyncActivity implements View.OnClickListener {
	private EditText et_user_rname;
	private EditText et_user_province;
	private EditText et_user_city;
	private EditText et_user_address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_receipt_info);
		setTitle("收货信息");
		setLeft(R.drawable.slt_ic_back);
		et_user_rname = find(R.id.et_user_rname);
		et_user_province = find(R.id.et_user_province);
		et_user_city = find(R.id.et_user_city);
		et_user_address = find(R.id.et_user_address);
		// User.getInstance supplies the cached profile, so the fields show the last saved address
		// before any request is made.
		User user = User.getInstance();
		et_user_rname.setText(user.getRname());
		et_user_province.setText(user.getProvince());
		et_user_city.setText(user.getCity());
		et_user_address.setText(user.getAddress());
		find(R.id.tv_submit).setOnClickListener(this);
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// All four fields are sent on every tap, edited or not, with the user's uid to identify
		// the account.
		RequestParams params = new RequestParams();
		params.addBodyParameter("op", "myadderss");
		params.addBodyParameter("uid", User.getInstance().getUid());
		params.addBodyParameter("rname", et_user_rname.getText().toString());
		params.addBodyParameter("province", et_user_province.getText().toString());
		params.addBodyParameter("city", et_user_city.getText().toString());
		params.addBodyParameter("address", et_user_address.getText().toString());
		addRequestPost("http://app.prizeshop.example/index.php?tp=userinfo", params, 0, false).request();
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		BaseBean bean = New.parseInfo(data.getContent(), BaseBean.class);
		// On success the cache is updated from the fields and saved through putUserBean, so the
		// next visit pre-fills the new address; on failure the screen stays open for another try.
		if (bean.isSuccess()) {
			User.mBean.getInfo().setRname(et_user_rname.getText().toString());
			User.mBean.getInfo().setProvince(et_user_province.getText().toString());
			User.mBean.getInfo().setCity(et_user_city.getText().toString());
			User.mBean.getInfo().setAddress(et_user_address.getText().toString());
			User.putUserBean();
			T.toast("保存成功");
			finish();
		} else {
			T.toast(bean.getMsg());
		}
	}
}

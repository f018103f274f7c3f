/*
 * Listens to the accelerometer only while the screen is resumed. The first reading over the
 * threshold on any axis vibrates the phone and posts a claim for the gift with the user's uid.
 * isRequesting blocks every later reading; a failed answer clears it and a successful one leaves
 * it set. On success the returned number is shown in a DialogHelper, and its copy row copies the
 * number and closes the dialog.
 */
package com.android.yuu1.ui;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;

import com.android.yuu1.R;
import com.android.yuu1.model.GetGiftBean;
import com.android.yuu1.model.User;
import com.android.yuu1.util.DialogHelper;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.lidroid.xutils.http.RequestParams;

/**
 * 摇一摇: a shake of the phone asks the server for the gift of the "giftid" extra and shows the
 * code with copy, as the gift lists do. One request at a time; none after a code was given.
 */
public class ShakeActivity extends AsyncActivity implements SensorEventListener {
	/** Acceleration (m/s²) on one axis that counts as a shake. */
	private static final float SHAKE_THRESHOLD = 15;
	private SensorManager mSensorManager;
	private String giftid;
	/**
	 * Guards onSensorChanged, which fires many times during a single shake.
	 */
	private boolean isRequesting = false;
	private DialogHelper dh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_shake);
		giftid = getIntent().getStringExtra("giftid");
		String giftname = getIntent().getStringExtra("giftname");
		setTitle(TextUtils.isEmpty(giftname) ? "摇一摇" : giftname);
		setLeft(R.drawable.slt_ic_back);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so shakes are not counted while the
		// screen is hidden.
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] values = event.values;
		// Any single axis over the threshold counts. Gravity alone gives about 9.8 on the vertical
		// axis, which is below 15, so holding the phone still never triggers a claim.
		if (!isRequesting && (Math.abs(values[0]) > SHAKE_THRESHOLD || Math.abs(values[1]) > SHAKE_THRESHOLD
				|| Math.abs(values[2]) > SHAKE_THRESHOLD)) {
			// Set before the request, so later readings from the same shake are ignored.
			isRequesting = true;
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(500);
			String uid = User.getInstance().getUid();
			RequestParams params = new RequestParams();
			params.addBodyParameter("op", "rock");
			params.addBodyParameter("giftid", giftid);
			params.addBodyParameter("uid", uid);
			// The code value is derived from the uid by T.addKey and sent alongside it.
			params.addBodyParameter("code", T.addKey(uid));
			addRequestPost("http://app.giftcenter.example/index.php?tp=gift", params, 0, false)
					.request();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		GetGiftBean bean = New.parse(data.getContent(), GetGiftBean.class);
		if (bean.isSuccess()) {
			// 统计领取礼包次数
			T.addShare("giftbag_sum");
			final String cdkey = bean.getInfo().getNumber();
			// Kept in the field dh so that the copy listener below can dismiss it after copying.
			dh = new DialogHelper(this);
			dh.setView(R.layout.item_dialog_copykey);
			dh.setCancel(true);
			dh.setViewValue(R.id.tv_cdkey, cdkey);
			dh.setViewValue(R.id.ll_copy, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					T.copyToClipboard(cdkey);
					dh.dismiss();
				}
			});
			dh.show();
		} else {
			// Cleared only on failure, so another shake can try again; the server's message is
			// shown as the reason.
			isRequesting = false;
			T.toast(bean.getMsg());
		}
	}
}

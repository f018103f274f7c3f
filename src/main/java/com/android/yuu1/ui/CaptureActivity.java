/*
 * Camera screen that scans codes with a ScannerView and reacts to each decoded result. When
 * T.matchesUrl accepts the text, it is sent out as an ACTION_VIEW intent; otherwise it is shown in
 * a DialogHelper. The scanner follows the activity's resume and pause.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.android.yuu1.R;
import com.android.yuu1.util.DialogHelper;
import com.android.yuu1.util.T;
import com.covics.zxingscanner.OnDecodeCompletionListener;
import com.covics.zxingscanner.ScannerView;
import com.covics.zxingscanner.camera.CameraManager;

public class CaptureActivity extends AsyncActivity implements View.OnClickListener,
		OnDecodeCompletionListener {

	private ScannerView mScannerView;
	private Button cancel_btn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_camera);
		setTitle("二维码扫描");
		mScannerView = find(R.id.scan_view);
		cancel_btn = find(R.id.scan_btn);
		cancel_btn.setOnClickListener(this);
		mScannerView.setOnDecodeListener(this);

		// set Frame's size by phone size

		int width = getWindowManager().getDefaultDisplay().getWidth();
		// Square scan frame sized from the display width, e.g. 1080 px wide gives (int)(1080 *
		// 0.6) = 648. These are static fields, so every later CameraManager user sees them.
		CameraManager.MAX_FRAME_HEIGHT = (int) (width * 0.6);
		CameraManager.MAX_FRAME_WIDTH = (int) (width * 0.6);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scan_btn:
			// The cancel button behaves exactly like the back key.
			onBackPressed();
			break;

		default:
			break;
		}
	}

	@Override
	public void onDecodeCompletion(String barcodeFormat, String barcode,
			Bitmap bitmap) {
		if (T.matchesUrl(barcode)) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(barcode));
			// Opens the decoded text as a Uri with whatever handler the system picks for
			// ACTION_VIEW.
			startActivity(intent);
		} else {
			new DialogHelper(this, "扫描结果", barcode);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The scanner is resumed and paused together with the activity, so the camera runs only
		// while the screen is in the foreground.
		mScannerView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mScannerView.onPause();
	}
}

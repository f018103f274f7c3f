/*
 * Runs a five-page image guide in a ViewPager with a row of dot indicators, and on creation also
 * queues three POST requests for index data, tagged 0, 1 and 2. setView must run before initDots,
 * because the dot count comes from the page views that setView builds. Each page change moves the
 * enabled dot and shows the bottom button only on the last page. That button stores the app
 * version code, then opens MainActivity and closes the guide.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.yuu1.App;
import com.android.yuu1.R;
import com.android.yuu1.adapter.GuideActivityAdapter;
import com.android.yuu1.model.CollectBean;
import com.android.yuu1.util.SharedPreferencesHelper;
import com.lidroid.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends AsyncActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
	private LinearLayout dotlayout;
	private TextView guide_bottom_btn;
	private ArrayList<Integer> pics;
	private List<View> views;
	private ViewPager vp;
	private GuideActivityAdapter vpAdapter;
	/**
	 * One dot per page; only the dot at currentIndex is enabled.
	 */
	private ImageView[] dots;
	private int currentIndex;
	private CollectBean bean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_guide);
		setView();
		initDots();
		RequestParams params = new RequestParams();
		params.addBodyParameter("op", "banner");
		params.addBodyParameter("pos", "1");
		addRequestPost("http://app.giftcenter.example/index.php?tp=index", params, 0);
		RequestParams params2 = new RequestParams();
		params2.addBodyParameter("op", "recommand");
		addRequestPost("http://app.giftcenter.example/index.php?tp=index", params2, 1);
		RequestParams params1 = new RequestParams();
		params1.addBodyParameter("op", "tuijian");
		addRequestPost("http://app.giftcenter.example/index.php?tp=index", params1, 2);
		// Each request is added with its tag as the last argument, and request() is called once
		// after all three are queued.
		request();
	}

	private void initDots() {
		dotlayout = (LinearLayout) findViewById(R.id.guide_point_layout);
		dots = new ImageView[views.size()];
		for (int i = 0; i < views.size(); i++) {
			dots[i] = new ImageView(this);
			// Every dot except the last gets a 50dp right margin, so the spacing sits only between
			// dots.
			if (i < views.size() - 1) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, com.android.yuu1.util.T.dip2px(50.0F), 0);
				dots[i].setLayoutParams(params);
			}
			dots[i].setClickable(true);
			dots[i].setBackgroundResource(R.drawable.slt_guide_dot);
			dots[i].setEnabled(false);
			dotlayout.addView(dots[i]);
		}
		currentIndex = 0;
		dots[currentIndex].setEnabled(true);
	}

	private void setCurDot(int positon) {
		// Positions outside the range 0 to page count minus 1 are ignored.
		if (positon < 0 || positon > views.size() - 1) {
			return;
		}
		dots[positon].setEnabled(true);
		dots[currentIndex].setEnabled(false);
		currentIndex = positon;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		setCurDot(position);
		// With five pages, positions 0 to 3 hide the button and position 4 shows it.
		if (position < views.size() - 1) {
			guide_bottom_btn.setVisibility(View.INVISIBLE);
		} else {
			guide_bottom_btn.setVisibility(View.VISIBLE);
		}
	}

	private void setView() {
		// The pages come only from the five guide drawables, each shown as one ImageView scaled
		// with FIT_XY.
		if (pics == null) {
			pics = new ArrayList<Integer>();
			pics.add(R.drawable.bg_guide_01);
			pics.add(R.drawable.bg_guide_02);
			pics.add(R.drawable.bg_guide_03);
			pics.add(R.drawable.bg_guide_04);
			pics.add(R.drawable.bg_guide_05);
		}

		views = new ArrayList<View>();
		for (int i = 0; i < pics.size(); i++) {
			ImageView iv = new ImageView(this);
			iv.setImageResource(pics.get(i));
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			views.add(iv);
		}
		vp = (ViewPager) findViewById(R.id.guide_activity_vp);
		guide_bottom_btn = find(R.id.guide_bottom_btn);
		vpAdapter = new GuideActivityAdapter(views);
		vp.setAdapter(vpAdapter);
		guide_bottom_btn.setOnClickListener(this);
		vp.setOnPageChangeListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guide_bottom_btn:
			// Only this path stores the current version code; the guide_skipbtn branch opens
			// MainActivity without storing it.
			SharedPreferencesHelper.putInt("VersionCode", App.getVersionCode());
			startActivity(new Intent(this, MainActivity.class));
			finish();
			break;
		case R.id.guide_skipbtn:
			startActivity(new Intent(this, MainActivity.class));
			finish();
			break;
		default:
			break;
		}
	}

}

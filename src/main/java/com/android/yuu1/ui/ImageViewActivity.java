/*
 * Builds every page up front, one ImageView per URL loaded through ViewHelper, and hands the list
 * to a pager adapter. The title tracks the page as current/total.
 */
package com.android.yuu1.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.android.yuu1.R;
import com.android.yuu1.adapter.GuideActivityAdapter;
import com.android.yuu1.util.New;
import com.android.yuu1.util.ViewHelper;

import java.util.List;

/**
 * Shows the images of the "images" extra (a String[] of URLs) one per page; a tap closes it.
 */
public class ImageViewActivity extends BaseActivity implements View.OnClickListener {
	private String[] images;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_image_view);
		setLeft(R.drawable.slt_ic_back);
		images = getIntent().getStringArrayExtra("images");
		List<View> views = New.list();
		for (String url : images) {
			ImageView iv = new ImageView(this);
			ViewHelper.display(iv, url);
			iv.setOnClickListener(this);
			views.add(iv);
		}
		ViewPager vp_images = find(R.id.vp_images);
		vp_images.setAdapter(new GuideActivityAdapter(views));
		vp_images.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// position is zero-based, so with 3 images the second page reads 2/3.
				setTitle((position + 1) + "/" + images.length);
			}
		});
		// The page listener does not fire for the first page, so that title is set here.
		setTitle("1/" + images.length);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}
}

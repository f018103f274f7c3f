/*
 * Shows six game-category tiles and a banner image, fills them from the server, and opens a
 * category detail screen when a tile is tapped. onCreate first draws each tile with its label and
 * an empty count and image. It then queues a banner request tagged 1 and a category request tagged
 * 0 and sends both with request(). onResponse routes each reply by tag: the banner reply sets the
 * top image and its click target, and the category reply rewrites each tile. Type numbers 0 to 5
 * map to the same tiles in onResponse and onClick.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.model.BannerBean;
import com.android.yuu1.model.CategoryRankBean;
import com.android.yuu1.util.DataController;
import com.android.yuu1.util.New;
import com.android.yuu1.util.ViewHelper;
import com.lidroid.xutils.http.RequestParams;

public class GameCategoryRankActivity extends AsyncActivity implements
		View.OnClickListener {
	private ImageView iv_img;
	private RequestParams params;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fmt_category_rank);

		setTitle("游戏分类");
		setLeft(R.drawable.slt_ic_back);
		// Placeholder labels show before the reply arrives; with an empty count, the text reads "共
		// 款游戏".
		setCategory(R.id.v_jishi, "即时类", "", "");
		setCategory(R.id.v_huihe, "回合类", "", "");
		setCategory(R.id.v_celue, "策略类", "", "");
		setCategory(R.id.v_xiuxian, "休闲类", "", "");
		setCategory(R.id.v_dongzuo, "动作类", "", "");
		setCategory(R.id.v_zong, "总排行", "", "");
		find(R.id.v_jishi).setOnClickListener(this);
		find(R.id.v_huihe).setOnClickListener(this);
		find(R.id.v_celue).setOnClickListener(this);
		find(R.id.v_xiuxian).setOnClickListener(this);
		find(R.id.v_dongzuo).setOnClickListener(this);
		find(R.id.v_zong).setOnClickListener(this);
		iv_img = find(R.id.iv_img);
		
		params = new RequestParams();
		params.addBodyParameter("op", "get");
		params.addBodyParameter("pos", "2");
		addRequestPost("http://app.gamecenter.example/index.php?tp=banner", params, 1);
		
		// A new RequestParams is made rather than reusing the banner's object, so the queued
		// banner request keeps its own parameters.
		params = new RequestParams();
		params.addBodyParameter("op", "classify");
		addRequestPost("http://app.gamecenter.example/index.php?tp=game", params, 0);
		// Sends both queued requests; their replies reach onResponse separately, identified by
		// tag.
		request();
	}
	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}
	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		int tag = data.getTag();
		switch (tag) {
		case 1: {
			BannerBean bannerBean = New.parse(data.getContent(), BannerBean.class);
			if(bannerBean.isSuccess()) {
				// Only the first banner entry is shown, and its link is resolved when the image is
				// tapped.
				final BannerBean.FocusPictureInfo info = bannerBean.getInfo().get(0);
				ViewHelper.display(iv_img, info.getBimg());
				iv_img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = DataController.getClassByLinkTo(GameCategoryRankActivity.this, info.getLinkto(), info.getLid(),info.getBname());
						if(intent!=null)
							startActivity(intent);
					}
				});
			}
			break;
		}
		case 0:
			CategoryRankBean bean = New.parse(data.getContent(), CategoryRankBean.class);
			if(bean.isSuccess()) {
				for(CategoryRankBean.CategoryRankInfo info:bean.getInfo()) {
					String name = "";
					// Defaults to the overall-ranking tile. A type outside 0 to 5 keeps an empty
					// name and writes onto that tile.
					int resId = R.id.v_zong;
					switch (info.getType()) {
					case 0:
						name = "总排行";
						resId = R.id.v_zong;
						break;
					case 1:
						name ="即时类";
						resId = R.id.v_jishi;
						break;
					case 2:
						name ="回合类";
						resId = R.id.v_huihe;
						break;
					case 3:
						name ="策略类";
						resId = R.id.v_celue;
						break;
					case 4:
						name ="休闲类";
						resId = R.id.v_xiuxian;
						break;
					case 5:
						name ="动作类";
						resId = R.id.v_dongzuo;
						break;
					}
					setCategory(resId, name, info.getTotal(), info.getIcon());
				}
			}
			break;
		}
	}

	/**
	 * Finds the name, count and image views inside the tile's root view. The count goes through
	 * Html.fromHtml, so count "12" shows as "共 12 款游戏" with 12 in green.
	 */
	private void setCategory(int resId, String name, String count, Object image) {
		View root = find(resId);
		TextView tv_name = (TextView) root.findViewById(R.id.tv_name);
		TextView tv_count = (TextView) root.findViewById(R.id.tv_count);
		tv_name.setText(name);
		tv_count.setText(Html.fromHtml("共 <font color=\"#5ac65c\">" + count
				+ "</font> 款游戏"));
		// The image is passed as an Object and ViewHelper.setViewValue decides how to show it;
		// onCreate passes an empty string.
		ViewHelper.setViewValue(root.findViewById(R.id.iv_img), image);
	}

	@Override
	public void onClick(View v) {
		// These defaults (type 0, empty title) apply only if an unregistered view calls this; the
		// six tiles each set their own values below.
		int type = 0;
		String title = "";
		switch (v.getId()) {
		case R.id.v_jishi:
			type = 1;
			title = "即时类";
			break;
		case R.id.v_huihe:
			type = 2;
			title = "回合类";
			break;
		case R.id.v_celue:
			type = 3;
			title = "策略类";
			break;
		case R.id.v_xiuxian:
			type = 4;
			title = "休闲类";
			break;
		case R.id.v_dongzuo:
			type = 5;
			title = "动作类";
			break;
		case R.id.v_zong:
			type = 0;
			title = "总排行";
			break;
		}
		// The title and type extras are read back in GameClassifyDetailActivity.init.
		Intent intent = new Intent(this, GameClassifyDetailActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("type", type);
		startActivity(intent);
	}
}

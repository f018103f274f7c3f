/*
 * Loads the prize category tree with one goodsclass post and shows it in an expandable list.
 * onCreate sets up the list view, posts the request through initData and shows a progress bar.
 * onResponse turns each top category into a group map and its children into child maps, then hands
 * both to PrizeClassifyAdpater, and allRequestFinished hides the progress bar.
 */
package com.android.yuu1.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.android.yuu1.R;
import com.android.yuu1.adapter.PrizeClassifyAdpater;
import com.android.yuu1.model.PrizeClassifyBean;
import com.android.yuu1.util.New;
import com.lidroid.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrizeClassifyActivity extends AsyncActivity {
	private ExpandableListView mExpandableListView = null;
	private PrizeClassifyAdpater mPrizeClassifyAdpater = null;

	private RequestParams params;
	/**
	 * Group maps in display order; each one is also the key in child that leads to that group's
	 * list of child maps.
	 */
	private List<Map<Object, Object>> parent;
	private Map<Object, Object> child;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_prize_classify);
		setTitle("奖品分类");
		setLeft(R.drawable.slt_ic_back);
		mExpandableListView = (ExpandableListView) findViewById(R.id.elv_gift_classify);
		mExpandableListView.setGroupIndicator(null);
		initData();
		showPbar();
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	/** 奖品分类首页*/
	public void initData() {
		params = new RequestParams();
		params.addBodyParameter("op", "goodsclass");
		// Tag 0 routes the reply to case 0 in onResponse.
		addRequestPost("http://app.prize-mall.example/index.php?tp=goods", params, 0, true).request();
	}

	@Override
	public void onResponse(IAsync.ResponseData response) {
		super.onResponse(response);
		Integer tag = response.getTag();
		switch (tag) {
		case 0:
			PrizeClassifyBean classifyBean = New.parse(response.getContent(), PrizeClassifyBean.class);
			if (classifyBean.isSuccess()) {
				parent = new ArrayList<Map<Object, Object>>();
				child = new HashMap<Object, Object>();
				int topListSize = classifyBean.getInfo().size();
				for (int i = 0; i < topListSize; i++) {
					PrizeClassifyBean.PrizeClassifyInfo info = classifyBean.getInfo().get(i);
					String intro = "";
					Map<Object, Object> parentItem = new HashMap<Object, Object>();
					parentItem.put("icon", info.getGc_ppic());
					parentItem.put("title", info.getGc_pname());
					List<Map<Object, Object>> childItemList = new ArrayList<Map<Object, Object>>();
					int childItemSize = classifyBean.getInfo().get(i).getChild_info().size();
					for (int j = 0; j < childItemSize; j++) {
						PrizeClassifyBean.PrizeClassChildInfo childInfo = classifyBean.getInfo().get(i).getChild_info().get(j);
						Map<Object, Object> childItem = new HashMap<Object, Object>();
						childItem.put("childId", childInfo.getGc_id());
						childItem.put("icon", childInfo.getPic());
						childItem.put("title", childInfo.getGc_name());
						childItemList.add(childItem);
						// Example: for children named A and B, intro becomes "A  B  ", with each
						// name followed by two spaces, including a trailing pair.
						intro = intro + childInfo.getGc_name() + "  ";
					}
					// intro goes in before parentItem becomes a key in child. A HashMap key's hash
					// depends on its contents, so changing it afterwards would break the lookup.
					parentItem.put("intro", intro);
					parent.add(parentItem);
					// Keys are compared by contents, so two top categories with the same icon,
					// title and intro share one key, and the later child list replaces the earlier
					// one for both groups.
					child.put(parentItem, childItemList);
				}
				mPrizeClassifyAdpater = new PrizeClassifyAdpater(this, parent, child);
				mExpandableListView.setAdapter(mPrizeClassifyAdpater);
			}
			break;
		}
	}

	public void allRequestFinished(Map<Object, IAsync.ResponseData> allResponses) {
		super.allRequestFinished(allResponses);
		hidePbar();
	}
}

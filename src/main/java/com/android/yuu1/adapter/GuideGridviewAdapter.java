/*
 * Grid adapter that shows each collectable item's icon and name with a checkbox and highlighted
 * background. The selection state lives in the public isSelected map keyed by item id, which
 * starts with every id marked true. refresh swaps in a caller's map and redraws. isLoad records
 * which ids have had their icon load started.
 */
package com.android.yuu1.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.yuu1.App;
import com.android.yuu1.R;
import com.android.yuu1.model.CollectBean;
import com.android.yuu1.util.ViewHelper;

import java.util.HashMap;

public class GuideGridviewAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Every id shown must have an entry: getView unboxes isSelected.get(id) directly, so a missing
	 * key throws a NullPointerException.
	 */
	public HashMap<String, Boolean> isSelected;
	private CollectBean bean;
	public HashMap<String, Boolean> isLoad;

	public GuideGridviewAdapter(Context context, CollectBean bean) {
		this.context = context;
		this.bean = bean;
		isSelected = new HashMap<String, Boolean>();
		isLoad = new HashMap<String, Boolean>();
		initDate();
	}

	// 刷新方法
	public void refresh(HashMap<String, Boolean> isSelected) {
		 // The map passed in replaces the old one rather than merging with it, so it must cover
		 // all item ids.
		 this.isSelected = isSelected;
		 notifyDataSetChanged();
	}

	// 初始化isSelected的数据
	private void initDate() {
		for (int i = 0; i < bean.getInfo().size(); i++) {
			isSelected.put(bean.getInfo().get(i).getId(), true);
		}
	}

	@Override
	public int getCount() {
		return bean.getInfo().size();
	}

	@Override
	public Object getItem(int position) {
		return bean.getInfo().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = App.getView(R.layout.item_guide_grid);
			holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
			holder.tv_text = (TextView) convertView.findViewById(R.id.tv_text);
			holder.cb = (CheckBox) convertView
					.findViewById(R.id.guide_checkbox);
			holder.layout = (LinearLayout) convertView
					.findViewById(R.id.iv_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The background and the checkbox both read the same map entry, so they always agree for a
		// row.
		if (isSelected.get(bean.getInfo().get(position).getId())) {
			holder.layout.setBackgroundResource(R.drawable.shape_guideimg_on_bg);
		} else {
			holder.layout.setBackgroundResource(R.drawable.shape_guideimg_bg);
		}

		final CollectBean.CollectInfo info = (CollectBean.CollectInfo) getItem(position);
		holder.tv_text.setText(info.getName());
		// 避免loding 加载中的闪烁: only a view not already showing this item's image loads it
		if (holder.iv_img.getTag() != info) {
			ViewHelper.display(holder.iv_img, info.getIcon());
			holder.iv_img.setTag(info);
			// Marks an id only when a load is started here; it never clears an entry.
			isLoad.put(info.getId(), true);
		}
		
		holder.cb.setChecked(isSelected.get(bean.getInfo().get(position).getId()));
		return convertView;
	}

	public final class ViewHolder {
		public ImageView iv_img;
		public TextView tv_text;
		public CheckBox cb;
		public LinearLayout layout;
	}

}

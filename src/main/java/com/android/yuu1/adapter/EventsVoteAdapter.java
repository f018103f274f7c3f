/*
 * List adapter for vote options that shows each option's picture and name with a radio button, and
 * keeps a single choice. Clicking a radio stores the option id and position in the public checkId
 * and checkPos fields and redraws the list. getView then checks only the row whose id equals
 * checkId. Tapping a picture opens ImageViewActivity showing just that picture.
 */
package com.android.yuu1.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.yuu1.App;
import com.android.yuu1.R;
import com.android.yuu1.model.EventsBean;
import com.android.yuu1.ui.ImageViewActivity;
import com.android.yuu1.util.ViewHelper;

import java.util.List;

/**
 * 活动 投票页面
 */
public class EventsVoteAdapter extends BaseAdapter {

	private List<EventsBean.EventsVoteInfo> list;
	private Context context;
	
	public EventsVoteAdapter(Context context, List<EventsBean.EventsVoteInfo> list) {
		this.list = list;
		this.context = context;
	}

    /**
     * The chosen vote of this list, kept until it is assigned again.
     */
    public String checkId;

    /**
     * Row position of the chosen option, always written together with checkId; it has no meaning
     * until a radio is clicked.
     */
    public int checkPos;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = App.getView(R.layout.item_events_apply_list);
			holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
			holder.rb_vote = (RadioButton) convertView.findViewById(R.id.rb_vote);
			holder.tv_tpmc = (TextView) convertView.findViewById(R.id.tv_tpmc);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final EventsBean.EventsVoteInfo info = (EventsBean.EventsVoteInfo) getItem(position);

		ViewHelper.display(holder.iv_img, info.getTppic());
		
		holder.iv_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ImageViewActivity.class);
				// The viewer receives a one-element array under "images", so it shows only this
				// option's picture.
				intent.putExtra("images", new String[] {info.getTppic()});
				context.startActivity(intent);
			}
		});
		
		holder.tv_tpmc.setText(info.getTpmc());
		 
		holder.rb_vote.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				checkId = info.getId();
                checkPos = position;
				// The refresh rebinds every visible row, so the row that was chosen before loses
				// its check and only the new one stays selected.
				notifyDataSetChanged();
			}
		});
		
		// The checked state is set on every bind from checkId, so a recycled radio never keeps
		// another row's state. With no choice yet, nothing is checked.
		holder.rb_vote.setChecked((!TextUtils.isEmpty(checkId)&&checkId.equals(info.getId())));
		return convertView;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	class ViewHolder {
		ImageView iv_img;
		TextView tv_tpmc;
		RadioButton rb_vote;
	}

}

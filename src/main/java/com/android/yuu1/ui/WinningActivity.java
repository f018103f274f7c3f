/*
 * The header is read straight from the Intent extras; a missing total shows as 0 because
 * getIntExtra defaults to 0. onCreate then posts one request for the winners. onResponse turns
 * each prize into a row whose winners are the nicknames joined by two spaces.
 */
package com.android.yuu1.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.model.UserBean;
import com.android.yuu1.model.WinningListBean;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.android.yuu1.util.ViewHelper;
import com.lidroid.xutils.http.RequestParams;

import java.util.List;
import java.util.Map;

/**
 * 中奖名单: an event's poster, name and entrant count (extras "img", "bname", "total"), then each
 * prize of the event "actid" with its winners' nicknames.
 */
public class WinningActivity extends AsyncActivity {
	private List<Map<String, Object>> mData = New.list();
	private QuickAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_winning);
		setTitle("中奖名单");
		setLeft(R.drawable.slt_ic_back);
		ViewHelper.display(find(R.id.iv_img), getIntent().getStringExtra("img"));
		((TextView) find(R.id.tv_name)).setText(getIntent().getStringExtra("bname"));
		((TextView) find(R.id.tv_total)).setText(getIntent().getIntExtra("total", 0) + "人参加");
		mAdapter = new QuickAdapter(this, mData, R.layout.item_winning, new String[] { "prize", "winners" },
				new int[] { R.id.tv_prize, R.id.tv_winners });
		ListView lv_winners = find(R.id.lv_winners);
		lv_winners.setAdapter(mAdapter);

		RequestParams params = new RequestParams();
		params.addBodyParameter("op", "winner");
		params.addBodyParameter("actid", getIntent().getStringExtra("actid"));
		// The only request this screen makes, so its answer is the only one onResponse handles.
		addRequestPost("http://app.events-portal.example/index.php?tp=actinfo", params, 0).request();
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		WinningListBean bean = New.parse(data.getContent(), WinningListBean.class);
		if (bean.isSuccess()) {
			// Rows are replaced, not appended, on each successful answer.
			mData.clear();
			for (WinningListBean.WinningInfo info : bean.getInfo()) {
				StringBuilder winners = new StringBuilder();
				for (UserBean.UserInfo user : info.getUserinfo()) {
					// Two spaces separate the names: A and B give "A  B  ", and trim drops the
					// trailing pair to leave "A  B".
					winners.append(user.getNickname()).append("  ");
				}
				Map<String, Object> map = New.map();
				map.put("prize", info.getPrize());
				map.put("winners", winners.toString().trim());
				mData.add(map);
			}
			mAdapter.notifyDataSetChanged();
		} else {
			// Any failed answer shows this same toast whatever its message, and the list is left
			// as it was.
			T.toast("暂无中奖名单");
		}
	}
}

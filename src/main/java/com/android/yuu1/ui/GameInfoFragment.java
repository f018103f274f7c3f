/*
 * Shows the game-info tab. loadData must hand over the detail object before the view is created.
 * onViewCreated then shows the demo-notes and introduction sections only when that text exists,
 * and fills a grid with recommended games. Tapping a grid item opens another GameDetailActivity1
 * for that game's id. If view setup throws, for example because no data was loaded, the stack
 * trace is printed and the host activity is finished.
 */
package com.android.yuu1.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.model.GameDetailBean1;
import com.lidroid.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameInfoFragment extends AsyncFragment implements View.OnClickListener {
	private LinearLayout ll_demo_info, ll_game_intro;
	private TextView tv_demo_explain, tv_game_intro;
	private GridView gv_gt_rcmd;
	private List<Map<String, Object>> groupData;
	private QuickAdapter adapter;
	private GameDetailActivity1 mActivity;
	private RequestParams params;
	private GameDetailBean1.GameDetailInfo info;
	private String id;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fmt_game_info, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast makes attaching to any activity other than GameDetailActivity1 throw a
		// ClassCastException.
		mActivity = (GameDetailActivity1) activity;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		try {
			initViews(getView());
		} catch (Exception e) {
			e.printStackTrace();
			mActivity.finish();
			return;
		}
		groupData = new ArrayList<Map<String, Object>>();
		// Exactly four entries are added, and only when the recommendation list holds at least
		// four; otherwise the grid stays empty.
		if (info.getRecommand().getList().size() >= 4) {
			for (int i = 0; i < 4; i++) {
				Map<String, Object> mData = new HashMap<String, Object>();
				mData.put("icon", info.getRecommand().getInfo().get(i).getIcon());
				mData.put("name", info.getRecommand().getInfo().get(i).getName());
				mData.put("id", info.getRecommand().getInfo().get(i).getId());
				groupData.add(mData);
			}
		}
		adapter = new QuickAdapter(getActivity(), groupData, R.layout.item_recommand, new String[] { "icon", "name" },
				new int[] { R.id.iv_rcmd, R.id.tv_rcmd_name });
		gv_gt_rcmd.setAdapter(adapter);
		gv_gt_rcmd.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id stored in the tapped item's map is turned into a string for the new
				// page's "id" extra.
				String mId = String.valueOf((((Map) parent.getItemAtPosition(position)).get("id")));
				Intent intent = new Intent();
				if (parent.equals(gv_gt_rcmd)) {
					intent.setClass(getActivity(), GameDetailActivity1.class);
					intent.putExtra("id", mId);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		gv_gt_rcmd = null;
	}

	private void initViews(View root) throws Exception {
		ll_demo_info = (LinearLayout) root.findViewById(R.id.ll_demo_info);
		tv_demo_explain = (TextView) root.findViewById(R.id.tv_demo_explain);
		ll_game_intro = (LinearLayout) root.findViewById(R.id.ll_game_intro);
		tv_game_intro = (TextView) root.findViewById(R.id.tv_game_intro);
		gv_gt_rcmd = (GridView) root.findViewById(R.id.gv_gt_rcmd);
		// A null field leaves its section at the layout's default visibility.
		if (info.getSwxx() != null) {
			ll_demo_info.setVisibility(View.VISIBLE);
			tv_demo_explain.setText(info.getSwxx());
		}
		if (info.getGameinfo() != null) {
			ll_game_intro.setVisibility(View.VISIBLE);
			tv_game_intro.setText(info.getGameinfo());
		}
	}

	public void loadData(GameDetailBean1.GameDetailInfo gameDetailInfo) {
		info = gameDetailInfo;
	}

	@Override
	public void onClick(View v) {

	}
}

/*
 * Lists the locally recorded downloads and drives them from each row. onResume rereads every
 * DownloadModel into row maps and registers as a download listener; onDownload swaps in each
 * reported model and redraws, and onPause unregisters. The service binding lasts from onCreate to
 * onDestroy through the shared DownloadServiceConnection.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.database.DatabaseHelper;
import com.android.yuu1.model.DownloadModel;
import com.android.yuu1.service.DownloadService;
import com.android.yuu1.util.DownloadServiceConnection;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;

import java.util.List;
import java.util.Map;

/**
 * 我的游戏: the games in the local DownloadModel table. Each row's state button acts as on the game
 * detail screen; progress comes from DownloadService while resumed.
 */
public class MyGameActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		QuickAdapter.ViewBinder, DownloadService.DownloadListener {
	/**
	 * One map per row: icon, name and size feed the adapter, id matches download callbacks and
	 * detail launches, model holds the live download state.
	 */
	private List<Map<String, Object>> mData = New.list();
	private QuickAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_my_game);
		setTitle("我的游戏");
		setLeft(R.drawable.slt_ic_back);
		mAdapter = new QuickAdapter(this, mData, R.layout.item_my_game,
				new String[] { "icon", "name", "size", "" },
				new int[] { R.id.iv_icon, R.id.tv_name, R.id.tv_size, R.id.tv_state });
		mAdapter.setViewBinder(this);
		ListView lv_games = find(R.id.lv_games);
		lv_games.setEmptyView(find(R.id.tv_empty));
		lv_games.setAdapter(mAdapter);
		lv_games.setOnItemClickListener(this);
		bindService(new Intent(this, DownloadService.class), DownloadServiceConnection.getInstance(), BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DownloadServiceConnection.getInstance().addListener(this);
		// Reread, since installs and downloads change the table while this screen is away.
		mData.clear();
		for (DownloadModel model : DatabaseHelper.findAll(DownloadModel.class)) {
			Map<String, Object> map = New.map();
			map.put("icon", model.getIcon());
			map.put("name", model.getName());
			map.put("size", model.getSize());
			map.put("id", model.getId());
			// The whole model is kept so setViewValue can read its latest state and progress;
			// onDownload replaces it in place.
			map.put("model", model);
			mData.add(map);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removed on pause so progress callbacks stop while the screen is hidden; onResume re-adds
		// the listener and rereads the table.
		DownloadServiceConnection.getInstance().removeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(DownloadServiceConnection.getInstance());
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	@Override
	public boolean setViewValue(View parent, View view, Object data, int position) {
		// Only the state label is drawn here; returning false leaves the other views to the
		// adapter's default binding.
		if (view.getId() != R.id.tv_state) {
			return false;
		}
		// While loading, the label shows the rounded progress with a percent sign; in any other
		// state it shows DownloadModel's name for that state.
		final DownloadModel model = (DownloadModel) mData.get(position).get("model");
		((TextView) view).setText(model.getState() == DownloadService.STATE_LOADING ? T.roundFloat(model.getProgress()) + "%"
				: DownloadModel.stateToString(model.getState()));
		// A new listener is set on each bind, so a tap acts on the model the row was last drawn
		// with.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Idle, stopped or failed downloads start, starting or running ones stop, and
				// finished ones install the file at the model's path.
				switch (model.getState()) {
				case DownloadService.STATE_NORMAL:
				case DownloadService.STATE_STOP:
				case DownloadService.STATE_FAILED:
					DownloadService.download(MyGameActivity.this, model);
					break;
				case DownloadService.STATE_START:
				case DownloadService.STATE_LOADING:
					DownloadService.stop(MyGameActivity.this, model);
					break;
				case DownloadService.STATE_SUCCESS:
					T.install(MyGameActivity.this, model.getPath());
					break;
				case 6:
					T.openApplication(MyGameActivity.this, model.getPackageName());
					break;
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, GameDetailActivity1.class);
		intent.putExtra("id", (String) mData.get(position).get("id"));
		startActivity(intent);
	}

	@Override
	public void onDownload(final DownloadModel model, Object tag) {
		// The row update is posted to the UI thread because the adapter's data must only change
		// there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (Map<String, Object> map : mData) {
					// Rows are matched by id, not by instance, and each matching row takes the
					// reported model.
					if (model.getId().equals(map.get("id"))) {
						map.put("model", model);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}
}

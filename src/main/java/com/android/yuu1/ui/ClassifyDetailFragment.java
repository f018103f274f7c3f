/*
 * Shows one category's games as a pull-to-refresh list and drives each row's download button.
 * Pulling down posts the first-page request for the host activity's type and the "order" argument,
 * and pulling up posts a load-more request; both are answered in onResponse under tag what 0,
 * which fills mData. For a logged-in user, a download first posts a permission request (tag what
 * 1) and parks the model and row in modelDataList until that answer arrives. Download progress
 * comes back through onDownload only between onResume and onPause, while the fragment is
 * registered with the download service connection.
 */
package com.android.yuu1.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.database.DatabaseHelper;
import com.android.yuu1.model.BaseBean;
import com.android.yuu1.model.DownloadModel;
import com.android.yuu1.model.GameBean;
import com.android.yuu1.model.User;
import com.android.yuu1.service.DownloadService;
import com.android.yuu1.util.DataController;
import com.android.yuu1.util.DialogHelper;
import com.android.yuu1.util.DownloadServiceConnection;
import com.android.yuu1.util.L;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.android.yuu1.util.Tag;
import com.android.yuu1.view.pullrefresh.PullToRefreshBase;
import com.lidroid.xutils.http.RequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassifyDetailFragment extends PullListFragment implements
		AdapterView.OnItemClickListener, QuickAdapter.ViewBinder,
		DownloadService.DownloadListener {

	/**
	 * Host activity, cast in onAttach; its type field selects the category in every list request.
	 */
	private GameClassifyDetailActivity mActivity;

	/**
	 * Holds at most one entry, the model and row position of the download waiting for the
	 * permission reply.
	 */
	private List<Map<String, Object>> modelDataList = New.list();

	private RequestParams params;

	/**
	 * The last full page response; load-more requests and merges are built on it, so it stays null
	 * until a first page succeeds.
	 */
	private GameBean mGameBean;

	private DialogHelper.ThreeButtonDialog dialog;

	private String order;
	/**
	 * Row maps backing the adapter, keyed as in createMapByModel and also carrying "id" and
	 * "model" for the click handlers.
	 */
	private List<Map<String, Object>> mData;
	private QuickAdapter mAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (GameClassifyDetailActivity) activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and removing in onPause keeps progress callbacks away from a paused
		// fragment.
		DownloadServiceConnection.getInstance().addListener(this);
		if (mAdapter != null) {
			// Rebinds rows so states that changed while paused are read again from the database in
			// setViewValue.
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		DownloadServiceConnection.getInstance().removeListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		order = getValue("order");

		mData = New.list();

		setMode(2);

		// Each key in the string array feeds the view id at the same index; the three download
		// keys are drawn by setViewValue instead of the default binding.
		mAdapter = new QuickAdapter(
				getActivity(),
				mData,
				R.layout.item_list_subject_detail,
				new String[] { "name", "icon", "score", "size", "count",
						"iv_download", "tv_tips", "v_download" },
				new int[] { R.id.tv_name, R.id.iv_icon, R.id.ratingbar,
						R.id.tv_size, R.id.tv_count, R.id.iv_download,
						R.id.tv_tips, R.id.v_download });
		setAdapter(mAdapter);
		setOnItemClickListener(this);

		getPullToRefreshList().setOnRefreshListener(
				new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						performRequest(order);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						params = new RequestParams();
						params.addBodyParameter("op", "newlist");
						params.addBodyParameter("type",
								"" + mActivity.type);
						params.addBodyParameter("order", order);
						// A tag arg1 of REQUEST_LOAD_MORE marks a load-more response, so onResponse appends
						// rows instead of replacing them.
						addRequestPost(
								"http://api.gamestore.example/index.php?tp=game",
								DataController.buildLoadMoreUrl(params,
										mGameBean, User.getInstance()
												.isLogin()), Tag.create(0,
										REQUEST_LOAD_MORE), User
										.getInstance().isLogin()).request();
					}
				});
		mAdapter.setViewBinder(this);

		// Starts a pull-down refresh in code so the first page loads without a gesture; the
		// refresh listener has to be set before this call.
		getPullToRefreshList().doPullRefreshing(true, 500);
	}

	/**
	 * Builds fresh params for the first page and tags the request what 0 with no load-more marker,
	 * so the response replaces the list.
	 */
	private void performRequest(String order) {
		params = new RequestParams();
		params.addBodyParameter("op", "newlist");
		params.addBodyParameter("type", "" + mActivity.type);
		params.addBodyParameter("order", order);
		addRequestPost("http://api.gamestore.example/index.php?tp=game", params, Tag.create(0)).request();

	}

	/**
	 * 
	 * 验证请求下载
	 */
	public void verifyDownGame(String gId) {
		params = new RequestParams();
		params.addBodyParameter("op", "down");
		params.addBodyParameter("uid", User.getInstance().getUid());
		params.addBodyParameter("gameid", gId);
		params.addBodyParameter("code",
				T.addKey(User.getInstance().getUid()));

		addRequestPost("http://api.gamestore.example/index.php?tp=install", params, Tag.create(1))
				.request();
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		// A failed parse or missing field throws inside the switch and is only logged by the catch
		// below, leaving the list as it was.
		super.onResponse(data);
		Tag tag = data.getTag();
		try {
			switch (tag.what) {
			case 0:
				GameBean gameBean = New.parse(data.getContent(), GameBean.class);
				if (gameBean.isSuccess()) {
					if (tag.arg1 == REQUEST_LOAD_MORE) {
						// Load-more merges the new page into mGameBean and keeps the existing
						// rows, so the loop below appends to mData.
						DataController.loadMore(mGameBean, gameBean);
					} else {
						mGameBean = gameBean;
						mData.clear();
					}

					for (GameBean.GameInfo info : gameBean.getInfo()) {
						DownloadModel model = info.createDownloadModel();
						mData.add(createMapByModel(model, null));
					}

					L.e("onResponse mData.size>>>" + mData.size());

					mAdapter.notifyDataSetChanged();

				}
				// Runs even when the response is not a success, so scroll loading is re-evaluated
				// from the returned page size every time.
				getPullToRefreshList().setScrollLoadEnabled(
						T.isLoadMore(gameBean.getInfo().size(), gameBean));
				break;
			case 1:
				BaseBean bean = New.parse(data.getContent(), BaseBean.class);
				if (bean.isSuccess()) {
					// Reads the entry that downloadGame stored right after sending the permission
					// request; the request tag carries no row, so this entry is how the reply
					// finds its row.
					DownloadModel model = (DownloadModel) modelDataList.get(0)
							.get("model");
					int position = (Integer) modelDataList.get(0).get(
							"position");
					DownloadService.download(getActivity(), model, Tag.create(0,
							position));
				} else {
					// When the server refuses, a dialog shows its message; only the first button
					// (which 0) goes on with the same parked download, and any button closes the
					// dialog.
					dialog = new DialogHelper.ThreeButtonDialog(getActivity(), "友情提示",
							"继续下载", "明天再来");
					dialog.setMessage(bean.getMsg()).show();
					dialog.setOnButtonClickListener(new DialogHelper.ThreeButtonDialog.OnButtonClickListener() {

						@Override
						public void onClick(View v, int which) {
							if (which == 0) {
								DownloadModel model = (DownloadModel) modelDataList
										.get(0).get("model");
								int pos = (Integer) modelDataList.get(0).get(
										"position");
								DownloadService.download(getActivity(), model,
										Tag.create(0, pos));
							}
							dialog.dismiss();
						}
					});
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			L.e(e.toString());
		}

	}

	/**
	 * Logged-in users go through the server permission check before downloading; anonymous users
	 * start the download directly with the row position in the tag.
	 */
	private void downloadGame(DownloadModel model, int position) {
		if (mData != null) {
			if (User.getInstance().isLogin()) {

				// 请求是否允许下载游戏
				String gId = (String) mData.get(position).get("id");
				verifyDownGame(gId);

				modelDataList.clear();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("model", model);
				map.put("position", position);

				modelDataList.add(map);
			} else {
				DownloadService
						.download(getActivity(), model, Tag.create(0, position));
			}

		}
	}

	@Override
	public boolean setViewValue(View parent, View view, Object data,
			final int position) {
		// Returning false for any other view leaves it to the adapter's default binding.
		boolean isHandle = false;
		if (view.getId() == R.id.v_download) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DownloadModel model = (DownloadModel) mData.get(position)
							.get("model");
					// The list's copy of the model can be stale, so the click acts on the database
					// state at the moment of the click.
					model = DatabaseHelper.findById(DownloadModel.class,
							model.getId());
					if (model == null) {
						model = (DownloadModel) mData.get(position).get("model");
						model.setState(DownloadService.STATE_NORMAL);
					}
					// Normal and failed start or retry through the permission path, start and
					// loading stop the task, stop resumes directly, and success installs the file
					// at the model's path.
					switch (model.getState()) {
					case DownloadService.STATE_NORMAL:
						downloadGame(model, position);
						break;
					case DownloadService.STATE_START:
					case DownloadService.STATE_LOADING:
						DownloadService.stop(getActivity(), model);
						break;
					case DownloadService.STATE_STOP:
						DownloadService.download(getActivity(), model,
								Tag.create(0, position));
						L.e(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>STATE_STOP");
						break;
					case DownloadService.STATE_SUCCESS:
						T.install(getActivity(), model.getPath());
						break;
					case 6:
						T.openApplication(getActivity(), model.getPackageName());
						break;
					case DownloadService.STATE_FAILED:
						// 重新下载
						downloadGame(model, position);
						break;
					}
				}
			});
			isHandle = true;
		} else if (view.getId() == R.id.iv_download) {
			// 设置下载状态图标
			DownloadModel model = (DownloadModel) mData.get(position).get(
					"model");
			model = DatabaseHelper.findById(DownloadModel.class, model.getId());
			if (model == null) {
				model = (DownloadModel) mData.get(position).get("model");
				model.setState(DownloadService.STATE_NORMAL);
			}
			int resId = T.getBackgroundByState(model.getState());
			view.setBackgroundResource(resId);
			isHandle = true;
		} else if (view.getId() == R.id.tv_tips) {
			// 设置下载状态
			DownloadModel model = (DownloadModel) mData.get(position).get(
					"model");
			model = DatabaseHelper.findById(DownloadModel.class, model.getId());
			if (model == null) {
				model = (DownloadModel) mData.get(position).get("model");
				model.setState(DownloadService.STATE_NORMAL);
			}
			TextView tv_tips = (TextView) view;
			switch (model.getState()) {
			case DownloadService.STATE_LOADING:
				// A loading row shows its progress rounded by T.roundFloat with a percent sign.
				tv_tips.setText(T.roundFloat(model.getProgress()) + "%");
				break;
			case DownloadService.STATE_FAILED:
				tv_tips.setText("重新下载");
				break;
			case DownloadService.STATE_STOP:
				tv_tips.setText("暂停");
				break;
			case DownloadService.STATE_SUCCESS:
				tv_tips.setText("安装");
				break;
			case 6:
				tv_tips.setText("启动");
				break;
			default:
				// States without their own label, including STATE_NORMAL, show the model's
				// integral value as "+<integral>U".
				tv_tips.setText("+" + model.getIntegral() + "U");
				break;
			}
			isHandle = true;
		}
		return isHandle;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the game detail screen for the tapped row, passing the game id stored in the row
		// map.
		Map<String, Object> map = (Map<String, Object>) parent
				.getItemAtPosition(position);
		Intent intent = new Intent(mActivity, GameDetailActivity1.class);
		String gameId = (String) map.get("id");
		intent.putExtra("id", gameId);
		startActivity(intent);
	}

	/**
	 * Fills a row map from a model, creating a new map when none is passed; "id" and "model" are
	 * there for the click and download handlers.
	 */
	public Map<String, Object> createMapByModel(DownloadModel model,
			Map<String, Object> map) {
		if (map == null) {
			map = New.map();
		}
		map.put("name", model.getName());
		map.put("icon", model.getIcon());
		map.put("score", model.getScore());
		map.put("size", model.getSize());
		map.put("count", model.getDownloads() + "人下载");
		map.put("tv_tips", DownloadModel.stateToString(model.getState()));
		map.put("iv_download", T.getBackgroundByState(model.getState()));
		map.put("progress", (int) model.getProgress());
		map.put("id", model.getId());

		map.put("tv_progress", T.roundFloat(model.getProgress()) + "%");
		map.put("model", model);
		return map;
	}

	@Override
	public void onDownload(final DownloadModel model, final Object tag) {
		// Posts to the UI thread because mData and the adapter are read and changed there.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mData != null) {
					if (tag instanceof Tag) {
						// The tag's arg1 is the row position given to DownloadService.download;
						// for example, a download started from row 3 carries Tag(0, 3).
						int position = ((Tag) tag).arg1;
						if (mData.isEmpty() || mData.size() < 1)
							return;
						if (mData.size() <= position)
							return;

						DownloadModel newModel = model;

						DownloadModel oldModel = (DownloadModel) mData.get(
								position).get("model");

						// If the list was reloaded and row 3 now holds another game, the ids
						// differ and the update is dropped instead of touching the wrong row.
						if (mData == null || mData.isEmpty()
								|| !newModel.getId().equals(oldModel.getId()))
							return;

						mData.get(position).put("tv_progress",
								T.roundFloat(model.getProgress()) + "%");
						mData.get(position).put("iv_download",
								T.getBackgroundByState(model.getState()));
						mData.get(position).put("tv_tips",
								DownloadModel.stateToString(model.getState()));
						mData.get(position).put("model", model);
						mAdapter.notifyDataSetChanged();
					} else {
						// Without a position tag, every row whose id matches the model is updated.
						for (int i = 0; i < mData.size(); i++) {
							if (!mData.get(i).get("id").equals(model.getId()))
								continue;

							mData.get(i).put("tv_progress",
									T.roundFloat(model.getProgress()) + "%");
							mData.get(i).put("iv_download",
									T.getBackgroundByState(model.getState()));
							mData.get(i).put("tv_tips",
									DownloadModel.stateToString(model.getState()));
							mData.get(i).put("model", model);
							mAdapter.notifyDataSetChanged();
						}
					}
				}
			}

		});
	}
}

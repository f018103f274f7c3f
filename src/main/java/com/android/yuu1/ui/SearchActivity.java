/*
 * Loads suggested keywords once in onCreate and shows them in a grid. The keyboard's search
 * action, the search view and a tapped keyword all go through search, which checks the text and
 * then opens the result screen. Only one request is ever made, so onResponse treats every response
 * as that keyword list.
 */
package com.android.yuu1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.android.yuu1.R;
import com.android.yuu1.adapter.QuickAdapter;
import com.android.yuu1.model.GameBean;
import com.android.yuu1.util.New;
import com.android.yuu1.util.T;
import com.lidroid.xutils.http.RequestParams;

import java.util.List;
import java.util.Map;

/**
 * 搜索: a search box over suggested keywords (the names of the games op srecom returns). A keyword
 * opens SearchResultActivity with "SearchKey", as HomeFragment's search does.
 */
public class SearchActivity extends AsyncActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private EditText edt_text;
	private List<Map<String, Object>> mData = New.list();
	private QuickAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_search);
		setTitle("搜索");
		setLeft(R.drawable.slt_ic_back);
		edt_text = find(R.id.edt_text);
		// Only the IME search action is consumed; any other editor action returns false so its
		// default handling still runs.
		edt_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search(edt_text.getText().toString().trim());
					return true;
				}
				return false;
			}
		});
		find(R.id.v_search).setOnClickListener(this);
		mAdapter = new QuickAdapter(this, mData, R.layout.item_search_keyword, new String[] { "name" },
				new int[] { R.id.tv_name });
		GridView gv_keywords = find(R.id.gv_keywords);
		gv_keywords.setAdapter(mAdapter);
		gv_keywords.setOnItemClickListener(this);

		RequestParams params = new RequestParams();
		params.addBodyParameter("op", "srecom");
		// Fired only once with no retry, so a failed load leaves the grid empty.
		addRequestPost("http://api.example/index.php?tp=search", params, 0).request();
	}

	/**
	 * Callers pass text that is already trimmed, so a box holding only spaces arrives here empty
	 * and gets the toast instead of opening a screen.
	 */
	private void search(String key) {
		if (TextUtils.isEmpty(key)) {
			T.toast("请输入搜索内容");
			return;
		}
		Intent intent = new Intent(this, SearchResultActivity.class);
		intent.putExtra("SearchKey", key);
		startActivity(intent);
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		// Parsed as a game list without checking the tag, which is sound because this screen makes
		// only one kind of request.
		GameBean bean = New.parse(data.getContent(), GameBean.class);
		if (bean.isSuccess()) {
			// Replaced rather than appended, so positions in mData match the grid and onItemClick
			// can read a name by position.
			mData.clear();
			for (GameBean.GameInfo info : bean.getInfo()) {
				Map<String, Object> map = New.map();
				map.put("name", info.getName());
				mData.add(map);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		search(edt_text.getText().toString().trim());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes mData directly, because the grid's adapter is backed by that same
		// list.
		search((String) mData.get(position).get("name"));
	}
}

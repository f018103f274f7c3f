/*
 * Gives activities a request API that delegates to one RequestWrapper bound to this activity as
 * its IAsync callback. Each addRequest and addRequestPost overload fills in defaults and ends in
 * the wrapper, then returns this, so calls chain into request(), which sends what was queued.
 * Replies come back through onResponse and allRequestFinished, which subclasses override; the
 * empty bodies here ignore them.
 */
package com.android.yuu1.ui;

import com.android.yuu1.model.RequestModel;
import com.android.yuu1.util.Cache;
import com.android.yuu1.util.Request;
import com.android.yuu1.util.RequestWrapper;
import com.lidroid.xutils.http.RequestParams;

import java.util.Map;

public class AsyncActivity extends BaseActivity implements IAsync {
	/**
	 * Used by subclasses as a tag's arg1 to mark load-more requests; AsyncFragment has the same
	 * value.
	 */
	public static final int REQUEST_LOAD_MORE = 4096;

	private RequestWrapper mRequestWrapper = new RequestWrapper(this);

	public void setRequest(Request r) {
		this.mRequestWrapper.setRequest(r);
	}

	@Override
	public void onResponse(ResponseData rd) {
		
	}
	
	@Override
	public void performRequestFinished() {
	}

	@Override
	public void allRequestFinished(Map<Object, ResponseData> result) {
	}

	/**
	 * URL overloads resolve a RequestModel through Cache.getRequestModel. When omitted, the
	 * defaults are cacheIt true, checkRunning true and null params.
	 */
	public final IAsync addRequest(String url, Object tag) {
		return addRequest(Cache.getRequestModel(url), tag, true);
	}

	@Override
	public final IAsync addRequest(RequestModel rm, Object tag, boolean cacheIt) {
		return addRequest(rm, tag, cacheIt, true);
	}

	public final IAsync addRequest(String url, Object tag, boolean cacheIt) {
		return addRequest(Cache.getRequestModel(url), tag, cacheIt);
	}

	public final IAsync addRequest(String url, Object tag, boolean cacheIt,
			boolean checkRunning) {
		return addRequest(Cache.getRequestModel(url), tag, cacheIt, checkRunning);
	}

	public final IAsync addRequest(RequestModel rm, Object tag,
			boolean cacheIt, boolean checkRunning) {
		return addRequest(rm, null, tag, cacheIt, checkRunning);
	}

	public final IAsync addRequest(RequestModel rm, RequestParams params,
			Object tag, boolean cacheIt) {
		return addRequest(rm, params, tag, cacheIt, true);
	}

	public final IAsync addRequest(RequestModel rm, RequestParams params,
			Object tag, boolean cacheIt, boolean checkRunning) {
		mRequestWrapper.addRequest(rm, params, tag, cacheIt, checkRunning);
		return this;
	}
	
	public final IAsync addRequestPost(String url, RequestParams params,
			Object tag){
		// For POSTs the model is looked up from both the URL and the params, so the same URL with
		// different params gives a different model key.
		return addRequestPost(Cache.getRequestModel(url,params), params, tag, true, true);
	}
	
	/**
	 * cacheIt is passed as both cacheIt and checkRunning, so false here also turns off the running
	 * check.
	 */
	public final IAsync addRequestPost(String url, RequestParams params,
			Object tag, boolean cacheIt){
		mRequestWrapper.addRequestPost(Cache.getRequestModel(url,params), params,
				tag,cacheIt,cacheIt);
		return this;
	}

	public final IAsync addRequestPost(RequestModel rm,RequestParams params,
			Object tag, boolean cacheIt, boolean checkRunning){
		mRequestWrapper.addRequestPost(rm, params, tag, cacheIt,
				checkRunning);
		return this;
	}

	@Override
	public void request() {
		mRequestWrapper.request();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops every request the wrapper holds, so no reply reaches the destroyed screen.
		mRequestWrapper.stopAll();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}

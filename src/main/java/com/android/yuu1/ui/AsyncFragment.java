/*
 * Gives fragments the same request API as AsyncActivity, delegating to one RequestWrapper that
 * uses this fragment as its IAsync callback. The overloads fill in defaults, pass to the wrapper
 * and return this for chaining into request(). The response hooks are empty and meant to be
 * overridden. All requests are stopped when the fragment detaches, not when it is destroyed.
 */
package com.android.yuu1.ui;

import com.android.yuu1.model.RequestModel;
import com.android.yuu1.util.Cache;
import com.android.yuu1.util.Request;
import com.android.yuu1.util.RequestWrapper;
import com.lidroid.xutils.http.RequestParams;

import java.util.Map;

public class AsyncFragment extends BaseFragment implements IAsync {
    /**
     * Tag arg1 value that marks load-more requests, matching AsyncActivity.REQUEST_LOAD_MORE.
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
     * URL overloads look up a RequestModel in Cache. Omitted arguments default to cacheIt true,
     * checkRunning true and null params.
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
                                       Object tag) {
        return addRequestPost(Cache.getRequestModel(url, params), params, tag,
                true, true);
    }

    /**
     * The single cacheIt flag also serves as checkRunning, so one boolean switches off both
     * caching and the running check.
     */
    public final IAsync addRequestPost(String url, RequestParams params,
                                       Object tag, boolean cacheIt) {
        mRequestWrapper.addRequestPost(Cache.getRequestModel(url, params),
                params, tag, cacheIt, cacheIt);
        return this;
    }

    public final IAsync addRequestPost(RequestModel rm, RequestParams params,
                                       Object tag, boolean cacheIt, boolean checkRunning) {
        mRequestWrapper.addRequestPost(rm, params, tag, cacheIt, checkRunning);
        return this;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Runs after super.onDetach, so no reply is delivered once the fragment has left its
        // activity.
        mRequestWrapper.stopAll();
    }

    @Override
    public void request() {
        mRequestWrapper.request();
    }
}

/*
 * Keeps three collections for one owner: requests queued by add*, requests sent and awaiting a
 * reply, and the replies gathered since the last allRequestFinished. request() moves the queue
 * into the running list and sends each entry with a RequestListener that reports back to this
 * wrapper, which forwards performRequestFinished and onResponse to the owner. When the running
 * list empties, the gathered replies are handed over and a fresh map starts the next batch.
 */
package com.android.yuu1.util;

import com.android.yuu1.model.RequestModel;
import com.android.yuu1.ui.IAsync;
import com.lidroid.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The request queue of one AsyncActivity or AsyncFragment. add* only queues; request() sends the
 * queue. Each reply goes to the owner (performRequestFinished, then onResponse); once no request
 * is left running, allRequestFinished gets every reply since the last time, keyed by tag.
 */
public class RequestWrapper implements IAsync {
    private final IAsync mOwner;
    private Request mRequest;
    private final List<ResponseData> mQueue = new ArrayList<ResponseData>();
    private final List<ResponseData> mRunning = new ArrayList<ResponseData>();
    /**
     * Replies are keyed by tag. If two replies in one batch share a tag, only the later one is
     * kept, in the first one's position (LinkedHashMap order).
     */
    private Map<Object, ResponseData> mResults = new LinkedHashMap<Object, ResponseData>();

    public RequestWrapper(IAsync owner) {
        mOwner = owner;
    }

    /** The Request to send through (its cookies); by default one of this wrapper's own. */
    public void setRequest(Request r) {
        mRequest = r;
    }

    public void addRequest(RequestModel rm, RequestParams params, Object tag, boolean cacheIt, boolean checkRunning) {
        add(rm, params, tag, cacheIt, checkRunning, false);
    }

    public void addRequestPost(RequestModel rm, RequestParams params, Object tag, boolean cacheIt, boolean checkRunning) {
        add(rm, params, tag, cacheIt, checkRunning, true);
    }

    /** With checkRunning, a request for a model already queued or running is skipped. */
    private void add(RequestModel rm, RequestParams params, Object tag, boolean cacheIt, boolean checkRunning, boolean post) {
        // Duplicates are found by equal getUrlParams text, not by tag.
        if (checkRunning && (contains(mQueue, rm) || contains(mRunning, rm))) {
            L.v("已在请求:" + rm.getUrlParams());
            return;
        }
        ResponseData data = new ResponseData(rm, tag, params);
        data.setPost(post);
        data.setCache(cacheIt);
        mQueue.add(data);
    }

    private static boolean contains(List<ResponseData> list, RequestModel rm) {
        for (ResponseData d : list) {
            if (d.getModel().getUrlParams().equals(rm.getUrlParams())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IAsync addRequest(RequestModel model, Object tag, boolean cacheIt) {
        // The IAsync form always sends a GET without params, and it skips a model already queued
        // or running.
        addRequest(model, null, tag, cacheIt, true);
        return this;
    }

    @Override
    public void request() {
        if (mRequest == null) {
            mRequest = new Request();
        }
        // The queue is copied and cleared before sending, so anything queued during the loop waits
        // for the next request() instead of changing the list being walked.
        List<ResponseData> batch = new ArrayList<ResponseData>(mQueue);
        mQueue.clear();
        for (ResponseData data : batch) {
            // Each request joins the running list before send, so onResponse can recognise its
            // reply.
            mRunning.add(data);
            data.setHandler(mRequest.send(data, new RequestListener(data, this)));
        }
    }

    /** Stops every running request (no reply follows) and drops the queue. */
    public void stopAll() {
        for (ResponseData data : new ArrayList<ResponseData>(mRunning)) {
            data.getHandler().stop();
        }
        mRunning.clear();
        mQueue.clear();
        // The results are cleared too, so replies from the stopped batch never reach a later
        // allRequestFinished.
        mResults.clear();
    }

    @Override
    public void performRequestFinished() {
        mOwner.performRequestFinished();
    }

    @Override
    public void onResponse(ResponseData data) {
        // A reply already on its way when stopAll ran is dropped.
        if (!mRunning.remove(data)) {
            return;
        }
        mResults.put(data.getTag(), data);
        mOwner.onResponse(data);
        // The owner may have sent more from onResponse; then the batch goes on.
        if (mRunning.isEmpty()) {
            allRequestFinished(mResults);
        }
    }

    @Override
    public void allRequestFinished(Map<Object, ResponseData> requestData) {
        // The map is swapped before the owner sees it. The owner keeps the map it got, and any
        // requests it sends from here gather in a new map.
        mResults = new LinkedHashMap<Object, ResponseData>();
        mOwner.allRequestFinished(requestData);
    }
}

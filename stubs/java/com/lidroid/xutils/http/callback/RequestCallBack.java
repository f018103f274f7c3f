/* Stand-in for xUtils 2's RequestCallBack: every callback arrives on the main thread. */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {
    private static final int DEFAULT_RATE = 1000;

    public RequestCallBack() {
    }

    /** The project passes the request's tag; nothing reads it back. */
    public RequestCallBack(Object userTag) {
    }

    /** The least number of milliseconds between two onLoading calls. */
    public int getRate() {
        return DEFAULT_RATE;
    }

    public void onStart() {
    }

    public void onLoading(long total, long current, boolean isUploading) {
    }

    public void onStopped() {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}

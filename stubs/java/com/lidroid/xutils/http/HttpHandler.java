/*
 * Stand-in for xUtils 2's HttpHandler: one request or download running on a worker thread, its
 * callbacks posted to the main thread. stop() aborts it, calls onStopped on the caller's thread,
 * and no callback follows.
 */
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.net.HttpURLConnection;

public class HttpHandler<T> {
    public enum State {
        WAITING, STARTED, LOADING, STOPPED, SUCCESS, FAILURE
    }

    private final RequestCallBack<T> callBack;
    private volatile State state = State.WAITING;
    private volatile HttpURLConnection connection;
    private long lastLoading;

    HttpHandler(RequestCallBack<T> callBack) {
        this.callBack = callBack;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public void stop() {
        synchronized (this) {
            if (state == State.STOPPED || state == State.SUCCESS || state == State.FAILURE) {
                return;
            }
            state = State.STOPPED;
        }
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
        if (callBack != null) {
            callBack.onStopped();
        }
    }

    void setConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    void started() {
        post(State.STARTED, new Runnable() {
            public void run() {
                callBack.onStart();
            }
        });
    }

    /** Reports progress at most once per the callback's rate, and always when forced. */
    void loading(final long total, final long current, boolean force) {
        long now = System.currentTimeMillis();
        if (callBack == null || (!force && now - lastLoading < callBack.getRate())) {
            return;
        }
        lastLoading = now;
        post(State.LOADING, new Runnable() {
            public void run() {
                // The third argument, which xUtils sets to true while a request body is being
                // uploaded, is always false here, because only reading the response reports
                // progress.
                callBack.onLoading(total, current, false);
            }
        });
    }

    void success(final ResponseInfo<T> info) {
        post(State.SUCCESS, new Runnable() {
            public void run() {
                callBack.onSuccess(info);
            }
        });
    }

    void failure(final HttpException error, final String msg) {
        post(State.FAILURE, new Runnable() {
            public void run() {
                callBack.onFailure(error, msg);
            }
        });
    }

    private void post(final State next, final Runnable call) {
        synchronized (this) {
            if (state == State.STOPPED) {
                return;
            }
            state = next;
        }
        if (callBack == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (state != State.STOPPED) {
                    call.run();
                }
            }
        });
    }
}

/*
 * Stand-in for xUtils 2's HttpUtils, over HttpURLConnection: sends GET and POST (a form, or
 * multipart when a file is among the parameters) and downloads to a file, resuming from what is
 * already there. Each instance keeps the cookies its replies set.
 */
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.HttpTask;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.net.CookieManager;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpUtils {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "xutils-http");
            t.setDaemon(true);
            return t;
        }
    });

    private final CookieManager cookies = new CookieManager();

    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params,
            RequestCallBack<T> callBack) {
        return HttpTask.start(POOL, new HttpTask<T>(cookies, method, url, params, null, false, callBack));
    }

    public HttpHandler<File> download(String url, String target, boolean autoResume,
            RequestCallBack<File> callBack) {
        return HttpTask.start(POOL, new HttpTask<File>(cookies, HttpRequest.HttpMethod.GET, url, null,
                new File(target), autoResume, callBack));
    }
}

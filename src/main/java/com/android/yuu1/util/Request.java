/*
 * Sends each request described by a ResponseData through this object's HttpUtils, choosing POST or
 * GET from the data, and builds GET URLs from query-string parameters.
 */
package com.android.yuu1.util;

import com.android.yuu1.ui.IAsync;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Sends requests through one HttpUtils, so the cookies a reply sets go with the later requests
 * of the same Request (App keeps one that screens can share).
 */
public class Request {
    private final HttpUtils mHttpUtils = new HttpUtils();

    /** Sends data's request (GET or POST to its model's url with its params). */
    public HttpHandler<String> send(IAsync.ResponseData data, RequestCallBack<String> callBack) {
        return mHttpUtils.send(data.isPost() ? HttpRequest.HttpMethod.POST : HttpRequest.HttpMethod.GET,
                data.getModel().getUrl(), data.getParams(), callBack);
    }

    /** url with the query-string parameters of params appended, URL-encoded (UTF-8). */
    public static String getUrlWithQueryString(String url, RequestParams params) {
        StringBuilder sb = new StringBuilder(url);
        if (params != null && params.getQueryStringParams() != null) {
            for (RequestParams.NameValue nv : params.getQueryStringParams()) {
                char last = sb.charAt(sb.length() - 1);
                if (last != '?' && last != '&') {
                    sb.append(sb.indexOf("?") < 0 ? '?' : '&');
                }
                sb.append(encode(nv.getName())).append('=').append(encode(nv.getValue()));
            }
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            // A null name or value becomes empty, giving "name=". UTF-8 is always supported, so
            // the catch only turns the checked exception into an unchecked one.
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

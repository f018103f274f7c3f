/*
 * Defines the contract for screens that queue HTTP requests with tags, send them together, get
 * each reply through onResponse and then get a final allRequestFinished call with a map of the
 * replies. ResponseData holds one request's model, params, tag, flags and result. RequestListener
 * is the xUtils callback that fills it in. On success the reply is either swapped for the model's
 * cached content or written back into the cache. On failure the cached content is used only when
 * the cache flag is set.
 */
package com.android.yuu1.ui;

import com.android.yuu1.model.BaseBean;
import com.android.yuu1.model.RequestModel;
import com.android.yuu1.util.Cache;
import com.android.yuu1.util.L;
import com.android.yuu1.util.New;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.Map;

public interface IAsync {

    public void onResponse(ResponseData data);
    public void performRequestFinished();
    public void allRequestFinished(Map<Object, ResponseData> requestData);
    IAsync addRequest(RequestModel model, Object tag, boolean cacheIt);
    void request();

    public static class ResponseData {
        private ResponseInfo<String> responseInfo;
        private String errMsg;
        private String content;
        private RequestModel model;
        private RequestParams params;
        private HttpHandler<String> handler;
        private boolean isSucceed = false;
        private Object tag;
        /**
         * When the cache flag is set, onFailure falls back to the model's stored content.
         */
        private boolean isPost = false;private boolean compare;private boolean cache;

        public boolean isPost() {
            return isPost;
        }

        public void setPost(boolean isPost) {
            this.isPost = isPost;
        }

        public boolean isCompare() {
            return compare;
        }

        public void setCompare(boolean compare) {
            this.compare = compare;
        }

        public boolean isCache() {
            return cache;
        }

        public void setCache(boolean cache) {
            this.cache = cache;
        }

        public boolean isSucceed() {
            return isSucceed;
        }

        public RequestParams getParams() {
            return params;
        }

        public void setParams(RequestParams params) {
            this.params = params;
        }

        public ResponseInfo<String> getResponseInfo() {
            return responseInfo;
        }

        public HttpHandler<String> getHandler() {
            return handler;
        }

        public String getErrorMessage() {
            return errMsg;
        }

        public RequestModel getModel() {
            return model;
        }

        public String getContent() {
            return content;
        }

        @SuppressWarnings("unchecked")
        public <T> T getTag() {
            return (T) tag;
        }

        public void setHandler(HttpHandler<String> h) {
            handler = h;
        }

        public ResponseData(RequestModel m, Object t) {
            model = m;
            tag = t;
        }
        public ResponseData(RequestModel m, Object t, RequestParams params) {
            model = m;
            tag = t;this.params = params;
        }
    }

    public static class RequestListener extends RequestCallBack<String> {

        private ResponseData mData;
        private IAsync listener;

        public RequestListener(ResponseData data, IAsync l) {
            // The tag is also handed to RequestCallBack's constructor.
            super(data.getTag());
            this.mData = data;
            this.listener = l;
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            L.v("URL="+mData.getModel().getUrl()+">params"+String.valueOf(mData.params != null ? mData.params.bodyParams : null) +" 结果=" + responseInfo.result);
            mData.responseInfo = responseInfo;
            mData.content = responseInfo.result;
            mData.isSucceed = true;
            // BaseBean is parsed only to check isLastest. If it is true, the model's stored
            // content replaces the reply. Otherwise the new body, and a code derived from it, are
            // stored in the model and saved through Cache.putRequestModel.
            BaseBean bean = New.parse(responseInfo.result, BaseBean.class);
            if (bean != null && bean.isLastest()) {
                // 最新
                mData.content = mData.getModel().getContent();
            } else {
                // 不是最新可以重新缓存
                mData.model.setContent(mData.content);
                mData.model.setMd5Code(com.android.yuu1.util.T.md5(mData.content));
                Cache.putRequestModel(mData.model);
            }
            if (listener != null) {
                // Both callbacks call performRequestFinished before onResponse, on success and on
                // failure alike.
                listener.performRequestFinished();
                listener.onResponse(mData);
            }
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            mData.errMsg = msg;
            mData.isSucceed = false;
            // Without the cache flag, content keeps its earlier value (null for a new
            // ResponseData) and isSucceed is false.
            if (mData.cache) {
                // 使用缓存
                mData.content = mData.getModel().getContent();
            }
            if (listener != null) {
                listener.performRequestFinished();
                listener.onResponse(mData);
            }
        }
    }
}

/*
 * getRequestModel looks up the stored model by its key, or makes a new one that holds the key, and
 * putRequestModel saves it back. The url is set on every lookup, whether the model was found or
 * new.
 */
package com.android.yuu1.util;

import com.android.yuu1.database.DatabaseHelper;
import com.android.yuu1.model.RequestModel;
import com.lidroid.xutils.http.RequestParams;

/**
 * The last reply to each request, kept in the database as a RequestModel whose key is the url
 * plus the query and body parameters in order (files left out).
 */
public class Cache {

    public static RequestModel getRequestModel(String url) {
        return getRequestModel(url, null);
    }

    public static RequestModel getRequestModel(String url, RequestParams params) {
        // Without params the key is the bare url. With params it is url|query|body, so the same
        // url with other params gets its own entry.
        String key = params == null ? url : url + "|" + params.getQueryStringParams() + "|" + params.bodyParams;
        RequestModel model = DatabaseHelper.findById(RequestModel.class, key);
        if (model == null) {
            model = new RequestModel();
            model.setUrlParams(key);
        }
        model.setUrl(url);
        return model;
    }

    public static void putRequestModel(RequestModel model) {
        DatabaseHelper.saveOrUpdate(model);
    }
}

/*
 * Plain record of one request, holding its url parameters, url, response content and an md5 code.
 * It is stored through xUtils with urlParams as its @Id key.
 */
package com.android.yuu1.model;

import com.lidroid.xutils.db.annotation.Id;

public class RequestModel {

    @Id
    private String urlParams;
    private String url;
    /**
     * content and md5Code start as non-null strings, so their getters never return null before a
     * setter runs.
     */
    private String content = "";
    private String md5Code = "";

    public String getUrlParams() {
        return urlParams;
    }

    public void setUrlParams(String urlParams) {
        this.urlParams = urlParams;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String mUrl) {
        url = mUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String mContent) {
        content = mContent;
    }

    public String getMd5Code() {
        return md5Code;
    }



    public void setMd5Code(String md5Code) {

        this.md5Code = md5Code;
    }

}

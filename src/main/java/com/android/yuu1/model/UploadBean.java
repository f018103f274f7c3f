/*
 * An upload reply; isSuccess is not narrowed here, so success alone does not guarantee a url.
 */
package com.android.yuu1.model;

/** Reply of an image upload: the url the image is kept at. */
public class UploadBean extends BaseBean {
    private static final long serialVersionUID = 2278925163905213407L;
    private String url;

    public String getUrl() {
        return url;
    }
}

/* Stand-in for xUtils 2's ResponseInfo: the decoded body (or the downloaded file) and the status. */
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {
    public final T result;
    public final int statusCode;

    public ResponseInfo(T result, int statusCode) {
        this.result = result;
        this.statusCode = statusCode;
    }
}

/*
 * Stand-in for xUtils 2's RequestParams: query-string and body parameters (repeats kept, in
 * order) and files, which make the body multipart.
 */
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestParams {
    /** The body's text parameters; read as a field by the project. */
    public List<NameValue> bodyParams;
    private List<NameValue> queryStringParams;
    private Map<String, File> fileParams;

    public void addBodyParameter(String name, String value) {
        if (bodyParams == null) {
            bodyParams = new ArrayList<NameValue>();
        }
        bodyParams.add(new NameValue(name, value));
    }

    public void addBodyParameter(String key, File file) {
        if (fileParams == null) {
            fileParams = new LinkedHashMap<String, File>();
        }
        fileParams.put(key, file);
    }

    public void addQueryStringParameter(String name, String value) {
        if (queryStringParams == null) {
            queryStringParams = new ArrayList<NameValue>();
        }
        queryStringParams.add(new NameValue(name, value));
    }

    public List<NameValue> getQueryStringParams() {
        return queryStringParams;
    }

    public Map<String, File> getFileParams() {
        return fileParams;
    }

    /** One parameter; prints as name=value. */
    public static class NameValue {
        private final String name;
        private final String value;

        public NameValue(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name + "=" + value;
        }
    }
}

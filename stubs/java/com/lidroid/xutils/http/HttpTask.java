/* Part of the xUtils 2 stand-in: the work behind one HttpHandler, run on a worker thread. */
package com.lidroid.xutils.http;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class HttpTask<T> implements Runnable {
    private static final int TIMEOUT = 15000;
    private static final String BOUNDARY = "----xutils-stand-in-boundary";

    private final CookieManager cookies;
    private final HttpRequest.HttpMethod method;
    private final String url;
    private final RequestParams params;
    private final File target;
    private final boolean autoResume;
    private final HttpHandler<T> handler;

    public HttpTask(CookieManager cookies, HttpRequest.HttpMethod method, String url, RequestParams params,
            File target, boolean autoResume, RequestCallBack<T> callBack) {
        this.cookies = cookies;
        this.method = method;
        this.url = url;
        this.params = params;
        this.target = target;
        this.autoResume = autoResume;
        this.handler = new HttpHandler<T>(callBack);
    }

    public static <T> HttpHandler<T> start(Executor executor, HttpTask<T> task) {
        executor.execute(task);
        return task.handler;
    }

    @Override
    public void run() {
        if (handler.isStopped()) {
            return;
        }
        handler.started();
        HttpURLConnection c = null;
        try {
            boolean post = method == HttpRequest.HttpMethod.POST;
            String full = withQuery(url, params, post);
            c = (HttpURLConnection) new URL(full).openConnection();
            handler.setConnection(c);
            c.setConnectTimeout(TIMEOUT);
            c.setReadTimeout(TIMEOUT);
            c.setInstanceFollowRedirects(true);
            URI uri = URI.create(full);
            for (Map.Entry<String, List<String>> e : cookies.get(uri, c.getRequestProperties()).entrySet()) {
                for (String v : e.getValue()) {
                    c.addRequestProperty(e.getKey(), v);
                }
            }
            long existing = 0;
            if (target != null && autoResume && target.isFile() && target.length() > 0) {
                existing = target.length();
                c.setRequestProperty("RANGE", "bytes=" + existing + "-");
            }
            if (post) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                writeBody(c);
            }
            int code = c.getResponseCode();
            cookies.put(uri, c.getHeaderFields());
            if (code == 416) {
                handler.failure(new HttpException("maybe the file has downloaded completely"),
                        "maybe the file has downloaded completely");
                return;
            }
            if (code >= 300) {
                String reason = c.getResponseMessage();
                handler.failure(new HttpException(reason), reason);
                return;
            }
            InputStream in = c.getInputStream();
            try {
                if (target != null) {
                    download(c, in, code == 206 ? existing : 0);
                } else {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    copy(in, out, 0, c.getContentLengthLong());
                    handler.success(new ResponseInfo<T>(cast(new String(out.toByteArray(), charset(c)))));
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            if (!handler.isStopped()) {
                handler.failure(new HttpException(e), e.getMessage());
            }
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private void download(HttpURLConnection c, InputStream in, long existing) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(target, existing > 0);
        try {
            long length = c.getContentLengthLong();
            copy(in, out, existing, length < 0 ? -1 : existing + length);
        } finally {
            out.close();
        }
        if (!handler.isStopped()) {
            handler.success(new ResponseInfo<T>(cast(target)));
        }
    }

    private void copy(InputStream in, OutputStream out, long done, long total) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        handler.loading(total, done, true);
        while (!handler.isStopped() && (n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            done += n;
            handler.loading(total, done, false);
        }
        handler.loading(total, done, true);
    }

    @SuppressWarnings("unchecked")
    private T cast(Object o) {
        return (T) o;
    }

    private static Charset charset(HttpURLConnection c) {
        String type = c.getContentType();
        if (type != null) {
            for (String part : type.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    try {
                        return Charset.forName(part.substring(8).replace("\"", ""));
                    } catch (RuntimeException ignored) {
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    private static String withQuery(String url, RequestParams params, boolean post) throws IOException {
        if (params == null) {
            return url;
        }
        StringBuilder query = new StringBuilder();
        append(query, params.getQueryStringParams());
        if (!post) {
            append(query, params.bodyParams);
        }
        if (query.length() == 0) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    private static void append(StringBuilder sb, List<RequestParams.NameValue> list) throws IOException {
        if (list == null) {
            return;
        }
        for (RequestParams.NameValue nv : list) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(nv.getName(), "UTF-8")).append('=');
            if (nv.getValue() != null) {
                sb.append(URLEncoder.encode(nv.getValue(), "UTF-8"));
            }
        }
    }

    private void writeBody(HttpURLConnection c) throws IOException {
        Map<String, File> files = params == null ? null : params.getFileParams();
        if (files == null || files.isEmpty()) {
            StringBuilder form = new StringBuilder();
            if (params != null) {
                append(form, params.bodyParams);
            }
            byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            c.setFixedLengthStreamingMode(body.length);
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
            return;
        }
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (params.bodyParams != null) {
            for (RequestParams.NameValue nv : params.bodyParams) {
                part(body, "Content-Disposition: form-data; name=\"" + nv.getName() + "\"\r\n"
                        + "Content-Type: text/plain; charset=UTF-8\r\n\r\n");
                body.write(String.valueOf(nv.getValue()).getBytes(StandardCharsets.UTF_8));
                body.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
        }
        for (Map.Entry<String, File> e : files.entrySet()) {
            part(body, "Content-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\""
                    + e.getValue().getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            InputStream in = new FileInputStream(e.getValue());
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        c.setFixedLengthStreamingMode(body.size());
        OutputStream out = c.getOutputStream();
        body.writeTo(out);
        out.close();
    }

    private static void part(ByteArrayOutputStream body, String headers) throws IOException {
        body.write(("--" + BOUNDARY + "\r\n" + headers).getBytes(StandardCharsets.UTF_8));
    }
}

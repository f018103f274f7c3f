/*
 * Stand-in for xUtils 2's BitmapUtils: loads an image from an http URL or a file path on a worker
 * thread, scaled down to the configured size, keeps it in a memory cache and sets it on the view
 * on the main thread unless the view has since been given another URL.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.core.BitmapSize;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapUtils {
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    private final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();
    private final LruCache<String, Bitmap> cache;
    private boolean memoryCacheEnabled = true;
    private BitmapSize maxSize = new BitmapSize(480, 800);

    /**
     * diskCachePath is ignored, so images live only in the memory cache and are fetched again once
     * evicted or after the process ends, where xUtils also caches them on disk at that path.
     */
    public BitmapUtils(Context context, String diskCachePath, int memoryCacheSize) {
        cache = new LruCache<String, Bitmap>(Math.max(memoryCacheSize, 1024 * 1024)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount());
            }
        };
    }

    public void configMemoryCacheEnabled(boolean enabled) {
        memoryCacheEnabled = enabled;
    }

    public void configDefaultBitmapMaxSize(BitmapSize size) {
        maxSize = size;
    }

    public void display(final ImageView view, final String uri) {
        if (view == null || uri == null || uri.length() == 0) {
            return;
        }
        Bitmap cached = memoryCacheEnabled ? cache.get(uri) : null;
        synchronized (pending) {
            pending.put(view, uri);
        }
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        POOL.execute(new Runnable() {
            public void run() {
                final Bitmap bitmap = load(uri);
                if (bitmap == null) {
                    return;
                }
                if (memoryCacheEnabled) {
                    cache.put(uri, bitmap);
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        synchronized (pending) {
                            if (!uri.equals(pending.get(view))) {
                                return;
                            }
                            pending.remove(view);
                        }
                        view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private Bitmap load(String uri) {
        try {
            InputStream in;
            HttpURLConnection c = null;
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                c = (HttpURLConnection) new URL(uri).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                in = c.getInputStream();
            } else {
                in = new FileInputStream(uri);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                if (c != null) {
                    c.disconnect();
                }
            }
            byte[] data = out.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= maxSize.getWidth()
                    && options.outHeight / (sample * 2) >= maxSize.getHeight()) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            return null;
        }
    }
}

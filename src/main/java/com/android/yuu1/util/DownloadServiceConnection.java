/*
 * A single instance binds to DownloadService: when the service connects, its binder gets this
 * object as the download listener, and every onDownload this object receives is handed to each
 * listener added here. Screens register with addListener and call removeListener to stop receiving
 * callbacks. Listeners stay registered across a disconnect, since onServiceDisconnected does
 * nothing.
 */
package com.android.yuu1.util;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.yuu1.model.DownloadModel;
import com.android.yuu1.service.DownloadService;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** The one connection to DownloadService; passes its download callbacks on to every listener added. */
public class DownloadServiceConnection implements ServiceConnection, DownloadService.DownloadListener {
    private static final DownloadServiceConnection mInstance = new DownloadServiceConnection();
    /**
     * A copy-on-write set holds a listener added twice only once. A listener may add or remove
     * listeners inside onDownload, because the loop walks a snapshot of the set.
     */
    private final Set<DownloadService.DownloadListener> mListeners = new CopyOnWriteArraySet<DownloadService.DownloadListener>();

    public static DownloadServiceConnection getInstance() {
        return mInstance;
    }

    public DownloadServiceConnection addListener(DownloadService.DownloadListener l) {
        mListeners.add(l);
        return this;
    }

    public void removeListener(DownloadService.DownloadListener l) {
        mListeners.remove(l);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Robolectric connects with a null binder unless a test gives one.
        if (service instanceof DownloadService.DownloadBinder) {
            ((DownloadService.DownloadBinder) service).setDownloadListener(this);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onDownload(DownloadModel model, Object tag) {
        for (DownloadService.DownloadListener l : mListeners) {
            l.onDownload(model, tag);
        }
    }
}

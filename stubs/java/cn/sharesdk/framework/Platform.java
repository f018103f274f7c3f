/*
 * Stand-in for ShareSDK's Platform. Authorizing and fetching the user report to the listener from
 * a worker thread, as the real service does; sharing records the parameters and reports on the
 * main thread.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Platform {
    public static final int SHARE_WEBPAGE = 4;
    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private final List<ShareParams> shared = new ArrayList<ShareParams>();
    private PlatformActionListener listener;

    public Platform(Context context, String name) {
        this.name = name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public boolean isValid() {
        synchronized (ShareSDK.class) {
            String[] account = ShareSDK.ACCOUNTS.get(name);
            return account != null && account[0].equals(db.getUserId());
        }
    }

    public void setPlatformActionListener(PlatformActionListener l) {
        listener = l;
    }

    /**
     * Ignored here; in ShareSDK this turns sign-in through the platform's own app off or on.
     */
    public void SSOSetting(boolean disable) {
    }

    public void authorize() {
        signIn(ACTION_AUTHORIZING);
    }

    /**
     * The account argument is ignored, so the result is always the account that setAccount stored,
     * where ShareSDK fetches the named user's details.
     */
    public void showUser(String account) {
        signIn(ACTION_USER_INFOR);
    }

    private void signIn(final int action) {
        final PlatformActionListener l = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] account;
                synchronized (ShareSDK.class) {
                    account = ShareSDK.ACCOUNTS.get(name);
                }
                if (l == null) {
                    return;
                }
                if (account == null) {
                    l.onError(Platform.this, action, new IllegalStateException(name + " client not available"));
                    return;
                }
                db.set(account[0], account[1], account[2]);
                HashMap<String, Object> res = new HashMap<String, Object>();
                res.put("nickname", account[1]);
                l.onComplete(Platform.this, action, res);
            }
        }).start();
    }

    public void share(final ShareParams params) {
        synchronized (shared) {
            shared.add(params);
        }
        final PlatformActionListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    l.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
                }
            });
        }
    }

    /** For tests: what was shared on this platform, oldest first. */
    public List<ShareParams> getShared() {
        synchronized (shared) {
            return new ArrayList<ShareParams>(shared);
        }
    }

    public static class ShareParams {
        private final HashMap<String, Object> values = new HashMap<String, Object>();

        /** For tests: a value that was set. */
        public Object get(String key) {
            return values.get(key);
        }

        public void setTitle(String title) {
            values.put("title", title);
        }

        public void setText(String text) {
            values.put("text", text);
        }

        public void setSiteUrl(String siteUrl) {
            values.put("siteUrl", siteUrl);
        }

        public void setSite(String site) {
            values.put("site", site);
        }

        public void setImageUrl(String imageUrl) {
            values.put("imageUrl", imageUrl);
        }

        public void setUrl(String url) {
            values.put("url", url);
        }

        public void setShareType(int shareType) {
            values.put("shareType", shareType);
        }
    }
}

/*
 * Stand-in for the JPush push service's API (a push server cannot be had here). It keeps the tags
 * set on it; a push arrives as the broadcasts whose action and extra names are below.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static final Set<String> TAGS = new LinkedHashSet<String>();

    public static void setDebugMode(boolean debug) {
    }

    /**
     * Does nothing here, while JPush's init starts its push service; here a push arrives only as
     * broadcasts sent by other code.
     */
    public static void init(Context context) {
    }

    /** Replaces the device's tags, as the push service does, and reports the result. */
    public static void setTags(Context context, Set<String> tags, TagAliasCallback callback) {
        synchronized (TAGS) {
            TAGS.clear();
            TAGS.addAll(tags);
        }
        if (callback != null) {
            // The callback runs at once on the caller's thread with code 0 and the set as given,
            // where JPush reports later from its own thread once its server answers.
            callback.gotResult(0, null, tags);
        }
    }

    /** The tags set last; for tests. */
    public static Set<String> getTags() {
        synchronized (TAGS) {
            return Collections.unmodifiableSet(new LinkedHashSet<String>(TAGS));
        }
    }
}

/*
 * Stand-in for ShareSDK's entry class (a sign-in and sharing service that cannot be had here).
 * It keeps one platform object per name and the accounts a test put in with setAccount; without
 * an account, authorizing fails as it does on a phone without the platform's client.
 */
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {
    private static final Map<String, Platform> PLATFORMS = new HashMap<String, Platform>();
    static final Map<String, String[]> ACCOUNTS = new HashMap<String, String[]>();

    /**
     * Does nothing here, while ShareSDK's initSDK reads its app key and platform settings.
     */
    public static void initSDK(android.content.Context context) {
    }

    public static synchronized Platform getPlatform(String name) {
        Platform platform = PLATFORMS.get(name);
        if (platform == null) {
            platform = new Platform(null, name);
            PLATFORMS.put(name, platform);
        }
        return platform;
    }

    /** For tests: the account that authorizing on the named platform yields; null removes it. */
    public static synchronized void setAccount(String platform, String userId, String userName, String token) {
        if (userId == null) {
            ACCOUNTS.remove(platform);
        } else {
            ACCOUNTS.put(platform, new String[] { userId, userName, token });
        }
    }
}

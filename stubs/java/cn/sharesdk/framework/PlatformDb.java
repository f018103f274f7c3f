/* Stand-in for ShareSDK's PlatformDb: the signed-in account of a platform. */
package cn.sharesdk.framework;

public class PlatformDb {
    private volatile String userId;
    private volatile String userName;
    private volatile String token;

    void set(String userId, String userName, String token) {
        this.userId = userId;
        this.userName = userName;
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getToken() {
        return token;
    }
}

/*
 * Models the home page's subscription entries, which reuse the banner entry's fields unchanged;
 * isSuccess also needs a non-empty list, so after a true result the first entry always exists.
 */
package com.android.yuu1.model;

import java.util.List;

/** 首页推荐订阅 */
public class SubscriptionBean extends BaseBean {
    private static final long serialVersionUID = -5360165325788624711L;
    private List<SubscriptionInfo> info;

    public List<SubscriptionInfo> getInfo() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        return super.isSuccess() && info != null && !info.isEmpty();
    }

    /** The same keys as a banner. */
    public static class SubscriptionInfo extends BannerBean.FocusPictureInfo {
        private static final long serialVersionUID = 3557913493591829475L;
    }
}

/*
 * Reply listing games by id, name and icon. It keeps the base isSuccess unchanged, so a missing or
 * empty list still counts as success and getInfo may return null.
 */
package com.android.yuu1.model;

import java.util.List;

/** Games offered on the guide screen. */
public class CollectBean extends BaseBean {
    private static final long serialVersionUID = -8297414781519658377L;
    private List<CollectInfo> info;

    public List<CollectInfo> getInfo() {
        return info;
    }

    public static class CollectInfo extends BaseInfo {
        private static final long serialVersionUID = 2542813290617937305L;
        private String id;
        private String name;
        private String icon;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getIcon() {
            return icon;
        }
    }
}

/*
 * Models the recommended-games list inside a game's detail, each entry an id, name and icon.
 */
package com.android.yuu1.model;

import com.android.yuu1.util.New;

import java.util.List;

/** 相关推荐, nested in a game's detail */
public class RecommandBean extends BaseBean {
    private static final long serialVersionUID = 7021599935286478419L;
    /**
     * Starts as an empty list, so while the field is not reassigned, getInfo and getList hand out
     * an empty list rather than null.
     */
    private List<RecommandInfo> info = New.list();

    public List<RecommandInfo> getInfo() {
        return info;
    }

    @Override
    public List getList() {
        return info;
    }

    public static class RecommandInfo extends BaseInfo {
        private static final long serialVersionUID = -3839839425440431862L;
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

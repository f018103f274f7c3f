/*
 * Circle list reply. Success needs a non-empty list, and getList gives the same list to shared
 * list code. Each GodInfo keeps the circle id and the game id apart, along with names, a member
 * count and a badge string.
 */
package com.android.yuu1.model;

import java.util.List;

/** 大神圈子 (game circles) */
public class GodBean extends BaseBean {
    private static final long serialVersionUID = -7780513936395669302L;
    private List<GodInfo> info;

    public List<GodInfo> getInfo() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        // An empty list counts as failure, like a failed base check.
        return super.isSuccess() && info != null && !info.isEmpty();
    }

    @Override
    public List getList() {
        return info;
    }

    public static class GodInfo extends BaseInfo {
        private static final long serialVersionUID = 1530843612009606547L;
        /** the circle id (qid) */
        private String id;
        /** the game id */
        private String gid;
        private String icon;
        private String qname;
        private String godname;
        /**
         * Kept as a string, as the reply gives it.
         */
        private String mcount;
        /** badge: "1", "2" or "3" */
        private String flag;

        public String getId() {
            return id;
        }

        public String getGid() {
            return gid;
        }

        public String getIcon() {
            return icon;
        }

        public String getQname() {
            return qname;
        }

        public String getGodname() {
            return godname;
        }

        public String getMcount() {
            return mcount;
        }

        public String getFlag() {
            return flag;
        }
    }
}

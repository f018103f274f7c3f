/*
 * Wraps a list of prizes: success needs the base check plus at least one entry, and getList
 * returns that same typed list. Each PrizeInfo holds an int category id, a string id, name,
 * subtitle, picture path and two count strings. That is the same set as PrizeDetailInfo without
 * the content text.
 */
package com.android.yuu1.model;

import java.util.List;

public class PrizeListBean extends BaseBean {
    private static final long serialVersionUID = -7530111567476372862L;
    /**
     * Has no initial value, so getInfo and getList return null until setInfo runs.
     */
    private List<PrizeInfo> info;

    public List<PrizeInfo> getInfo() {
        return info;
    }

    public void setInfo(List<PrizeInfo> info) {
        this.info = info;
    }

    @Override
    public List<PrizeInfo> getList() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        // The null test comes before size(), so a missing list fails the check instead of
        // throwing.
        return super.isSuccess() && info != null && info.size() > 0;
    }

    public static class PrizeInfo extends BaseInfo {
        private static final long serialVersionUID = 3728486412997018249L;
        /**
         * id : 1
         * gc_parentid : 2
         * name : 欢乐玩Q币礼包（100个Q币）
         * subtitle : 虚拟物品
         * app_pic : res/images/1422148848096612.png
         * account : 100
         * leacount : 10
         */

        private int gc_parentid;
        private String id;
        private String name;
        private String subtitle;
        private String app_pic;
        private String account;
        private String leacount;

        /**
         * An int here, while every other field of this class is a string; the sample value 2 is
         * read as a number.
         */
        public int getGc_parentid() {
            return gc_parentid;
        }

        public void setGc_parentid(int gc_parentid) {
            this.gc_parentid = gc_parentid;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public String getApp_pic() {
            return app_pic;
        }

        public void setApp_pic(String app_pic) {
            this.app_pic = app_pic;
        }

        /**
         * Both counts are strings, as in the sample values 100 and 10 above, so comparing them
         * needs parsing.
         */
        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public String getLeacount() {
            return leacount;
        }

        public void setLeacount(String leacount) {
            this.leacount = leacount;
        }
    }
}

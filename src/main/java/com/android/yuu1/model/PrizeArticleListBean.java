/*
 * The response nests two levels: the outer bean's info is a PrizeArticleBean, which is itself a
 * BaseBean whose own info is the list of prize articles. Only the nested bean overrides isSuccess
 * and getList, so the non-empty check and item access go through getInfo() on the outer object.
 * Each PrizeArticleInfo carries an id, name, subtitle, picture path and two count strings.
 */
package com.android.yuu1.model;

import java.util.List;

public class PrizeArticleListBean extends BaseBean {
    private static final long serialVersionUID = 134233626069430704L;
    /**
     * Has no initial value, so getInfo returns null until setInfo runs; check for that before
     * calling isSuccess or getList on the result.
     */
    private PrizeArticleBean info;

    public PrizeArticleBean getInfo() {
        return info;
    }

    public void setInfo(PrizeArticleBean info) {
        this.info = info;
    }

    /**
     * Extends BaseBean rather than BaseInfo, so this inner level carries the base bean's state as
     * well as the article list.
     */
    public static class PrizeArticleBean extends BaseBean {
        private static final long serialVersionUID = 1354802200318982220L;
        private List<PrizeArticleInfo> info;

        public List<PrizeArticleInfo> getInfo() {
            return info;
        }

        public void setInfo(List<PrizeArticleInfo> info) {
            this.info = info;
        }

        @Override
        public boolean isSuccess() {
            // Needs at least one article on top of the base check; the null test comes first so
            // size() is never called on null.
            return super.isSuccess() && info != null && info.size() > 0;
        }

        /**
         * Declares List<PrizeArticleInfo> as its return type, unlike the raw List overrides in
         * EventsBean and GameBean.
         */
        @Override
        public List<PrizeArticleInfo> getList() {
            return info;
        }
    }

    public static class PrizeArticleInfo extends BaseInfo {
        private static final long serialVersionUID = -3106452573136925420L;
        /**
         * id : 30
         * name : HTC 8X (C620e) 移动3G手机
         * subtitle : 无
         * app_pic : res/images/1422160829183868.png
         * account : 10
         * leacount : 1
         */

        private String id;
        private String name;
        private String subtitle;
        private String app_pic;
        /**
         * account and leacount are strings, as in the sample values 10 and 1 above, so comparing
         * them as numbers needs parsing first.
         */
        private String account;
        private String leacount;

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

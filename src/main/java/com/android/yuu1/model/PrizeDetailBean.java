/*
 * Holds the detail of one prize as a single object rather than a list, and overrides neither
 * isSuccess nor getList. PrizeDetailInfo has the same fields as PrizeListBean.PrizeInfo plus a
 * content text.
 */
package com.android.yuu1.model;

/**
 * 大转盘详情数据
 */
public class PrizeDetailBean extends BaseBean {
    private static final long serialVersionUID = -847757289054916617L;
    /**
     * Has no initial value, so getInfo returns null until setInfo runs.
     */
    private PrizeDetailInfo info;

    public PrizeDetailInfo getInfo() {
        return info;
    }

    public void setInfo(PrizeDetailInfo info) {
        this.info = info;
    }

    public static class PrizeDetailInfo extends BaseInfo {
        private static final long serialVersionUID = 8572427191647591600L;
        /**
         * id : 1
         * gc_parentid : 2
         * name : 欢乐玩Q币礼包（100个Q币）
         * subtitle : 虚拟物品
         * account : 100
         * leacount : 10
         * content : 欢乐玩Q币礼包（100个Q币）详情 ;欢乐玩Q币礼包（100个Q币）详情
         * app_pic : res/images/1422160829183868.png
         */

        private int gc_parentid;
        private String id;
        private String name;
        private String subtitle;
        private String account;
        private String leacount;
        private String content;
        private String app_pic;

        /**
         * gc_parentid is an int while id and the count fields are strings, so the sample values
         * come back as an int 2 but a string "1".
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

        /**
         * account and leacount are strings, as in the sample values 100 and 10 above, so any
         * numeric comparison between them needs parsing first.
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

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getApp_pic() {
            return app_pic;
        }

        public void setApp_pic(String app_pic) {
            this.app_pic = app_pic;
        }


    }
}

/*
 * Models the lucky-draw replies, which all share one entry type, LuckyInfo, read through plain
 * getters; which getters matter depends on the request that was made.
 */
package com.android.yuu1.model;

import java.util.List;

/** 抽奖: the prizes (img, name), today's draws (times) or the winners (username, task, pubdate). */
public class LuckyDrawBean extends BaseBean {
    private static final long serialVersionUID = -4233577096090658040L;
    private List<LuckyInfo> info;

    public List<LuckyInfo> getInfo() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        // Failure covers both a missing and an empty list, so after a true result getInfo().get(0)
        // always exists, and a reply with zero entries reads as failure.
        return super.isSuccess() && info != null && !info.isEmpty();
    }

    public static class LuckyInfo extends BaseInfo {
        private static final long serialVersionUID = 3937316398520006385L;
        private String img;
        private String name;
        /** free draws left, "0" or "1" */
        private String times;
        private String username;
        private String task;
        private String pubdate;

        public String getImg() {
            return img;
        }

        public String getName() {
            return name;
        }

        public String getTimes() {
            return times;
        }

        public String getUsername() {
            return username;
        }

        public String getTask() {
            return task;
        }

        public String getPubdate() {
            return pubdate;
        }
    }
}

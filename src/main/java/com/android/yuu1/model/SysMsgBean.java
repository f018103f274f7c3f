/*
 * Models the system message list, each entry with id, title, content and a millisecond timestamp;
 * isSuccess also needs a non-empty list, so an empty inbox reads as failure.
 */
package com.android.yuu1.model;

import java.util.List;

/** 系统消息 */
public class SysMsgBean extends BaseBean {
    private static final long serialVersionUID = 2450918036658413938L;
    private List<SysMsgInfo> info;

    public List<SysMsgInfo> getInfo() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        return super.isSuccess() && info != null && !info.isEmpty();
    }

    @Override
    public List getList() {
        return info;
    }

    public static class SysMsgInfo extends BaseInfo {
        private static final long serialVersionUID = -1125580346409770514L;
        private String id;
        private String title;
        private String content;
        /** in milliseconds */
        private long dateline;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public long getDateline() {
            return dateline;
        }
    }
}

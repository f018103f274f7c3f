/*
 * Wraps a list of comments, each with an id, content, time, avatar and nickname, all kept as
 * strings. Success needs the base check plus a non-empty list, and getList returns that same list.
 */
package com.android.yuu1.model;

import java.util.List;

public class ReplyFindCommentsBean extends BaseBean {
    private static final long serialVersionUID = -1515682549669256182L;
    /**
     * Has no initial value; getInfo and getList return null until setInfo runs.
     */
    private List<ReplyFindCommentsInfo> info;

    public List<ReplyFindCommentsInfo> getInfo() {
        return info;
    }

    public void setInfo(List<ReplyFindCommentsInfo> info) {
        this.info = info;
    }

    @Override
    public List getList() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        // An empty list fails even when the base check passes; the null test runs first so size()
        // is never called on null.
        return super.isSuccess() && info != null && info.size() > 0;
    }

    public static class ReplyFindCommentsInfo extends BaseInfo {
        private static final long serialVersionUID = -729656792129148480L;
        /**
         * 评论ID
         */
        private String id;
        /**
         * 评论内容
         */
        private String content;
        /**
         * 评论时间
         */
        private String pubdate;
        /**
         * 评论人头像
         */
        private String hpic;
        /**
         * 评论人昵称
         */
        private String username;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        /**
         * The time stays in whatever string form it was received in, and no parsing happens here.
         */
        public String getPubdate() {
            return pubdate;
        }

        public void setPubdate(String pubdate) {
            this.pubdate = pubdate;
        }

        public String getHpic() {
            return hpic;
        }

        public void setHpic(String hpic) {
            this.hpic = hpic;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }
    }
}

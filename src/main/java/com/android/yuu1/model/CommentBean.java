/*
 * Comment-list reply. Success needs a non-empty list, and getList exposes the same list to shared
 * list code through BaseBean. Setters on username, content, commentTime and good let the client
 * change these fields of an entry after parsing, while the other fields stay as the server sent
 * them.
 */
package com.android.yuu1.model;

import java.util.List;

/** 评论列表 (games give the author as nickname, events as username) */
public class CommentBean extends BaseBean {
    private static final long serialVersionUID = -3345170969925606470L;
    private List<CommendInfo> info;

    public List<CommendInfo> getInfo() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        // Both a null and an empty list count as failure, so callers can read getInfo safely after
        // a true result.
        return super.isSuccess() && info != null && !info.isEmpty();
    }

    @Override
    public List getList() {
        return info;
    }

    public static class CommendInfo extends BaseInfo {
        private static final long serialVersionUID = 6902137717581950839L;
        private String id;
        private String nickname;
        private String username;
        private String content;
        private String commentTime;
        private String pubdate;
        /** reply count */
        private String count;
        /** like count */
        private int good;
        /** the poster's device, brand-model */
        private String model;

        public String getId() {
            return id;
        }

        public String getNickname() {
            return nickname;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getCommentTime() {
            return commentTime;
        }

        public void setCommentTime(String commentTime) {
            this.commentTime = commentTime;
        }

        public String getPubdate() {
            return pubdate;
        }

        public String getCount() {
            return count;
        }

        public int getGood() {
            return good;
        }

        public void setGood(int good) {
            this.good = good;
        }

        public String getModel() {
            return model;
        }
    }
}

/*
 * Post list of one circle. Success needs a non-empty list, and getList gives the same list to
 * shared list code. Each post has an author, content, date, likes and a reply count. A post by the
 * owner also carries a link type and target id. qid and zan are settable, so the client can attach
 * the circle id and change the like count on an entry it already holds.
 */
package com.android.yuu1.model;

import java.util.List;

/** The posts of a circle. */
public class GodDetailBean extends BaseBean {
    private static final long serialVersionUID = 3390526707384915164L;
    private List<GodDetailInfo> info;

    public List<GodDetailInfo> getInfo() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        // A null or empty list counts as failure.
        return super.isSuccess() && info != null && !info.isEmpty();
    }

    @Override
    public List getList() {
        return info;
    }

    public static class GodDetailInfo extends BaseInfo {
        private static final long serialVersionUID = -5019217660853436107L;
        private String id;
        /** the circle id; set by the client before the post is handed to the reply screen */
        private String qid;
        private String img;
        private String username;
        private String content;
        private String pubdate;
        /** likes */
        private int zan;
        /** reply count */
        private String pls;
        /** "1" for a post by the circle owner */
        private String omega;
        /** link type (BaseBean.LINK_TO_*) of an owner's post */
        private String href;
        /** id of the link target */
        private String flag;

        public String getId() {
            return id;
        }

        public String getQid() {
            return qid;
        }

        /**
         * Not filled from the post list itself.
         */
        public void setQid(String qid) {
            this.qid = qid;
        }

        public String getImg() {
            return img;
        }

        public String getUsername() {
            return username;
        }

        public String getContent() {
            return content;
        }

        public String getPubdate() {
            return pubdate;
        }

        public int getZan() {
            return zan;
        }

        /**
         * Changes only the local count; nothing in this class sends it anywhere.
         */
        public void setZan(int zan) {
            this.zan = zan;
        }

        public String getPls() {
            return pls;
        }

        public String getOmega() {
            return omega;
        }

        public String getHref() {
            return href;
        }

        public String getFlag() {
            return flag;
        }
    }
}

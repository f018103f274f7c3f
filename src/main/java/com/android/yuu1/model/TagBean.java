/*
 * Wraps a list of tags, each with icon, name, banner, type and collection flag strings. Success
 * needs the base check plus at least one tag, and getList returns that same list. TagInfo turns
 * the type and issub strings into booleans through isGameType and isCollected.
 */
package com.android.yuu1.model;

import java.util.List;

public class TagBean extends BaseBean {

    private static final long serialVersionUID = -5602335459192494620L;
    /**
     * Has no initial value; getInfo and getList return null until setInfo runs.
     */
    private List<TagInfo> info;

    @Override
    public boolean isSuccess() {
        // The null test comes before size(), so a missing list fails the check instead of
        // throwing.
        return super.isSuccess() && info != null && info.size() > 0;
    }

    public List<TagInfo> getInfo() {
        return info;
    }

    @Override
    public List getList() {
        return info;
    }

    public void setInfo(List<TagInfo> info) {
        this.info = info;
    }

    public static class TagInfo extends BaseInfo {
        private static final long serialVersionUID = -4005353176779121869L;
        /**
         * id : 无用
         * name : 古风
         * banner : 旧的
         * pubdate : 无用
         * count : 无用
         * type : 0 =网页， 1=游戏
         * issub:1表示已经收藏
         */

        private String icon;
        private String id;
        private String name;
        private String banner;
        private String type;
        private String issub;
        private String pubdate;
        private String count;

        /**
         * Only the exact string "1" counts as a game, so "0", any other value and null give false.
         * It reads through getType(), and equals is called on the literal so a null type does not
         * throw.
         */
        public boolean isGameType() {
            return "1".equals(getType());
        }

        /**
         * Only the exact string "1" counts, so "0" and null give false; equals on the literal
         * keeps a null issub from throwing.
         */
        public boolean isCollected() {
            return "1".equals(issub);
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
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

        public String getBanner() {
            return banner;
        }

        public void setBanner(String banner) {
            this.banner = banner;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getIssub() {
            return issub;
        }

        public void setIssub(String issub) {
            this.issub = issub;
        }

        public String getPubdate() {
            return pubdate;
        }

        public void setPubdate(String pubdate) {
            this.pubdate = pubdate;
        }

        public String getCount() {
            return count;
        }

        public void setCount(String count) {
            this.count = count;
        }
    }

}

/*
 * Holds a two-level prize category tree: each top-level PrizeClassifyInfo has a name, an image and
 * a list of PrizeClassChildInfo. Success needs the base check plus a non-empty top-level list.
 * Child lists are not checked, so a top-level category can come with a null or empty child_info.
 */
package com.android.yuu1.model;

import java.util.List;

public class PrizeClassifyBean extends BaseBean {
    private static final long serialVersionUID = 353250082681732187L;
    /**
     * Has no initial value; getInfo and getList return null until setInfo runs.
     */
    private List<PrizeClassifyInfo> info;

    public List<PrizeClassifyInfo> getInfo() {
        return info;
    }

    public void setInfo(List<PrizeClassifyInfo> info) {
        this.info = info;
    }

    @Override
    public List<PrizeClassifyInfo> getList() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        // Only the top-level list is measured, so one category with no children still passes.
        return super.isSuccess() && info != null && info.size() > 0;
    }

    public static class PrizeClassifyInfo extends BaseInfo {
        private static final long serialVersionUID = -3592364687339001135L;
        /**
         * 大分类名称
         */
        private String gc_pname;
        /**
         * 大分类对应的图片
         */
        private String gc_ppic;
        /**
         * 二级分类
         */
        private List<PrizeClassChildInfo> child_info;

        public String getGc_pname() {
            return gc_pname;
        }

        public void setGc_pname(String gc_pname) {
            this.gc_pname = gc_pname;
        }

        public String getGc_ppic() {
            return gc_ppic;
        }

        public void setGc_ppic(String gc_ppic) {
            this.gc_ppic = gc_ppic;
        }

        /**
         * Returns the stored list as it is, which may be null; isSuccess never looks at it.
         */
        public List<PrizeClassChildInfo> getChild_info() {
            return child_info;
        }

        public void setChild_info(List<PrizeClassChildInfo> child_info) {
            this.child_info = child_info;
        }
    }

    /**
     * All four fields are strings, both ids included, unlike the int gc_parentid in
     * PrizeListBean.PrizeInfo and PrizeDetailBean.PrizeDetailInfo.
     */
    public static class PrizeClassChildInfo extends BaseInfo {
        private static final long serialVersionUID = 6213270477919033173L;
        /**
         * 二级ID
         */
        private String gc_parentid;
        /**
         * 二级分类对应ID
         */
        private String gc_id;
        /**
         * 分类名称
         */
        private String gc_name;
        /**
         * 对应的图片
         */
        private String pic;

        public String getGc_parentid() {
            return gc_parentid;
        }

        public void setGc_parentid(String gc_parentid) {
            this.gc_parentid = gc_parentid;
        }

        public String getGc_id() {
            return gc_id;
        }

        public void setGc_id(String gc_id) {
            this.gc_id = gc_id;
        }

        public String getGc_name() {
            return gc_name;
        }

        public void setGc_name(String gc_name) {
            this.gc_name = gc_name;
        }

        public String getPic() {
            return pic;
        }

        public void setPic(String pic) {
            this.pic = pic;
        }
    }
}

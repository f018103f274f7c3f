/*
 * Holds a list of games, each with display fields, a rating string and the data a download needs.
 * isSuccess adds a non-empty list to the base check, and getList returns the same list. GameInfo
 * turns escore into a half-scale score and passes it, with most of its other fields, to
 * DownloadModel.create when a download model is built.
 */
package com.android.yuu1.model;

import com.android.yuu1.util.New;

import java.util.List;

public class GameBean extends BaseBean {
    private static final long serialVersionUID = 1273439684610951804L;
    /**
     * Gets a New.list() value up front instead of the field default of null; setInfo can still
     * store null.
     */
    private List<GameInfo> info = New.list();

    public List<GameInfo> getInfo() {
        return info;
    }

    public void setInfo(List<GameInfo> info) {
        this.info = info;
    }

    @Override
    public boolean isSuccess() {
        // Reads as "non-null and non-empty". Because || short-circuits, isEmpty is never called on
        // a null list.
        return super.isSuccess() && !(info == null || info.isEmpty());
    }

    @Override
    public List getList() {
        return info;
    }

    /**
     * 游戏
     */
    public static class GameInfo extends BaseInfo {
        private static final long serialVersionUID = -843662556803748940L;
        private String id;
        /**
         * 名称
         */
        private String name;
        /**
         * 图标
         */
        private String icon;
        /**
         * 等级
         */
        private String escore;
        /**
         * 大小 MB为单位
         */
        private String size;
        /**
         * 简介
         */
        private String mdown;
        /**
         * 专题id
         */
        private String subid;
        /**
         * 类型 1为独代 2为渠道包 3为CPS
         */
        private String gtype;
        /**
         * 是否收藏 1已收藏 0 未收藏
         */
        private String issub;
        /**
         * ver and integral are passed unchanged into createDownloadModel.
         */
        private String ver;
        private String integral;
        /**
         * 独代启动地址
         */
        private String anddown;
        /**
         * Has accessors only and is not passed into createDownloadModel.
         */
        private int i_downt;

        public int getI_downt() {
            return i_downt;
        }

        public void setI_downt(int i_downt) {
            this.i_downt = i_downt;
        }

        public String getIntegral() {
            return integral;
        }

        public void setIntegral(String integral) {
            this.integral = integral;
        }

        public String getAnddown() {
            return anddown;
        }

        public void setAnddown(String anddown) {
            this.anddown = anddown;
        }

        /**
         * Only the exact string "1" counts as collected, so "0" and null both give false. equals
         * is called on the literal, so a null issub does not throw.
         */
        public boolean isCollect() {
            return "1".equals(issub);
        }

        /**
         * Halves the numeric escore, so "8" gives 4.0 and "7" gives 3.5. A missing or non-numeric
         * escore gives 0.
         */
        public float getScore() {
            float result = 0;
            try {
                // A missing (null) or non-numeric escore is caught, and on that path the result stays
                // at its starting 0.
                result = Float.valueOf(getEscore()) / 2f;
            } catch (NumberFormatException | NullPointerException e) {
            }
            return result;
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

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getEscore() {
            return escore;
        }

        public void setEscore(String escore) {
            this.escore = escore;
        }

        public String getSize() {
            return size;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public String getMdown() {
            return mdown;
        }

        public void setMdown(String mdown) {
            this.mdown = mdown;
        }

        public String getSubid() {
            return subid;
        }

        public void setSubid(String subid) {
            this.subid = subid;
        }

        public String getGtype() {
            return gtype;
        }

        public void setGtype(String gtype) {
            this.gtype = gtype;
        }

        public String getIssub() {
            return issub;
        }

        public void setIssub(String issub) {
            this.issub = issub;
        }

        public String getVer() {
            return ver;
        }

        public void setVer(String ver) {
            this.ver = ver;
        }

        /**
         * Arguments go to DownloadModel.create by position in this order: anddown, id, name, icon,
         * size, mdown, ver, score, integral. The score is getScore(), not escore, so an escore of
         * "9" arrives as 4.5. subid, gtype, issub and i_downt are not passed.
         */
        public DownloadModel createDownloadModel() {
            return DownloadModel.create(anddown, id, name, icon, size,
                    mdown, ver, getScore(), integral);
        }
    }
}

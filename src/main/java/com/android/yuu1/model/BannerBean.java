/*
 * Parsed reply carrying the banner list. isSuccess adds a rule to the base check: the list must
 * exist and be non-empty, so a reply with no banners counts as a failure. Each FocusPictureInfo
 * gives an image plus a link type and a target id.
 */
package com.android.yuu1.model;

import java.util.List;

/** 焦点图 (banners) */
public class BannerBean extends BaseBean {
    private static final long serialVersionUID = 4706712185472431605L;
    private List<FocusPictureInfo> info;

    public List<FocusPictureInfo> getInfo() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        // Short-circuits, so info is looked at only after the base check passes.
        return super.isSuccess() && info != null && !info.isEmpty();
    }

    public static class FocusPictureInfo extends BaseInfo {
        private static final long serialVersionUID = -2919512207911565335L;
        private String id;
        private String bimg;
        /** one of BaseBean.LINK_TO_* */
        private String linkto;
        /** id of the link target */
        private String lid;
        private String bname;

        public String getId() {
            return id;
        }

        public String getBimg() {
            return bimg;
        }

        public String getLinkto() {
            return linkto;
        }

        public String getLid() {
            return lid;
        }

        public String getBname() {
            return bname;
        }
    }
}

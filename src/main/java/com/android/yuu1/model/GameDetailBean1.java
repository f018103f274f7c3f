/*
 * Game detail reply: a list whose entries extend the game list entry with a banner, screenshots,
 * trial info, an intro and recommendations. Success needs a non-empty list. createDownloadModel
 * turns an entry into a DownloadModel from the inherited fields.
 */
package com.android.yuu1.model;

import java.util.List;

/** 游戏详情 */
public class GameDetailBean1 extends BaseBean {
    private static final long serialVersionUID = -2286906766287367790L;
    private List<GameDetailInfo> info;

    public List<GameDetailInfo> getInfo() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        // An empty list is a failure, so getInfo().get(0) can be read once this returns true.
        return super.isSuccess() && info != null && !info.isEmpty();
    }

    /** A game's list entry plus its detail. */
    public static class GameDetailInfo extends GameBean.GameInfo {
        private static final long serialVersionUID = 5391592659434006281L;
        private String banner;
        /** screenshots, comma separated */
        private String img;
        /** 试玩信息, null when none */
        private String swxx;
        /** 游戏简介 */
        private String gameinfo;
        /** games recommended with this one */
        private RecommandBean recommand;

        public String getBanner() {
            return banner;
        }

        public String getImg() {
            return img;
        }

        public String getSwxx() {
            return swxx;
        }

        public String getGameinfo() {
            return gameinfo;
        }

        public RecommandBean getRecommand() {
            return recommand;
        }

        /**
         * The id comes from the caller, not from the entry. The url comes from getAnddown and the
         * download count from getMdown, both inherited from GameBean.GameInfo.
         */
        public DownloadModel createDownloadModel(String id) {
            return DownloadModel.create(getAnddown(), id, getName(), getIcon(), getSize(),
                    getMdown(), getVer(), getScore(), getIntegral());
        }
    }
}

/*
 * Gift list reply. Success needs a non-empty list, and getList gives the same list to shared list
 * code. Each GiftBagInfo holds the gift's ids, names, icon, counts, cost, expiry, the button state
 * and, once claimed, the key. remain and btn_status are settable, so an entry can reflect a claim
 * or reservation without a new reply.
 */
package com.android.yuu1.model;

import java.util.List;

/** 礼包列表; GiftBagInfo is also the reply of the gift detail. */
public class GiftBagBean extends BaseBean {
    private static final long serialVersionUID = -6005317761474567416L;
    private List<GiftBagInfo> info;

    public List<GiftBagInfo> getInfo() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        // Both a null and an empty list count as failure.
        return super.isSuccess() && info != null && !info.isEmpty();
    }

    @Override
    public List getList() {
        return info;
    }

    public static class GiftBagInfo extends BaseInfo {
        private static final long serialVersionUID = 2816036484768215134L;
        private String id;
        private String giftid;
        private String name;
        private String giftname;
        private String gamename;
        private String icon;
        /**
         * Settable through setRemain, so the shown count can change locally.
         */
        private int remain;
        /** U币 needed to claim */
        private String consume;
        private String etime;
        /** 0/1 领取, 2/3 预约, 4 摇一摇, 6 已领取, 7 已预约 */
        private int btn_status;
        /** the CD key, null until claimed */
        private String number;
        private String remind;
        private String attenCount;
        private String content;
        private String howget;

        public String getId() {
            return id;
        }

        public String getGiftid() {
            return giftid;
        }

        public String getName() {
            return name;
        }

        public String getGiftname() {
            return giftname;
        }

        public String getGamename() {
            return gamename;
        }

        public String getIcon() {
            return icon;
        }

        public int getRemain() {
            return remain;
        }

        public void setRemain(int remain) {
            this.remain = remain;
        }

        public String getConsume() {
            return consume;
        }

        public String getEtime() {
            return etime;
        }

        public int getBtn_status() {
            return btn_status;
        }

        /**
         * The value set here is read back through getBtn_status using the codes listed on the
         * field.
         */
        public void setBtn_status(int btn_status) {
            this.btn_status = btn_status;
        }

        public String getNumber() {
            return number;
        }

        public String getRemind() {
            return remind;
        }

        public String getAttenCount() {
            return attenCount;
        }

        public String getContent() {
            return content;
        }

        public String getHowget() {
            return howget;
        }
    }
}

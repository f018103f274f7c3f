/*
 * Models a draw's reply around one LotteryInfo holding the prize id and the draws left; isSuccess
 * also demands that info object, so a caller that checks it first can read getInfo().getPid()
 * without a null check.
 */
package com.android.yuu1.model;

/** Reply of a draw. */
public class LotteryBean extends BaseBean {
    private static final long serialVersionUID = 1893003615960264917L;
    private LotteryInfo info;

    public LotteryInfo getInfo() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        return super.isSuccess() && info != null;
    }

    public static class LotteryInfo extends BaseInfo {
        private static final long serialVersionUID = -2766203521017733113L;
        /** the prize won, "10" to "17" for the wheel's slots 1 to 8 */
        private String pid;
        /** draws left */
        private String times;

        public String getPid() {
            return pid;
        }

        public String getTimes() {
            return times;
        }
    }
}

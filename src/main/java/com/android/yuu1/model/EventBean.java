/*
 * Reply listing the user's events. Success needs a non-empty list, and getList gives the same list
 * to shared list code. Each ImActivityInfo carries the event id, its names, a picture, an order
 * value and the number taking part, all as strings.
 */
package com.android.yuu1.model;

import com.android.yuu1.util.New;

import java.util.List;

/** 我的活动 */
public class EventBean extends BaseBean {
    private static final long serialVersionUID = 6236405245612367071L;
    /** Read even when the reply failed, so it starts non-null. */
    private List<ImActivityInfo> info = New.list();

    public List<ImActivityInfo> getInfo() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        // A non-null but empty list still counts as failure.
        return super.isSuccess() && info != null && !info.isEmpty();
    }

    @Override
    public List getList() {
        return info;
    }

    public static class ImActivityInfo extends BaseInfo {
        private static final long serialVersionUID = -7536604108584391120L;
        private String id;
        private String aname;
        private String shortname;
        private String apic;
        private String actorder;
        /** 参加人数 */
        private String total;

        public String getId() {
            return id;
        }

        public String getAname() {
            return aname;
        }

        public String getShortname() {
            return shortname;
        }

        public String getApic() {
            return apic;
        }

        public String getActorder() {
            return actorder;
        }

        public String getTotal() {
            return total;
        }
    }
}

/*
 * Reply to claiming or reserving a gift, holding a single info object rather than a list. The base
 * isSuccess is kept, so a failure is told apart by the base check while msg still carries the text
 * to show.
 */
package com.android.yuu1.model;

/** Reply of claiming or reserving a gift. */
public class GetGiftBean extends BaseBean {
    private static final long serialVersionUID = 5170863328016932952L;
    /** Read on failure too (its msg), so it starts non-null. */
    private GetGiftInfo info = new GetGiftInfo();

    public GetGiftInfo getInfo() {
        return info;
    }

    public static class GetGiftInfo extends BaseInfo {
        private static final long serialVersionUID = -4620191342290713207L;
        /** the CD key */
        private String number;
        private String etime;
        private String msg;

        public String getNumber() {
            return number;
        }

        public String getEtime() {
            return etime;
        }

        public String getMsg() {
            return msg;
        }
    }
}

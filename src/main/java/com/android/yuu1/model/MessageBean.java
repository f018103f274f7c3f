/*
 * Models a message list reply whose entries carry a type and a read flag; isSuccess is inherited
 * unchanged, unlike most replies here, so info can still be null when it returns true.
 */
package com.android.yuu1.model;

import java.util.List;

/** Messages as MessageAdapter shows them. */
public class MessageBean extends BaseBean {
    private static final long serialVersionUID = -664066017993812577L;
    private List<MessageInfo> info;

    public List<MessageInfo> getInfo() {
        return info;
    }

    public static class MessageInfo extends BaseInfo {
        private static final long serialVersionUID = 8211853622014012585L;
        /** "1" for a text-only message */
        private String type;
        private boolean read;

        public String getType() {
            return type;
        }

        public boolean isRead() {
            return read;
        }
    }
}

/*
 * Holds a list of winning entries, each pairing a prize string with the user records tied to it,
 * and returns that same list from both getInfo and the inherited getList hook. The success check
 * adds a requirement on top of the base check.
 */
package com.android.yuu1.model;

import java.util.List;

public class WinningListBean extends BaseBean {
    private static final long serialVersionUID = -7154854450898672954L;
    private List<WinningInfo> info;
    
    public static class WinningInfo extends BaseInfo {
        private static final long serialVersionUID = -8491280651233903810L;
        private String prize;
        private List<UserBean.UserInfo> userinfo;
       
        
        public String getPrize() {
            return prize;
        }

        public void setPrize(String prize) {
            this.prize = prize;
        }

        public List<UserBean.UserInfo> getUserinfo() {
            return userinfo;
        }
        
        public void setUserinfo(List<UserBean.UserInfo> userinfo) {
            this.userinfo = userinfo;
        }
        
    }

    public List<WinningInfo> getInfo() {
        return info;
    }


    public void setInfo(List<WinningInfo> info) {
        this.info = info;
    }
    
    @Override
    public List getList() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        // Success needs both the base check and a non-null, non-empty info list, so a response
        // with no entries counts as failed even when the base check passes.
        return super.isSuccess() && info != null && !info.isEmpty();
    }
    
}

/*
 * Carries a login or user-info reply: the base status plus one UserInfo holding profile, balance,
 * counters and shipping address. isSuccess needs that info, so getInfo is non-null after a true
 * result, while needBoundPhone reads a refusal from the state string instead. UserInfo has setters
 * for every field so screens can patch the cached copy after a change goes through, as
 * ReceiptInfoActivity does with the address before User.putUserBean stores it.
 */
package com.android.yuu1.model;

/** Login and user info reply; kept whole in the preferences when the user logs in automatically. */
public class UserBean extends BaseBean {
    /**
     * Fixed, so a bean serialized by this class keeps deserializing after compatible changes to
     * its fields.
     */
    private static final long serialVersionUID = -1497411917689306311L;
    /** The state of a login refused until a phone is bound. */
    private static final String STATE_BIND_PHONE = "bindphone";
    private UserInfo info;
    /** Client side only, not sent by the server. */
    private boolean autoLogin;

    public UserInfo getInfo() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        // A successful base status without an info object still counts as failure;
        // RegisterActivity checks this before it looks at needBoundPhone.
        return super.isSuccess() && info != null;
    }

    public boolean needBoundPhone() {
        // The constant is compared first, so a null state yields false instead of throwing.
        return STATE_BIND_PHONE.equals(getState());
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    /**
     * Every field is a string except account, and nothing here validates or converts the values.
     */
    public static class UserInfo extends BaseInfo {
        private static final long serialVersionUID = 4398052066512640923L;
        private String uid;
        private String username;
        private String nickname;
        private String avatar;
        /** U币 */
        private int account;
        /** 兑奖密码, empty when not set */
        private String goods_pwd;
        private String mygame;
        private String mygift;
        private String mygoods;
        private String myhd;
        /** unread messages */
        private String mymsg;
        private String phone;
        /** "disabled" once signed in today */
        private String signin;
        /**
         * These four fields form the shipping address that ReceiptInfoActivity pre-fills its
         * inputs from and writes back after a successful save.
         */
        private String address;
        private String rname;
        private String city;
        private String province;

        public String getUid() {
            return uid;
        }

        /**
         * Setters change only this object; ReceiptInfoActivity follows its setter calls with
         * User.putUserBean so that the edit is stored too.
         */
        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public int getAccount() {
            return account;
        }

        public void setAccount(int account) {
            this.account = account;
        }

        public String getGoods_pwd() {
            return goods_pwd;
        }

        public void setGoods_pwd(String goods_pwd) {
            this.goods_pwd = goods_pwd;
        }

        public String getMygame() {
            return mygame;
        }

        public void setMygame(String mygame) {
            this.mygame = mygame;
        }

        public String getMygift() {
            return mygift;
        }

        public void setMygift(String mygift) {
            this.mygift = mygift;
        }

        public String getMygoods() {
            return mygoods;
        }

        public void setMygoods(String mygoods) {
            this.mygoods = mygoods;
        }

        public String getMyhd() {
            return myhd;
        }

        public void setMyhd(String myhd) {
            this.myhd = myhd;
        }

        public String getMymsg() {
            return mymsg;
        }

        public void setMymsg(String mymsg) {
            this.mymsg = mymsg;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getSignin() {
            return signin;
        }

        public void setSignin(String signin) {
            this.signin = signin;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getRname() {
            return rname;
        }

        public void setRname(String rname) {
            this.rname = rname;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getProvince() {
            return province;
        }

        public void setProvince(String province) {
            this.province = province;
        }
    }
}

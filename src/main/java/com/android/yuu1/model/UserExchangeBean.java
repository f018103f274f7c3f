/*
 * Models the reply carrying the user's saved delivery address: recipient name, province, city,
 * street address, tel and qq, all read-only strings. isSuccess also needs the info object, so
 * getInfo is non-null after a true result.
 */
package com.android.yuu1.model;

/** The user's delivery address for prizes. */
public class UserExchangeBean extends BaseBean {
    private static final long serialVersionUID = 3300917216870213402L;
    private UserExchangeInfo info;

    public UserExchangeInfo getInfo() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        return super.isSuccess() && info != null;
    }

    public static class UserExchangeInfo extends BaseInfo {
        private static final long serialVersionUID = -6176232658862447566L;
        /** the recipient's name */
        private String username;
        private String province;
        private String city;
        private String address;
        /**
         * tel and qq are kept as strings and are not validated here.
         */
        private String tel;
        private String qq;

        public String getUsername() {
            return username;
        }

        public String getProvince() {
            return province;
        }

        public String getCity() {
            return city;
        }

        public String getAddress() {
            return address;
        }

        public String getTel() {
            return tel;
        }

        public String getQq() {
            return qq;
        }
    }
}

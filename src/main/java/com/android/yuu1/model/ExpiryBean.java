/*
 * Wraps a list of expiring items, each with a name, a long timestamp and a verification flag.
 * Success needs the base check plus a non-empty list, and getList returns that same list.
 */
package com.android.yuu1.model;

import java.util.List;

public class ExpiryBean extends BaseBean {
    private static final long serialVersionUID = -7743880287835684374L;
    /**
     * Has no initial value, so getInfo and getList return null until setInfo runs; isSuccess tests
     * for null before calling isEmpty.
     */
    private List<ExpiryInfo> info;

    /**
     * With a list of one item this passes whenever the base check does; with an empty list it
     * fails even if the base check passes.
     */
    public boolean isSuccess() {
        return super.isSuccess() && info != null && !info.isEmpty();
    }

    public List<ExpiryInfo> getInfo() {
        return info;
    }

    public void setInfo(List<ExpiryInfo> info) {
        this.info = info;
    }

    @Override
    public List getList() {
        return info;
    }

    public static class ExpiryInfo extends BaseInfo {
        private static final long serialVersionUID = -4290774082815692489L;
        /**
         * 物品名字
         */
        private String goods_name;
        /**
         * 过期时间戳
         */
        private long createtime;
        /**
         * 未使用还是已经使用；null，未使用；1，已使用
         */
        private String is_verify;

        public String getGoods_name() {
            return goods_name;
        }

        public void setGoods_name(String goods_name) {
            this.goods_name = goods_name;
        }

        public long getCreatetime() {
            return createtime;
        }

        public void setCreatetime(long createtime) {
            this.createtime = createtime;
        }

        public String getIs_verify() {
            return is_verify;
        }

        public void setIs_verify(String is_verify) {
            this.is_verify = is_verify;
        }

    }

}

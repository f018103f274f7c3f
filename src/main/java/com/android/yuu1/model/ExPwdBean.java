/*
 * Reply holding only the phone number tied to the password; success is decided by BaseBean
 * unchanged.
 */
package com.android.yuu1.model;

/** The phone bound to the 兑奖密码, empty when none is. */
public class ExPwdBean extends BaseBean {
    private static final long serialVersionUID = -6627806384000361458L;
    private String tel;

    public String getTel() {
        return tel;
    }
}

/*
 * tp=userinfo, the exchange password and the user's exchanges: op show_goodspwd (uid: the bound
 * phone), getPhoneCode (phone: an SMS code, the phone kept in the session), goods_pwd (uid, old_pwd
 * when one is set, pwd, pwd2, code sent to the bound phone or else the session's), mygoods (uid, paged).
 */
package apiserver;

import com.google.gson.JsonObject;

import java.util.List;

class UserinfoExchangeModule implements Module {
    @Override
    public JsonObject handle(ApiRequest r, State s) {
        switch (r.op()) {
            case "show_goodspwd": {
                JsonObject u = s.user(r.get("uid"));
                if (u == null) {
                    return Reply.fail("用户不存在");
                }
                JsonObject o = new JsonObject();
                o.addProperty("tel", State.str(u, "phone"));
                return Reply.info(o);
            }
            case "getPhoneCode": {
                String phone = r.get("phone", "");
                if (!phone.matches("1\\d{10}")) {
                    return Reply.fail("请输入正确的手机号码");
                }
                r.session().put("code_phone", phone);
                s.sendSms(phone);
                return Reply.ok("验证码已发送");
            }
            case "goods_pwd":
                return setPwd(r, s);
            case "mygoods": {
                List<JsonObject> rows = s.where("exchanges", "uid", r.get("uid", ""));
                rows.sort((a, b) -> State.num(b, "createtime") - State.num(a, "createtime"));
                return Reply.page(r, rows, e -> {
                    JsonObject o = Reply.pick(e, "is_verify");
                    JsonObject p = s.find("prizes", "id", State.str(e, "prizeid"));
                    o.addProperty("goods_name", p == null ? "" : State.str(p, "name"));
                    o.addProperty("createtime", State.num(e, "createtime") * 1000L);
                    return o;
                });
            }
            default:
                return null;
        }
    }

    private static JsonObject setPwd(ApiRequest r, State s) {
        synchronized (s) {
            JsonObject u = s.user(r.get("uid"));
            if (u == null) {
                return Reply.fail("用户不存在");
            }
            String old = State.str(u, "goods_pwd");
            String pwd = r.get("pwd", "");
            if (!old.isEmpty() && !old.equals(r.get("old_pwd"))) {
                return Reply.fail("原兑奖密码错误");
            }
            if (pwd.length() < 4 || !pwd.equals(r.get("pwd2"))) {
                return Reply.fail(pwd.length() < 4 ? "兑奖密码至少为4位" : "两次密码不一致");
            }
            String phone = State.str(u, "phone");
            if (!s.checkSms(phone.isEmpty() ? r.session().get("code_phone") : phone, r.get("code"))) {
                return Reply.fail("验证码错误");
            }
            u.addProperty("goods_pwd", pwd);
            return Reply.ok("兑奖密码设置成功");
        }
    }
}

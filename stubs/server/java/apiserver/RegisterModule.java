/*
 * tp=register: op register (a new account; its phone must then be verified, so the reply is
 * "bindphone" like a login without a phone), getPhoneCode (a code to the phone, kept in the
 * client's session) and verPhoneCode (the code binds that phone to the session's account and
 * logs it in; tp=login op logbind does the same).
 */
package apiserver;

import com.google.gson.JsonObject;

class RegisterModule implements Module {
    @Override
    public JsonObject handle(ApiRequest r, State s) {
        switch (r.op()) {
        case "register":
            String name = r.get("username", "").trim();
            if (name.isEmpty() || r.get("pwd", "").isEmpty()) {
                return Reply.fail("用户名和密码不能为空");
            }
            if (s.find("users", "username", name) != null) {
                return Reply.fail("该用户名已被注册");
            }
            JsonObject user = new JsonObject();
            user.addProperty("uid", s.nextUid());
            user.addProperty("username", name);
            user.addProperty("password", r.get("pwd"));
            user.addProperty("nickname", name);
            user.addProperty("account", 0);
            user.addProperty("phone", "");
            user.addProperty("avatar", "");
            user.addProperty("goods_pwd", "");
            s.table("users").add(user);
            JsonObject o = s.loginReply(r, user);
            o.addProperty("msg", "注册成功,请验证手机号");
            return o;
        case "getPhoneCode":
            String phone = r.get("phone", "");
            if (!phone.matches("\\d{11}")) {
                return Reply.fail("手机号码格式不正确");
            }
            s.sendSms(phone);
            r.session().put("phone", phone);
            return Reply.ok("验证码已发送");
        case "verPhoneCode":
            return bindPhone(r, s);
        default:
            return null;
        }
    }

    /** Binds the phone the session's code went to onto the session's account, then logs it in. */
    static JsonObject bindPhone(ApiRequest r, State s) {
        JsonObject user = s.user(r.session().get("bind_uid"));
        if (user == null) {
            return Reply.fail("请先登录");
        }
        String phone = r.session().get("phone");
        if (!s.checkSms(phone, r.get("code"))) {
            return Reply.fail("验证码错误");
        }
        user.addProperty("phone", phone);
        r.session().remove("bind_uid");
        return s.loginReply(r, user);
    }
}

/*
 * tp=login: op login (type 1: username and pwd; type 2: a QQ identity markId/token/nickname, the
 * account made on its first visit). A user without a bound phone must bind one first: the reply's
 * state is then "bindphone" and the client's PHPSESSID session remembers whom to bind; op logbind
 * (`code` sent to the phone by tp=register op getPhoneCode) binds it and logs in.
 */
package apiserver;

import com.google.gson.JsonObject;

class LoginModule implements Module {
    @Override
    public JsonObject handle(ApiRequest r, State s) {
        if ("logbind".equals(r.op())) {
            return RegisterModule.bindPhone(r, s);
        }
        if (!"login".equals(r.op())) {
            return null;
        }
        JsonObject user;
        if ("2".equals(r.get("type"))) {
            String markId = r.get("markId", "");
            if (markId.isEmpty()) {
                return Reply.fail("授权信息不完整");
            }
            user = s.find("users", "qq_openid", markId);
            if (user == null) {
                user = new JsonObject();
                user.addProperty("uid", s.nextUid());
                user.addProperty("username", "qq_" + markId);
                user.addProperty("password", "");
                user.addProperty("nickname", r.get("nickname", ""));
                user.addProperty("account", 0);
                user.addProperty("phone", "");
                user.addProperty("qq_openid", markId);
                s.table("users").add(user);
            }
        } else {
            user = s.find("users", "username", r.get("username", ""));
            if (user == null || !State.str(user, "password").equals(r.get("pwd"))) {
                return Reply.fail("用户名或密码错误");
            }
        }
        return s.loginReply(r, user);
    }
}

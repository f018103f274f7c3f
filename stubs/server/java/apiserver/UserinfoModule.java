/* tp=userinfo ops info (the user's card: UserBean) and headpic (the avatar URL saved on the profile). */
package apiserver;

import com.google.gson.JsonObject;

class UserinfoModule implements Module {
    @Override
    public JsonObject handle(ApiRequest r, State s) {
        if (!"info".equals(r.op()) && !"headpic".equals(r.op())) {
            return null;
        }
        JsonObject user = s.user(r.get("uid"));
        if (user == null) {
            return Reply.fail("用户不存在");
        }
        if ("info".equals(r.op())) {
            return Reply.info(s.userInfo(user));
        }
        String url = r.get("url", "");
        if (url.isEmpty()) {
            return Reply.fail("头像地址为空");
        }
        user.addProperty("avatar", url);
        return Reply.ok("修改成功");
    }
}

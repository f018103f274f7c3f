/*
 * tp=goods, the prize exchange: op goodlist (hot 0 newest first, 1 the hot prizes), goodsclass (the
 * two-level category tree), typelist (a sub-category's prizes, gc_id, order account|leacount,
 * paged, nested in info), detail (id), get_profile (uid: the delivery form's defaults), tijiao
 * (the exchange: password, stock and U-coins checked, then recorded as awaiting review).
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class GoodsModule implements Module {
    @Override
    public JsonObject handle(ApiRequest r, State s) {
        switch (r.op()) {
            case "goodlist": {
                List<JsonObject> rows = "1".equals(r.get("hot")) ? s.where("prizes", "hot", "1")
                        : new ArrayList<JsonObject>(s.table("prizes"));
                rows.sort(Comparator.comparingInt((JsonObject p) -> State.num(p, "id")).reversed());
                return Reply.list(rows, p -> prize(s, p));
            }
            case "goodsclass": {
                JsonArray tree = new JsonArray();
                for (JsonObject c : s.where("prize_categories", "gc_parentid", "0")) {
                    JsonObject top = new JsonObject();
                    top.addProperty("gc_pname", State.str(c, "gc_name"));
                    top.addProperty("gc_ppic", State.str(c, "pic"));
                    JsonArray children = new JsonArray();
                    for (JsonObject ch : s.where("prize_categories", "gc_parentid", State.str(c, "gc_id"))) {
                        children.add(Reply.pick(ch, "gc_id", "gc_parentid", "gc_name", "pic"));
                    }
                    top.add("child_info", children);
                    tree.add(top);
                }
                return Reply.info(tree);
            }
            case "typelist": {
                List<JsonObject> rows = s.where("prizes", "gc_id", r.get("gc_id", ""));
                String order = r.get("order", "");
                rows.sort("account".equals(order) ? Comparator.comparingInt(p -> State.num(p, "account"))
                        : "leacount".equals(order) ? Comparator.comparingInt((JsonObject p) -> State.num(p, "leacount")).reversed()
                        : Comparator.comparingInt((JsonObject p) -> State.num(p, "id")).reversed());
                return Reply.info(Reply.page(r, rows, p -> prize(s, p)));
            }
            case "detail": {
                JsonObject p = s.find("prizes", "id", r.get("id", ""));
                return p == null ? Reply.fail("奖品不存在") : Reply.info(prize(s, p));
            }
            case "get_profile": {
                JsonObject u = s.user(r.get("uid"));
                if (u == null) {
                    return Reply.fail("用户不存在");
                }
                JsonObject o = Reply.pick(u, "province", "city", "address", "qq");
                o.addProperty("username", State.str(u, "rname"));
                o.addProperty("tel", State.str(u, "phone"));
                return Reply.info(o);
            }
            case "tijiao":
                return exchange(r, s);
            default:
                return null;
        }
    }

    /** A prize as the beans read it; gc_parentid is its category's parent (1 virtual). */
    private static JsonObject prize(State s, JsonObject p) {
        JsonObject o = Reply.pick(p, "id", "name", "subtitle", "app_pic", "account", "leacount", "content");
        JsonObject c = s.find("prize_categories", "gc_id", State.str(p, "gc_id"));
        o.addProperty("gc_parentid", c == null ? 0 : State.num(c, "gc_parentid"));
        return o;
    }

    private static JsonObject exchange(ApiRequest r, State s) {
        synchronized (s) {
            JsonObject u = s.user(r.get("uid"));
            JsonObject p = s.find("prizes", "id", r.get("id", ""));
            if (u == null || p == null) {
                return Reply.fail(u == null ? "用户不存在" : "奖品不存在");
            }
            if (State.str(u, "goods_pwd").isEmpty() || !State.str(u, "goods_pwd").equals(r.get("pwd"))) {
                return Reply.fail("兑奖密码错误");
            }
            int price = State.num(p, "account");
            if (State.num(p, "leacount") <= 0) {
                return Reply.fail("奖品已经兑换完了！");
            }
            if (State.num(u, "account") < price) {
                return Reply.fail("您的U币余额不足");
            }
            p.addProperty("leacount", String.valueOf(State.num(p, "leacount") - 1));
            UserinfoCoinsModule.addCoins(s, u, "兑换《" + State.str(p, "name") + "》", -price, System.currentTimeMillis() / 1000);
            JsonObject e = new JsonObject();
            e.addProperty("id", s.nextId("exchanges"));
            e.addProperty("uid", State.str(u, "uid"));
            e.addProperty("prizeid", State.str(p, "id"));
            e.addProperty("createtime", System.currentTimeMillis() / 1000);
            e.addProperty("is_verify", "0");
            for (String k : new String[] {"tel", "rname", "province", "city", "address", "qq"}) {
                e.addProperty(k, r.get(k, ""));
            }
            s.table("exchanges").add(e);
            return Reply.ok("兑换成功，请等待审核");
        }
    }
}

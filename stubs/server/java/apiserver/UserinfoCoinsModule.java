/*
 * tp=userinfo ops myub (the user's U-coin history, newest first), mymsg (the user's system
 * messages, newest first; a page read marks its messages read) and myadderss (sic: saves the
 * shipping address). Table ub_logs: uid, task, account (signed amount), createtime (seconds).
 */
package apiserver;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

class UserinfoCoinsModule implements Module {
    @Override
    public JsonObject handle(ApiRequest r, State s) {
        JsonObject user = s.user(r.get("uid"));
        switch (r.op()) {
            case "myub":
                if (user == null) {
                    return Reply.fail("请先登录");
                }
                return Reply.page(r, newest(s.where("ub_logs", "uid", r.get("uid")), "createtime"), l -> {
                    JsonObject o = Reply.pick(l, "task", "account");
                    o.addProperty("createtime", State.num(l, "createtime") * 1000L);
                    return o;
                });
            case "mymsg":
                if (user == null) {
                    return Reply.fail("请先登录");
                }
                return Reply.page(r, newest(s.where("messages", "uid", r.get("uid")), "dateline"), m -> {
                    m.addProperty("read", "1");
                    JsonObject o = Reply.pick(m, "id", "title", "content");
                    o.addProperty("dateline", State.num(m, "dateline") * 1000L);
                    return o;
                });
            case "myadderss":
                if (user == null) {
                    return Reply.fail("请先登录");
                }
                String[] fields = {"rname", "province", "city", "address"};
                for (String k : fields) {
                    if (r.get(k, "").trim().isEmpty()) {
                        return Reply.fail("请填写完整的收货信息");
                    }
                }
                for (String k : fields) {
                    user.addProperty(k, r.get(k).trim());
                }
                return Reply.ok("保存成功");
            default:
                return null;
        }
    }

    /** The rows, newest first by the time field. */
    static List<JsonObject> newest(List<JsonObject> rows, String time) {
        rows.sort(Comparator.comparingInt((JsonObject o) -> State.num(o, time)).reversed());
        return rows;
    }

    /** Changes the user's balance by amount and writes the history row (for any module that pays or charges). */
    static void addCoins(State s, JsonObject user, String task, int amount, long seconds) {
        if (amount == 0) {
            return;
        }
        user.addProperty("account", State.num(user, "account") + amount);
        JsonObject l = new JsonObject();
        l.addProperty("id", s.nextId("ub_logs"));
        l.addProperty("uid", State.str(user, "uid"));
        l.addProperty("task", task);
        l.addProperty("account", String.valueOf(amount));
        l.addProperty("createtime", seconds);
        s.table("ub_logs").add(l);
    }
}

/*
 * tp=actinfo, the events (table "events"; a user's sign-up or vote is a row of "event_joins", the
 * sign-up form's fields are "event_fields", the vote's options "event_options", then
 * "event_comments" and "event_winners"). An event with isopen "1" is over and its draw open.
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

class ActinfoModule implements Module {
    @Override
    public JsonObject handle(ApiRequest r, State s) {
        String uid = r.get("uid");
        String actid = r.get("actid", "");
        JsonObject ev = s.find("events", "id", actid);
        List<JsonObject> rows = new ArrayList<JsonObject>();
        switch (r.op()) {
            case "actlist":
                return Reply.page(r, s.table("events"), e -> event(s, e, null));
            case "uactlist":
            case "myact":
                if (s.user(uid) == null) {
                    return Reply.fail("请先登录");
                }
                // newact: not joined yet; coming: joined and not over; myact: every joined one
                String info = r.op().equals("myact") ? "myact" : r.get("info", "");
                for (JsonObject e : s.table("events")) {
                    boolean joined = joined(s, e, uid);
                    if (info.equals("newact") ? !joined : joined && (info.equals("myact") || !over(e))) {
                        rows.add(e);
                    }
                }
                return Reply.page(r, rows, e -> event(s, e, uid));
            case "actcon": {
                if (ev == null) {
                    return Reply.fail("活动不存在");
                }
                JsonObject o = Reply.list(Collections.singletonList(ev), e -> event(s, e, uid));
                o.add("tpinfo", Reply.list(s.where("event_options", "actid", actid), t -> {
                    JsonObject v = Reply.pick(t, "id", "tpmc", "tppic");
                    v.addProperty("count", String.valueOf(s.where("event_joins", "tpid", State.str(t, "id")).size()));
                    return v;
                }).get("info"));
                return o;
            }
            case "relact": {
                // the next event by actorder; after the last, the first
                rows.addAll(s.table("events"));
                rows.sort(Comparator.comparingInt(e -> State.num(e, "actorder")));
                JsonObject next = rows.stream().filter(e -> State.num(e, "actorder") > r.getInt("actorder", 0))
                        .findFirst().orElse(rows.get(0));
                return Reply.list(Collections.singletonList(next), e -> event(s, e, null));
            }
            case "comment": {
                for (JsonObject c : s.where("event_comments", "actid", actid)) {
                    rows.add(0, c);
                }
                Function<JsonObject, JsonObject> map = c -> {
                    JsonObject o = Reply.pick(c, "id", "content", "pubdate", "model");
                    o.addProperty("username", State.str(s.user(State.str(c, "uid")), "nickname"));
                    o.addProperty("commentTime", State.str(c, "pubdate"));
                    return o;
                };
                return "one".equals(r.get("attr")) ? Reply.list(rows.subList(0, Math.min(1, rows.size())), map)
                        : Reply.page(r, rows, map);
            }
            case "wcomment": {
                String content = r.get("content", "").trim();
                if (s.user(uid) == null || ev == null || content.isEmpty()) {
                    return Reply.fail(content.isEmpty() ? "评论内容不能为空" : "评论失败");
                }
                JsonObject c = new JsonObject();
                c.addProperty("id", s.nextId("event_comments"));
                c.addProperty("actid", actid);
                c.addProperty("uid", uid);
                c.addProperty("content", content);
                c.addProperty("pubdate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()));
                c.addProperty("model", r.get("model", ""));
                s.table("event_comments").add(c);
                return Reply.ok("评论成功");
            }
            case "campaign":
            case "subact":
            case "vote": {
                if (!State.checkKey(uid, r.get("code")) || s.user(uid) == null || ev == null) {
                    return Reply.fail("参加失败，请重新登录后再试");
                }
                if (joined(s, ev, uid)) {
                    return Reply.fail("您已经参加过该活动了");
                }
                if (over(ev)) {
                    return Reply.fail("活动已过期，看看其他活动吧！");
                }
                if (r.op().equals("campaign")) {
                    return Reply.list(s.where("event_fields", "actid", actid),
                            f -> Reply.pick(f, "actid", "zdmc", "zdlx", "svalue"));
                }
                JsonObject j = new JsonObject();
                j.addProperty("uid", uid);
                j.addProperty("actid", actid);
                j.addProperty("pubdate", State.today());
                if (r.op().equals("vote")) {
                    JsonObject t = s.find("event_options", "id", r.get("tpid", ""));
                    if (t == null || !State.str(t, "actid").equals(actid)) {
                        return Reply.fail("投票失败");
                    }
                    j.addProperty("tpid", State.str(t, "id"));
                } else {
                    j.addProperty("content", r.get("content", ""));
                    j.addProperty("urls", r.get("urls", ""));
                }
                s.table("event_joins").add(j);
                return Reply.ok(r.op().equals("vote") ? "投票成功" : "报名成功");
            }
            case "winner": {
                // each prize with its winners, in the order of the table
                Map<String, JsonObject> prizes = new LinkedHashMap<String, JsonObject>();
                for (JsonObject w : s.where("event_winners", "actid", actid)) {
                    prizes.computeIfAbsent(State.str(w, "prize"), k -> {
                        JsonObject o = new JsonObject();
                        o.addProperty("prize", k);
                        o.add("userinfo", new JsonArray());
                        return o;
                    }).getAsJsonArray("userinfo")
                            .add(Reply.pick(s.user(State.str(w, "uid")), "uid", "nickname", "avatar"));
                }
                return prizes.isEmpty() ? Reply.fail("暂无中奖名单")
                        : Reply.list(new ArrayList<JsonObject>(prizes.values()), o -> o);
            }
            default:
                return null;
        }
    }

    private static boolean over(JsonObject e) {
        return State.str(e, "isopen").equals("1");
    }

    /** Whether the uid has signed up for (or voted in) the event. */
    private static boolean joined(State s, JsonObject e, String uid) {
        return s.where("event_joins", "actid", State.str(e, "id")).stream()
                .anyMatch(j -> State.str(j, "uid").equals(uid));
    }

    /** An event as EventsBean.EventsInfo reads it; isact and state as they are for the uid. */
    private static JsonObject event(State s, JsonObject e, String uid) {
        JsonObject o = Reply.pick(e, "id", "aname", "shortname", "apic", "hotpic", "actorder", "bname", "content",
                "cyfs", "aetime", "expimg", "glid", "flag", "agtype", "href", "isimg", "isopen", "inp");
        boolean joined = uid != null && joined(s, e, uid);
        o.addProperty("usinginp", State.str(e, "usinginp").equals("1") ? "1" : "0");
        o.addProperty("total", s.where("event_joins", "actid", State.str(e, "id")).size());
        o.addProperty("isact", joined ? "1" : "0");
        o.addProperty("state", over(e) ? "已结束" : State.str(e, "astime").compareTo(State.today()) > 0 ? "未开始"
                : joined ? "已参加" : "未参加");
        return o;
    }
}

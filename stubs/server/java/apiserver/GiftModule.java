/*
 * tp=gift (and tp=andv4/attention, the GET form of op attention): the gift codes. Table "gifts"
 * holds each gift and its unclaimed `codes` (the stock); a gift with stime after today can only be
 * reserved, one with rock "1" is shaken for. "gift_claims" (uid, giftid, number) and
 * "gift_attentions" (uid, giftid) hold what each user claimed and reserved.
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

class GiftModule implements Module {
    @Override
    public JsonObject handle(ApiRequest r, State s) {
        String uid = r.get("uid", "");
        switch (r.op()) {
            case "virlist": {
                List<JsonObject> gifts = s.where("gifts", "gifttype", r.get("gifttype", "1"));
                if (r.get("gameid") != null) {
                    gifts.removeIf(g -> !State.str(g, "gid").equals(r.get("gameid")));
                }
                return Reply.page(r, gifts, g -> row(s, g, uid));
            }
            case "detail": {
                JsonObject g = s.find("gifts", "id", r.get("giftid", ""));
                if (g == null) {
                    return Reply.fail("礼包不存在");
                }
                JsonObject o = row(s, g, uid);
                o.addProperty("giftname", State.str(g, "name"));
                JsonObject game = s.find("games", "id", State.str(g, "gid"));
                o.addProperty("gamename", game == null ? "" : State.str(game, "name"));
                o.add("content", g.get("content"));
                o.add("howget", g.get("howget"));
                return Reply.info(o);
            }
            case "getgift":
            case "rock":
                return claim(s, uid, r.get("giftid", ""), r.get("code"));
            case "attention": {
                JsonObject g = s.find("gifts", "id", r.get("giftid", ""));
                if (s.user(uid) == null || g == null) {
                    return Reply.fail("预约失败");
                }
                if (attention(s, uid, State.str(g, "id")) != null) {
                    return Reply.fail("你已经预约该礼包");
                }
                JsonObject a = new JsonObject();
                a.addProperty("uid", uid);
                a.addProperty("giftid", State.str(g, "id"));
                s.table("gift_attentions").add(a);
                return Reply.ok("预约成功");
            }
            case "myvir_gift": {
                List<JsonObject> claims = s.where("gift_claims", "uid", uid);
                Collections.reverse(claims);
                return Reply.page(r, claims, c -> {
                    JsonObject o = Reply.pick(s.find("gifts", "id", State.str(c, "giftid")),
                            "name", "icon", "etime", "consume");
                    o.add("giftid", c.get("giftid"));
                    o.add("number", c.get("number"));
                    return o;
                });
            }
            case "attened": {
                List<JsonObject> rows = s.where("gift_attentions", "uid", uid);
                Collections.reverse(rows);
                return Reply.page(r, rows, a -> {
                    JsonObject o = Reply.pick(s.find("gifts", "id", State.str(a, "giftid")), "name", "icon");
                    o.add("giftid", a.get("giftid"));
                    o.addProperty("attenCount", String.valueOf(s.where("gift_attentions", "giftid", a.get("giftid").getAsString()).size()));
                    return o;
                });
            }
            default:
                return null;
        }
    }

    /** A gift as GiftBagInfo reads it, btn_status and number for the user. */
    private static JsonObject row(State s, JsonObject g, String uid) {
        JsonObject o = Reply.pick(g, "id", "name", "icon", "consume", "etime");
        o.addProperty("remain", g.getAsJsonArray("codes").size());
        JsonObject claim = claimOf(s, uid, State.str(g, "id"));
        int status;
        if (claim != null) {
            status = 6;
            o.add("number", claim.get("number"));
        } else if (State.str(g, "stime").compareTo(State.today()) > 0) {
            status = attention(s, uid, State.str(g, "id")) != null ? 7 : 3;
            o.addProperty("remind", "开抢时间：" + State.str(g, "stime"));
        } else {
            status = "1".equals(State.str(g, "rock")) ? 4 : 1;
        }
        o.addProperty("btn_status", status);
        return o;
    }

    /** Gives the user a code of the gift for its U-coins; the reply's info holds it (or msg on failure). */
    private static JsonObject claim(State s, String uid, String giftid, String code) {
        JsonObject user = s.user(uid);
        JsonObject g = s.find("gifts", "id", giftid);
        String refusal = user == null || !State.checkKey(uid, code) ? "验证失败，请重新登录"
                : g == null ? "礼包不存在"
                : claimOf(s, uid, giftid) != null ? "你已经领取过该礼包"
                : g.getAsJsonArray("codes").size() == 0 ? "礼包已被领完"
                : State.num(user, "account") < State.num(g, "consume") ? "U币余额不足" : null;
        if (refusal != null) {
            JsonObject o = Reply.fail(refusal);
            JsonObject info = new JsonObject();
            info.addProperty("msg", refusal);
            o.add("info", info);
            return o;
        }
        JsonArray codes = g.getAsJsonArray("codes");
        String number = codes.remove(0).getAsString();
        UserinfoCoinsModule.addCoins(s, user, "领取《" + State.str(g, "name") + "》", -State.num(g, "consume"),
                System.currentTimeMillis() / 1000);
        JsonObject c = new JsonObject();
        c.addProperty("uid", uid);
        c.addProperty("giftid", giftid);
        c.addProperty("number", number);
        c.addProperty("pubdate", State.today());
        s.table("gift_claims").add(c);
        JsonObject info = Reply.pick(g, "etime");
        info.addProperty("number", number);
        JsonObject o = Reply.info(info);
        o.addProperty("msg", "领取成功");
        return o;
    }

    private static JsonObject claimOf(State s, String uid, String giftid) {
        return first(s.where("gift_claims", "uid", uid), giftid);
    }

    private static JsonObject attention(State s, String uid, String giftid) {
        return first(s.where("gift_attentions", "uid", uid), giftid);
    }

    private static JsonObject first(List<JsonObject> rows, String giftid) {
        for (JsonObject row : rows) {
            if (State.str(row, "giftid").equals(giftid)) {
                return row;
            }
        }
        return null;
    }
}

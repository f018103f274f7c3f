/*
 * tp=lottery, the lucky draw: op lotpic (the eight prizes, slot order = pid 10..17), lotinfo (the
 * latest winners), todaytimes (uid: free draws left today, one a day), setprize (uid, code: the free
 * draw, else 50 U-coins; the prize drawn by weight, its ub U-coins credited), insTel (uid,
 * telphone: the contact for the user's latest prize that needs one). Table lottery_wins.
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

class LotteryModule implements Module {
    static final int PRICE = 50;
    private final Random random = new Random();

    @Override
    public JsonObject handle(ApiRequest r, State s) {
        synchronized (s) {
            switch (r.op()) {
                case "lotpic":
                    return Reply.list(s.table("lottery_prizes"), p -> Reply.pick(p, "pid", "img", "name"));
                case "lotinfo": {
                    List<JsonObject> wins = new ArrayList<JsonObject>(s.table("lottery_wins"));
                    Collections.reverse(wins);
                    // a slot with neither U-coins nor a prize to claim (谢谢参与) is no win
                    wins.removeIf(w -> State.num(prize(s, w), "ub") == 0 && !"1".equals(State.str(prize(s, w), "contact")));
                    return Reply.list(wins.subList(0, Math.min(10, wins.size())), w -> {
                        JsonObject o = Reply.pick(w, "pubdate");
                        JsonObject u = s.user(State.str(w, "uid"));
                        o.addProperty("username", u == null ? "" : State.str(u, "nickname"));
                        o.addProperty("task", State.str(prize(s, w), "name"));
                        return o;
                    });
                }
                case "todaytimes": {
                    JsonObject o = new JsonObject();
                    o.addProperty("times", String.valueOf(freeLeft(s, r.get("uid"))));
                    JsonArray a = new JsonArray();
                    a.add(o);
                    return Reply.info(a);
                }
                case "setprize":
                    return draw(r, s);
                case "insTel": {
                    String tel = r.get("telphone", "");
                    if (!tel.matches("1\\d{10}")) {
                        return Reply.fail("请输入正确的手机号码");
                    }
                    List<JsonObject> wins = s.where("lottery_wins", "uid", r.get("uid", ""));
                    for (int i = wins.size() - 1; i >= 0; i--) {
                        JsonObject w = wins.get(i);
                        if ("1".equals(State.str(prize(s, w), "contact")) && State.str(w, "tel").isEmpty()) {
                            w.addProperty("tel", tel);
                            return Reply.ok("提交成功");
                        }
                    }
                    return Reply.fail("没有待领取的奖品");
                }
                default:
                    return null;
            }
        }
    }

    private JsonObject draw(ApiRequest r, State s) {
        String uid = r.get("uid");
        JsonObject u = s.user(uid);
        if (u == null || !State.checkKey(uid, r.get("code"))) {
            return Reply.fail("校验失败");
        }
        boolean free = freeLeft(s, uid) > 0;
        if (!free && State.num(u, "account") < PRICE) {
            return Reply.fail("您的U币余额不足");
        }
        List<JsonObject> prizes = s.table("lottery_prizes");
        int total = 0;
        for (JsonObject p : prizes) {
            total += State.num(p, "weight");
        }
        int n = random.nextInt(Math.max(1, total));
        JsonObject prize = prizes.get(0);
        for (JsonObject p : prizes) {
            prize = p;
            if ((n -= State.num(p, "weight")) < 0) {
                break;
            }
        }
        if (!free) {
            UserinfoCoinsModule.addCoins(s, u, "幸运抽奖", -PRICE, System.currentTimeMillis() / 1000);
        }
        if (State.num(prize, "ub") > 0) {
            UserinfoCoinsModule.addCoins(s, u, "幸运抽奖中奖", State.num(prize, "ub"), System.currentTimeMillis() / 1000);
        }
        JsonObject w = new JsonObject();
        w.addProperty("uid", uid);
        w.addProperty("pid", State.str(prize, "pid"));
        w.addProperty("pubdate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        w.addProperty("free", free ? "1" : "0");
        w.addProperty("tel", "");
        s.table("lottery_wins").add(w);
        JsonObject o = new JsonObject();
        o.addProperty("pid", State.str(prize, "pid"));
        o.addProperty("times", String.valueOf(freeLeft(s, uid)));
        return Reply.info(o);
    }

    /** Free draws left today: one, unless a free draw was made today. */
    private static int freeLeft(State s, String uid) {
        for (JsonObject w : s.where("lottery_wins", "uid", uid)) {
            if ("1".equals(State.str(w, "free")) && State.str(w, "pubdate").startsWith(State.today())) {
                return 0;
            }
        }
        return 1;
    }

    private static JsonObject prize(State s, JsonObject win) {
        JsonObject p = s.find("lottery_prizes", "pid", State.str(win, "pid"));
        return p == null ? new JsonObject() : p;
    }
}

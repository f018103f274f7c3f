/*
 * tp=signin: daily check-in by the server's date. ops extrastatus (today's state, the server's time
 * in seconds, the check-ins left to the next streak bonus this month and that bonus), signindata
 * (the user's check-ins, newest first) and checkin (once a day: the day's credit, plus the bonus
 * when the streak reaches signin_rule.days, paid into the balance with a history row).
 */
package apiserver;

import com.google.gson.JsonObject;

import java.time.LocalDate;

class SigninModule implements Module {
    @Override
    public JsonObject handle(ApiRequest r, State s) {
        String uid = r.get("uid");
        JsonObject user = s.user(uid);
        JsonObject rule = s.object("signin_rule");
        long now = System.currentTimeMillis() / 1000;
        switch (r.op()) {
            case "extrastatus": {
                if (user == null) {
                    return Reply.fail("请先登录");
                }
                JsonObject info = new JsonObject();
                info.addProperty("signin", checkedToday(s, uid) ? "disabled" : "enabled");
                info.addProperty("time", String.valueOf(now));
                int days = State.num(rule, "days");
                info.addProperty("lea_signinday", String.valueOf(days - streak(s, uid) % days));
                info.addProperty("credit", State.str(rule, "bonus"));
                return Reply.info(info);
            }
            case "signindata":
                if (user == null) {
                    return Reply.fail("请先登录");
                }
                return Reply.page(r, UserinfoCoinsModule.newest(s.where("checkins", "uid", uid), "checktime"), c -> {
                    JsonObject o = Reply.pick(c, "credit");
                    o.addProperty("checktime", String.valueOf(State.num(c, "checktime") * 1000L));
                    return o;
                });
            case "checkin": {
                if (user == null) {
                    return Reply.fail("请先登录");
                }
                if (checkedToday(s, uid)) {
                    return Reply.fail("您今天已经签到过了，明天再来吧");
                }
                int add = State.num(rule, "credit");
                if ((streak(s, uid) + 1) % State.num(rule, "days") == 0) {
                    add += State.num(rule, "bonus");
                }
                JsonObject c = new JsonObject();
                c.addProperty("id", s.nextId("checkins"));
                c.addProperty("uid", uid);
                c.addProperty("date", State.today());
                c.addProperty("checktime", now);
                c.addProperty("credit", String.valueOf(add));
                s.table("checkins").add(c);
                UserinfoCoinsModule.addCoins(s, user, "每日签到", add, now);
                JsonObject o = Reply.ok("签到成功");
                o.addProperty("addscore", String.valueOf(add));
                return o;
            }
            default:
                return null;
        }
    }

    private static boolean checkedToday(State s, String uid) {
        return has(s, uid, LocalDate.parse(State.today()));
    }

    private static boolean has(State s, String uid, LocalDate day) {
        for (JsonObject c : s.where("checkins", "uid", uid)) {
            if (State.str(c, "date").equals(day.toString())) {
                return true;
            }
        }
        return false;
    }

    /** Days in a row checked in this month, up to today (or yesterday while today is not yet). */
    private static int streak(State s, String uid) {
        LocalDate today = LocalDate.parse(State.today());
        LocalDate day = has(s, uid, today) ? today : today.minusDays(1);
        int n = 0;
        while (day.getMonth() == today.getMonth() && has(s, uid, day)) {
            n++;
            day = day.minusDays(1);
        }
        return n;
    }
}

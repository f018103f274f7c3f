/*
 * tp=install, for a user whose `code` is T.addKey(uid): op down (gameid) records the download;
 * a second one of the same game on the same day is refused, since it earns no more U-coins.
 * op installed (gameid) gives the game's integral in U-coins once per user and game, for a game
 * downloaded before (tables "downloads": uid, gameid, date; "installs": uid, gameid).
 */
package apiserver;

import com.google.gson.JsonObject;

class InstallModule implements Module {
    @Override
    public JsonObject handle(ApiRequest r, State s) {
        if (!r.op().equals("down") && !r.op().equals("installed")) {
            return null;
        }
        String uid = r.get("uid");
        JsonObject user = s.user(uid);
        if (user == null || !State.checkKey(uid, r.get("code"))) {
            return Reply.fail("校验失败，请重新登录");
        }
        JsonObject game = s.find("games", "id", r.get("gameid", ""));
        if (game == null) {
            return Reply.fail("游戏不存在");
        }
        String gid = State.str(game, "id");
        JsonObject row = new JsonObject();
        row.addProperty("uid", uid);
        row.addProperty("gameid", gid);
        if (r.op().equals("down")) {
            if (has(s, "downloads", uid, gid, State.today())) {
                return Reply.fail("今天已经下载过" + State.str(game, "name") + "，继续下载不再获得U币");
            }
            row.addProperty("date", State.today());
            s.table("downloads").add(row);
            return Reply.ok("");
        }
        if (!has(s, "downloads", uid, gid, null)) {
            return Reply.fail("没有该游戏的下载记录");
        }
        if (has(s, "installs", uid, gid, null)) {
            return Reply.fail("已领取过该游戏的安装奖励");
        }
        s.table("installs").add(row);
        int integral = State.num(game, "integral");
        UserinfoCoinsModule.addCoins(s, user, "安装游戏《" + State.str(game, "name") + "》", integral, System.currentTimeMillis() / 1000);
        return Reply.ok("安装" + State.str(game, "name") + "，获得" + integral + "U币");
    }

    /** Whether the table has a row of the user and game (on that date, unless null). */
    private static boolean has(State s, String table, String uid, String gid, String date) {
        for (JsonObject d : s.where(table, "uid", uid)) {
            if (State.str(d, "gameid").equals(gid) && (date == null || State.str(d, "date").equals(date))) {
                return true;
            }
        }
        return false;
    }
}

/*
 * tp=comment, game comments (table "comments"; pid "0" for a comment, else the comment replied
 * to): op list (id = game, newest first, paged), op good (id: one more like), op wcomment (id =
 * game, uid, content, model), op detail (id: the comment, then its replies oldest first), op
 * replay (pid, uid, content, model).
 */
package apiserver;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

class CommentModule implements Module {
    @Override
    public JsonObject handle(ApiRequest r, State s) {
        switch (r.op()) {
            case "list": {
                List<JsonObject> rows = replies(s, "0");
                rows.removeIf(c -> !State.str(c, "gid").equals(r.get("id", "")));
                rows.sort(Comparator.comparingInt(c -> -State.num(c, "id")));
                return Reply.page(r, rows, c -> info(s, c));
            }
            case "good": {
                JsonObject c = s.find("comments", "id", r.get("id", ""));
                if (c == null) {
                    return Reply.fail("评论不存在");
                }
                c.addProperty("good", State.num(c, "good") + 1);
                return Reply.ok("点赞成功");
            }
            case "detail": {
                JsonObject c = s.find("comments", "id", r.get("id", ""));
                if (c == null) {
                    return Reply.fail("评论不存在");
                }
                List<JsonObject> rows = replies(s, State.str(c, "id"));
                rows.sort(Comparator.comparingInt(x -> State.num(x, "id")));
                rows.add(0, c);
                return Reply.list(rows, x -> info(s, x));
            }
            case "wcomment":
            case "replay": {
                boolean reply = r.op().equals("replay");
                JsonObject parent = reply ? s.find("comments", "id", r.get("pid", "")) : null;
                String gid = reply ? (parent == null ? "" : State.str(parent, "gid")) : r.get("id", "");
                String content = r.get("content", "").trim();
                if (s.user(r.get("uid")) == null) {
                    return Reply.fail("请先登录");
                }
                if (s.find("games", "id", gid) == null) {
                    return Reply.fail(reply ? "评论不存在" : "游戏不存在");
                }
                if (content.isEmpty()) {
                    return Reply.fail("内容不能为空");
                }
                JsonObject c = new JsonObject();
                c.addProperty("id", s.nextId("comments"));
                c.addProperty("gid", gid);
                c.addProperty("uid", r.get("uid"));
                c.addProperty("content", content);
                c.addProperty("pubdate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                c.addProperty("good", 0);
                c.addProperty("model", r.get("model", ""));
                c.addProperty("pid", reply ? State.str(parent, "id") : "0");
                s.table("comments").add(c);
                return Reply.ok(reply ? "回复成功" : "发布成功");
            }
            default:
                return null;
        }
    }

    private static List<JsonObject> replies(State s, String pid) {
        return s.where("comments", "pid", pid);
    }

    /** A comment as CommentBean.CommendInfo reads it. */
    private static JsonObject info(State s, JsonObject c) {
        JsonObject o = Reply.pick(c, "id", "content", "good", "model");
        JsonObject user = s.user(State.str(c, "uid"));
        o.addProperty("nickname", user == null ? "" : State.str(user, "nickname"));
        o.addProperty("commentTime", State.str(c, "pubdate"));
        o.addProperty("count", String.valueOf(replies(s, State.str(c, "id")).size()));
        return o;
    }
}

/*
 * tp=quan, the circles: qinfo (paged list), oneinfo (qid), checkquan/addquan (membership, table
 * "circle_members"), collect (push-tag subscription, table "circle_tags"), con (a circle's posts,
 * paged, newest first; omega=1 the owner's only), zan (a like counts once per user, table
 * "post_likes"), setp (a member's new post with optional img; with pid a reply to that post) and
 * reply (a post's replies, paged, newest first).
 */
package apiserver;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

class QuanModule implements Module {
    @Override
    public JsonObject handle(ApiRequest r, State s) {
        String uid = r.get("uid");
        switch (r.op()) {
            case "qinfo":
                return Reply.page(r, s.table("circles"), c -> circle(c, s));
            case "oneinfo": {
                JsonObject c = s.find("circles", "id", r.get("qid", ""));
                return c == null ? Reply.fail("圈子不存在") : Reply.list(Collections.singletonList(c), x -> circle(x, s));
            }
            case "checkquan":
                if (s.user(uid) == null) {
                    return Reply.fail("请先登录");
                }
                return Reply.ok(member(s, r.get("qid", ""), uid) ? "1" : "0");
            case "addquan": {
                String qid = r.get("qid", "");
                if (s.user(uid) == null || s.find("circles", "id", qid) == null) {
                    return Reply.fail("加入失败");
                }
                if (member(s, qid, uid)) {
                    return Reply.fail("您已加入该圈子");
                }
                JsonObject m = new JsonObject();
                m.addProperty("qid", qid);
                m.addProperty("uid", uid);
                s.table("circle_members").add(m);
                return Reply.ok("加入成功");
            }
            case "collect": {
                if (s.user(uid) == null || r.get("cname", "").isEmpty()) {
                    return Reply.fail("订阅失败");
                }
                JsonObject t = new JsonObject();
                t.addProperty("uid", uid);
                t.addProperty("cname", r.get("cname"));
                t.addProperty("ctype", r.get("ctype", ""));
                s.table("circle_tags").add(t);
                return Reply.ok("订阅成功");
            }
            case "con": {
                List<JsonObject> posts = s.where("posts", "qid", r.get("qid", ""));
                if ("1".equals(r.get("omega"))) {
                    posts.removeIf(p -> !State.str(p, "omega").equals("1"));
                }
                Collections.reverse(posts);
                return Reply.page(r, posts, p -> post(p, s));
            }
            case "zan": {
                JsonObject p = s.find("posts", "id", r.get("tid", ""));
                if (s.user(uid) == null || p == null) {
                    return Reply.fail("点赞失败");
                }
                for (JsonObject l : s.where("post_likes", "tid", State.str(p, "id"))) {
                    if (State.str(l, "uid").equals(uid)) {
                        return Reply.fail("您已经赞过了");
                    }
                }
                JsonObject l = new JsonObject();
                l.addProperty("tid", State.str(p, "id"));
                l.addProperty("uid", uid);
                s.table("post_likes").add(l);
                p.addProperty("zan", State.num(p, "zan") + 1);
                return Reply.ok("点赞成功");
            }
            case "setp":
                return setp(r, s, uid);
            case "reply": {
                List<JsonObject> replies = s.where("post_replies", "tid", r.get("id", ""));
                Collections.reverse(replies);
                return Reply.page(r, replies, x -> {
                    JsonObject o = Reply.pick(x, "id", "content", "pubdate");
                    JsonObject u = s.user(State.str(x, "uid"));
                    o.addProperty("username", u == null ? "" : State.str(u, "nickname"));
                    o.addProperty("hpic", u == null ? "" : State.str(u, "avatar"));
                    return o;
                });
            }
            default:
                return null;
        }
    }

    private static JsonObject setp(ApiRequest r, State s, String uid) {
        String content = r.get("content", "").trim();
        String pid = r.get("pid");
        if (s.user(uid) == null) {
            return Reply.fail("请先登录");
        }
        if (content.isEmpty()) {
            return Reply.fail("内容不能为空");
        }
        String date = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date());
        JsonObject row = new JsonObject();
        if (pid != null) {
            if (s.find("posts", "id", pid) == null) {
                return Reply.fail("话题不存在");
            }
            row.addProperty("id", s.nextId("post_replies"));
            row.addProperty("tid", pid);
            row.addProperty("uid", uid);
            row.addProperty("content", content);
            row.addProperty("pubdate", date);
            s.table("post_replies").add(row);
            return Reply.ok("回复成功");
        }
        String qid = r.get("qid", "");
        if (!member(s, qid, uid)) {
            return Reply.fail("您还没加入该圈子！");
        }
        row.addProperty("id", s.nextId("posts"));
        row.addProperty("qid", qid);
        row.addProperty("uid", uid);
        row.addProperty("img", r.get("img", ""));
        row.addProperty("content", content);
        row.addProperty("pubdate", date);
        row.addProperty("zan", 0);
        row.addProperty("omega", "0");
        row.addProperty("href", "");
        row.addProperty("flag", "");
        s.table("posts").add(row);
        return Reply.ok("发布成功");
    }

    private static boolean member(State s, String qid, String uid) {
        for (JsonObject m : s.where("circle_members", "qid", qid)) {
            if (State.str(m, "uid").equals(uid)) {
                return true;
            }
        }
        return false;
    }

    /** A circle as GodBean.GodInfo reads it; mcount is its member count. */
    private static JsonObject circle(JsonObject c, State s) {
        JsonObject o = Reply.pick(c, "id", "gid", "icon", "qname", "godname", "flag");
        o.addProperty("mcount", String.valueOf(s.where("circle_members", "qid", State.str(c, "id")).size()));
        return o;
    }

    /** A post as GodDetailBean.GodDetailInfo reads it: poster's nickname, reply count. */
    private static JsonObject post(JsonObject p, State s) {
        JsonObject o = Reply.pick(p, "id", "qid", "img", "content", "pubdate", "zan", "omega", "href", "flag");
        JsonObject u = s.user(State.str(p, "uid"));
        o.addProperty("username", u == null ? "" : State.str(u, "nickname"));
        o.addProperty("pls", String.valueOf(s.where("post_replies", "tid", State.str(p, "id")).size()));
        return o;
    }
}

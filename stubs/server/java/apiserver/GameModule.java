/*
 * tp=game: op classify (the category tiles: type = a "categories" row's id, games by cid, type 0
 * all games), op newlist (type; order rmtj: recommended then newest, mdown, integral; page), op
 * detail (id, with four recommended games: the same category's first, then the most downloaded).
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class GameModule implements Module {
    @Override
    public JsonObject handle(ApiRequest r, State s) {
        switch (r.op()) {
            case "classify":
                return Reply.list(s.table("categories"), c -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("type", State.num(c, "id"));
                    o.addProperty("total", String.valueOf(games(s, State.str(c, "id")).size()));
                    o.addProperty("icon", State.str(c, "icon"));
                    return o;
                });
            case "newlist": {
                List<JsonObject> games = games(s, r.get("type", "0"));
                String order = r.get("order", "rmtj");
                Comparator<JsonObject> c = Comparator.comparingInt(g -> -State.num(g, "mdown"));
                if (order.equals("integral")) {
                    c = Comparator.<JsonObject>comparingInt(g -> -State.num(g, "integral")).thenComparing(c);
                } else if (order.equals("rmtj")) {
                    c = Comparator.<JsonObject>comparingInt(g -> -State.num(g, "tuijian"))
                            .thenComparing(g -> State.str(g, "pubdate"), Comparator.reverseOrder());
                }
                games.sort(c);
                return Reply.page(r, games, g -> s.gameInfo(g, r.get("uid")));
            }
            case "detail": {
                JsonObject g = s.find("games", "id", r.get("id", ""));
                if (g == null) {
                    return Reply.fail("游戏不存在");
                }
                JsonObject o = s.gameInfo(g, r.get("uid"));
                for (String k : new String[] {"banner", "img", "gameinfo", "swxx"}) {
                    if (!State.str(g, k).isEmpty()) {
                        o.addProperty(k, State.str(g, k));
                    }
                }
                List<JsonObject> others = new ArrayList<JsonObject>(s.table("games"));
                others.remove(g);
                others.sort(Comparator.<JsonObject>comparingInt(x -> State.str(x, "cid").equals(State.str(g, "cid")) ? 0 : 1)
                        .thenComparingInt(x -> -State.num(x, "mdown")));
                JsonArray rec = new JsonArray();
                for (JsonObject x : others.subList(0, Math.min(4, others.size()))) {
                    rec.add(Reply.pick(x, "id", "name", "icon"));
                }
                JsonObject recommand = new JsonObject();
                recommand.add("info", rec);
                o.add("recommand", recommand);
                JsonArray a = new JsonArray();
                a.add(o);
                return Reply.info(a);
            }
            default:
                return null;
        }
    }

    /** The games of a category type; type 0 is every game. */
    private static List<JsonObject> games(State s, String type) {
        return type.equals("0") ? new ArrayList<JsonObject>(s.table("games")) : s.where("games", "cid", type);
    }
}

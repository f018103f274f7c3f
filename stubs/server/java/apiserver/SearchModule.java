/*
 * tp=search: op srecom (the suggested keywords: the most downloaded games), op list (the games whose
 * names contain `keyword`, ignoring case; paged).
 */
package apiserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class SearchModule implements Module {
    private static final int SUGGESTIONS = 9;

    @Override
    public JsonObject handle(ApiRequest r, State s) {
        switch (r.op()) {
            case "srecom": {
                List<JsonObject> games = new ArrayList<JsonObject>(s.table("games"));
                games.sort((a, b) -> State.num(b, "mdown") - State.num(a, "mdown"));
                return Reply.list(games.subList(0, Math.min(SUGGESTIONS, games.size())),
                        g -> Reply.pick(g, "id", "name"));
            }
            case "list": {
                String key = r.get("keyword", "").trim().toLowerCase();
                List<JsonObject> found = new ArrayList<JsonObject>();
                for (JsonObject g : s.table("games")) {
                    if (State.str(g, "name").toLowerCase().contains(key)) {
                        found.add(g);
                    }
                }
                return Reply.page(r, found, g -> s.gameInfo(g, r.get("uid")));
            }
            default:
                return null;
        }
    }
}

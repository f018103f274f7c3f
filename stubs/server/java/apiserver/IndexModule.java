/*
 * tp=index, the home screen: op banner (pos), op recommand (the subscription grid, table
 * "recommands"), op tuijian (the hot games: games with tuijian "1", most downloaded first).
 */
package apiserver;

import com.google.gson.JsonObject;

import java.util.List;

class IndexModule implements Module {
    @Override
    public JsonObject handle(ApiRequest r, State s) {
        switch (r.op()) {
            case "banner":
                return Reply.list(s.where("banners", "pos", r.get("pos", "")),
                        b -> Reply.pick(b, "id", "bimg", "bname", "linkto", "lid"));
            case "recommand":
                return Reply.list(s.table("recommands"), b -> Reply.pick(b, "bimg", "bname", "linkto", "lid"));
            case "tuijian": {
                List<JsonObject> games = s.where("games", "tuijian", "1");
                games.sort((a, b) -> State.num(b, "mdown") - State.num(a, "mdown"));
                return Reply.page(r, games, g -> s.gameInfo(g, r.get("uid")));
            }
            default:
                return null;
        }
    }
}

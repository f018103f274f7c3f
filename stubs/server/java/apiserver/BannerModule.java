/* tp=banner: op get, the banners of a screen (pos 2 game categories, 6 events, 7 circles). */
package apiserver;

import com.google.gson.JsonObject;

class BannerModule implements Module {
    @Override
    public JsonObject handle(ApiRequest r, State s) {
        if (!"get".equals(r.op())) {
            return null;
        }
        return Reply.list(s.where("banners", "pos", r.get("pos", "")),
                b -> Reply.pick(b, "id", "bimg", "bname", "linkto", "lid"));
    }
}

/* tp=upgrade: op android, ver = the app's versionName; compared with the seed's "version". */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class UpgradeModule implements Module {
    @Override
    public JsonObject handle(ApiRequest r, State s) {
        if (!r.op().equals("android")) {
            return null;
        }
        JsonObject v = s.object("version");
        JsonObject info;
        if (State.str(v, "ver").equals(r.get("ver"))) {
            info = new JsonObject();
            info.addProperty("hasNewVersion", "1");
            info.addProperty("ver", State.str(v, "ver"));
        } else {
            info = Reply.pick(v, "update", "text", "ver", "src");
            info.addProperty("hasNewVersion", "0");
        }
        JsonArray a = new JsonArray();
        a.add(info);
        return Reply.info(a);
    }
}

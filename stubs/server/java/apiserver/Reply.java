/* The JSON shapes the app's beans read: state, msg, info, page {page,total,size}. */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.Function;

public final class Reply {
    public static final int PAGE_SIZE = 10;

    private Reply() {
    }

    public static JsonObject ok(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("state", "success");
        o.addProperty("msg", msg);
        return o;
    }

    public static JsonObject fail(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("state", "fail");
        o.addProperty("msg", msg);
        return o;
    }

    /** ok("") with `info` set to the given object or array. */
    public static JsonObject info(JsonElement info) {
        JsonObject o = ok("");
        o.add("info", info);
        return o;
    }

    /** ok("") with `info` the list of the rows, each turned into its reply form by `map`. */
    public static JsonObject list(List<JsonObject> rows, Function<JsonObject, JsonObject> map) {
        JsonArray a = new JsonArray();
        for (JsonObject row : rows) {
            a.add(map.apply(row));
        }
        return info(a);
    }

    /**
     * The page of `rows` the request asks for (field `page`, PAGE_SIZE rows each), with
     * page {page, total: all rows, size: PAGE_SIZE}.
     */
    public static JsonObject page(ApiRequest r, List<JsonObject> rows, Function<JsonObject, JsonObject> map) {
        int p = r.page();
        int from = Math.min(rows.size(), (p - 1) * PAGE_SIZE);
        JsonObject o = list(rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE)), map);
        JsonObject page = new JsonObject();
        page.addProperty("page", p);
        page.addProperty("total", rows.size());
        page.addProperty("size", PAGE_SIZE);
        o.add("page", page);
        return o;
    }

    /** A copy of the row with only the given keys (those it has). */
    public static JsonObject pick(JsonObject row, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            if (row.has(k)) {
                o.add(k, row.get(k).deepCopy());
            }
        }
        return o;
    }
}

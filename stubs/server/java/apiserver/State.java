/*
 * The server's data, in memory: seeded from seed.json (beside the classes), changed by the modules.
 * Each array of objects in the seed is a table of rows (JsonObject); other members are single
 * objects. Modules run one at a time under the lock of this object.
 */
package apiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class State {
    private final Map<String, List<JsonObject>> tables = new LinkedHashMap<String, List<JsonObject>>();
    private final JsonObject objects = new JsonObject();
    private final Map<String, String> smsCodes = new LinkedHashMap<String, String>();
    private final List<String[]> outbox = new ArrayList<String[]>();
    final Map<String, Map<String, String>> sessions = new LinkedHashMap<String, Map<String, String>>();
    /** Uploaded files by URL path. */
    final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();
    private final Random random = new Random();

    public State() {
        try (InputStream in = State.class.getResourceAsStream("/seed.json")) {
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
                if (e.getValue().isJsonArray()) {
                    List<JsonObject> rows = table(e.getKey());
                    for (JsonElement row : e.getValue().getAsJsonArray()) {
                        rows.add(row.getAsJsonObject());
                    }
                } else {
                    objects.add(e.getKey(), e.getValue());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("seed.json", e);
        }
    }

    /** The live rows of a table; an empty one is made for a new name. */
    public synchronized List<JsonObject> table(String name) {
        List<JsonObject> rows = tables.get(name);
        if (rows == null) {
            rows = new ArrayList<JsonObject>();
            tables.put(name, rows);
        }
        return rows;
    }

    /** A single object of the seed (e.g. "version"). */
    public synchronized JsonObject object(String name) {
        return objects.getAsJsonObject(name);
    }

    /** The rows whose field `key` reads as `value`. */
    public synchronized List<JsonObject> where(String table, String key, Object value) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject row : table(table)) {
            if (str(row, key).equals(String.valueOf(value))) {
                out.add(row);
            }
        }
        return out;
    }

    /** The first row whose field `key` reads as `value`, or null. */
    public synchronized JsonObject find(String table, String key, Object value) {
        List<JsonObject> rows = where(table, key, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public JsonObject user(String uid) {
        return uid == null ? null : find("users", "uid", uid);
    }

    /** A uid not yet taken. */
    public synchronized String nextUid() {
        long max = 0;
        for (JsonObject row : table("users")) {
            max = Math.max(max, num(row, "uid"));
        }
        return String.valueOf(max + 1);
    }

    /**
     * The UserBean reply for a user who logs in: "bindphone" while no phone is bound (the session
     * keeps the uid for the binding), else success with the user's info.
     */
    public synchronized JsonObject loginReply(ApiRequest r, JsonObject user) {
        if (str(user, "phone").isEmpty()) {
            r.session().put("bind_uid", str(user, "uid"));
            JsonObject o = new JsonObject();
            o.addProperty("state", "bindphone");
            o.addProperty("msg", "请先绑定手机号");
            return o;
        }
        JsonObject o = Reply.info(userInfo(user));
        o.addProperty("msg", "登录成功");
        return o;
    }

    /** A user as UserBean.UserInfo reads it, with the counts of the user's own data. */
    public synchronized JsonObject userInfo(JsonObject user) {
        String uid = str(user, "uid");
        JsonObject o = Reply.pick(user, "uid", "username", "nickname", "avatar", "account", "goods_pwd", "phone",
                "address", "rname", "city", "province");
        o.addProperty("mygift", String.valueOf(where("gift_claims", "uid", uid).size()));
        o.addProperty("mygoods", String.valueOf(where("exchanges", "uid", uid).size()));
        o.addProperty("myhd", String.valueOf(where("event_joins", "uid", uid).size()));
        int unread = 0;
        for (JsonObject m : where("messages", "uid", uid)) {
            unread += str(m, "read").equals("1") ? 0 : 1;
        }
        o.addProperty("mymsg", String.valueOf(unread));
        o.addProperty("mygame", String.valueOf(where("installs", "uid", uid).size()));
        o.addProperty("signin", where("checkins", "uid", uid).stream()
                .anyMatch(c -> str(c, "date").equals(today())) ? "disabled" : "enabled");
        return o;
    }

    /** The server's date, yyyy-MM-dd. */
    public static String today() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
    }

    /** One more than the largest numeric `id` of the table, as a string. */
    public synchronized String nextId(String table) {
        long max = 0;
        for (JsonObject row : table(table)) {
            try {
                max = Math.max(max, Long.parseLong(str(row, "id")));
            } catch (NumberFormatException ignored) {
            }
        }
        return String.valueOf(max + 1);
    }

    /** A row field as text; "" when absent or null. */
    public static String str(JsonObject row, String key) {
        JsonElement e = row.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A row field as a number; 0 when absent or not a number. */
    public static int num(JsonObject row, String key) {
        try {
            return (int) Double.parseDouble(str(row, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether `code` is the app's T.addKey(uid): lowercase hex MD5 of uid + "yuu1". */
    public static boolean checkKey(String uid, String code) {
        return uid != null && md5(uid + "yuu1").equals(code);
    }

    /** Makes a 6-digit code for the phone, keeps it and puts the text in the outbox. */
    public synchronized String sendSms(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        outbox.add(new String[] {phone, "您的验证码是" + code + "，请勿告诉他人。"});
        return code;
    }

    /** Whether `code` is the code last sent to the phone. */
    public synchronized boolean checkSms(String phone, String code) {
        return phone != null && code != null && code.equals(smsCodes.get(phone));
    }

    /** For tests, in place of the phone: the code last sent to the phone, or null. */
    public synchronized String lastCode(String phone) {
        return smsCodes.get(phone);
    }

    /** For tests: every text sent, oldest first, as {phone, text}. */
    public synchronized List<String[]> outbox() {
        return new ArrayList<String[]>(outbox);
    }

    /**
     * A game row as GameBean.GameInfo reads it; issub says whether `uid` (may be null) has
     * collected it (table "collects": uid, gid).
     */
    public JsonObject gameInfo(JsonObject g, String uid) {
        JsonObject o = Reply.pick(g, "id", "name", "icon", "escore", "size", "mdown", "subid", "gtype", "ver",
                "integral", "anddown", "i_downt");
        boolean sub = false;
        for (JsonObject c : where("collects", "uid", uid)) {
            sub |= str(c, "gid").equals(str(g, "id"));
        }
        o.addProperty("issub", sub ? "1" : "0");
        return o;
    }
}

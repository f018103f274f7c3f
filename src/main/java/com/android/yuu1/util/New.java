/*
 * Makes empty ArrayLists and HashMaps, and turns reply text into beans with one shared Gson, never
 * returning null. parse falls back to a bean built from "{}". parseInfo first copies the members
 * of an "info" object up to the top level, then hands the merged text to parse.
 */
package com.android.yuu1.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * New collections, and replies parsed into beans by field (JSON keys = field names). A reply that
 * is not a JSON object gives an empty bean (state null, so isSuccess() is false).
 */
public final class New {

    private static final Gson GSON = new Gson();

    private New() {
    }

    public static <T> List<T> list() {
        return new ArrayList<T>();
    }

    public static <K, V> Map<K, V> map() {
        return new HashMap<K, V>();
    }

    public static <T> T parse(String json, Class<T> cls) {
        try {
            // Gson gives null for null or empty text and throws on malformed text, so both cases
            // end in the "{}" bean below.
            T bean = GSON.fromJson(json, cls);
            if (bean != null) {
                return bean;
            }
        } catch (RuntimeException e) {
            L.e("New.parse " + cls.getSimpleName() + ": " + e);
        }
        return GSON.fromJson("{}", cls);
    }

    /**
     * Like parse, but the members of an "info" object also count as top-level keys (those already
     * at the top level win), so an info class or an envelope reading info's keys both fill.
     */
    public static <T> T parseInfo(String json, Class<T> cls) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonElement info = root.get("info");
            if (info != null && info.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : info.getAsJsonObject().entrySet()) {
                    if (!root.has(e.getKey())) {
                        // For {"state":1,"info":{"state":0,"name":"a"}} only name is copied, so
                        // state stays 1.
                        root.add(e.getKey(), e.getValue());
                    }
                }
            }
            return parse(root.toString(), cls);
        } catch (RuntimeException e) {
            // Text that is not a JSON object lands here, and parse(null) then gives the empty bean
            // without logging anything.
            return parse(null, cls);
        }
    }
}

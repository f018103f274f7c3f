package com.android.yuu1.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * New collections, and replies parsed into beans by field (JSON keys = field names). A reply that
 * is not a JSON object gives an empty bean (state null, so isSuccess() is false); a number field
 * sent as "" reads as 0.
 */
public final class New {

    private static final TypeAdapterFactory NUMBERS = new TypeAdapterFactory() {
        @Override
        public <X> TypeAdapter<X> create(Gson gson, TypeToken<X> type) {
            Class<?> raw = type.getRawType();
            if (raw.isPrimitive() ? raw == boolean.class || raw == char.class : !Number.class.isAssignableFrom(raw)) {
                return null;
            }
            final TypeAdapter<X> number = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<X>() {
                @Override
                public void write(JsonWriter out, X value) throws IOException {
                    number.write(out, value);
                }

                @Override
                public X read(JsonReader in) throws IOException {
                    if (in.peek() != JsonToken.STRING) {
                        return number.read(in);
                    }
                    String text = in.nextString().trim();
                    return number.fromJsonTree(new JsonPrimitive(text.isEmpty() ? "0" : text));
                }
            };
        }
    };

    private static final Gson GSON = new GsonBuilder().registerTypeAdapterFactory(NUMBERS).create();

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
                        root.add(e.getKey(), e.getValue());
                    }
                }
            }
            return parse(root.toString(), cls);
        } catch (RuntimeException e) {
            return parse(null, cls);
        }
    }
}

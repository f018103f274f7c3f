/*
 * Reads and writes the app's settings in the "yuu1" preferences file through static methods.
 * Instance methods store Java-serialised objects as Base64 strings in a separate "object" file.
 * Every access goes through App.getInstance(), so App must exist before any call. The static puts
 * always use apply, which updates the in-memory values at once and writes to disk in the
 * background.
 */
package com.android.yuu1.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.android.yuu1.App;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Static key/value settings in the app's preferences; the instance methods keep Serializable
 * objects (Base64 text) in a file of their own, which clearall empties. Their boolean chooses
 * commit (true) over apply.
 */
public class SharedPreferencesHelper {

    private static SharedPreferences prefs(String name) {
        return App.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static SharedPreferences prefs() {
        return prefs("yuu1");
    }

    private static SharedPreferences.Editor edit() {
        return prefs().edit();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        edit().putBoolean(key, value).apply();
    }

    public static Set<String> getStringSet(String key) {
        // Returns a copy because the set SharedPreferences hands out must not be modified; callers
        // such as T.Set_JpushTag add to the result directly.
        return new LinkedHashSet<String>(prefs().getStringSet(key, new LinkedHashSet<String>()));
    }

    public static void putStringSet(String key, Set<String> value) {
        edit().putStringSet(key, value).apply();
    }

    public static void remove(String key) {
        edit().remove(key).apply();
    }

    private static void save(SharedPreferences.Editor editor, boolean commit) {
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public void putObject(String key, Object value, boolean commit) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // value and everything it references must be Serializable; otherwise writeObject throws
        // and nothing is saved.
        out.writeObject(value);
        out.close();
        // NO_WRAP keeps the Base64 text on one line, and getObject decodes with the same flag.
        save(prefs("object").edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)), commit);
    }

    public Object getObject(String key, Object defValue, boolean commit) throws IOException, ClassNotFoundException {
        String text = prefs("object").getString(key, null);
        if (text == null) {
            // A missing key returns defValue, while stored text that no longer deserialises throws
            // instead.
            return defValue;
        }
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    public void clearall(boolean commit) {
        // Only the "object" file is emptied; the static settings are kept.
        save(prefs("object").edit().clear(), commit);
    }
}

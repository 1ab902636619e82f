/*
 * Typed get/put helpers over one private preferences file, plus an in-memory map of per-source hit
 * counts. Writes use apply, so they reach disk later but are visible to reads at once. Lists and
 * the hit-count map are stored as Gson JSON strings.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elnovik.extras.ElnoVikApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's preferences, read and written by key on the application's context.
 */
public class SharedPreference {

    private static final String PREFERENCES_NAME = "elnovik_preferences";
    private static final String KEY_SOURCE_HIT_COUNT = "source_hit_count";

    /**
     * The map stays empty until initializeSourceHitCount loads it.
     */
    private static Map<String, Integer> sourceHitCount = new HashMap<>();

    private SharedPreference() {
    }

    private static SharedPreferences preferences() {
        // Each call looks the preferences up again through the application instance, so that
        // instance must exist before any call.
        return ElnoVikApplication.getinstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean readBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void writeBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static int readInteger(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    public static void writeInteger(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static long readLong(String key, long defaultValue) {
        return preferences().getLong(key, defaultValue);
    }

    public static void writeLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    public static String readString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void writeString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    /**
     * Returns a modifiable list, empty when the key holds none.
     */
    public static List<String> readStringList(String key) {
        String json = preferences().getString(key, null);
        // A missing key gives a new empty list rather than null.
        if (json == null) {
            return new ArrayList<>();
        }
        List<String> list = new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {
        }.getType());
        // If Gson yields null for the stored JSON, the method still returns an empty, modifiable
        // list.
        return list == null ? new ArrayList<>() : list;
    }

    public static void writeStringList(String key, List<String> list) {
        preferences().edit().putString(key, new Gson().toJson(list)).apply();
    }

    public static void removeKey(String key) {
        preferences().edit().remove(key).apply();
    }

    /**
     * Loads the per-source hit counts kept under source_hit_count into memory.
     */
    public static void initializeSourceHitCount() {
        String json = preferences().getString(KEY_SOURCE_HIT_COUNT, null);
        // A missing key, or JSON that parses to null, leaves an empty map instead of a null one.
        Map<String, Integer> counts = json == null ? null
                : new Gson().fromJson(json, new TypeToken<HashMap<String, Integer>>() {
                }.getType());
        sourceHitCount = counts == null ? new HashMap<>() : counts;
    }

    public static Integer getHitSourcesCount(String source) {
        // Returns null for an unknown source, and for every source before initializeSourceHitCount
        // has run.
        return sourceHitCount.get(source);
    }
}

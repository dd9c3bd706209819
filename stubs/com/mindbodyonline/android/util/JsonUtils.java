// Stand-in for the app library's JSON helper (not available here).
package com.mindbodyonline.android.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class JsonUtils {
    private static final Gson GSON = new Gson();

    public static String toJson(Object o) { return GSON.toJson(o); }

    public static <T> T fromJson(String json, Class<T> c) { return GSON.fromJson(json, c); }

    public static <T> T fromJsonType(String json, Type type) { return GSON.fromJson(json, type); }
}

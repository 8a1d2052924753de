/*
 * Builds a JSON object fluently for request parameters and serialises it with str(). from() parses
 * text back into an object.
 */
package com.ixsaza.shike.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 拼装接口的json参数
 */
public final class JsonStr {
    private final JsonObject json = new JsonObject();

    public static JsonStr on() {
        return new JsonStr();
    }

    public JsonStr add(String key, Object value) {
        if (value instanceof JsonElement) {
            json.add(key, (JsonElement) value);
        } else if (value instanceof Number) {
            json.addProperty(key, (Number) value);
        } else if (value instanceof Boolean) {
            json.addProperty(key, (Boolean) value);
        } else {
            // Anything else is sent as its string form; for example, a char 'x' becomes "x", and
            // null stays a JSON null.
            json.addProperty(key, value == null ? null : String.valueOf(value));
        }
        return this;
    }

    public String str() {
        return json.toString();
    }

    public static JsonObject from(String str) {
        try {
            return new JsonParser().parse(str).getAsJsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }
}

/*
 * Converts Gson elements to strings, turning JSON null into an empty string.
 */
package com.dorviza.utils;

import com.google.gson.JsonElement;

public class JsonUtils {

    /**
     * Unlike GetAsJsonString, a Java null argument throws here instead of giving an empty string.
     */
    public static String GetAsString(JsonElement json){
        return json.isJsonNull() ? "" : json.getAsString();
    }

    /**
     * Arrays and objects come back as their compact JSON text, and primitives as their plain
     * value.
     */
    public static String GetAsJsonString(JsonElement json){
        if (json == null || json.isJsonNull()) {
            return "";
        } else if (json.isJsonArray()) {
            return json.getAsJsonArray().toString();
        } else if (json.isJsonObject()) {
            return json.getAsJsonObject().toString();
        } else {
            return json.getAsString();
        }
    }
}

/*
 * Static shared holders: an empty string map and three JSON arrays that start out null.
 */
package com.dorviza.lib;

import com.google.gson.JsonArray;

import java.util.HashMap;

public class DataMode {
    public static HashMap<String, String> hopHashMap = new HashMap<>();
    public static JsonArray vapTypeData;
    public static JsonArray hopData;
    public static JsonArray returnReasonData;

}

/*
 * Builds log tags as "VMS_" plus a class's simple name, kept within 23 characters. Each LOG call
 * passes straight to the android.util.Log method of the same level.
 */
package com.dorviza.utils;

import android.util.Log;

public class LogUtil {

    private static final String LOG_PREFIX = "VMS_";
    private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();
    private static final int MAX_LOG_TAG_LENGTH = 23;


    /**
     * Don't use this when obfuscating class names!
     */
    private static String makeLogTag(String str) {
        // The prefix takes 4 characters, so names longer than 19 are cut to their first 18. A
        // 20-character name gives a 22-character tag, while a 19-character name is kept whole and
        // gives 23.
        if (str.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            return LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);
        }

        return LOG_PREFIX + str;
    }

    /**
     * Don't use this when obfuscating class names!
     */
    public static String makeLogTag(Class<?> cls) {
        return makeLogTag(cls.getSimpleName());
    }

    public static void LOGI(String tag, String message) {
        Log.i(tag, message);
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGW(String tag, String message) {
        Log.w(tag, message);
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, message);
    }

    public static void LOGV(String tag, String message) {
        Log.v(tag, message);
    }

}

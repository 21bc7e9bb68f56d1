/*
 * Reads a stream to its end as UTF-8 text and returns it with each line ended by a newline.
 */
package com.dorviza.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringUtil {
    /**
     * readLine splits on \n, \r or \r\n, so every break comes back as \n, and a last line without
     * one still gets one. After a read error the lines read so far are returned, and the stream is
     * closed in both cases. An empty stream yields an empty string.
     */
    public static String convertStreamToString(InputStream is) {

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringBuilder sb = new StringBuilder();
        if (reader != null) {
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }
}

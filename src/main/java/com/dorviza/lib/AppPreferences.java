/*
 * Stores and reads string values in a private SharedPreferences file named after the class,
 * writing each change synchronously through one editor made in the constructor.
 */
package com.dorviza.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
	
	private static final String APP_SHARED_PREFS = AppPreferences.class.getSimpleName(); //  Name of the file -.xml
    private SharedPreferences _sharedPrefs;
    private SharedPreferences.Editor _prefsEditor;

    public AppPreferences(Context context) {
        this._sharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        this._prefsEditor = _sharedPrefs.edit();
    }
    
    public String getStringForKey(String key) {
        // A missing key yields an empty string, never null.
        return _sharedPrefs.getString(key, "");
    }
    
    public void setString(String key, String text) {
        _prefsEditor.putString(key, text);
        _prefsEditor.commit();
    }

}

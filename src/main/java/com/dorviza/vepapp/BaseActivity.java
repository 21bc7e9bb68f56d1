package com.dorviza.vepapp;

import android.app.Activity;

import com.dorviza.lib.GsonUTCDateAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

/**
 * Base of every screen: holds the Gson that reads and writes the @Expose models, built as
 * ConnectionManager builds its own.
 */
public class BaseActivity extends Activity {
	protected Gson gson = new GsonBuilder().disableHtmlEscaping()
			.excludeFieldsWithoutExposeAnnotation()
			.registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
			.setPrettyPrinting().create();
}

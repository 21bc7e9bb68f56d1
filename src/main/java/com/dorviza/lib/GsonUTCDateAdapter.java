/*
 * Converts java.util.Date to and from JSON strings for Gson. One SimpleDateFormat fixed to UTC is
 * shared by both directions, so an instant is written the same way whatever the device's time
 * zone.
 */
package com.dorviza.lib;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes and reads java.util.Date in UTC, in the server's shape yyyy-MM-dd'T'HH:mm:ss.
 */
public class GsonUTCDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
	private final DateFormat dateFormat;

	public GsonUTCDateAdapter() {
		// Locale.US keeps digits and field text the same on every device locale. The pattern has
		// no zone or fraction, so values carry whole seconds only.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Both methods are synchronized because SimpleDateFormat keeps mutable state and must not be
	 * used by two threads at once.
	 */
	@Override
	public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
		return new JsonPrimitive(dateFormat.format(date));
	}

	@Override
	public synchronized Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
		try {
			return dateFormat.parse(json.getAsString());
		} catch (ParseException e) {
			// Wrapping the ParseException lets Gson report a malformed value as its own
			// JsonParseException. Text after the seconds is not checked, because
			// DateFormat.parse(String) may stop before the end.
			throw new JsonParseException(e);
		}
	}
}

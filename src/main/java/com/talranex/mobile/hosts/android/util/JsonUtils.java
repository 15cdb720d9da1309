package com.talranex.mobile.hosts.android.util;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Contains convenience static methods to
 * do common operations with JSON objects
 * 
 */
public class JsonUtils {
	private static final String tag = JsonUtils.class.getSimpleName();

	/**
	 * Returns a string array
	 */
	public static String[] toStringArray(JSONArray jsonArray) {
		// A null array gives null, not an empty array.
		if (jsonArray == null)
			return null;

		int length = jsonArray.length();
		String[] result = new String[length];

		for (int i = 0; i < length; i++) {
			try {
				// An entry that getString rejects stays null, so the result always has the array's
				// length.
				result[i] = jsonArray.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns the value for a given key
	 */
	public static String getStringOrNull(JSONObject json, String elementKey) {
		String value = null;
		// isNull is true for both a missing key and an explicit JSON null, so both give null.
		if (!json.isNull(elementKey)) {
			try {
				value = json.getString(elementKey);
			} catch (JSONException e) {
			}
		}

		return value;
	}

	/**
	 *
	 * @param value string value to parse to long
	 * @return long value or zero in case it is invalid
	 */
	public static Long parseLong(String value) {
		// Null or non-numeric input falls back to 0, which looks the same as a real "0".
		Long result = 0L;
		try {
			result = Long.parseLong(value);
		} catch (NumberFormatException nfe) {
		}

		return result;
	}

	/**
	 *
	 * @return long value from a JSON Object or zero in case it doesn't exist
	 */
	public static long getLong(JSONObject json, String elementKey) {
		// A missing or unconvertible value gives 0, the same as a stored zero. json must not be
		// null, because that throws outside the catch.
		long result = 0L;
		try {
			result = json.getLong(elementKey);
		} catch (JSONException e) {
			StringBuilder errorMsg = new StringBuilder();
			errorMsg.append("JSONException while retrieving json value for element[").append(elementKey).append("] from json object[")
			.append(json instanceof JSONObject ? JSONObjectInstrumentation.toString(json) : json.toString())
			.append("]");
		}

		return result;
	}

	/**
	 *
	 * @return int value from a JSON Object or zero in case it doesn't exist
	 */
	public static int getInt(JSONObject json, String elementKey) {
		// A missing or unconvertible value gives 0, so callers cannot tell it from a stored 0.
		int result = 0;
		try {
			result = json.getInt(elementKey);
		} catch (JSONException e) {
			StringBuilder errorMsg = new StringBuilder();
			errorMsg.append("JSONException while retrieving json value for element[").append(elementKey).append("] from json object[")
			.append(json instanceof JSONObject ? JSONObjectInstrumentation.toString(json) : json.toString())
			.append("]");
		}

		return result;
	}
	
	/**
	 *
	 * @return double value from a JSON Object or zero in case it doesn't exist
	 */
	public static double getDouble(JSONObject json, String elementKey) {
		// A missing or unconvertible value gives 0.0, the same as a stored zero.
		double result = 0;
		try {
			result = json.getDouble(elementKey);
		} catch (JSONException e) {
			StringBuilder errorMsg = new StringBuilder();
			errorMsg.append("JSONException while retrieving json value for element[").append(elementKey).append("] from json object[")
					.append(json instanceof JSONObject ? JSONObjectInstrumentation.toString(json) : json.toString())
					.append("]");
		}

		return result;
	}
	
	/**
	 *
	 * @return json array from a JSON Object or null in case it doesn't exist
	 */
	public static JSONArray getJsonArray(JSONObject json, String elementKey) {
		// A missing key or a non-array value gives null.
		JSONArray result = null;
		try {
			result = json.getJSONArray(elementKey);
		} catch (JSONException e) {
			StringBuilder errorMsg = new StringBuilder();
			errorMsg.append("JSONException while retrieving json value for element[").append(elementKey).append("] from json object[")
					.append(json instanceof JSONObject ? JSONObjectInstrumentation.toString(json) : json.toString())
					.append("]");
		}

		return result;		
	}

}

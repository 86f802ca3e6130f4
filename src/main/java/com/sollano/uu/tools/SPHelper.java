/*
 * Wraps one private SharedPreferences file named by TAG with typed getters and setters. The
 * setters write asynchronously with apply. The getters fall back to null, false or -1 when a key
 * is absent, so a missing int or long cannot be told apart from a stored -1.
 */
package com.sollano.uu.tools;

import android.content.Context;
import android.content.SharedPreferences;

public class SPHelper {

	private static final String TAG = "UU_MOBILE";

	SharedPreferences preferences;

	public SPHelper(Context context) {
		preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
	}

	/**
	 * Each ContentValue is routed by the runtime type of its value, and types other than String,
	 * Integer, Long and Boolean are skipped. Strings are applied asynchronously and the other
	 * types are committed synchronously. They all share one editor, so each write also flushes
	 * earlier puts.
	 */
	public void putValues(ContentValue... values) {

		SharedPreferences.Editor editor = preferences.edit();
		for (ContentValue v : values) {

			if (v.value instanceof String)
				editor.putString(v.key, v.value.toString()).apply();
			if (v.value instanceof Integer)
				editor.putInt(v.key, Integer.parseInt(v.value.toString())).commit();
			if (v.value instanceof Long)
				editor.putLong(v.key, Long.parseLong(v.value.toString())).commit();
			if (v.value instanceof Boolean)
				editor.putBoolean(v.key, Boolean.parseBoolean(v.value.toString())).commit();
		}

	}

	public void setString(String key, String value){
		preferences.edit().putString(key,value).apply();
	}

	public void setInt(String key, int value){
		preferences.edit().putInt(key,value).apply();
	}
	public void setBoolean(String key, boolean value){
		preferences.edit().putBoolean(key,value).apply();
	}

	public String getString(String key){
		return preferences.getString(key,null);
	}

	public boolean getBoolean(String key){
		return preferences.getBoolean(key,false);
	}
	public int getInt(String key){
		return preferences.getInt(key,-1);
	}
	public long getLong(String key){
		return preferences.getLong(key,-1);
	}

	public void clear(){
		preferences.edit().clear().apply();
	}


	/**
	 * Pairs a key with a value whose runtime class decides which put method putValues uses.
	 */
	static class ContentValue {
		String key;
		Object value;
	}
}

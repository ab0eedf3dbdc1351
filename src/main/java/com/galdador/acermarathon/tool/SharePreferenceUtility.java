/*
 * Wraps one private SharedPreferences file named "share_preference" with typed static setters and
 * getters, so every key written or read through this class lives in that same file. Setters save
 * with commit(), which writes before returning, and do nothing when the context is null. Getters
 * and containsPreferences use the context directly, and each getter hands back the caller's
 * default when the key is absent.
 */
package com.galdador.acermarathon.tool;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceUtility {
    private static final String TAG_SETTING_PREFERENCE = "share_preference";
	private static final String TAG = "SharePreferenceUtility";
    
	/**
	 * The string, boolean, int and long setters differ only in the put call, so a key written by
	 * one should be read back with the matching getter.
	 */
	public static void setStringPreferences(Context ctx, String key, String value) {
		if (ctx != null)
			ctx.getSharedPreferences(TAG_SETTING_PREFERENCE, Context.MODE_PRIVATE)
					.edit().putString(key, value).commit();
	}
	
	public static void setBooleanPreferences(Context ctx, String key, boolean value) {
		if (ctx != null)
			ctx.getSharedPreferences(TAG_SETTING_PREFERENCE, Context.MODE_PRIVATE)
					.edit().putBoolean(key, value).commit();
	}
	
	public static void setIntPreferences(Context ctx, String key, int value) {
		if (ctx != null)
			ctx.getSharedPreferences(TAG_SETTING_PREFERENCE, Context.MODE_PRIVATE)
					.edit().putInt(key, value).commit();
	}
	
	public static void setLongPreferences(Context ctx, String key, long value) {
		if (ctx != null)
			ctx.getSharedPreferences(TAG_SETTING_PREFERENCE, Context.MODE_PRIVATE)
					.edit().putLong(key, value).commit();
	}
	
	/**
	 * The default passed in is returned unchanged when the key is missing or the preferences
	 * object is null.
	 */
	public static String getStringPreferences(Context ctx, String key, String orgStr) {
		SharedPreferences mPreferences = ctx.getSharedPreferences(TAG_SETTING_PREFERENCE, Context.MODE_PRIVATE);
		if (mPreferences != null) {
			orgStr = mPreferences.getString(key, orgStr);
		}
		return orgStr;
	}
	
	public static Boolean getBooleanPreferences(Context ctx, String key, boolean defaultValue) {
		SharedPreferences mPreferences = ctx.getSharedPreferences(TAG_SETTING_PREFERENCE, Context.MODE_PRIVATE);
		if (mPreferences != null) {
			defaultValue = mPreferences.getBoolean(key, defaultValue);
		}
		return defaultValue;
	}

	/**
	 * The parameter named value doubles as the default, e.g. passing 0 returns 0 for a key never
	 * stored.
	 */
	public static int getIntPreference(Context context, String key, int value) {
		SharedPreferences mPreferences = context.getSharedPreferences(TAG_SETTING_PREFERENCE, Context.MODE_PRIVATE);
		if (mPreferences != null) {
			value = mPreferences.getInt(key, value);
		}
		return value;
	}
	
	/**
	 * The default is taken as an int and widened to long, so a caller passing 0 gets 0L for a
	 * missing key.
	 */
	public static long getLongPreference(Context context, String key, int value) {
		SharedPreferences mPreferences = context.getSharedPreferences(TAG_SETTING_PREFERENCE, Context.MODE_PRIVATE);
		if (mPreferences != null) {
			return mPreferences.getLong(key, value);
		}
		return value;
	}
	
	/**
	 * Reports only whether the key exists, whatever type its stored value has.
	 */
	public static Boolean containsPreferences(Context context, String key) {
		boolean result = false;
		SharedPreferences sp = context.getSharedPreferences(TAG_SETTING_PREFERENCE, Context.MODE_PRIVATE);
		result = sp.contains(key);
		return result;
	}

}

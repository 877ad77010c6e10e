/*
 * Wraps the app's default SharedPreferences in a lazily created singleton bound to AppContext, so
 * callers need no Context of their own. Every write uses commit, which writes synchronously and
 * blocks the calling thread, so a read right after a write sees the new value.
 */
package com.selvono.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selvono.AppContext;

/**
 * 应用的配置存储（SharedPreferences）
 */
public class PreferenceUtils {

	private static PreferenceUtils instance;

	private final SharedPreferences sp;

	private PreferenceUtils(Context context) {
		sp = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized PreferenceUtils getInstance() {
		if (instance == null) {
			instance = new PreferenceUtils(AppContext.getInstance());
		}
		return instance;
	}

	public String getString(String key, String defValue) {
		return sp.getString(key, defValue);
	}

	public void putString(String key, String value) {
		// commit returns whether the write succeeded; that result is ignored here and in the other
		// writers.
		sp.edit().putString(key, value).commit();
	}

	public int getInt(String key, int defValue) {
		return sp.getInt(key, defValue);
	}

	public void putInt(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return sp.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	public boolean isContains(String key) {
		return sp.contains(key);
	}

	public void remove(String key) {
		sp.edit().remove(key).commit();
	}

	public void clear() {
		sp.edit().clear().commit();
	}
}

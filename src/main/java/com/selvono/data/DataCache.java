/*
 * Process-wide key-value store: one eagerly created instance wraps a HashMap, and every method is
 * synchronized on it, so threads can share entries. Values are stored by reference as given.
 */
package com.selvono.data;

import java.util.HashMap;
import java.util.Map;

/**
 * 进程内的键值缓存
 */
public class DataCache {

	private static final DataCache instance = new DataCache();

	private final Map<String, Object> map = new HashMap<String, Object>();

	public static DataCache getInstance() {
		return instance;
	}

	public synchronized Object get(String key) {
		return map.get(key);
	}

	public synchronized void put(String key, Object value) {
		map.put(key, value);
	}

	public synchronized void remove(String key) {
		map.remove(key);
	}

	public synchronized void clear() {
		map.clear();
	}
}

// Stand-in for the Wearable Data Layer of Google Play services: Play services and a paired device can't be
// had here (see README, "Stand-ins").
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The keyed values of a data item; a getter gives its default where the key holds no such value. */
public final class DataMap {
	final Map<String, Object> values = new HashMap<>();

	public void putString(String key, String value) {
		values.put(key, value);
	}

	public void putInt(String key, int value) {
		values.put(key, value);
	}

	public void putLong(String key, long value) {
		values.put(key, value);
	}

	public void putBoolean(String key, boolean value) {
		values.put(key, value);
	}

	public void putByteArray(String key, byte[] value) {
		values.put(key, value);
	}

	public void putAsset(String key, Asset value) {
		values.put(key, value);
	}

	public void putIntegerArrayList(String key, ArrayList<Integer> value) {
		values.put(key, new ArrayList<>(value));
	}

	public void putStringArrayList(String key, ArrayList<String> value) {
		values.put(key, new ArrayList<>(value));
	}

	public String getString(String key, String defaultValue) {
		return get(key, String.class, defaultValue);
	}

	public int getInt(String key, int defaultValue) {
		return get(key, Integer.class, defaultValue);
	}

	public long getLong(String key, long defaultValue) {
		return get(key, Long.class, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return get(key, Boolean.class, defaultValue);
	}

	public byte[] getByteArray(String key) {
		return get(key, byte[].class, null);
	}

	public Asset getAsset(String key) {
		return get(key, Asset.class, null);
	}

	@SuppressWarnings("unchecked")
	public ArrayList<Integer> getIntegerArrayList(String key) {
		return get(key, ArrayList.class, null);
	}

	@SuppressWarnings("unchecked")
	public ArrayList<String> getStringArrayList(String key) {
		return get(key, ArrayList.class, null);
	}

	public boolean containsKey(String key) {
		return values.containsKey(key);
	}

	public Object remove(String key) {
		return values.remove(key);
	}

	private <T> T get(String key, Class<T> type, T defaultValue) {
		Object value = values.get(key);
		return type.isInstance(value) ? type.cast(value) : defaultValue;
	}
}

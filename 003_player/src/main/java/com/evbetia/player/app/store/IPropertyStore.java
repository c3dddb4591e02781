/*
 * Declares a key-value property store with typed getters that take a default, typed putters, and
 * removal and listing of keys. It also provides ready-made IPropertyGetter callbacks that read one
 * key with a null default. Callers can then tell an absent or unconvertible key, which yields
 * null, from a stored value.
 */
package com.evbetia.player.app.store;

import java.util.Map;
import java.util.Set;

public interface IPropertyStore {
	String getString(String key, String defValue);
	
	String getString(String key);
	
	Set<String> getStringSet(String key, Set<String> defValues);
	
	Long getLong(String key, Long defaultValue);
	
	Integer getInt(String key, Integer defValue);
	
	Float getFloat(String key, Float defaultValue);
	
	Boolean getBoolean(String key, Boolean defaultValue);
	
	boolean contains(String key);
	
	Object get(String key);
	
	void putString(String key, String value);
	
	void putStringSet(String key, Set<String> values);
	
	void putLong(String key, long value);
	
	void putInt(String key, int value);
	
	void putFloat(String key, float value);
	
	void putBoolean(String key, boolean value);
	
	void remove(String key);
	
	Map<String, ?>getAll();

	
	//predefined property getter, can be used as a callback to be passed to the different services
	public interface IPropertyGetter<T> {
		/**
		 * Reads one key from the given store; the constants below pass null as the default, so
		 * null means no value.
		 */
		T get(IPropertyStore store, String key);
	}
	
	IPropertyStore.IPropertyGetter<String> STRING_GETTER = new IPropertyStore.IPropertyGetter<String>() {
		@Override
		public String get(IPropertyStore store, String key) {
			return store.getString(key, null);
		}
	};
	
	IPropertyStore.IPropertyGetter<Boolean> BOOL_GETTER = new IPropertyStore.IPropertyGetter<Boolean>() {
		@Override
		public Boolean get(IPropertyStore store, String key) {
			return store.getBoolean(key, null);
		}
	};
	
	IPropertyStore.IPropertyGetter<Long> LONG_GETTER = new IPropertyStore.IPropertyGetter<Long>() {
		@Override
		public Long get(IPropertyStore store, String key) {
			return store.getLong(key, null);
		}
	};
	
	IPropertyStore.IPropertyGetter<Float> FLOAT_GETTER = new IPropertyStore.IPropertyGetter<Float>() {
		@Override
		public Float get(IPropertyStore store, String key) {
			return store.getFloat(key, null);
		}
	};
	
	/**
	 * Returns the raw stored object with no type conversion.
	 */
	IPropertyStore.IPropertyGetter<Object> OBJECT_GETTER = new IPropertyStore.IPropertyGetter<Object>() {
		@Override
		public Object get(IPropertyStore store, String key) {
			return store.get(key);
		}
	};
	
}

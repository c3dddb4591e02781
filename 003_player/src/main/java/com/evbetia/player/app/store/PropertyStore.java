/*
 * Implements IPropertyStore over a map supplied by the caller, so a value may be a string or an
 * object that already has a type. When the numeric and boolean getters parse a string, they write
 * the parsed value back into the map, so later reads of that key skip parsing. String sets are
 * stored as one comma-joined string. Parsed sets are kept per key in parsedSets, whose monitor
 * also serializes the reads and writes of sets.
 */
package com.evbetia.player.app.store;

import com.evbetia.player.util.Pair;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class PropertyStore implements IPropertyStore{
	/**
	 * The caller's map is used directly, so changes made here are visible to every other holder of
	 * that map.
	 */
	protected Map<String, Object> preferences;
	
	public PropertyStore(Map<String, Object> preferences) {
		this.preferences = preferences;
	}
	
	@Override
	public String getString(String key, String defValue) {
		Object result = preferences.get(key);
		// Values that are not strings are turned into strings through toString, for example Long 5
		// becomes "5".
		return result != null ? result.toString() : defValue;
	}
	
	@Override
	public String getString(String key) {
		return getString(key, null);
	}
	
	/**
	 * Per-key results of getStringSet parsing; its monitor also guards putStringSet.
	 */
	Map<String, Pair<String, Set<String>>> parsedSets = new HashMap<String, Pair<String,Set<String>>>();
	
	public static final String SET_SEPARATOR = ",";

	@Override
	public Set<String> getStringSet(String key, Set<String> defValues) {
		synchronized (parsedSets) {
			String valuesStr = getString(key, null);
			// A missing key or an empty string returns the given defaults without parsing.
			if (StringUtils.isEmpty(valuesStr)) {
				//returns the defaults if no value is stored
				return defValues;
			}
			
			Pair<String, Set<String>> parsedValue = parsedSets.get(key);
			if (parsedValue != null && valuesStr.equals(parsedValue.first)) {
				//in case a cached parse result is found
				return parsedValue.second;
			}
			
			// Trailing empty pieces are dropped by split and the rest are skipped, so "a,b,a,"
			// gives {a, b} in first-seen order, and "," gives an empty array and so returns the
			// defaults.
			String[] valuesArr = valuesStr.split(SET_SEPARATOR);
			Set<String> result;
			if (valuesArr != null && valuesArr.length > 0) {
				result = new LinkedHashSet<String>(valuesArr.length);
				for (String value : valuesArr) {
					if (!StringUtils.isEmpty(value)) {
						result.add(value);
					}
				}
			} else {
				result = defValues;
			}
			parsedValue = Pair.create(key, result);
			parsedSets.put(key, parsedValue);
			return result;
		}
	}

	@Override
	public void putStringSet(String key, Set<String> values) {
		if (values != null && !values.isEmpty()) {
			// Each value is followed by the separator, so {a, b} is stored as "a,b,", and
			// getStringSet drops the trailing empty piece when reading it back.
			StringBuilder persistedValue = new StringBuilder();
			for (String value : values) {
				//TODO: add escaping of value to be sure that they match to the key value
				persistedValue.append(value);
				persistedValue.append(SET_SEPARATOR);
			}
			synchronized (parsedSets) {
				// stores string value to actual preferences
				putString(key, persistedValue.toString());
			}
		} else {
			// A null or empty set removes the key, so a later getStringSet returns the caller's
			// defaults.
			synchronized (parsedSets) {
				remove(key);
			}
		}
	}
	
	@Override
	public Boolean getBoolean(String key, Boolean defaultValue) {
		Object value = preferences.get(key);
		if (value instanceof Boolean) {
			return (Boolean)value;	
		} else if (value instanceof String) {
			try {
				// Any string other than "true", in any letter case, becomes false, and the parsed
				// Boolean replaces the string in the map.
				Boolean boolValue = Boolean.parseBoolean((String)value);
				preferences.put(key, boolValue);
				return boolValue;
			} catch(RuntimeException ex) {
				throw new RuntimeException("expected boolean value for property '" + key + "'", ex);
			}
		}

		return defaultValue;
	}

	@Override
	public Long getLong(String key, Long defaultValue) {
		Object value = preferences.get(key);
		// Any Number is truncated to a long, for example Double 2.9 gives 2.
		if (value instanceof Number) {
			return ((Number)value).longValue();
		} else if (value instanceof String) {
			try {
				// A string that is not a number throws with the key name attached and leaves the
				// map unchanged.
				Long longValue = Long.parseLong((String)value);
				preferences.put(key, longValue);
				return longValue;
			} catch(RuntimeException ex) {
				throw new RuntimeException("expected long value for property '" + key + "'", ex);
			}
		}

		return defaultValue;
	}

	@Override
	public Integer getInt(String key, Integer defValue) {
		Object value = preferences.get(key);
		if (value instanceof Integer) {
			return ((Integer)value).intValue();
		} else if (value instanceof Number) {
			// Other Number types are narrowed only within the int range, so Long 5 gives 5 and
			// Long 3000000000 throws.
			long nvalue = ((Number) value).longValue(); 
			if (nvalue <= Integer.MAX_VALUE && nvalue >= Integer.MIN_VALUE) {
				return (int)nvalue;
			} else {
				throw new RuntimeException("int value out of limits for property '" + key + "'");
			}
		} else if (value instanceof String) {
			try {
				Long longValue = Long.parseLong((String)value);
				// An out-of-range string throws inside the try, so the caller sees "expected int
				// value" with the limits error as its cause.
				if (longValue <= Integer.MAX_VALUE && longValue >= Integer.MIN_VALUE) {
					Integer intValue = longValue.intValue();
					preferences.put(key, intValue);
					return intValue;
				} else {
					throw new RuntimeException("int value out of limits for property '" + key + "'");
				}
			} catch(RuntimeException ex) {
				throw new RuntimeException("expected int value for property '" + key + "'", ex);
			}
		}
		
		return defValue;
	}
	
	@Override
	public Float getFloat(String key, Float defaultValue) {
		Object value = preferences.get(key);
		if (value instanceof Float) {
			return ((Float)value).floatValue();
		} else if (value instanceof Long) {
			// A Long is accepted only when it survives the trip through float exactly; 16777217
			// rounds to 16777216 and throws, and types such as Double or Short are not matched
			// here, so they fall through to the default.
			long lval = (Long)value; 

			float fval = (float) ((Long)value).longValue();
			if (!Float.isNaN(fval) && (long)fval == lval) {
				return fval;
			} else {
				throw new RuntimeException("float value out of limits for property '" + key + "'");
			}
		} else if (value instanceof Integer) {
			return ((Integer) value).floatValue();
		} else if (value instanceof String) {
			try {
				Float val = Float.parseFloat((String)value);
				// Strings that parse to NaN or infinity, such as "NaN" or "1e40", are rejected and
				// wrapped with the key name.
				if (val.isNaN() || val.isInfinite()) {
					throw new NumberFormatException("float value out of limits");
				} else {
					preferences.put(key, val);
					return val;
				}
			} catch(RuntimeException ex) {
				throw new RuntimeException("expected float value for property '" + key + "'", ex);
			}
		}

		return defaultValue;
	}
	
	@Override
	public boolean contains(String key) {
		return preferences.containsKey(key);
	}
	
	@Override
	public void putString(String key, String value) {
		// A null value removes the key rather than storing null, which is the same rule put
		// applies.
		if (value != null)  {
			put(key, value);
		} else {
			preferences.remove(key);
		}
	}
	
	@Override
	public void putLong(String key, long value) {
		put(key, value);
	}
	
	@Override
	public void putInt(String key, int value) {
		put(key, value);
	}
	

	@Override
	public void putFloat(String key, float value) {
		put(key, value);
	}
	
	@Override
	public void putBoolean(String key, boolean value) {
		put(key, value);
	}
	
	// Puts single value
	public void put(String key, Object value) {
		if (value != null) {
			preferences.put(key, value);
		} else {
			preferences.remove(key);
		}
	}
	
	@Override
	public Object get(String key) {
		return preferences.get(key);
	}
	
	@Override
	public void remove(String key) {
		preferences.remove(key);
	}
	
	@Override
	public Map<String, ?> getAll() {
		// Returns a copy of the map, so changes to the result do not reach the store, although the
		// value objects are shared.
		return new HashMap<String, Object>(preferences);
	}
}

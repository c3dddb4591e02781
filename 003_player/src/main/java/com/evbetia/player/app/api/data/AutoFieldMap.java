/*
 * Copies an object's String fields to and from a positional list or a map keyed by field name,
 * using reflection. The instance methods pass this to the static ones. All four static methods
 * walk getDeclaredFields from last to first and skip fields that are not Strings. A reflection
 * error on one field is logged through AppContext.logger() and the loop moves on to the next
 * field.
 */
package com.evbetia.player.app.api.data;

import com.evbetia.player.app.conf.AppContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A base class for any model object to provide a list or
 * map of fields referenced with name(s) for reflection
 * data structures and contract between Player core and interface app API
 * 
 */
public class AutoFieldMap {

	public List<String> toListFromFields() {
		return toListFromFields(this);
	}

	/**
	 * The cast is unchecked, so T comes from the caller's assignment; assigning the result to an
	 * unrelated subclass fails with ClassCastException.
	 */
	public <T extends AutoFieldMap> T fromListToFields(List<String> fields) {
		fromListToFields(this, fields);
		return (T)this;
	}

	public Map<String, String> toMapFromFields() {
		return toMapFromFields(this);
	}

	public <T extends AutoFieldMap> T fromMapToFields(Map<String, String> dict) {
		fromMapToFields(this, dict);
		return (T)this;
	}
	
	public static List<String> toListFromFields(Object object) {
		Field[] fields = object.getClass().getDeclaredFields();
		int len = fields.length;
		List<String> result = new ArrayList<String>(len);
		
		// Walking backwards means the list's first element comes from the last declared String
		// field; fromListToFields reads the list back in the same reversed order.
		for(int i = len - 1; i >= 0; i--) {
			try {
				Field f = fields[i];
				if(f.getType().equals(String.class)) {
					result.add((String) fields[i].get(object));
				}
			} catch (Exception ex) {
				AppContext.logger().wtf(object, "wtf?", ex);
			}
		}
		
		return result;
	}
	
	public static void fromListToFields(Object object, List<String> fields) {
		Field[] ff = object.getClass().getDeclaredFields();
		int len = ff.length;
		
		int j = 0;
		for(int i = len - 1; i >= 0; i--) {
			Field f = ff[i];
			try {
				if(f.getType().equals(String.class)) {
					// j advances only on String fields, so list index k fills the k-th String
					// field from the end. If the list is too short, the lookup throws inside the
					// try, the error is logged and that field stays unchanged. Extra list entries
					// are ignored.
					ff[i].set(object, fields.get(j++));
				}
			} catch (Exception ex) {
				AppContext.logger().wtf(object, "wtf?", ex);
			}
		}
	}

	public static Map<String, String> toMapFromFields(Object object) {
		Field[] fields = object.getClass().getDeclaredFields();
		int len = fields.length;
		Map<String, String> result = new LinkedHashMap<String, String>(len);
		
		for(int i = len - 1; i >= 0; i--) {
			try {
				Field f = fields[i];
				if(f.getType().equals(String.class)) {
					result.put(f.getName(), (String) f.get(object));
				}
			} catch (Exception ex) {
				AppContext.logger().wtf(object, "wtf?", ex);
			}
		}
		
		return result;
	}
	
	public static void fromMapToFields(Object object, Map<String, String> dict) {
		Field[] ff = object.getClass().getDeclaredFields();
		int len = ff.length;
		
		for(int i = len - 1; i >= 0; i--) {
			try {
				Field f = ff[i];
				if(f.getType().equals(String.class)) {
					// A name missing from the map sets the field to null, which replaces its
					// default value.
					f.set(object, dict.get(f.getName()));
				}
			} catch (Exception ex) {
				AppContext.logger().wtf(object, "wtf?", ex);
			}
		}
	}
}

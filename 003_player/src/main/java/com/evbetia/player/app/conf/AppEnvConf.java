/*
 * Resolves configuration values from three property stores: the loaded configuration first, then
 * app preferences, then loaded defaults, then the caller's default. Debug mode is decided by the
 * debugServer preference or forceDebugServer. In debug mode, keys prefixed with "dev." take
 * precedence in the configuration and act as a last resort in the defaults. loadConfiguration and
 * loadDefaults fill the stores from properties streams and turn marked values into string arrays.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.PropertyStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Provide access to configuration and preferences values for the application
 * 
 *
 */
public abstract class AppEnvConf implements IEnvConf {

	/**
	 * The configuration keeps load order; the defaults use an unordered map.
	 */
	protected PropertyStore confProperties;
	protected PropertyStore defaultProperties;
	protected IPropertyStore appProperties;
	protected IAppContext appContext;
	
	protected boolean forceDebugServer = false;

	public AppEnvConf(IAppContext appContext, IPropertyStore appProperties) {
		this.confProperties = new PropertyStore(new LinkedHashMap<String, Object>());
		this.defaultProperties = new PropertyStore(new HashMap<String, Object>());
		this.appContext = appContext;
		this.appProperties = appProperties;
	}

	@Override
	public String getString(String key, String defaultValue) {
		return getValue(IPropertyStore.STRING_GETTER, key, defaultValue);
	}

	@Override
	public Boolean getBool(String key, Boolean defaultValue) {
		return getValue(IPropertyStore.BOOL_GETTER, key, defaultValue);
	}

	@Override
	public Long getLong(String key, Long defaultValue) {
		return getValue(IPropertyStore.LONG_GETTER, key, defaultValue);
	}

	@Override
	public Float getFloat(String key, Float defaultValue) {
		return getValue(IPropertyStore.FLOAT_GETTER, key, defaultValue);
	}

	@Override
	public String getConfString(String key, String defaultValue) {
		return getConfValue(IPropertyStore.STRING_GETTER, key, defaultValue);
	}

	@Override
	public Boolean getConfBool(String key, Boolean defaultValue) {
		return getConfValue(IPropertyStore.BOOL_GETTER, key, defaultValue);
	}

	@Override
	public Long getConfLong(String key, Long defaultValue) {
		return getConfValue(IPropertyStore.LONG_GETTER, key, defaultValue);
	}

	@Override
	public Float getConfFloat(String key, Float defaultValue) {
		return getConfValue(IPropertyStore.FLOAT_GETTER, key, defaultValue);
	}

	@Override
	public Object getConfObject(String key, Object defaultValue) {
		return getConfValue(IPropertyStore.OBJECT_GETTER, key, defaultValue);
	}

	protected <T> T getConfValue(IPropertyStore.IPropertyGetter<T> getter, String key, T defaultValue) {
		T result = null;
		// In debug mode "dev." plus the key wins over the plain key; otherwise only the plain key
		// is read.
		if (!isDebugEnvironment()) {
			result = getter.get(confProperties, key);
		} else {
			result = getter.get(confProperties, getEnvKey(key));
			if (result == null) {
				result = getter.get(confProperties, key);
			}
		}
		
		return result != null ? result : defaultValue;
	}

	/**
	 * Unlike getConfValue, this tries the plain key in the defaults before its "dev." form, and it
	 * reads preferences only by the plain key.
	 */
	protected <T> T getPreferenceValue(IPropertyStore.IPropertyGetter<T> getter, String key) {
		T result = getter.get(appProperties, key);
		
		if(result == null) {
			result = getter.get(defaultProperties, key);
			if(result == null && isDebugEnvironment()) {
				result = getter.get(defaultProperties, getEnvKey(key));
			}
		}
		
		return result;
	}
	
	/**
	 * Example: with "dev.a" set in the configuration and "a" set in preferences, debug mode
	 * returns the configuration value. With neither set, defaultValue is returned.
	 */
	protected <T> T getValue(IPropertyStore.IPropertyGetter<T> getter, String key, T defaultValue) {
		T result = getConfValue(getter, key, null);
		
		if(result == null) {
			result = getPreferenceValue(getter, key);
		}
		
		return result != null ? result : defaultValue;
	}
	
	public boolean isDebugEnvironment() {
		return isDebugServer();
	}

	private String getEnvKey(String key) {
		// Both callers reach this only in debug mode, so there it always adds the prefix.
		return !isDebugEnvironment() ? key : ("dev." + key);
	}
	
	final String STRING_ARRAY_PREFIX = "_Array(String):";

	protected void loadFromStream(InputStream src, PropertyStore store) throws IOException {
		ILogger logger = AppContext.logger();
		Properties props = new Properties();
		
		props.load(src);
		
		for(String key : props.stringPropertyNames()) {
			String valueStr = props.getProperty(key);
			Object value = null;
			// Empty values are stored as null, and "_Array(String):x,y" becomes the array
			// {"x","y"}. Any other value, including one starting with '_', is kept as the raw
			// string.
			if(!StringUtils.isEmpty(valueStr)) {
				if(valueStr.charAt(0) == '_') {
					if(valueStr.startsWith(STRING_ARRAY_PREFIX)) {
						value = valueStr.substring(STRING_ARRAY_PREFIX.length()).split(",");
					} else {
						value = valueStr;
					}
				} else {
					value = valueStr;
				}
			}
					
			// Without trace logging the value is stored directly. The trace path below also
			// reports whether the key already had a value, marking it as an override.
			if(!logger.isTrace(this)) {
				store.put(key, value);
				continue;
			}
			
			// Code for trace/debug logger mode
			Object orig = store.getString(key);
			store.put(key, value);
			String message = "[" + appContext.getProcessLabel() + "] " + key + "=" + value;
			if(orig == null) {
				logger.trace(this, message);
			} else {
				logger.trace(this, message + " (OVERRIDE)");
			}
		}
	}

	public void loadConfiguration(InputStream src) throws IOException {
		loadFromStream(src, confProperties);
	}
	
	public void loadDefaults(InputStream src) throws IOException {
		loadFromStream(src, defaultProperties);
	}

	@Override
	public boolean isDebugServer() {
		// Debug mode is on if either the stored preference or the forceDebugServer field is set;
		// setIsDebugServer changes only the preference.
		return appProperties.getBoolean("debugServer", false) || forceDebugServer;
	}
	
	@Override
	public void setIsDebugServer(Boolean value) {
		appProperties.putBoolean("debugServer", value);
	}

	@Override
	public IPropertyStore getDefaults() {
		return defaultProperties;
	}
	
	@Override
	public IPropertyStore getConfiguration() {
		return confProperties;
	}
	
	@Override
	public IPropertyStore getPreferences() {
		return appProperties;
	}
}

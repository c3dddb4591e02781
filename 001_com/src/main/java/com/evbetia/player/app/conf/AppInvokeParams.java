/*
 * Turns a map of named launch parameters into typed settings: lock timeout, screen key, instance
 * id, fast-start flag and full-screen flag. The constructor reads each key once and uses a default
 * when the key is absent. A malformed or out-of-range value is reported as BadParameterError. The
 * setters can override any value after construction.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.conf.exception.BadParameterError;

import java.util.Map;

public class AppInvokeParams {
	public static final String CMD_PARAM_SCREEN_KEY = "screenKey";
	public static final String CMD_PARAM_INSTANCE_ID = "instanceId";
	public static final String CMD_PARAM_LOCK_TIMEOUT = "lockTimeout";
	public static final String CMD_PARAM_FASTSTART = "faststart";
	public static final String CMD_PARAM_FULLSCR = "fullscr";
	public static final String CMD_VALUE_AUTO = "auto";

	public static final long DEFAULT_LOCK_TIMEOUT = 200L;
	
	long lockTimeout = DEFAULT_LOCK_TIMEOUT;
	String screenKey;
	String instanceId;
	boolean fastStart;
	boolean fullScreen;
	
	
	public AppInvokeParams(Map<String, String> namedParams) throws BadParameterError {
		// The upper bound evaluates to 604800000. A value of -1 or 604800001 is rejected, and an
		// absent key yields 200.
		this.lockTimeout = parseLongParam(namedParams, CMD_PARAM_LOCK_TIMEOUT, 0L, 1000L*60*60*24*7, DEFAULT_LOCK_TIMEOUT);
		// The screen key and instance id are kept as raw strings, and each is null when its key is
		// missing.
		this.screenKey = namedParams.get(CMD_PARAM_SCREEN_KEY);
		this.instanceId = namedParams.get(CMD_PARAM_INSTANCE_ID);
		this.fastStart = parseBooleanParam(namedParams, CMD_PARAM_FASTSTART, false);
		this.fullScreen = parseBooleanParam(namedParams, CMD_PARAM_FULLSCR, false);
	}

	private long parseLongParam(Map<String, String> namedParams, String param, long min, long max, long defValue) throws BadParameterError {
		String valueStr = namedParams.get(param);
		if (valueStr != null) {
			try {
				long value = Long.parseLong(valueStr);
				// The range error thrown here is caught by the catch below, so the caller receives
				// it wrapped in a second BadParameterError with the same name and value.
				if (value < min || value > max) {
					throw new BadParameterError(param, valueStr);
				}
				return value;
			} catch (Exception ex) {
				throw new BadParameterError(param,  valueStr, ex);
			}
		}
		return defValue;
	}

	private boolean parseBooleanParam(Map<String, String> namedParams, String param, boolean defValue) throws BadParameterError {
		String valueStr = namedParams.get(param);
		if (valueStr != null) {
			try {
				// "1" is true, and any other text goes to Boolean.parseBoolean. That accepts
				// "true" in any case and turns everything else, such as "yes" or "0", into false
				// rather than an error.
				boolean value = "1".equals(valueStr) ? true :  Boolean.parseBoolean(valueStr);
				return value;
			} catch (Exception ex) {
				throw new BadParameterError(param,  valueStr, ex);
			}
		}
		return defValue;
	}
	
	public long getLockTimeout() {
		return lockTimeout;
	}
	public void setLockTimeout(long lockTimeout) {
		this.lockTimeout = lockTimeout;
	}
	public String getScreenKey() {
		return screenKey;
	}
	public void setScreenKey(String screenKey) {
		this.screenKey = screenKey;
	}
	public String getInstanceId() {
		return instanceId;
	}
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	public boolean isFastStart() {
		return fastStart;
	}
	public void setFastStart(boolean fastStart) {
		this.fastStart = fastStart;
	}
	public boolean isFullScreen() {
		return fullScreen;
	}
	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}
}

/*
 * Binds an ILogger to one reporter tag and an optional prefix, so callers pass only the message.
 * The debug and trace flags are read from the logger once, in the constructor, and cached. A later
 * change such as ConsoleLogger.setDebug is therefore not seen by an existing instance. Debug and
 * trace calls are dropped here before any message is formatted.
 */
package com.evbetia.player.app.log;

public class ObjectLogger {

	Object tag;
	String prefix;
	boolean isDebug, isTrace;
	ILogger logger;

	public ObjectLogger(ILogger logger, Object tag) {
		this.tag = tag;
		this.logger = logger;
		isDebug = logger.isDebug(tag);
		isTrace = logger.isTrace(tag);
	}

	public ObjectLogger(ILogger logger, Object tag, String prefix) {
		this(logger, tag);
		this.prefix = prefix;
	}

	protected String formatMessage(String msg) {
		// With prefix "net", "up" becomes "{net} up"; a null prefix leaves the message unchanged.
		return prefix == null ? msg : "{" + prefix + "} " + msg;
	}

	public void debug(String msg) {
		if (isLogDebug())
			logger.debug(tag, formatMessage(msg));
	}
	
	public void debug(String msg, Throwable ex) {
		if (isLogDebug())
			logger.debug(tag, formatMessage(msg), ex);
	}
	
	public void info(String msg) {
		logger.info(tag, formatMessage(msg));
	}

	/**
	 * warning and warn behave identically.
	 */
	public void warning(String msg) {
		logger.warn(tag, formatMessage(msg));
	}
	
	public void warning(String msg, Throwable ex) {
		logger.warn(tag, formatMessage(msg), ex);
	}
	
	public void warn(String msg) {
		logger.warn(tag, formatMessage(msg));
	}
	
	public void warn(String msg, Throwable ex) {
		logger.warn(tag, formatMessage(msg), ex);
	}
	
	public void trace(String msg) {
		if (isLogTrace())
			logger.trace(tag, formatMessage(msg));
	}
	
	public void error(String msg) {
		logger.error(tag, formatMessage(msg));
	}
	
	public void error(String msg, Throwable ex) {
		logger.error(tag, formatMessage(msg), ex);
	}
	
	public boolean isLogDebug() {
		return isDebug;
	}
	
	public boolean isLogTrace() {
		return isTrace;
	}
}

/*
 * Wraps another ILogger and forwards every call to it, passing each message through formatMessage
 * first. Tags, level checks and the view-trace flag come from the wrapped logger unchanged, so
 * wrapping changes only the text of lines and never which lines are emitted. Subclasses override
 * formatMessage, and this base version returns the message as is.
 */
package com.evbetia.player.app.log;

public class LoggerMessageDecorator implements ILogger {

	/**
	 * The logger that every call is forwarded to; only the constructor sets it.
	 */
	ILogger logger;

	public LoggerMessageDecorator(ILogger logger) {
		this.logger = logger;
	}

	public CharSequence formatMessage(CharSequence message) {
		return message;
	}
	
	@Override
	public CharSequence formatTag(Object tag) {
		return logger.formatTag(tag);
	}

	@Override
	public void trace(Object reporter, CharSequence msg) {
		logger.trace(reporter, formatMessage(msg));
	}

	@Override
	public void debug(Object reporter, CharSequence msg) {
		// formatMessage runs before the wrapped logger checks its debug flag, so a rewritten
		// message is built even when the line is then dropped.
		logger.debug(reporter, formatMessage(msg));
	}

	@Override
	public void debug(Object reporter, CharSequence msg, Throwable e) {
		logger.debug(reporter, formatMessage(msg), e);
	}

	@Override
	public void info(Object reporter, CharSequence msg) {
		logger.info(reporter, formatMessage(msg));
	}

	@Override
	public void warn(Object reporter, CharSequence msg) {
		logger.warn(reporter, formatMessage(msg));
	}

	@Override
	public void warn(Object reporter, CharSequence msg, Throwable e) {
		logger.warn(reporter, formatMessage(msg), e);
	}

	@Override
	public void error(Object reporter, CharSequence msg, Throwable e) {
		logger.error(reporter, formatMessage(msg), e);
	}

	@Override
	public void error(Object reporter, CharSequence msg) {
		logger.error(reporter, formatMessage(msg));
	}

	@Override
	public boolean isDebug(Object tag) {
		return logger.isDebug(tag);
	}

	@Override
	public boolean isTrace(Object tag) {
		return logger.isTrace(tag);
	}

	@Override
	public void wtf(Object reporter, CharSequence msg, Throwable e) {
		logger.wtf(reporter, formatMessage(msg), e);		
	}

	@Override
	public void wtf(Object reporter, CharSequence msg) {
		logger.wtf(reporter, formatMessage(msg));
	}

	@Override
	public boolean isViewTraceEnabled() {
		return logger.isViewTraceEnabled();
	}
}

/*
 * Logging contract in which each call names a reporter object that the implementation turns into a
 * tag through formatTag. Levels run trace, debug, info, warn, error and wtf, some taking a
 * Throwable, and isDebug and isTrace answer per reporter.
 */
package com.evbetia.player.app.log;

public interface ILogger {

	CharSequence formatTag(Object reporter);
	
	void trace(Object reporter, CharSequence msg);

	void debug(Object reporter, CharSequence msg);

	void debug(Object reporter, CharSequence msg, Throwable e);

	void info(Object reporter, CharSequence msg);

	void warn(Object reporter, CharSequence msg);
	
	void warn(Object reporter, CharSequence msg, Throwable e);

	void error(Object reporter, CharSequence msg, Throwable e);
	
	void error(Object reporter, CharSequence msg);

	boolean isDebug(Object reporter);

	boolean isTrace(Object reporter);

	void wtf(Object reporter, CharSequence msg, Throwable e);
	void wtf(Object reporter, CharSequence msg);
	
	boolean isViewTraceEnabled();

}

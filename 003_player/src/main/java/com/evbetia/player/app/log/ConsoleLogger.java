/*
 * Writes log lines to standard output or standard error, each stamped with the local time, a level
 * code and a tag derived from the reporter. Info, debug and trace lines go to System.out. Warn,
 * error and wtf lines go to System.err, and the variants taking a Throwable print its stack trace
 * after the line. Trace and debug output both depend on one flag set through setDebug, which is
 * off by default.
 */
package com.evbetia.player.app.log;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ConsoleLogger implements ILogger {

	private boolean isDebug = false;

	public ConsoleLogger setDebug(boolean isDebug) {
		this.isDebug = isDebug;
		return this;
	}
	
	@Override
	public CharSequence formatTag(Object tag) {
		// A CharSequence is used as text, a Class gives its simple name, and any other object
		// gives its own class's simple name, so a ReportQueueWorker instance yields
		// "ReportQueueWorker". A null reporter reaches tag.getClass() and throws
		// NullPointerException.
		if (!(tag instanceof CharSequence)) {
			if (tag instanceof Class<?>) {
				return ((Class<?>)tag).getSimpleName();
			}
			return tag.getClass().getSimpleName();
		}
		else {
			return tag.toString();
		}
	}
	
	@Override
	public void trace(Object reporter, CharSequence msg) {
		if (isTrace(reporter)) {
			log("T", formatTag(reporter), msg);
		}
	}

	@Override
	public void debug(Object reporter, CharSequence msg) {
		if (isDebug(reporter)) {
			log("D", formatTag(reporter), msg);
		}
	}

	@Override
	public void debug(Object reporter, CharSequence msg, Throwable e) {
		if (isDebug(reporter)) {
			log("D", formatTag(reporter), msg);
			stackTrace(e);
		}
	}

	@Override
	public void info(Object reporter, CharSequence msg) {
		log("I", formatTag(reporter), msg);
	}

	@Override
	public void warn(Object reporter, CharSequence msg) {
		logErr("W", formatTag(reporter), msg);
	}

	@Override
	public void warn(Object reporter, CharSequence msg, Throwable e) {
		logErr("W", formatTag(reporter), msg);
		stackTrace(e);
	}

	@Override
	public void error(Object reporter, CharSequence msg, Throwable e) {
		logErr("E", formatTag(reporter), msg);
		stackTrace(e);
	}

	@Override
	public void error(Object reporter, CharSequence msg) {
		logErr("E", formatTag(reporter), msg);
	}
	
	private void stackTrace(Throwable t) {
		t.printStackTrace();
	}
	
	/**
	 * Joins the two as "name=value", so ("count", 3) gives "count=3".
	 */
	public static CharSequence valueStr(CharSequence name, Object value) {
		return name + "=" + value;
	}

	public void log(CharSequence mode, CharSequence tag, CharSequence message) {
		log(System.out, mode, tag, message);
	}
	
	public void logErr(CharSequence mode, CharSequence tag, CharSequence message) {
		log(System.err, mode, tag, message);
	}
	
	public void log(PrintStream out, CharSequence mode, CharSequence tag, CharSequence message) {
		
		// A new formatter is built for every line, so no SimpleDateFormat instance is shared
		// between threads. A line reads like "14:03:27.512 D [ObjectLogger] started".
		out.println(
			new SimpleDateFormat("HH:mm:ss.SSS", Locale.UK).
					format(new Date()) + " " +
			mode + " [" + tag + "] " + message
		);
	}

	@Override
	public boolean isDebug(Object reporter) {
		return isDebug;
	}

	/**
	 * Returns the same flag as isDebug, so trace and debug switch on and off together, and the
	 * reporter is ignored.
	 */
	@Override
	public boolean isTrace(Object reporter) {
		return isDebug;
	}

	@Override
	public void wtf(Object reporter, CharSequence msg, Throwable e) {
		logErr("WTF", formatTag(reporter), msg);
		stackTrace(e);
	}

	@Override
	public void wtf(Object reporter, CharSequence msg) {
		logErr("WTF", formatTag(reporter), msg);		
	}

	@Override
	public boolean isViewTraceEnabled() {
		return false;
	}
}

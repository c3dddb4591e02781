/*
 * Reports a configuration parameter that could not be accepted, as an IOException whose message
 * names the parameter and, when one was given, the rejected value.
 */
package com.evbetia.player.app.conf.exception;

import java.io.IOException;

public class BadParameterError extends IOException {
	private static final long serialVersionUID = 1L;

	String paramName;
	Object badValue;
	/**
	 * Sentinel compared by reference in getMessage; the one-argument constructor stores it to mean
	 * that no value was supplied.
	 */
	static final Object UNKNOWN_PARAM = "";

	public BadParameterError(String paramName, String badValue, Throwable e) {
		super(e);
		this.paramName = paramName;
		this.badValue = badValue;
	}

	public BadParameterError(String paramName, String badValue) {
		this.paramName = paramName;
		this.badValue = badValue;
	}

	public BadParameterError(String paramName) {
		this.paramName = paramName;
		this.badValue = UNKNOWN_PARAM;
	}

	public String getMessage() {
		// Identity test, not equals: for paramName volume and badValue abc this branch gives
		// invalid value 'abc' of volume parameter, and a null badValue prints as null.
		if (badValue != UNKNOWN_PARAM) {
			return new StringBuilder()
					.append("invalid value '")
					.append(badValue)
					.append("' of ")
					.append(paramName)
					.append(" parameter")
					.toString();
		}
		return new StringBuilder()
				.append("invalid parameter '")
				.append(paramName)
				.append("'")
				.toString();
	}
}

/*
 * Carries an HTTP status code together with an error message and error data; the exception message
 * joins the message and data with a space, while the getters return each part separately.
 */
package com.evbetia.player.model.update;

public class HttpResultException extends Exception {
	private static final long serialVersionUID = 1L;

	int httpStatus;
	String errorMessage;
	String errorData;
	
	public HttpResultException(int httpStatus, String errorMessage, String errorData) {
		super(errorMessage + " " + errorData);
		this.httpStatus = httpStatus;
		this.errorMessage = errorMessage;
		this.errorData = errorData;
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getErrorData() {
		return errorData;
	}
	
}

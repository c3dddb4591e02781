package com.evbetia.collector.transfer;

import java.io.OutputStream;

/**
 * Describes how a report payload is encoded for upload.
 */
public interface ReportPayloadHandler {

	enum PayloadType { GZIP }

	/**
	 * The stream class the payload is written through; it must have a public constructor taking
	 * the target OutputStream.
	 */
	Class<? extends OutputStream> getOutputStream();

	/**
	 * Its name is sent as the fmt query parameter.
	 */
	PayloadType getType();

	String getContentType();

	String getContentEncoding();
}

/*
 * Describes gzip uploads: payloads are written through GZIPOutputStream, which takes the target
 * stream in its constructor, and are sent as text/plain with gzip content encoding and the GZIP
 * format type.
 */
package com.evbetia.collector.transfer.impl;

import com.evbetia.collector.transfer.ReportPayloadHandler;

import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class ReportGzipPayloadHandler implements ReportPayloadHandler {

	@Override
	public Class<? extends OutputStream> getOutputStream() {
		return GZIPOutputStream.class;
	}

	@Override
	public PayloadType getType() {
		return PayloadType.GZIP;
	}

	@Override
	public String getContentType() {
		return "text/plain";
	}

	@Override
	public String getContentEncoding() {
		return "gzip";
	}
}

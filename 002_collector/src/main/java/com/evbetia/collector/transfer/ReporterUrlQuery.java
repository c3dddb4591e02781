/*
 * Adds the reporter id as a query parameter; UTF-8 URL encoding turns a space into '+', so "rep 1"
 * becomes rep+1.
 */
package com.evbetia.collector.transfer;

import com.evbetia.collector.data.impl.ReportHeader;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ReporterUrlQuery {

	/**
	 * Appends the reporter id query parameter, URL-encoded.
	 */
	public static void toQueryString(String reporterId, StringBuilder query) {
		query.append(ReportHeader.PARAM_REPORTER_ID).append('=').append(URLEncoder.encode(reporterId, StandardCharsets.UTF_8));
	}
}

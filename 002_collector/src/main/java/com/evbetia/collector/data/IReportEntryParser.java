/*
 * Turns buffered characters into report entries, one row per call.
 */
package com.evbetia.collector.data;

import java.io.IOException;
import java.nio.CharBuffer;

public interface IReportEntryParser {

	IReportEntry parseNext(CharBuffer in) throws IOException;
	IReportEntry parseLast() throws IOException;
	
}

/*
 * Contract for one report row: a type character and version, written out as a text row and
 * refilled in place from a RowTokenizer.
 */
package com.evbetia.collector.data;

import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;

public interface IReportEntry {

	public char getReportTypeId();
	public long getReportVersion();
	public long getReportOriginVersion();
	
	public void writeReportEntry(PrintWriter out) throws IOException;
	public void parseReportEntry(long version, char reportTypeId, RowTokenizer tokenizer) throws IOException;
	
	
}

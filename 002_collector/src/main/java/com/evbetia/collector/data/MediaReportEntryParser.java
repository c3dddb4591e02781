/*
 * Parses media report rows, where each row starts with a type character, 'h' for header or 'm' for
 * media, then a version column, and the chosen entry reads its remaining columns itself. The
 * parser holds one header and one media entry and refills them on every row, so each returned
 * object is overwritten by the next parseNext call; callers that keep an entry must copy it first.
 * A null result means the tokenizer yielded no row from this input.
 */
package com.evbetia.collector.data;

import com.evbetia.collector.data.impl.ReportEntryFactory;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.nio.CharBuffer;

public class MediaReportEntryParser implements IReportEntryParser {
	
	IReportHeader header;
	IMediaReportEntry mediaEntry;
	
	RowTokenizer rowTokenizer;

	public MediaReportEntryParser() {
		
		this.header = ReportEntryFactory.getDefault().createHeader();
		this.mediaEntry = ReportEntryFactory.getDefault().createMediaEntry();

		rowTokenizer = new RowTokenizer();
	}
	
	@Override
	public IReportEntry parseNext(CharBuffer in) throws IOException {
				
		if (rowTokenizer.nextRow(in)) {
		
			IReportEntry entry;
			char typeId = rowTokenizer.nextCharColumn();
			
			switch (typeId) {
			case 'h' :
				entry = this.header;
				break;
			case 'm' :
				entry = this.mediaEntry;
				break;
			default :
				throw new IOException("unknown report row type '" + typeId + "' (0x" + Integer.toHexString(typeId) + ")");
			}
				
			long version;
			try {
				// Any failure reading the version column is wrapped in an IOException, so a
				// malformed row surfaces as one exception type.
				version = rowTokenizer.nextLongColumn();
			} catch (Exception ex) {
				throw new IOException("can't parse report entry version", ex);
			}
	
			entry.parseReportEntry(version, typeId, rowTokenizer);
			
			return entry;
		} 
		
		return null;
		
	}
	
	@Override
	public IReportEntry parseLast() throws IOException {
		return parseNext(null);
	}


}

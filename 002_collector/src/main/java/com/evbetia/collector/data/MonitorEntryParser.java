/*
 * Parses monitor rows, where each row starts with a type character, 'i' for player info or 'u' for
 * player update, then a version column, and the chosen entry reads its remaining columns itself.
 * One player info and one player update object are created up front and refilled on each row, so a
 * returned entry is overwritten by the next parseNext call and must be copied to be kept. A null
 * result means no row came out of this input.
 */
package com.evbetia.collector.data;

import com.evbetia.collector.data.impl.ReportEntryFactory;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.nio.CharBuffer;

public class MonitorEntryParser  implements IReportEntryParser {
	
	IMonitorPlayerInfo playerInfo;
	IMonitorPlayerUpdate playerUpdate;
	
	RowTokenizer rowTokenizer;

	public MonitorEntryParser() {
		
		this.playerInfo = ReportEntryFactory.getDefault().createPlayerInfo();
		this.playerUpdate = ReportEntryFactory.getDefault().createPlayerUpdate();

		rowTokenizer = new RowTokenizer();
	}
	
	@Override
	public IReportEntry parseNext(CharBuffer in) throws IOException {
				
		if (rowTokenizer.nextRow(in)) {
		
			IReportEntry entry;
			char typeId = rowTokenizer.nextCharColumn();
			
			switch (typeId) {
			case 'i':
				entry = this.playerInfo;
				break;
			case 'u' :
				entry = this.playerUpdate;
				break;
			default :
				throw new IOException("unknown report row type '" + typeId + "' (0x" + Integer.toHexString(typeId) + ")");
			}
				
			long version;
			try {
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
		// Called by the reader once the stream is exhausted, with no new buffer, to obtain any
		// final entry.
		return parseNext(null);
	}

}

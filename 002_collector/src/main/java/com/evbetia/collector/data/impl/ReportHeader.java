/*
 * Header row of a report, type 'h', holding who reported, when and in which time zone. The
 * reporter id constructor fills time and zone from the current clock and default zone for writing,
 * while the empty constructor leaves them for parseReportEntry. A row is the type id, version, id,
 * time in milliseconds and zone id, each followed by ';'.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IReportHeader;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class ReportHeader implements IReportHeader, Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final String PARAM_REPORTER_ID = "rid";
	public static final char REPORT_TYPE_ID_HEADER = 'h';
	String reporterId;
	Long reporterTime;
	String reporterTimezone;
	int timezoneOffset;
	/**
	 * Version of the parsed row; 1 for headers built in memory, matching getReportVersion.
	 */
	long originVersion = 1;
	
	@Override
	public String getReporterId() {
		return reporterId;
	}
	@Override
	public Long getReporterTime() {
		return reporterTime;
	}
	@Override
	public String getReporterTimezoneId() {
		return reporterTimezone;
	}
	
	public ReportHeader(String reporterId) {
		this.reporterId = reporterId;
		reporterTime = System.currentTimeMillis();
		reporterTimezone = TimeZone.getDefault().getID();
	}
	
	public ReportHeader() {
	}
	
	@Override
	public int getReporterTimezoneOffset() {
		// The offset at the reporter time, with DST only while it is in effect. For example, a zone
		// with a raw offset of 2 h and 1 h of DST gives 7,200,000 ms in winter and 10,800,000 ms
		// in summer. An unknown zone id resolves to GMT and gives 0.
		return getReporterTimezone().getOffset(reporterTime);
	}
	
	@Override
	public TimeZone getReporterTimezone() {
		// A new TimeZone is built from the stored id on every call.
		return TimeZone.getTimeZone(reporterTimezone);
	}
	
	@Override
	public char getReportTypeId() {
		return REPORT_TYPE_ID_HEADER;
	}
	
	@Override
	public long getReportVersion() {
		return 1;
	}
	
	@Override
	public long getReportOriginVersion() {
		return originVersion;
	}
	
	@Override
	public void writeReportEntry(PrintWriter out) {
		out.print(getReportTypeId());
		out.print(';');
		out.print(getReportVersion());
		out.print(';');
		out.print(getReporterId());
		out.print(';');
		out.print(getReporterTime());
		out.print(';');
		out.print(getReporterTimezoneId());
		out.print(';');
		out.print('\n');
	}
	
	@Override
	public void parseReportEntry(long version, char reportTypeId, RowTokenizer tokenizer) throws IOException {
		// Set before the checks so a rejected row still records its version.
		originVersion = version;
		if(reportTypeId != REPORT_TYPE_ID_HEADER) {
			throw new IOException("report type id mismatch, expected '"+REPORT_TYPE_ID_HEADER+"' got '"+reportTypeId+"'");
		}
		if(version>getReportVersion()) {
			throw new IOException("report version can not be greater than instance version");
		}
		// Columns are read in the order writeReportEntry emits them: id, time, zone id.
		reporterId = tokenizer.nextColumn().toString();
		reporterTime = tokenizer.nextLongColumn();
		reporterTimezone = tokenizer.nextColumn().toString();
	}
	
	@Override
	public String toString() {
		StringWriter w=new StringWriter();
		w.write(getClass().getName());
		w.write("{");
		writeReportEntry(new PrintWriter(w));
		w.write("}");
		return w.toString().replace('\n', ' ');
	}

	protected boolean superEquals(IReportHeader oh) {
		// Besides id and zone, both reporter times must be non-null and hold the same value; type
		// id and version are compared too, and they match for two objects of the same class.
		return StringUtils.equals(reporterId, oh.getReporterId()) &&
				reporterTime != null && oh.getReporterTime() != null && reporterTime.longValue() == oh.getReporterTime().longValue() &&
				StringUtils.equals(reporterTimezone, oh.getReporterTimezoneId()) &&
				getReportTypeId() == oh.getReportTypeId() &&
				getReportVersion() == oh.getReportVersion();
				
	}
	
	@Override
	public boolean equals(Object o) {
		if(o != null && o.getClass() == getClass()) {
			return superEquals((IReportHeader) o);
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		// Only the reporter id is used; equals compares it too, so equal headers hash alike.
		return reporterId != null ? reporterId.hashCode() : 0;
	}
	
}

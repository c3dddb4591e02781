/*
 * Report header row carrying the reporter id, reporter time and time zone details.
 */
package com.evbetia.collector.data;

import java.util.TimeZone;

public interface IReportHeader extends IReportEntry {

	public String getReporterId();
	public Long getReporterTime();
	public String getReporterTimezoneId();
	public int getReporterTimezoneOffset();
	public TimeZone getReporterTimezone();
	
}

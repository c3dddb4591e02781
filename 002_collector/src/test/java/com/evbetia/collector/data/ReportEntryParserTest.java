/*
 * Checks that report rows written by the entry classes read back through ReportEntryReader, and
 * that malformed rows fail with IOException. The reader gets its input at most three bytes at a
 * time, so every row is split across reads. Media rows and the header go through
 * MediaReportEntryParser, and monitor rows through MonitorEntryParser. The parse helper tests a
 * single row without a reader.
 */
package com.evbetia.collector.data;

import com.evbetia.collector.data.impl.MonitorPlayerInfo;
import com.evbetia.collector.data.impl.MonitorPlayerUpdate;
import com.evbetia.collector.data.impl.ReportEntryFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.junit.Assert;
import org.junit.Test;

public class ReportEntryParserTest {

	/**
	 * Parses one media report row (without its '\n'); a new parser per call gives a new entry.
	 */
	public static IReportEntry parse(String line) throws IOException {
		MediaReportEntryParser parser = new MediaReportEntryParser();
		IReportEntry entry = parser.parseNext(CharBuffer.wrap(line));
		// A null from parseNext falls back to parseLast, which gets the chance to hand out the row
		// as the end of input.
		return entry != null ? entry : parser.parseLast();
	}

	/** Hands out at most three bytes a read, so rows arrive split across reads. */
	static InputStream trickle(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// Capping len at 3 makes ReportEntryReader build each row from many short reads.
				return super.read(b, off, Math.min(len, 3));
			}
			@Override
			public synchronized int available() {
				// Answering 0 keeps the reader from learning through available() that more bytes
				// are buffered, so it must rely on read alone.
				return 0;
			}
		};
	}

	@Test
	public void headerOffsetIsTheZonesOffsetAtTheReporterTime() throws IOException {
		// Berlin in winter: one hour, without the summer's extra hour
		String row = "h;1;rep;" + Instant.parse("2024-01-15T12:00:00Z").toEpochMilli() + ";Europe/Berlin;\n";
		try (ReportEntryReader reader = new ReportEntryReader(trickle(row), false, new MediaReportEntryParser())) {
			// Noon UTC on 15 January is UTC+1 in Berlin, so the offset is 3,600,000 ms; a summer
			// instant would give 7,200,000.
			Assert.assertEquals(3_600_000, ((IReportHeader) reader.readEntry()).getReporterTimezoneOffset());
		}
	}

	@Test
	public void mediaRowsReadBackThroughReader() throws IOException {
		StringWriter out = new StringWriter();
		PrintWriter w = new PrintWriter(out);
		ReportEntryFactory.getDefault().createHeaderEntry("rep;1").writeReportEntry(w);
		IMediaReportEntry media = ReportEntryFactory.getDefault().createMediaEntry("scr", "main", "pl", "ck", "mk", 640, 480, 1500, 2);
		media.writeReportEntry(w);
		w.flush();

		try (ReportEntryReader reader = new ReportEntryReader(trickle(out.toString()), false, new MediaReportEntryParser())) {
			IReportEntry header = reader.readEntry();
			Assert.assertTrue(header instanceof IReportHeader);
			IMediaReportEntry read = (IMediaReportEntry) reader.readEntry();
			Assert.assertEquals(media.getKey(), read.getKey());
			Assert.assertEquals(1500, read.getPlayDuration());
			Assert.assertEquals(2, read.getPlayCount());
			// After the last row, readEntry returns null rather than throwing.
			Assert.assertNull(reader.readEntry());
		}
	}

	@Test
	public void monitorRowsReadBackThroughReader() throws IOException {
		// The last value holds ';' and '\n', the column and row separators of the format, so the
		// equality checks below fail unless writing and parsing keep them.
		MonitorPlayerInfo info = new MonitorPlayerInfo("p1", "Player", "scr", "dev", "Linux", "6", "1.0", "brand", "java", "10.0.0.2", "playing;\nnow");
		MonitorPlayerUpdate update = new MonitorPlayerUpdate("p1", "Player", "scr", "10.0.0.2", "stopped");
		StringWriter out = new StringWriter();
		PrintWriter w = new PrintWriter(out);
		info.writeReportEntry(w);
		update.writeReportEntry(w);
		w.flush();
		// The last row has no '\n': end of input hands it out.
		String text = out.toString();
		// Cutting a single character relies on the writer ending the update row with exactly one
		// '\n'.
		text = text.substring(0, text.length() - 1);

		try (ReportEntryReader reader = new ReportEntryReader(trickle(text), false, new MonitorEntryParser())) {
			Assert.assertEquals(info, reader.readEntry());
			Assert.assertEquals(update, reader.readEntry());
			Assert.assertNull(reader.readEntry());
		}
	}

	@Test(expected = IOException.class)
	public void unknownRowTypeFails() throws IOException {
		// 'x' is not a row type the media parser accepts.
		parse("x;1;a;");
	}

	@Test(expected = IOException.class)
	public void missingColumnFails() throws IOException {
		// This 'm' row stops after four columns, short of what a media row needs.
		parse("m;1;-5;scr;");
	}
}

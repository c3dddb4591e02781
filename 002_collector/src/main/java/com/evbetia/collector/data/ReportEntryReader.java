/*
 * Reads report entries one at a time from a file or stream, optionally gunzipped, by decoding
 * characters into a reusable CharBuffer and handing that buffer to an IReportEntryParser.
 * readEntry first drains what is still buffered, then refills the whole buffer from the reader and
 * parses again until an entry appears, and at end of input asks the parser for a final entry.
 * Entries come straight from the parser, so they may be objects the parser reuses. close only
 * closes a stream the reader opened itself.
 */
package com.evbetia.collector.data;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.CharBuffer;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportEntryReader implements Closeable {

	static int MAX_BUF_SIZE = 0x010000;
	
	InputStream fileStream;
	InputStreamReader input; 

	int bufSize = MAX_BUF_SIZE;	
	CharBuffer data;
	
	IReportEntryParser entryParser;
	
	static Logger logger = LogManager.getLogger(ReportEntryReader.class);
	
	protected void init(InputStream source, boolean isZipped, int bufSize, IReportEntryParser parser) throws IOException {
		
		this.bufSize = bufSize;
		
		if (isZipped) {
			
			GZIPInputStream zipInput = new GZIPInputStream(source, bufSize);
			input = new InputStreamReader(zipInput);
			
		} else {
			
			input = new InputStreamReader(source);
			
		}
		
		data = CharBuffer.allocate(bufSize);
		// Flipping the new buffer sets its limit to zero, so the first readEntry finds nothing
		// buffered and goes straight to reading.
		data.flip();
		
		entryParser = parser;
		
	}
	
	public ReportEntryReader(InputStream source, boolean isZipped, IReportEntryParser parser) throws IOException {
		init(source, isZipped, MAX_BUF_SIZE, parser);
	}
	
	public ReportEntryReader(InputStream source, IReportEntryParser parser) throws IOException {
		this(source, true, parser);
	}

	public ReportEntryReader(File zipFile, IReportEntryParser parser) throws IOException {
		this(zipFile, parser, true);
	}
	
	public ReportEntryReader(File zipFile, IReportEntryParser parser, boolean isZipped) throws IOException {
		// At or above the bound the length falls back to MAX_BUF_SIZE; below it, sixteen times the
		// length still fits in an int.
		int fileBufSize = (zipFile.length() < 107374182L ? (int) zipFile.length() : MAX_BUF_SIZE);
		// correcting buffered data size: trying to guess buffer size greater then buffered data size to reach data continuity
		int expandedBufSize = fileBufSize * 16;
		// Rounds up to the next power of two strictly above the value: a 1000-byte file gives
		// 16000, whose bit length is 14, so 16384, later capped at MAX_BUF_SIZE; a zero length
		// yields 1.
		expandedBufSize = (int) Math.pow(2, expandedBufSize == 0 ? 0 : 32 - Integer.numberOfLeadingZeros(expandedBufSize));
		InputStream stream = createFileStream(zipFile, Math.min(MAX_BUF_SIZE, fileBufSize));
		try {
			init(stream, isZipped, Math.min(MAX_BUF_SIZE, expandedBufSize), parser);
		} catch (IOException | RuntimeException e) {
			IOUtils.closeQuietly(stream);
			throw e;
		}
	}
	
	public ReportEntryReader(String sourcePath, IReportEntryParser parser) throws IOException {
		this(new File(sourcePath), parser);
	}
	
	protected InputStream createFileStream(File file, int bufSize) throws FileNotFoundException {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis, bufSize);
			fileStream = bis;
		} catch (Exception e) {
			IOUtils.closeQuietly(bis);
			IOUtils.closeQuietly(fis);
			throw e;
		}
		return fileStream;
	}
	
	public IReportEntry readEntry() throws IOException {
				
		IReportEntry result = null;
		
		// Leftover characters are parsed first; a null result must leave nothing buffered, because
		// the refill below overwrites the buffer from index zero.
		if (data.hasRemaining()) {
			result = entryParser.parseNext(data);
			if (result != null) {			
				return result;
			}
			if (data.hasRemaining()) {
				throw new IOException("inconsistent parser state");
			}
		}
		
		while (result == null) {
							
			// Fills the backing array from index zero and sets position and limit by hand, since
			// the buffer is never compacted.
			int rd = input.read(data.array(), 0, data.capacity());
			if (rd > 0) {
				
				data.position(0);
				data.limit(rd);
				
				result = entryParser.parseNext(data);
				
			} else if (rd < 0) {
			
				// End of stream: the parser's final entry, possibly null, is returned and the loop
				// ends.
				result = entryParser.parseLast();
				break;
				
			} else {
				
				// Zero characters read counts as a stall; the loop sleeps one millisecond and
				// retries, and an interrupt ends reading with an IOException.
				logger.warn("data not ready, delaying");
				
				try {
					Thread.sleep(1);
				} catch (Exception ex) {
					throw new IOException("the thread has been interrupted", ex);
				}
				
			}
		}
		
		return result;
	}


	@Override
	public void close() throws IOException {
		// fileStream is set only by createFileStream, so readers built from an InputStream leave
		// that stream open.
		if (fileStream != null) {
			fileStream.close();
		}
	}

}

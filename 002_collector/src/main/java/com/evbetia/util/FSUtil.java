/*
 * File helpers: deleting with a fallback to deletion on exit, measuring a file's gzipped size
 * without storing the output, and splitting a text file into parts bounded in bytes.
 */
package com.evbetia.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.io.output.NullOutputStream;

public class FSUtil {

	public static void deleteFiles(File file) {
		// Null or absent files are ignored; a file that cannot be deleted now is queued for
		// deletion when the JVM exits.
		if (file != null && file.exists() && !file.delete()) {
			file.deleteOnExit();
		}
	}

	/**
	 * A null list throws NullPointerException; null entries are passed on and skipped by the
	 * single-file overload.
	 */
	public static void deleteFiles(List<File> files) {
		for (File file : files) {
			deleteFiles(file);
		}
	}

	/**
	 * The size the file takes once gzipped, found by compressing it into a counting sink.
	 */
	public static long estimateZippedFileSize(File file) throws IOException {
		CountingOutputStream counter = new CountingOutputStream(NullOutputStream.INSTANCE);
		// Closing the gzip stream writes its last block and trailer, so the count is read only
		// after the try block has closed it.
		try (InputStream in = new FileInputStream(file); OutputStream zip = new GZIPOutputStream(counter)) {
			IOUtils.copy(in, zip);
		}
		return counter.getByteCount();
	}

	/**
	 * Splits a text file on line boundaries into parts beside it, none larger than maxSize (a
	 * single longer line gets a part of its own). The parts keep the file's extension.
	 */
	public static Iterator<File> splitTextFile(File file, int maxSize, boolean deleteSource) throws IOException {
		List<File> parts = new ArrayList<File>();
		String base = FilenameUtils.getBaseName(file.getName());
		String ext = FilenameUtils.getExtension(file.getName());
		Writer out = null;
		int partSize = 0;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				// readLine drops the line ending, so '\n' is added back; "\r\n" endings lose the
				// '\r', and a last line with no ending gains one.
				line += "\n";
				// Sizes are counted in UTF-8 bytes rather than chars, matching what the writer
				// produces.
				int lineSize = line.getBytes(StandardCharsets.UTF_8).length;
				// A new part starts for the first line or when the line would push the part past
				// maxSize; with maxSize 10, lines of 6 then 5 bytes go into two parts, and a line
				// longer than maxSize gets a fresh part to itself.
				if (out == null || partSize + lineSize > maxSize) {
					IOUtils.closeQuietly(out);
					// Parts are numbered from 0 as base-partN in the source's directory, and an
					// existing file with the same name is overwritten.
					File part = new File(file.getParentFile(), base + "-part" + parts.size() + (ext.isEmpty() ? "" : "." + ext));
					parts.add(part);
					out = new OutputStreamWriter(new FileOutputStream(part), StandardCharsets.UTF_8);
					partSize = 0;
				}
				out.write(line);
				partSize += lineSize;
			}
		} finally {
			if (out != null) {
				out.close();
			}
		}
		// The source is deleted only after every part has been written and closed; an exception
		// above skips this step, and an empty file yields no parts.
		if (deleteSource) {
			deleteFiles(file);
		}
		return parts.iterator();
	}
}

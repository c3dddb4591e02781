package com.evbetia.util;

import java.io.IOException;
import java.nio.CharBuffer;

/**
 * Splits character data into rows ending in '\n', each made of columns ending in ';'. A row that
 * is not complete yet is kept until a later call brings the rest of it.
 */
public class RowTokenizer {

	StringBuilder pending = new StringBuilder();
	String row;
	int columnStart;

	/**
	 * Returns true once a whole row is available, leaving the buffer just after it. A null buffer
	 * stands for end of input and hands out a pending last row that has no '\n'.
	 */
	public boolean nextRow(CharBuffer in) {
		row = null;
		columnStart = 0;
		if (in == null) {
			if (pending.length() == 0) {
				return false;
			}
			row = pending.toString();
			pending.setLength(0);
			return true;
		}
		while (in.hasRemaining()) {
			char c = in.get();
			if (c == '\n') {
				row = pending.toString();
				pending.setLength(0);
				return true;
			}
			pending.append(c);
		}
		return false;
	}

	public CharSequence nextColumn() throws IOException {
		if (row == null || columnStart >= row.length()) {
			throw new IOException("no more columns in row");
		}
		int end = row.indexOf(';', columnStart);
		if (end < 0) {
			end = row.length();
		}
		CharSequence column = row.subSequence(columnStart, end);
		columnStart = end + 1;
		return column;
	}

	public String nextStringColumn() throws IOException {
		return nextColumn().toString();
	}

	public char nextCharColumn() throws IOException {
		CharSequence column = nextColumn();
		if (column.length() != 1) {
			throw new IOException("single char column expected, got '" + column + "'");
		}
		return column.charAt(0);
	}

	public long nextLongColumn() throws IOException {
		String column = nextStringColumn();
		try {
			return Long.parseLong(column);
		} catch (NumberFormatException ex) {
			throw new IOException("number column expected, got '" + column + "'", ex);
		}
	}

	public int nextIntColumn() throws IOException {
		long value = nextLongColumn();
		if (value != (int) value) {
			throw new IOException("int column out of range: " + value);
		}
		return (int) value;
	}
}

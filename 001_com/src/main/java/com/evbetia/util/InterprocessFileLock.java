package com.evbetia.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Exclusive lock on a file, shared between processes. A lock this process already holds on the
 * same file counts as busy: that case is told apart before any channel is opened, because closing
 * a channel may drop every lock the process holds on the file.
 */
public class InterprocessFileLock implements Closeable {
	static final long RETRY_INTERVAL = 100;

	/** Canonical paths of the files locked by this process */
	static final Set<String> HELD = Collections.synchronizedSet(new HashSet<String>());

	final File file;
	String heldPath;
	RandomAccessFile lockFile;
	FileLock lock;

	public InterprocessFileLock(File file) {
		this.file = file;
	}

	/**
	 * Tries to take the exclusive lock until timeoutMs has passed (0 tries once). Throws
	 * IOException when the lock can't be had.
	 */
	public void lockWrite(long timeoutMs) throws IOException {
		if (lock != null) {
			return;
		}
		String path = file.getCanonicalPath();
		long deadline = System.currentTimeMillis() + timeoutMs;
		try {
			while (!tryLock(path)) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					throw new IOException("file is locked by another process: " + file);
				}
				Thread.sleep(Math.min(RETRY_INTERVAL, left));
			}
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new IOException("interrupted while waiting for lock on " + file, ex);
		}
	}

	private boolean tryLock(String path) throws IOException {
		if (!HELD.add(path)) {
			return false;
		}
		RandomAccessFile raf = null;
		FileLock fileLock = null;
		try {
			raf = new RandomAccessFile(file, "rw");
			fileLock = raf.getChannel().tryLock();
		} finally {
			if (fileLock == null) {
				HELD.remove(path);
				if (raf != null) {
					raf.close();
				}
			}
		}
		if (fileLock == null) {
			return false;
		}
		lockFile = raf;
		lock = fileLock;
		heldPath = path;
		return true;
	}

	@Override
	public void close() throws IOException {
		try {
			if (lock != null) {
				lock.release();
			}
			if (lockFile != null) {
				lockFile.close();
			}
		} finally {
			if (heldPath != null) {
				HELD.remove(heldPath);
			}
			lock = null;
			lockFile = null;
			heldPath = null;
		}
	}
}

/*
 * Buffers play report entries in memory, merging entries that share a key, and writes them in
 * batches to uniquely named .mpr files under reports/play, which getReportFiles lists. A periodic
 * FlushRunner flushes 60 seconds after start and then every 120 seconds. add also queues a one-off
 * FlushOnceRunner once more than 100 distinct keys are buffered, with at most one such runner
 * pending at a time. A failed write puts its entries back into the map. start and stop run under
 * flushAccessSync, and stop ends with a flush on the calling thread.
 */
package com.evbetia.player.app.report;

import com.evbetia.collector.data.IMediaReportEntry;
import com.evbetia.collector.data.IMediaReportEntryKey;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class ReportQueueWorker extends Loggable {

	/**
	 * The 101st distinct key is the first to make add queue an immediate flush.
	 */
	final static int QUEUE_SIZE_FLUSH_TRIGGER = 100;
	/**
	 * On a failed flush, a batch larger than this keeps only its last 300 entries, so 350 entries
	 * drop the first 50. The list order follows the map's iteration order.
	 */
	final static int QUEUE_OVERFLOW_DISCARD = 300;
	final static int QUEUE_FLUSH_INTERVAL = 120; // sec
	
	/**
	 * Guarded by synchronizing on the map itself. Merges into an existing entry also lock that
	 * entry while holding the map lock.
	 */
	Map<IMediaReportEntryKey, IMediaReportEntry> reportEntries = new HashMap<IMediaReportEntryKey, IMediaReportEntry>();

	ScheduledExecutorService flushExecutor;
	FlushRunner flushRunner;
	/**
	 * Stays non-null from the moment a one-off flush is queued until that runner has flushed or
	 * been cleaned. triggerFlush therefore queues a new one only after the previous one has
	 * finished.
	 */
	volatile FlushOnceRunner flushOnceRunner;
	
	IAppContext appContext;
	
	File reportStorage;

	ReportUploadWorker reportUploader;

	ScheduledExecutorService executor;
		
	public ReportQueueWorker(ScheduledExecutorService executor) {
		this.executor = executor;
	}
	
	protected ScheduledExecutorService getExecutor() {
		return executor; 
	}

	/**
	 * Guards the executor and runner fields, so start, stop and triggerFlush never interleave.
	 */
	Object flushAccessSync = new Object();

	void start(IAppContext appContext) {
		
		this.appContext = appContext;

		reportStorage = new File(appContext.getStorageDirectory(), "reports/play");
		reportStorage.mkdirs();
		
		synchronized (flushAccessSync) {

			if (flushExecutor == null) {

				// Removes .tmp files left by writes that never reached the rename, before any new
				// flush can create one.
				cleanTmpFiles();
				
				if (isLogDebug())
					logDebug("starting report queue...");
				
				flushExecutor = getExecutor();
				
				flushRunner = new FlushRunner(this);
				flushExecutor.scheduleAtFixedRate(flushRunner, 60, QUEUE_FLUSH_INTERVAL, TimeUnit.SECONDS);

				if (isLogDebug())
					logDebug("report queue started");
				
				reportUploader = new ReportUploadWorker();
				reportUploader.start(this, appContext);
			}
			else {
				logWarning("start: already started");
			}
		}
	}

	void stop(IAppContext appContext) {
		
		synchronized (flushAccessSync) {

			if (flushExecutor != null) {

				reportUploader.stop(appContext);
				reportUploader = null;
				
				if (isLogDebug())
					logDebug("stopping report queue...");
				
				// The one-off flush queued here is cleaned below and does nothing unless it has
				// already started. The final flushToDisk on this thread then writes whatever is
				// left. If a runner is mid-flush, the map lock hands each entry to only one of the
				// two writers.
				triggerFlush();
				
				flushExecutor.shutdown();
				flushRunner.clean();
				flushRunner = null;
				
				flushExecutor = null;

				if (flushOnceRunner != null) {
					
					flushOnceRunner.clean();
					flushOnceRunner = null;
				}
				
				if (isLogDebug())
					logDebug("report queue stopped");

				flushToDisk();
				
				this.appContext = null;
			}
			else {
				logWarning("stop: not running");
			}
		}
	}

	/**
	 * adds one entry to the memory cache
	 * and flushes the cache to disk if cache is oversized
	 * @param addEntry
	 */
	public void add(IMediaReportEntry addEntry) {
	
		IMediaReportEntry reportEntry;
		int queueSize;
		synchronized (reportEntries) {
			// The first entry for a key is stored as is. Later ones are merged into it under the
			// entry's own lock, inside the map lock.
			reportEntry = reportEntries.get(addEntry.getKey());
			if (reportEntry == null) {
				reportEntries.put(addEntry.getKey(), addEntry);
			}
			else {
				synchronized (reportEntry) {
					reportEntry.add(addEntry);
				}
			}
			queueSize = reportEntries.size();
		}
		
		// triggerFlush is called only after the map lock is released. stop holds flushAccessSync
		// and then takes the map lock in flushToDisk, so taking them in the opposite order here
		// could deadlock.
		if (queueSize > QUEUE_SIZE_FLUSH_TRIGGER) {
			
			triggerFlush();
		}
	}

	void triggerFlush() {
		
		synchronized (flushAccessSync) {

			// After stop, add still buffers entries, but nothing is queued, so they stay in memory
			// until a flush runs again.
			if (flushExecutor != null && !flushExecutor.isShutdown()) {
				
				if (flushOnceRunner == null) {
					
					flushOnceRunner = new FlushOnceRunner(this);
					flushExecutor.execute(flushOnceRunner);
				}
			}
			else
				logWarning("queue is shutting down, ignoring triggerFlush");
		}	
	}
	
	/**
	 * flushes entries in memory cache to disk storage
	 */
	protected void flushToDisk() {
		
		LinkedList<IMediaReportEntry> reportList = new LinkedList<IMediaReportEntry>();
		// Swaps the map's contents into a local list under its lock and writes outside it, so add
		// is not blocked during file I/O. An empty map returns without creating any file.
		synchronized (reportEntries) {
			
			if (reportEntries.isEmpty())
				return;

			reportList.addAll(reportEntries.values());
			reportEntries.clear();
		}
		
		try {
			
			logDebug("flushing to disk " + reportList.size() + " report entries");
			
			commitToDisk(reportList);
		}
		catch (Exception ex) {
			
			if (!isLogDebug())
				logError("failed to flush entries, returning entries to queue (" + ex + ")");
			else
				logError("failed to flush entries, returning entries to queue", ex);

			if (reportList.size() > QUEUE_OVERFLOW_DISCARD) {

				int wipeCount = reportList.size() - QUEUE_OVERFLOW_DISCARD;
				for (int i = 0; i < wipeCount; i++) {
					reportList.removeFirst();
				}

				logError("queue overflow, wiped out " + wipeCount + " older entries");
			}
			
			for (IMediaReportEntry reportEntry : reportList) {

				// Re-adding merges with entries added in the meantime and may itself call
				// triggerFlush. When this runs inside a FlushOnceRunner, flushOnceRunner is still
				// set, so no second runner is queued.
				add(reportEntry);
			}
		}
	}

	protected void commitToDisk(List<IMediaReportEntry> reportList) throws Exception {
		
		// written as .tmp first, then renamed to .mpr to mark it complete
		
		String reportName = UUID.randomUUID().toString();
		// A random UUID name keeps batches from overwriting each other. The .mpr name appears only
		// after the whole batch is written, so a listing of .mpr files never includes a partial
		// batch.
		File reportFile = new File(reportStorage, reportName + ".tmp");
		
		PrintWriter out = new PrintWriter(reportFile);
		for (IMediaReportEntry reportEntry : reportList) {
			reportEntry.writeReportEntry(out);
		}
		out.close();
		
		if (!reportFile.renameTo(new File(reportStorage, reportName + ".mpr"))) {
			
			// This failure reaches flushToDisk, which re-queues the entries. The .tmp file remains
			// until cleanTmpFiles runs at the next start.
			throw new IOException("failed to commit report file");
		}
	}

	/**
	 * clears the "play" reports directory from uncommitted files
	 */
	protected void cleanTmpFiles() {
				
		FileUtil.deleteAllFiles(reportStorage, new String[] {"tmp"});
	}
	

	static class FlushRunner implements Runnable {

		ReportQueueWorker q;
		
		public FlushRunner(ReportQueueWorker q) {
			this.q = q;
		}
		
		@Override
		public void run() {
			ReportQueueWorker q = this.q;
			// The field is copied to a local, so a concurrent clean between the check and the call
			// cannot cause a NullPointerException.
			if (q != null) {

				q.flushToDisk();
			}
		}
		
		public void clean() {
			
			this.q = null;
		}
	}

	/**
	 * special one-time execution of flusher
	 */
	static class FlushOnceRunner extends FlushRunner {
		
		public FlushOnceRunner(ReportQueueWorker q) {
			super(q);
		}
		
		@Override
		public void run() {
			ReportQueueWorker q = this.q;
			if (q != null) {
				
				q.flushToDisk();
				// Clearing the worker's pointer after the flush lets the next triggerFlush queue a
				// new runner.
				q.flushOnceRunner = null;
			}
			
			clean();
		}
		
		@Override
		public void clean() {
			if (q != null) {

				q.flushOnceRunner = null;
				q = null;
			}
		}
	}

	public Iterator<File> getReportFiles() {
		
		// Lists committed batches recursively under reportStorage.
		if (reportStorage != null)
			return FileUtils.iterateFiles(reportStorage, new String[] {"mpr"}, true);
		else
			return FileUtils.iterateFiles(new File("/"), new String[] {"mpr___"}, true);
	}
}

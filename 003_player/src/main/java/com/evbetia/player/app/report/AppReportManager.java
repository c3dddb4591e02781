/*
 * Receives play reports and hands them to a ReportQueueWorker, which batches them to disk. init
 * creates a scheduled executor through the update manager and starts the queue on it only if
 * reporting is enabled at that moment. shutdown stops the queue, which shuts that executor down,
 * or shuts the executor itself when no queue was started. Every reportPlay overload reads
 * appContext, so it needs init to have run with no shutdown since; after shutdown appContext is
 * null and a call throws NullPointerException.
 */
package com.evbetia.player.app.report;

import com.evbetia.collector.data.impl.MediaReportEntry;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.Loggable;

import java.util.concurrent.ScheduledExecutorService;

public class AppReportManager extends Loggable implements IReportManager {

	IAppContext appContext;
	
	ReportQueueWorker reportQueue;

	ScheduledExecutorService executor;
	
	public void init(IAppContext appContext) {
		
		logDebug("initializing report manager");
		
		executor = appContext.getUpdateManager().createSingleThreadExecutor(
			getClass().getSimpleName(), 
			2);

		appContext.getUpdateManager().detachExecutor(executor);

		this.appContext = appContext;
		
		if (appContext.isReportingEnabled()) {

			reportQueue = new ReportQueueWorker(executor);
			reportQueue.start(appContext);
		}
		else
			logDebug("reporting is disabled");
	}
	
	public void shutdown(IAppContext appContext) {
		
		logDebug("stopping report manager");
		
		if (reportQueue != null)
			reportQueue.stop(appContext);
		else if (executor != null)
			executor.shutdown();
		
		reportQueue = null;
		this.appContext = null;
	}

	@Override
	public void reportPlay(String screenKey, String mainPlaylistKey, String playlistKey, String compositeCreativeKey, String mediaKey, int w, int h, long duration, int count) {
		
		if (appContext.isReportingEnabled()) {
		
			MediaReportEntry reportEntry = new MediaReportEntry(
					screenKey, mainPlaylistKey, playlistKey, compositeCreativeKey, mediaKey, w, h, duration, count);
			reportPlay(reportEntry);
		}
	}

	@Override
	public void reportPlay(String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, long duration, int count) {
		
		if (appContext.isReportingEnabled()) {
		
			MediaReportEntry reportEntry = new MediaReportEntry(
					screenKey, mainPlaylistKey, playlistKey, creativeKey, duration, count);
			reportPlay(reportEntry);
		}
	}

	@Override
	public void reportPlay(MediaReportEntry reportEntry) {
		
		if (appContext.isReportingEnabled()) {
		
			// If reporting was disabled during init but is enabled later, no queue exists, so
			// entries are only logged as errors and dropped.
			if (reportQueue != null)
				reportQueue.add(reportEntry);
			else
				logError("no report queue");
		}
	}
}

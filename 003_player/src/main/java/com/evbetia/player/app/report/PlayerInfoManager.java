/*
 * Decides whether the player's full info or its lighter update needs uploading, by comparing a
 * freshly built snapshot with the last uploaded one. Each last uploaded snapshot is stored as a
 * file under the storage directory's monitor/info folder, so the comparison survives restarts.
 * init must run first, because it creates that folder and reloads both snapshots. Two force flags
 * override the comparison until the next recorded upload, and the update force is never on while
 * the info force is. File reads and writes hold the cache manager's write lock, keyed by the same
 * id as the file name.
 */
package com.evbetia.player.app.report;

import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.MonitorEntryParser;
import com.evbetia.collector.data.ReportEntryReader;
import com.evbetia.collector.data.impl.MonitorPlayerInfo;
import com.evbetia.collector.data.impl.MonitorPlayerUpdate;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IPlayerInfo;

import java.io.File;
import java.io.PrintWriter;

public class PlayerInfoManager {

	IMonitorPlayerInfo lastInfo;
	IMonitorPlayerUpdate lastUpdate;
	boolean updateForce = false, infoForce = false;
	
	File reportStorage;

	/**
	 * Each id serves both as the file name inside reportStorage and as the lock key passed to the
	 * cache manager.
	 */
	final String lastInfoCacheId = "monitpr.lastInfo";
	final String lastUpdateCacheId = "monitor.lastUpdate";

	
	public void init() {
		reportStorage = new File(AppContext.getInstance().getStorageDirectory(), "monitor/info");
		reportStorage.mkdirs();
		lastInfo = loadLastInfo();
		lastUpdate = loadLastUpdate();
	}
	
	/**
	 * @return true if player information were previously uploaded
	 */
	public boolean hasUploadedPlayerInfo() {
		return lastInfo != null;
	}

	public boolean getInfoForced() {
		return infoForce;
	}
	
	/**
	 * Forcing the info clears the update force, and setUpdateForced stores false while the info
	 * force is on, so the two flags are never true together.
	 */
	protected void setInfoForced(boolean value) {
		
		infoForce = value;
		
		if (infoForce)
			updateForce = false;
	}
	
	public boolean getUpdateForced() {
		return updateForce;
	}

	protected void setUpdateForced(boolean value) {
		
		if (!infoForce)
			updateForce = value;
		else
			updateForce = false;
	}

	/**
	 * checks the current player info against the last uploaded one
	 * @return
	 * 		{@code null} - the information is not changed; no need to upload
	 * 		{@code non-null} - the information is changed; needs to be uploaded
	 */
	protected IMonitorPlayerInfo getLastPlayerInfoIfChanged() {

		IMonitorPlayerInfo result = getPlayerInfo();
		
		// lastInfo is checked for null first, so nonUpdateEquals never receives null. On a first
		// run with no saved file, the snapshot is always returned.
		if (lastInfo == null || !result.nonUpdateEquals(lastInfo) || getInfoForced()) {
			return result;
		}
		else {
			return null;
		}			
	}

	/**
	 * checks the current player info against the last uploaded one
	 * @return
	 * 		{@code null} - the information is not changed; no need to upload
	 * 		{@code non-null} - the information is changed; needs to be uploaded
	 */
	protected IMonitorPlayerUpdate getLastPlayerUpdateIfChanged() {

		IMonitorPlayerUpdate result = getPlayerUpdate();
		
		if (lastUpdate == null || !result.equals(lastUpdate) || getUpdateForced()) {
			return result;
		}
		else {
			return null;
		}			
	}

	protected void setLastUploadedPlayerInfo(IMonitorPlayerInfo info) {
		
		lastInfo = info;
		// A null info clears only the in-memory copy and leaves the saved file in place, so
		// hasUploadedPlayerInfo is false until the next init reloads that file.
		if (lastInfo != null) {
			saveEntity(info, lastInfoCacheId);
		}
		else
			lastInfo = null;
		// A recorded info upload clears both force flags.
		setInfoForced(false);
		setUpdateForced(false);
	}

	protected void setLastUploadedPlayerUpdate(IMonitorPlayerUpdate info) {
		
		lastUpdate = info;
		// Unlike the info, the update is saved without a null check. saveEntity's result is
		// ignored, so a failed write still leaves lastUpdate set in memory.
		saveEntity(info, lastUpdateCacheId);
		setUpdateForced(false);
	}

	/**
	 * creates a copy of player information for separate upload
	 * @return player information
	 */
	public IMonitorPlayerInfo getPlayerInfo() {
		
		IAppContext conf = AppContext.getInstance();
		IPlayerInfo info = conf.getPlayerInfo();
		
		// Builds a new snapshot object on every call from the current app context, including the
		// current status JSON.
		IMonitorPlayerInfo playerInfo = new MonitorPlayerInfo(
			info.getPlayerId(),
			info.getPlayerName(),
			
			conf.getSharedStore().getScreenKey(),
			
			info.getDeviceName(), 
			info.getOsName(), 
			info.getOsVersion(), 
			info.getPlayerVersion(), 
			info.getPlayerBrand(), 
			info.getPlayerType(), 
			info.getAddressInfo(),
			
			conf.getPlayerStatus().getPlayerStatusJson()
		);

		return playerInfo;
	}

	/**
	 * creates a copy of player information for separate upload
	 * @return player information
	 */
	public IMonitorPlayerUpdate getPlayerUpdate() {
		
		IAppContext conf = AppContext.getInstance();
		IPlayerInfo info = conf.getPlayerInfo();
		
		// Carries only the id, name, screen key, address info and status JSON, a subset of the
		// fields in getPlayerInfo.
		IMonitorPlayerUpdate playerInfo = new MonitorPlayerUpdate(
			info.getPlayerId(),
			info.getPlayerName(),
			
			conf.getSharedStore().getScreenKey(),
			
			info.getAddressInfo(),
			
			conf.getPlayerStatus().getPlayerStatusJson()
		);

		return playerInfo;
	}

	public String getPlayerState() {
		
		return AppContext.getInstance().getPlayerStatus().getPlayState().toString();
	}

	/**
	 * The parameter type IMonitorPlayerUpdate also accepts the info snapshots that
	 * setLastUploadedPlayerInfo passes in. The file is overwritten in place, and any exception is
	 * logged as wtf and turned into false. The finally block releases the lock on every path.
	 */
	protected boolean saveEntity(IMonitorPlayerUpdate entity, String cacheId) {
		
		IAppContext appContext = AppContext.getInstance();
		
		appContext.getCacheManager().lockWrite(cacheId);
		try {
			File dataFile = new File(reportStorage, cacheId);
			
			try {
				PrintWriter out = new PrintWriter(dataFile);
				try {
					entity.writeReportEntry(out);
				}
				finally {
					out.close();
				}
			}
			catch (Exception ex) {
				
				AppContext.logger().wtf(this, "error serializing entity", ex);
				return false;
			}
		}
		finally {
			appContext.getCacheManager().unlockWrite(cacheId);
		}
		return true;
	}
	
	protected IMonitorPlayerInfo loadLastInfo() {

		IReportEntry entry = loadEntity(lastInfoCacheId);
		// A missing file makes loadEntity return null, which also fails this check, so a first
		// start logs "unexpected type null" and yields null.
		if (!(entry instanceof IMonitorPlayerInfo)) {
			AppContext.logger().wtf(this, "unexpected type " + entry);
			return null;
		}
			
		return (IMonitorPlayerInfo)entry;
	}

	protected IMonitorPlayerUpdate loadLastUpdate() {

		IReportEntry entry = loadEntity(lastUpdateCacheId);
		if (!(entry instanceof IMonitorPlayerUpdate)) {
			AppContext.logger().wtf(this, "unexpected type " + entry);
			return null;
		}
			
		return (IMonitorPlayerUpdate)entry;
	}

	protected IReportEntry loadEntity(String cacheId) {
		
		IAppContext appContext = AppContext.getInstance();
		
		// Reading takes the write lock too, so a load and a save of the same id never overlap.
		appContext.getCacheManager().lockWrite(cacheId);
		IReportEntry entry;
		try {
			File dataFile = new File(reportStorage, cacheId);

			if (!dataFile.exists()) {
				// Returning here still runs the outer finally, which releases the lock.
				return null;
			}
			
			try {
				ReportEntryReader entityReader = null;
				try {
					entityReader = new ReportEntryReader(dataFile, new MonitorEntryParser(), false);
					entry = entityReader.readEntry();
				}
				finally {
					if (entityReader != null) {
						// Errors on close are ignored, so an entry that was already read is still
						// returned.
						try { entityReader.close(); } catch (Exception e) {}
					}
				}
			}
			catch (Exception ex) {
				
				AppContext.logger().wtf(this, "error deserializing entity", ex);
				return null;
			}
		}
		finally {
			appContext.getCacheManager().unlockWrite(cacheId);
		}
		return entry;	
	}

}

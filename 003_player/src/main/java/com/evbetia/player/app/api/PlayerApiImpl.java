/*
 * Answers player info requests with a fixed status. Every call logs at debug level and returns a
 * new PlayerInfoData marked ok and "Not Playing", in white on red. All other fields keep their
 * defaults.
 */
package com.evbetia.player.app.api;

import com.evbetia.player.app.api.data.PlayerInfoData;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;

/**
 * Implements Player API using a context object where there is access the services and properties
 * 
 *
 */
public class PlayerApiImpl implements IPlayerApi {

	IAppContext appContext;
	ObjectLogger logger;
	
	public PlayerApiImpl(IAppContext appContext) {
		this.appContext = appContext;
		this.logger = new ObjectLogger(appContext.getLogger(), this);
	}

	@Override
	public PlayerInfoData getPlayerInfo() {
		logger.debug("getPlayerInfo");
		
		PlayerInfoData result = new PlayerInfoData();
		result.status = "ok";
		result.playerStatus = "Not Playing";
		result.playerStatusColor = "white";
		result.playerStatusBgColor = "red";
		return result;
	}

}

package com.evbetia.player.app.conf;

import com.evbetia.player.app.api.IPlayerApi;
import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.api.PlayerApiImpl;

/**
 * Player API client for the Java environment: the API runs in the player's own process, so
 * binding gives it at once.
 */
public class JavaPlayerApiServiceClient implements IPlayerApiServiceClient {

	IPlayerApi api;

	public JavaPlayerApiServiceClient(IAppContext appContext) {
		this.api = new PlayerApiImpl(appContext);
	}

	@Override
	public IPlayerApi bindAndWait(long timeout) {
		return api;
	}

	@Override
	public void bind(OnPlayerApiReady callback) {
		callback.onReady(api);
	}
}

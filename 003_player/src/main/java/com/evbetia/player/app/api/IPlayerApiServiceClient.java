/*
 * Defines how callers get an IPlayerApi: either block until it is ready or a timeout passes, or
 * receive it later through a callback that also reports errors.
 */
package com.evbetia.player.app.api;

public interface IPlayerApiServiceClient {
	public interface OnPlayerApiReady {
		public void onReady(IPlayerApi api);
		public void onError(Throwable t);
	}
	
	public IPlayerApi bindAndWait(long timeout) throws Throwable;
	public void bind(OnPlayerApiReady callback);
}

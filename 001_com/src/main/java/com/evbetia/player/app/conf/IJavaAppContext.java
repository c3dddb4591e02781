/*
 * Extends the app context with a per-process instance id, a restart-on-exit flag, and a fast-start
 * flag that can be read-and-cleared in one call.
 */
package com.evbetia.player.app.conf;

public interface IJavaAppContext extends IAppContext {

	public static final String DEFAULT_INSTANCE_ID = "default";
	
	public String getInstanceId();

	public void setRestartOnExit(boolean restart);
	
	public boolean isRestartOnExit();
	
	public boolean clearFastStart();
	
	public void setFastStart();
	
	public boolean isFastStart();
}

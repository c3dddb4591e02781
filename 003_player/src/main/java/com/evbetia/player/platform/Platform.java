/*
 * Global holder of the platform created at class initialization and of its UI.
 */
package com.evbetia.player.platform;

public interface Platform {

	IPlatform INSTANCE = PlatformInitializer.createPlatform();
	/**
	 * Read once from INSTANCE when Platform is initialized, so it stays fixed afterwards.
	 */
	IPlatformUI UI = INSTANCE.getUI();
}

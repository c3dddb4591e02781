/*
 * Creates the platform by reflection. Unless PLATFORM_IMPL is already set, it instantiates the
 * class PlatformImpl in this package through its no-argument constructor. If that fails, it prints
 * the stack trace and returns null.
 */
package com.evbetia.player.platform;

public class PlatformInitializer {

	protected static IPlatform PLATFORM_IMPL = null;

	/**
	 * Creates an instance of a platform.
	 */
	public static IPlatform createPlatform() {

		if (PLATFORM_IMPL == null) {

			IPlatform platform = null;

			try {

				// The package name is taken from Platform, so the implementation class must sit in
				// that same package.
				String packageName = Platform.class.getPackage().getName();
				String platformName = packageName + ".PlatformImpl";
				
				platform = (IPlatform) Class.forName( platformName ).newInstance();
				
			} catch ( Exception ex ) { 
			   
			   ex.printStackTrace(); 
			}

			return platform;

		}

		return PLATFORM_IMPL;
	}
}

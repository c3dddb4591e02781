/*
 * Reports which operating system runs the program, from the os.name flags that Commons Lang's
 * SystemUtils provides.
 */
package com.evbetia.util;

import org.apache.commons.lang3.SystemUtils;

public class OsUtil {

	public static boolean isWindows() {
		return SystemUtils.IS_OS_WINDOWS;
	}

	/**
	 * "Windows", "Mac", "Linux" or "Unix", else the plain os.name.
	 */
	public static String getOsFamily() {
		// Mac and Linux are checked before Unix because SystemUtils also counts both of them as
		// Unix.
		if (SystemUtils.IS_OS_WINDOWS) {
			return "Windows";
		} else if (SystemUtils.IS_OS_MAC) {
			return "Mac";
		} else if (SystemUtils.IS_OS_LINUX) {
			return "Linux";
		} else if (SystemUtils.IS_OS_UNIX) {
			return "Unix";
		}
		return getOsName();
	}

	public static String getOsName() {
		return SystemUtils.OS_NAME;
	}
}

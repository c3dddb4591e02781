/*
 * Base class with protected logging helpers that forward to the application logger and pass the
 * calling object as the log source. Debug and trace messages are sent only when the logger reports
 * that level enabled for this object. Info, warning and error messages are always forwarded.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.app.conf.AppContext;

public class Loggable {
	protected void logInfo(String msg) {
		AppContext.logger().info(this, msg);
	}

	protected void logDebug(String msg) {
		if (isLogDebug()) {
			AppContext.logger().debug(this, msg);
		}
	}

	protected void logDebug(String msg, Throwable ex) {
		if (isLogDebug()) {
			AppContext.logger().debug(this, msg, ex);
		}
	}

	protected void logWarning(String msg) {
		AppContext.logger().warn(this, msg);
	}

	protected void logWarning(String msg, Throwable ex) {
		AppContext.logger().warn(this, msg, ex);
	}

	protected void logTrace(String msg) {
		if (isLogTrace()) {
			AppContext.logger().trace(this, msg);
		}
	}

	protected void logError(String msg) {
		AppContext.logger().error(this, msg);
	}

	protected void logError(String msg, Throwable ex) {
		AppContext.logger().error(this, msg, ex);
	}

	protected boolean isLogDebug() {
		return AppContext.logger().isDebug(this);
	}

	protected boolean isLogTrace() {
		return AppContext.logger().isTrace(this);
	}
}

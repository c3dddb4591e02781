/*
 * An IOException that only carries a cause, so callers can catch this failure by its own type.
 */
package com.evbetia.player.app.conf.exception;

import java.io.IOException;

public class InstanceLockError extends IOException {
	private static final long serialVersionUID = 1L;

	public InstanceLockError(Throwable e) {
		super(e);
	}
}

/*
 * Default clock returning epoch milliseconds; subclasses can override getCurrentTime.
 */
package com.evbetia.player.util;

public class TimeProvider {
    public static TimeProvider DEFAULT_TIME_PROVIDER = new TimeProvider();

    public long getCurrentTime() {
        return System.currentTimeMillis();
    }
}

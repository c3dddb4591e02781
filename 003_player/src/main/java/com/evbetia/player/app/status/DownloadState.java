/*
 * Download phases, each with a lowercase name used when a status is stored and read back.
 */
package com.evbetia.player.app.status;

public enum  DownloadState {
    DOWNLOADING("downloading"),
    RETRYING("retrying"),
    COMPLETE("complete");

    String name;

    DownloadState(String name) {this.name = name;}

    public String getName() {
        return name;
    }

    /**
     * Linear scan over the values; an unknown or null name returns null.
     */
    public static DownloadState getByName(String name) {
        for (DownloadState value : values()) {
            if (value.getName().equals(name)) {
                return value;
            }
        }
        return null;
    }
}

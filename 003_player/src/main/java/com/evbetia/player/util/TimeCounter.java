/*
 * Sums the durations of start/end intervals measured with a replaceable clock, counting only
 * intervals at least minTimeDelta long. A lastStartTime of 0 marks that no interval is open.
 */
package com.evbetia.player.util;

public class TimeCounter {
    private long lastStartTime = 0;

    private long totalTime = 0;
    private int count = 0;

    private final long minTimeDelta;

    private TimeProvider timeProvider = TimeProvider.DEFAULT_TIME_PROVIDER;

    public TimeCounter(long minTimeDelta) {
        this.minTimeDelta = minTimeDelta;
    }


    public TimeCounter(long minTimeDelta, TimeProvider timeProvider) {
        this(minTimeDelta);
        this.timeProvider = timeProvider;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public int getCount() {
        return count;
    }


    public void start() {
        // end current if wasn't ended
        end();

        lastStartTime = timeProvider.getCurrentTime();
    }

    public void end() {
        if (lastStartTime > 0) {
            long duration = timeProvider.getCurrentTime() - lastStartTime;
            // Shorter intervals are discarded, e.g. with minTimeDelta 50 a 30 ms interval adds
            // nothing; end without a start does nothing.
            if (duration >= minTimeDelta) {
                totalTime += duration;
                ++count;
            }
        }
        lastStartTime = 0;
    }

    /**
     * Drops any open interval without counting it.
     */
    public void reset() {
        count = 0;
        totalTime = 0;
        lastStartTime = 0;
    }

    public void add(long duration, int count) {
        // Merges externally measured totals without applying the minTimeDelta filter.
        totalTime += duration;
        this.count += count;
    }
}

package com.evbetia.player.util;

/**
 * Measures start-to-end intervals in nanoseconds and collects them in LongStatCounter's windows:
 * getStats returns a finished window once the threshold has passed since the window began, and
 * null before that.
 */
public class TimeStatCounter extends LongStatCounter
{
    public static class TimeStatsData extends LongStatCounter.LongStatsData
    {
        /**
         * Measured intervals per second of the window, e.g. 60 intervals over one second gives 60.
         */
        public float getTPS()
        {
            return count * 1_000_000_000f / duration;
        }
    }

    long startTime = -1;

    public void start()
    {
        startTime = System.nanoTime();
    }

    /**
     * Adds the time since the last start; without a start nothing is added.
     */
    public void end()
    {
        if (startTime > 0)
            add(System.nanoTime() - startTime);
    }

    @Override
    protected LongStatsData createStats()
    {
        return new TimeStatsData();
    }

    @Override
    public TimeStatsData getStats()
    {
        return (TimeStatsData) super.getStats();
    }
}

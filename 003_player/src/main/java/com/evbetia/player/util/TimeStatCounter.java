package com.evbetia.player.util;

import java.text.DecimalFormat;

/**
 * Measures start-to-end intervals in nanoseconds and collects them in windows the way
 * LongStatCounter does: getStats returns a finished window once the threshold has passed since
 * the window began, and null before that.
 */
public class TimeStatCounter
{
    public static final DecimalFormat msDecimalFormat = LongStatCounter.msDecimalFormat;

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

    /**
     * One second in nanoseconds, matching System.nanoTime.
     */
    long measureTreshold = 1_000_000_000;
    TimeStatsData currentStats = new TimeStatsData();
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
            currentStats.add(System.nanoTime() - startTime);
    }

    public TimeStatsData getStats()
    {
        if (currentStats.beginTime <= 0)
            currentStats.beginTime = System.nanoTime();

        final long passed = System.nanoTime() - currentStats.beginTime;
        if (passed > measureTreshold)
        {
            TimeStatsData measuredStats = currentStats;
            currentStats = new TimeStatsData();
            measuredStats.finishTme = System.nanoTime();
            measuredStats.calculate();
            return measuredStats;
        }

        return null;
    }
}

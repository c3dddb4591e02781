/*
 * Collects long samples into time windows and reports, for each finished window, the count, the
 * average and the three largest and smallest values, with millisecond getters that treat values as
 * nanoseconds. add feeds the current window. getStats starts the window clock on its first call;
 * once more than the threshold has passed, it swaps in a fresh window, stamps and calculates the
 * old one and returns it, and otherwise it returns null. Windows close only when getStats is
 * polled, so a window can run longer than the threshold.
 */
package com.evbetia.player.util;

import java.text.DecimalFormat;

public class LongStatCounter
{
    public static final DecimalFormat msDecimalFormat = new DecimalFormat("#.##");

    public static class LongStatsData
    {
        /**
         * Both are set from System.nanoTime by getStats, so their difference is in nanoseconds;
         * they start at 0 in a new object and at -1 after reset.
         */
        public long beginTime, finishTme;
        /**
         * Keeps the three largest and three smallest values; with fewer than three values the
         * remaining max slots keep Integer.MIN_VALUE and min slots keep Long.MAX_VALUE.
         */
        public long max = Integer.MIN_VALUE, max1 = Integer.MIN_VALUE, max2 = Integer.MIN_VALUE,
                min = Long.MAX_VALUE, min1 = Long.MAX_VALUE, min2 = Long.MAX_VALUE;
        /**
         * Holds the running sum until calculate divides it by count, so it is a mean only after
         * calculate.
         */
        public float avg = 0;
        public long count = 0, duration;
        /**
         * Once true, add ignores further values, so a window returned by getStats no longer
         * changes.
         */
        public volatile boolean calculated = false;

        public void reset()
        {
            // reset puts the timestamps at -1 but leaves duration as it was.
            beginTime = finishTme = -1;
            max = max1 = max2 = Integer.MIN_VALUE;
            min = min1 = min2 = Long.MAX_VALUE;
            avg = 0;
            count = 0;
            calculated = false;
        }

        public void add(long value)
        {
            if (calculated)
                return;

            ++count;

            // Shifts the top three down: adding 5, 9, 7 gives max 9, max1 7, max2 5; adding 9
            // again fails the strict test against max, so max1 becomes 9 and max2 7.
            if (value > max)
            {
                max2 = max1;
                max1 = max;
                max = value;
            }
            else if (value > max1)
            {
                max2 = max1;
                max1 = value;
            }
            else if (value > max2)
                max2 = value;

            // The minimum chain mirrors the maximum one, and every value passes through both, so
            // the first value sets both max and min.
            if (value < min)
            {
                min2 = min1;
                min1 = min;
                min = value;
            }
            else if (value < min1)
            {
                min2 = min1;
                min1 = value;
            }
            else if (value < min2)
                min2 = value;


            avg += value;

        }

        public void calculate()
        {
            calculated = true;
            duration = finishTme - beginTime;
            // With no samples the average becomes -1 instead of a division by zero.
            if (count > 0)
                avg /= (float) count;
            else
                avg = -1;
        }

        public long getBeginTime()
        {
            return beginTime;
        }

        public long getFinishTme()
        {
            return finishTme;
        }

        public long getDuration()
        {
            return duration;
        }

        public long getDurationMs()
        {
            // Integer division truncates, so 1_999_999 ns gives 1 ms.
            return duration / 1_000_000;
        }

        public long getCount()
        {
            return count;
        }

        public long getMax()
        {
            return max;
        }

        public long getMax1()
        {
            return max1;
        }

        public long getMax2()
        {
            return max2;
        }

        public long getMin()
        {
            return min;
        }

        public long getMin1()
        {
            return min1;
        }

        public long getMin2()
        {
            return min2;
        }

        public float getAvg()
        {
            return avg;
        }

        public long getMaxMs()
        {
            // Unfilled slots convert too: Integer.MIN_VALUE in a max slot gives -2147, and
            // Long.MAX_VALUE in a min slot gives about 9.2e12.
            return (long) (((double) max) / 1_000_000.0 );
        }

        public long getMax1Ms()
        {
            return (long) (((double) max1) / 1_000_000.0 );
        }

        public long getMax2Ms()
        {
            return (long) (((double) max2) / 1_000_000.0 );
        }

        public long getMinMs()
        {
            return (long) (((double) min) / 1_000_000.0 );
        }

        public long getMin1Ms()
        {
            return (long) (((double) min1) / 1_000_000.0 );
        }

        public long getMin2Ms()
        {
            return (long) (((double) min2) / 1_000_000.0 );
        }

        public long getAvgMs()
        {
            // Before calculate this divides the raw sum rather than the mean.
            return (long) (((double) avg) / 1_000_000.0 );
        }

        public boolean isCalculated()
        {
            return calculated;
        }
    }

    /**
     * One second in nanoseconds, compared against differences of System.nanoTime.
     */
    long measureTreshold = 1_000_000_000;
    /**
     * Field initialisers run before a subclass constructor body, so an overriding createStats
     * cannot rely on the subclass's own fields here.
     */
    LongStatsData currentStats = createStats();

    /**
     * The data of a new window; a subclass may collect into its own kind.
     */
    protected LongStatsData createStats()
    {
        return new LongStatsData();
    }

    public void add(long value)
    {
        currentStats.add(value);
    }

    public LongStatsData getStats()
    {
        // A beginTime of 0 marks a window not yet started, so its clock starts at the first
        // getStats call, even if samples were added earlier.
        if (currentStats.beginTime <= 0)
            currentStats.beginTime = System.nanoTime();

        final long passed = System.nanoTime() - currentStats.beginTime;
        // With the default threshold, a call 1.5 s after the start returns the window, while one
        // at 0.5 s returns null and collection continues.
        if (passed > measureTreshold)
        {
            LongStatsData measuredStats = currentStats;
            // Swapping before calculate sends later add calls to the new window, whose clock
            // starts at the next getStats call.
            currentStats = createStats();
            measuredStats.finishTme = System.nanoTime();
            measuredStats.calculate();
            return measuredStats;
        }

        return null;
    }

    public void setMeasureTresholdMs(long ms)
    {
        // Converts milliseconds to nanoseconds: 250 gives 250_000_000.
        measureTreshold = ms * 1000 * 1000;
    }
}

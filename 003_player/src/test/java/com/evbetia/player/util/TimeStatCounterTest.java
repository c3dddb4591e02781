package com.evbetia.player.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * SwingFontTestApp's fps statistics. The counter is driven as the sample's animation timer
 * drives it on every pulse: end, getStats, start; a pulse here is a sleep of at least 10 ms.
 */
public class TimeStatCounterTest {

    static final long FRAME_MS = 10;

    @Test
    public void pulsesGiveOneWindowOfFrameIntervals() throws Exception {
        TimeStatCounter counter = new TimeStatCounter();
        counter.measureTreshold = 200_000_000L;

        // first pulse: nothing started yet, so end adds nothing; getStats starts the window
        counter.end();
        assertNull(counter.getStats());
        counter.start();

        TimeStatCounter.TimeStatsData stats = null;
        int pulses = 0;
        while (stats == null) {
            Thread.sleep(FRAME_MS);
            counter.end();
            stats = counter.getStats();
            counter.start();
            assertTrue("no window after " + pulses + " pulses", ++pulses < 100);
        }

        // every pulse after the first added one interval, and the window is closed
        assertEquals(pulses, stats.getCount());
        assertTrue(stats.isCalculated());
        assertTrue(stats.getDuration() > counter.measureTreshold);
        assertTrue(stats.getMinMs() >= FRAME_MS);
        assertTrue(stats.getMin() <= stats.getMin1() && stats.getMin1() <= stats.getMin2());
        assertTrue(stats.getMax() >= stats.getMax1() && stats.getMax1() >= stats.getMax2());
        assertTrue(stats.getMin() <= stats.getAvg() && stats.getAvg() <= stats.getMax());
        assertTrue(stats.getMinMs() <= stats.getAvgMs() && stats.getAvgMs() <= stats.getMaxMs());

        // fps: intervals per second of the window; at least 10 ms apart, at most ~100 (+1 for the
        // interval that ended as the window began)
        assertEquals(stats.getCount() * 1_000_000_000f / stats.getDuration(), stats.getTPS(), 0.001f);
        assertTrue(stats.getTPS() > 0 && stats.getTPS() <= 1000f / FRAME_MS + 1_000_000_000f / stats.getDuration());
        // the sample's mfps range: slowest..fastest frame rate, the average one between them
        float mfps = 1_000_000_000f / stats.getAvg();
        assertTrue(1_000_000_000L / stats.getMax() <= mfps && mfps <= 1_000_000_000L / stats.getMin() + 1);

        // a closed window takes no more values; the next one starts empty
        stats.add(1);
        assertEquals(pulses, stats.getCount());
        Thread.sleep(FRAME_MS);
        counter.end();
        assertNull(counter.getStats());
    }
}

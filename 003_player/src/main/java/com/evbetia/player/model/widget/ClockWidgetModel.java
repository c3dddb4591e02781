/*
 * Widget model for a clock that prints a date with a DatePrinter chosen from the widget's text.
 * init runs the text widget's setup first, then sets the still-mode flag from clockMode and
 * resolves the text through getDateTimeFormat. That method turns the one-character codes '0', '1'
 * and '2' into preset date-time styles, and text starting with "Time ago" into a shared
 * relative-time printer. Anything else becomes a FastDateFormat pattern. getTime supplies the
 * current moment to be formatted.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.util.StringDateUtil;

import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DatePrinter;
import org.apache.commons.lang3.time.FastDateFormat;

public class ClockWidgetModel extends TextWidgetModel {
    public static final String CLOCK_MODE_STILL = "still";
    public static final String TIME_AGO_FORMAT = "Time ago";

    public static final char TIME_SHORT_DEFAUL_FORMAT = '0';
    public static final char TIME_MEDIUM_DEFAUL_FORMAT = '1';
    public static final char TIME_LONG_DEFAUL_FORMAT = '2';
    /**
     * One stateless instance is shared by every clock; its output depends on the system clock at
     * the moment of each call, not on stored state.
     */
    private static DatePrinter timeAgoFormat = new TimeAgoFormat();

    @Expose
    public Long constantDate = null;

    @Expose
    public String locale = null;

    @Expose
    public String clockMode = null;

    boolean isStillClock = false;

    @Override
    public void init(int order) {
        // Guarded so that a second init leaves the still flag and the resolved format as they
        // were.
        if (!isInitialized()) {
            super.init(order);

            isStillClock = CLOCK_MODE_STILL.equals(clockMode);
            // The widget's text is the pattern source: text "HH:mm" yields a printer that shows
            // 14:07, and null text falls back to code '0'.
            format = getDateTimeFormat(text);
        }
    }

    DatePrinter format;

    public DatePrinter getDateTimeFormat() {
        return format;
    }

    public Date getTime() {
        return new Date();
    }

    /**
     * Returns a format instance like described at FastDateFormat#getInstance(String,
     * java.util.Locale)
     * except 3 predefined date-time formats and the "Time ago" format:
     * '0': SHORT date, SHORT time
     * '1': FULL date, MEDIUM time
     * '2': FULL date, FULL time
     */
    public static DatePrinter getDateTimeFormat(String format) {
        // null is treated as code '0', so it ends in the SHORT date, SHORT time preset.
        if (format == null)
            format = String.valueOf(TIME_SHORT_DEFAUL_FORMAT);

        if (format != null) {
            if (format.length() == 1) {
                // A single character other than '0', '1' or '2' falls out of the switch and is
                // used as a pattern below, so "y" prints the year.
                switch (format.charAt(0)) {
                    case TIME_SHORT_DEFAUL_FORMAT:
                        return FastDateFormat.getDateTimeInstance(FastDateFormat.SHORT, FastDateFormat.SHORT);

                    case TIME_MEDIUM_DEFAUL_FORMAT:
                        return FastDateFormat.getDateTimeInstance(FastDateFormat.FULL, FastDateFormat.MEDIUM);

                    case TIME_LONG_DEFAUL_FORMAT:
                        return FastDateFormat.getDateTimeInstance(FastDateFormat.FULL, FastDateFormat.FULL);
                }
            } else if (format.startsWith(TIME_AGO_FORMAT)) {
                return timeAgoFormat;
            }
        }
        // Any other text is a FastDateFormat pattern in the default locale; FastDateFormat rejects
        // an invalid pattern with IllegalArgumentException.
        return FastDateFormat.getInstance(format, Locale.getDefault());
    }

    public boolean isStillClock() {
        return isStillClock;
    }

    /**
     * Every Date, Calendar and millisecond overload reduces its value to epoch milliseconds and
     * asks StringDateUtil for a label relative to the current time. The buffer overloads append
     * that label and return the same buffer.
     */
    public static class TimeAgoFormat implements DatePrinter {
        @Override
        public String format(long millis) {
            return StringDateUtil.getTimeAgoLabel(millis, System.currentTimeMillis(), null);
        }

        @Override
        public String format(Date date) {
            return format(date.getTime());
        }

        @Override
        public String format(Calendar calendar) {
            return format(calendar.getTimeInMillis());
        }

        @Override
        public StringBuffer format(long millis, StringBuffer buf) {
            buf.append(format(millis));
            return buf;
        }

        @Override
        public StringBuffer format(Date date, StringBuffer buf) {
            buf.append(format(date));
            return buf;
        }

        @Override
        public StringBuffer format(Calendar calendar, StringBuffer buf) {
            buf.append(format(calendar));
            return buf;
        }

        @Override
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
            return toAppendTo;
        }

        @Override public String getPattern() {
            return null;
        }

        @Override public TimeZone getTimeZone() {
            return null;
        }

        @Override public Locale getLocale() {
            return null;
        }
    }
}

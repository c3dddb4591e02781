/*
 * Builds English time-ago labels by putting a value in place of "{0}" in fixed patterns, with one
 * shared instance from getInstance. Each unit method uses the singular pattern only when the count
 * is exactly 1 and the plural otherwise, so 0 and negative counts read as plural. The locale
 * argument is passed along but never read, so every locale gets the same English text.
 */
package com.evbetia.player.util;

public class LocaleManager
{
    private static LocaleManager instance = new LocaleManager();

    public static LocaleManager getInstance()
    {
        return instance;
    }

    public static final String labelTimeAgoPattern = "{0} ago";

    public static final String labelTimeMoments = "moments";
    public static final String labelTimeSecond = "{0} second";
    public static final String labelTimeSeconds = "{0} seconds";
    public static final String labelTimeMinute = "{0} minute";
    public static final String labelTimeMinutes = "{0} minutes";
    public static final String labelTimeHour = "{0} hour";
    public static final String labelTimeHours = "{0} hours";
    public static final String labelTimeDay = "{0} day";
    public static final String labelTimeDays = "{0} days";
    public static final String labelTimeWeek = "{0} week";
    public static final String labelTimeWeeks = "{0} weeks";
    public static final String labelTimeMonth = "{0} month";
    public static final String labelTimeMonths = "{0} months";
    public static final String labelTimeYear = "{0} year";
    public static final String labelTimeYears = "{0} years";

    public String getLocaleText(String text, String locale, String val)
    {
        // Replaces every "{0}" in the pattern; a null val makes String.replace throw
        // NullPointerException.
        return text != null ? text.replace("{0}", val) : null;
    }

    /**
     * Unit labels feed this pattern: getTimeMinuteLabel(5, loc) gives "5 minutes", and passing
     * that here gives "5 minutes ago".
     */
    public String getTimeAgoLabel(String time, String locale)
    {
        return getLocaleText(labelTimeAgoPattern, locale, time);
    }

    public String getTimeMomentsLabel(String locale)
    {
        // Fills the pattern with a word instead of a number, giving "moments ago".
        return getLocaleText(labelTimeAgoPattern, locale, labelTimeMoments);
    }

    public String getTimeSecondLabel(long timeUnit, String locale)
    {
        // For 1 this gives "1 second", for 0 "0 seconds", and for -1 "-1 seconds".
        return getLocaleText(timeUnit != 1 ? labelTimeSeconds : labelTimeSecond, locale,  Long.toString(timeUnit));
    }

    public String getTimeMinuteLabel(long timeUnit, String locale)
    {
        return getLocaleText(timeUnit != 1 ? labelTimeMinutes : labelTimeMinute, locale, Long.toString(timeUnit));
    }

    public String getTimeHourLabel(long timeUnit, String locale)
    {
        return getLocaleText(timeUnit != 1 ? labelTimeHours : labelTimeHour, locale, Long.toString(timeUnit));
    }

    public String getTimeDayLabel(long timeUnit, String locale)
    {
        return getLocaleText(timeUnit != 1 ? labelTimeDays : labelTimeDay, locale, Long.toString(timeUnit));
    }

    public String getTimeWeekLabel(long timeUnit, String locale)
    {
        return getLocaleText(timeUnit != 1 ? labelTimeWeeks : labelTimeWeek, locale, Long.toString(timeUnit));
    }

    public String getTimeMonthLabel(long timeUnit, String locale)
    {
        return getLocaleText(timeUnit != 1 ? labelTimeMonths : labelTimeMonth, locale, Long.toString(timeUnit));
    }

    public String getTimeYearLabel(long timeUnit, String locale)
    {
        return getLocaleText(timeUnit != 1 ? labelTimeYears : labelTimeYear, locale, Long.toString(timeUnit));
    }

}

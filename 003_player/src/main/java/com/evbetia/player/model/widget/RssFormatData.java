/*
 * Serialized settings for turning RSS items into display strings. They name which item fields make
 * up the title and the body, the date pattern, an entry cap and a reload interval. The date
 * pattern is resolved through ClockWidgetModel.getDateTimeFormat, so the codes '0', '1', '2' and
 * "Time ago" work here too. formatRssFields joins the chosen fields with single spaces.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.widget.rss.RssItem;

import java.util.Date;

import org.apache.commons.lang3.time.DatePrinter;

public class RssFormatData extends ModelData {

    public static final String FIELD_TITLE = "title";
    public static final String FIELD_TEXT = "excerpt";
    public static final String FIELD_DATE = "date";

    @Expose
    public String url;

    @Expose
    public String[] titleFields = {FIELD_DATE, FIELD_TITLE};

    @Expose
    public String[] textFields = {FIELD_TEXT};

    /**
     * With the default pattern, 5 March at 14:07 prints as "05/03 14:07".
     */
    @Expose
    public String dateFormat = "dd/MM HH:mm";

    @Expose
    public int maxEntryCount = 10;

    /**
     * RssWidgetModel reads this as minutes.
     */
    @Expose
    public int reloadInterval = 5;

    private DatePrinter parsedDateFormat = null;

    public RssFormatData() {
    }

    /**
     * Resolved once and cached, so changing dateFormat after the first call has no effect.
     */
    public DatePrinter getDateFormat() {
        if (parsedDateFormat == null) {
            parsedDateFormat = ClockWidgetModel.getDateTimeFormat(dateFormat);
        }
        return parsedDateFormat;
    }

    public String formatRssText(RssItem entry) {
        return formatRssFields(entry, textFields);
    }

    public String formatRssTitle(RssItem entry) {
        return formatRssFields(entry, titleFields);
    }

    public String formatRssFields(RssItem entry, String fields[]) {

        // The date branch below uses the cached field directly, so it has to be resolved first.
        if (parsedDateFormat == null)
            getDateFormat();

        StringBuilder result = new StringBuilder();
        int fieldCount = fields.length;
        for (int i = 0; i < fieldCount; i++) {
            String fieldName = fields[i];

            // Unknown field names and null values add nothing, but the separator is still added.
            // Fields {date, title} with a null title give "05/03 14:07 " with a trailing space.
            if (FIELD_TITLE.equals(fieldName)) {
                String title = entry.getTitle();
                if (title != null)
                    result.append(title);

            } else if (FIELD_DATE.equals(fieldName)) {
                Date date = entry.getPubDate();
                if (date != null)
                    result.append(parsedDateFormat.format(date));

            } else if (FIELD_TEXT.equals(fieldName)) {
                String text = entry.getContent();
                if (text != null)
                    result.append(text);
            }

            // A space goes after every field except the last.
            if (i < fieldCount - 1)
                result.append(' ');
        }
        return result.toString();
    }
}

/*
 * Ticker widget that shows a fixed list of text entries taken from its serialized data. init
 * passes those entries to the rolling-text base through prepareContent.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.model.widget.base.rollingtext.TextEntryData;
import com.evbetia.player.model.widget.base.rollingtext.TextEntryListData;

import java.util.List;

public class TickerWidgetModel extends RollingTextWidgetModel<TickerWidgetModel> {

    @Expose
    TextEntryListData textEntries = new TextEntryListData();

    public TickerWidgetModel() {
    }

    /**
     * A null list left by deserialization is replaced with an empty one, so callers get the
     * entries of a non-null list.
     */
    public List<TextEntryData> getTickerEntries() {
        if (textEntries == null)
            textEntries = new TextEntryListData();
        return textEntries.getEntries();
    }

    @Override
    public void init(int order) {
        super.init(order);
        prepareContent(getTickerEntries());
    }
}

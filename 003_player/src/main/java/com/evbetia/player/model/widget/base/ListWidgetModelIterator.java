/*
 * Cycles endlessly through a list of widgets and gives a display time for the current one. Time
 * comes either from each item's timeline duration or from a fixed default. itemIndex points at the
 * item last returned, so seeking stores one less than the target for next() to step onto.
 */
package com.evbetia.player.model.widget.base;

import java.util.Collections;
import java.util.List;

public class ListWidgetModelIterator implements IWidgetModelIterator
{
    /**
     * Shortest time in milliseconds a timeline duration may set. Shorter values fall back to the
     * default.
     */
    static final int MIN_SLIDE_DURATION = 3000;

    int defaultDuration = MIN_SLIDE_DURATION;

    List<? extends WidgetModel<?>> items = Collections.emptyList();
    int itemIndex = -1;
    boolean useTimelineDurations = false;
    
    public ListWidgetModelIterator(boolean useTimelineDurations)
    {
        // Chains to the other constructor, so the default duration here is always
        // MIN_SLIDE_DURATION.
        this(MIN_SLIDE_DURATION);
        this.useTimelineDurations = useTimelineDurations;
    }
    
    public ListWidgetModelIterator(int defaultDuration)
    {
        this.defaultDuration = defaultDuration;
    }

    public synchronized void setItems(List<? extends WidgetModel<?>> items)
    {
        this.items = items;
    }

    public synchronized void setItems(List<? extends WidgetModel<?>> items, int index)
    {
        this.items = items;

        // The index is stored as given. The next call to next() returns the item after it.
        if(!items.isEmpty())
            this.itemIndex = index;
        else
            this.itemIndex = -1;

    }

    @Override
    public synchronized boolean hasNext()
    {
        return !items.isEmpty();
    }

    @Override
    public int getCurrentIndex()
    {
        return itemIndex;
    }

    @Override
    public synchronized WidgetModel<?> next()
    {
        // Steps forward and wraps to 0 past the end. With three items, indexes run 0, 1, 2, 0. An
        // empty list returns null and leaves itemIndex at 0.
        itemIndex++;

        int sz = items.size();

        if(itemIndex >= sz)
            itemIndex = 0;

        return sz > 0 ? items.get(itemIndex) : null;
    }

    @Override
    public int currentDuration()
    {
        // A timeline duration counts in seconds. For example, 4.5 becomes 4500 ms and is used,
        // while 2.5 becomes 2500 ms, falls below 3000 and gives the default.
        if(useTimelineDurations && (itemIndex>=0) && (itemIndex<items.size()))
        {
            int duration = (int)(1000*items.get(itemIndex).timelineDuration);
            if (duration>=MIN_SLIDE_DURATION)
               return duration;
        }
        
        return defaultDuration;
    }
    
	public int getItemIndex() {
		return itemIndex;
	}

    public List<? extends WidgetModel<?>> getItems() {
        return items;
    }

    public int getDefaultDuration() {
        return defaultDuration;
    }

    public void setDefaultDuration(int defaultDuration) {
        this.defaultDuration = defaultDuration;
    }

    public boolean isUseTimelineDurations() {
        return useTimelineDurations;
    }

    public void setUseTimelineDurations(boolean useTimelineDurations) {
        this.useTimelineDurations = useTimelineDurations;
    }

    @Override
    public boolean seekToIndex(int index)
    {
        if(index>=0 && items.size()>0)
        {
            // Wraps indexes past the end. With five items, seekToIndex(7) stores 1, so next()
            // returns item 2. Negative indexes and empty lists are refused.
            index = index % items.size();
            itemIndex = index - 1;
            return true;
        }
        return false;
    }
}

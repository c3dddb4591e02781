/*
 * Steps through widgets in sequence and reports how long the current one should show.
 */
package com.evbetia.player.model.widget.base;

public interface IWidgetModelIterator
{
    boolean hasNext();

    WidgetModel<?> next();
    
    int currentDuration();

    int getCurrentIndex();
    boolean seekToIndex(int index);
}

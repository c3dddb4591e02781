/*
 * Web media item that exposes its address and the cache names its files are stored under.
 */
package com.evbetia.player.model.widget.base;

import java.util.List;

public interface IWebMedia
{
    String getUrl();

    List<String> getCacheNames();
}

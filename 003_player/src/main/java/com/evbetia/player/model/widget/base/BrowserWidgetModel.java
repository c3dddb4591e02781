/*
 * Holds the settings of a widget that shows a web page: its address, a reload interval and whether
 * the page counts as a video page. When the widget is first initialised, the address is checked
 * against a fixed list of address prefixes to set that video flag.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;

public abstract class BrowserWidgetModel<Model extends WidgetModel<Model>> extends WidgetModel<Model>
{
    /**
     * Prefixes that mark an address as a video page. A match anywhere in the list is enough.
     */
    final String[] VIDEO_PAGE_URLS = {"http://www.ustream.tv/embed/"};
	
    @Expose
    private String  url;
    @Expose
    private int reloadInterval = 0;
    
    @Expose
    private boolean isVideoPage = false;

    
    @Override
    public void init(int order)
    {
        // The check runs before super.init, because afterwards isInitialized would be true. It
        // only ever sets the flag to true, so a deserialised true value is kept even when no
        // prefix matches.
        if (!isInitialized() && url!=null)
        {
            for(String vp: VIDEO_PAGE_URLS)
            {
                if (this.url.startsWith(vp))
                    isVideoPage = true;
            }
        }
        super.init(order);
    }

    public boolean isShowDebugInfo()
    {
        return false;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

	public int getReloadInterval() {
		return reloadInterval;
	}

	public void setReloadInterval(int reloadInterval) {
		this.reloadInterval = reloadInterval;
	}
	
	public boolean isVideoPage()
	{
		return isVideoPage;
	}
}

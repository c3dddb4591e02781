/*
 * Embeds a stream channel as a webpage widget: init turns the deserialized channel id into a fixed
 * embed URL, and the parent webpage model then uses that URL.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;

import org.apache.commons.lang.StringUtils;

public class UstreamWidgetModel extends WebpageWidgetModel {
    @Expose
    private String channelId;

    @Expose
    private Boolean showDebugInfo;

    String url = null;

    @Override
    public void init(int order) {
        // Builds the URL only once, so later init calls keep the stored value; a null or empty
        // channel id gives an empty URL instead of an embed link.
        if (!isInitialized() && url == null) {
            if (!StringUtils.isEmpty(channelId)) {
                url = "http://www.ustream.tv/embed/" + getChannelId() +
                        "?autoplay=true&controls=false&showtitle=false";
            } else {
                url = "";
            }
            super.setUrl(url);
        }

        super.init(order);
    }

    public String getChannelId() {
        return channelId;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public boolean isShowDebugInfo() {
        // A missing flag counts as false.
        return showDebugInfo != null && showDebugInfo;
    }
}

package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.base.WidgetModel;

/**
 * YouTube video widget; the view builds the embedded player from the video id.
 */
public class YoutubeWidgetModel extends WidgetModel<YoutubeWidgetModel> {
    @Expose
    private String videoId;

    public String getVideoId() {
        return videoId;
    }
}

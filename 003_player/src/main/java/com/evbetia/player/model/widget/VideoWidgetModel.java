/*
 * Holds deserialized video playback settings: start and end times and an optional volume.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.base.MediaWidgetModel;

public class VideoWidgetModel extends MediaWidgetModel<VideoWidgetModel> {
	@Expose
	public float start;

    @Expose
	public float end;
	
	@Expose
	public Float soundVolume;
	
	/**
	 * Converts a percentage to a fraction, e.g. 75 gives 0.75; a null or NaN volume returns -1.
	 */
	public float getSoundVolume() {
		if (soundVolume != null && !Float.isNaN(soundVolume.floatValue())) {
			return soundVolume.floatValue() / 100.0f;
		} else {
			return -1f;
		}
	}
}

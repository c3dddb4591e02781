/*
 * Media item of type MOVIE that also reads a sound volume from its creative properties.
 */
package com.evbetia.player.model.item;

public class VideoItem extends MediaItem<VideoItem> {
    @Override
    public Type getType() {
        return Type.MOVIE;
    }

    /**
     * Float.MIN_VALUE marks the volume as not yet computed.
     */
    float volume = Float.MIN_VALUE;

    public float getSoundVolume() {
        if (volume == Float.MIN_VALUE) {
            String svol = getCreativeProperty("soundVolume");
            if (svol != null) {
                try {
                    // The property is a percentage: "50" gives 0.5; missing or unparsable values
                    // give -1, which is cached like any other result.
                    volume = Float.parseFloat(svol) / 100;
                } catch (Exception ex) {
                    logDebug("invalid video sound volume " + svol);
                    volume = -1;
                }
            } else
                volume = -1;
        }
        return volume;
    }
}

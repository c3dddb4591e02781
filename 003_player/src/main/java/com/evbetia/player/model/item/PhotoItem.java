/*
 * Media item reporting the PHOTO type; all loading comes from MediaItem.
 */
package com.evbetia.player.model.item;

/**
 * Photo item
 */
public class PhotoItem extends MediaItem<PhotoItem> {
    @Override
    public Type getType() {
        return Type.PHOTO;
    }
}

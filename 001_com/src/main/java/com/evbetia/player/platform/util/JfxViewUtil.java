/*
 * Makes a region's preferred size follow another region's actual width and height through property
 * bindings, and removes those bindings again.
 */
package com.evbetia.player.platform.util;

import javafx.scene.layout.Region;

public class JfxViewUtil {

    public static void bindPrefSize(Region from, Region to) {
        to.prefWidthProperty().bind(from.widthProperty());
        to.prefHeightProperty().bind(from.heightProperty());
    }

    public static void unbindPrefSize(Region to) {
        to.prefWidthProperty().unbind();
        to.prefHeightProperty().unbind();
    }

}

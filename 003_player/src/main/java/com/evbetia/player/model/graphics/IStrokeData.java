/*
 * Graphics data for strokes, adding a whole-number frame width.
 */
package com.evbetia.player.model.graphics;

public interface IStrokeData extends IGraphicsData {

	int getFrameWidth();
}

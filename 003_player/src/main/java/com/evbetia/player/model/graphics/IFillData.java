/*
 * Marks graphics data usable as a fill: solid color and both gradients.
 */
package com.evbetia.player.model.graphics;

public interface IFillData extends IGraphicsData {

}

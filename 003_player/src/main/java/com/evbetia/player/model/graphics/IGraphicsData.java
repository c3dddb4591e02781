/*
 * Common graphics data type: a fixed type name and the deserialized one.
 */
package com.evbetia.player.model.graphics;

public interface IGraphicsData {

	String getObjectType();
	String getSerializedObjectType();
}

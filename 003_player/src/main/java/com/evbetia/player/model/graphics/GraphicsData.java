/*
 * Base for graphics data, returning the objectType read from JSON, which may differ from a
 * subclass's fixed type.
 */
package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

public abstract class GraphicsData extends ModelData implements IGraphicsData {
	@Expose
	protected String objectType;

	@Override
	public String getSerializedObjectType() {
		return objectType;
	}

}

/*
 * Callback interface that receives update info for model elements of the listener's type.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.model.ModelUpdateInfo;

public interface IModelListener<Model extends ModelElement<?>> {
	public void onUpdate(ModelUpdateInfo<? extends Model> updateInfo);
}

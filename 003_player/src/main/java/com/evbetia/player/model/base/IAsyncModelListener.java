/*
 * Extends the model listener with a boolean hook that is called with the update info before an
 * update is applied.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.model.ModelUpdateInfo;

public interface IAsyncModelListener<Model extends ModelElement<?>> extends IModelListener<Model> {
	public boolean onBeforeUpdate(ModelUpdateInfo<? extends Model> updateInfo);
}

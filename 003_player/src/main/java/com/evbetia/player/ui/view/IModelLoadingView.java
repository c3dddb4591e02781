/*
 * View that shows a list of model load entries.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.model.ModelLoadInfo;

import java.util.List;

public interface IModelLoadingView extends IView {

	void setLoadingList(List<ModelLoadInfo> loadInfo);
}

/*
 * View with a settable background: a plain or rounded colour, fill and stroke data, or an object
 * that getBackground returns.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;

public interface IRegionView extends IView {

	void setBackgroundColor(int color);
	void setRoundedBackgroundColor(int color, int radius);
	Object getBackground();
	void setBackground(Object value);
	void setBackground(IFillData fillData, IStrokeData sTrokeData);

}

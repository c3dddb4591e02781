/*
 * View holding an indexed list of children, with add, remove and lookup by index, plus clipping,
 * padding and a layout suspend switch.
 */
package com.evbetia.player.ui.view;

public interface IContainerView extends IRegionView {

	void addView(IView child);

	void addView(IView child, int index);

	void removeAllViews();

	void removeView(IView child);

	void removeViewAt(int index);

	int getChildCount();

	IView getChildAt(int index);

	void setClipChildren(boolean value);

	void setPadding(float left, float top, float right, float bottom);
	
	void suspendLayout(boolean value);

}

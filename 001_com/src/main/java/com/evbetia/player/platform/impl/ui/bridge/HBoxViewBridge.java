/*
 * Wraps an HBox as a box container. Alignment maps the platform enum to a JavaFX Pos, and a
 * space-filling child gets horizontal grow priority ALWAYS so that it takes the leftover width.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import com.evbetia.player.ui.view.IBoxView;
import com.evbetia.player.ui.view.IView;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class HBoxViewBridge extends PaneViewBridge implements IBoxView{

	public HBoxViewBridge(){
		this(new HBox());
	}

	public HBoxViewBridge(HBox hbox){
		super(hbox);
	}

	@Override
	public void setAlign(IView.Alignment align) {
		((HBox)containerView).setAlignment(alignToPos(align));
	}

	@Override
	public void setSpaceFill(IView child) {
		HBox.setHgrow(((ViewBridge)child).getView(), Priority.ALWAYS);
	}

	public HBox getHbox(){
		return (HBox)getView();
	}
}

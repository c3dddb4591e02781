/*
 * Exposes a JavaFX Pane as a container. Each child operation takes the node out of the child's
 * ViewBridge and edits the pane's children list directly, so index-based calls follow that list's
 * order. Optional clipping keeps a rectangle clip sized to the pane's layout bounds through a
 * listener.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import com.evbetia.player.platform.impl.ui.view.ISuspendableView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IRegionView;
import com.evbetia.player.ui.view.IView;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

public class PaneViewBridge extends RegionViewBridge implements IContainerView,IRegionView {

	/**
	 * Same pane as the superclass view, typed as Pane so its children and padding can be reached;
	 * subclasses cast it to their concrete layout.
	 */
	final Pane containerView;
	Rectangle parentClipRect;
	ChangeListener<? super Bounds> boundsClipperListener;

	public PaneViewBridge(Pane containerView){
		super(containerView);
		this.containerView = containerView;
	}

	@Override
	public void addView(IView child) {
		// The child must be a ViewBridge; any other IView implementation fails the cast.
		containerView.getChildren().add(((ViewBridge)child).getView());
	}

	@Override
	public void addView(IView child, int index) {
		containerView.getChildren().add(index, ((ViewBridge)child).getView());

	}

	@Override
	public void removeAllViews() {
		containerView.getChildren().clear();
	}

	@Override
	public void removeView(IView child) {
		containerView.getChildren().remove(((ViewBridge)child).getView());
	}

	@Override
	public void removeViewAt(int index) {
		containerView.getChildren().remove(index);
	}

	@Override
	public int getChildCount() {
		return containerView.getChildren().size();
	}

	@Override
	public IView getChildAt(int index) {
		return convertView(containerView.getChildren().get(index));
	}

	@Override
	public void setClipChildren(boolean clip) {
		// When clipping is turned off, the listener and the clip are removed only if this bridge
		// installed them.
		if(!clip){
			if(boundsClipperListener!=null){
				containerView.layoutBoundsProperty().removeListener(boundsClipperListener);
				boundsClipperListener = null;
				containerView.setClip(null);
			}
			parentClipRect = null;
		}else{
			// While a listener exists, another enable call does nothing. The rectangle starts at
			// the current layout size and follows later bounds changes.
			if(boundsClipperListener==null){
				parentClipRect = new Rectangle(containerView.getLayoutBounds().getWidth(), containerView.getLayoutBounds().getHeight());
				boundsClipperListener = (observable, oldValue, newValue) -> {
					// An update is skipped when the height is zero or less and the width is not
					// zero, so the old clip size stays; 0x0 bounds are applied.
					if(newValue.getHeight()>0 || newValue.getWidth()==0){
						if(parentClipRect!=null){
							parentClipRect.setWidth(newValue.getWidth());
							parentClipRect.setHeight(newValue.getHeight());
						}else{
							logError("clipRect is null but listener was called");
						}
					}
				};
				containerView.layoutBoundsProperty().addListener(boundsClipperListener);
				containerView.setClip(parentClipRect);
			}
		}

	}

	@Override
	public void setPadding(float left, float top, float right, float bottom) {
		// Insets takes top, right, bottom, left, so the arguments are reordered from this method's
		// left-first order.
		containerView.setPadding(new Insets(top,right,bottom,left));		
	}

	@Override
	public void suspendLayout(boolean suspend) {
		// Only an ISuspendableView pane can suspend its layout. For other panes a suspend request
		// is logged and a resume request is ignored.
		if(containerView instanceof ISuspendableView){
			((ISuspendableView)containerView).suspendLayout(suspend);
		}else if(suspend){
			logError("can't suspendLayout of "+containerView+", it is not "+ISuspendableView.class.getSimpleName());
		}

	}

	public Pane getContainerView(){
		return containerView;
	}

}

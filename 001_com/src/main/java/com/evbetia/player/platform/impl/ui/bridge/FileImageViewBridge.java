/*
 * Adapts a JavaFX FileImageView to the IFileImageView interface by forwarding image loading,
 * listener and aspect-ratio calls to the wrapped node. Scale types become the node's alignment
 * inside a parent StackPane, and sizing goes through the inherited setDimensions helper, which is
 * given the view's fit width and height properties.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import com.evbetia.player.platform.impl.ui.view.FileImageView;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.IImageView;

import javafx.geometry.Pos;
import javafx.scene.layout.StackPane;

public class FileImageViewBridge extends ViewBridge implements IFileImageView {

	/**
	 * Same node that is passed to the superclass, kept with its concrete type so FileImageView
	 * methods can be called without a cast.
	 */
	FileImageView view;
	public FileImageViewBridge(FileImageView view){
		super(view);
		this.view=view;
	}
	
	@Override
	public void loadImage(String filePath, int viewWidth, int viewHeight,
			boolean fillArea) {
		view.loadImage(filePath, viewWidth, viewHeight, fillArea);

	}

	@Override
	public void setImageLoadListener(IImageLoadListener loadListener) {
		view.setImageLoadListener(loadListener);

	}
	@Override
	public IImageLoadListener getImageLoadListener() {
		return view.getImageLoadListener();
	}

	@Override
	public void setKeepAspectRatio(boolean keepAspectRadio) {
		view.setPreserveRatio(keepAspectRadio);
		
	}

	@Override
	public void destroy() {
		view.destroy();
	}
	
	/**
	 * FIT_XY is the only case that turns the aspect ratio off. The other cases change only the
	 * alignment and leave the ratio as it was. FIT_END aligns to the top-right corner.
	 */
	@Override
	public void setScaleType(IImageView.ScaleType scaleType){
		if(view!=null){
			switch (scaleType){
			case FIT_XY:
				StackPane.setAlignment(view, Pos.TOP_LEFT);
				setKeepAspectRatio(false);
				break;
			case FIT_START:
				StackPane.setAlignment(view, Pos.TOP_LEFT);
				break;
			case FIT_CENTER:
				StackPane.setAlignment(view, Pos.CENTER);
				break;
			case FIT_END:
				StackPane.setAlignment(view, Pos.TOP_RIGHT);
			} 
		}
	}
	
	@Override
	public void setDimensions(float width, float height){
		setDimensions(width,height,view.fitWidthProperty(),view.fitHeightProperty());
	}

}

/*
 * Image view loaded from a file path at a given display size, optionally cut to fit; the outcome
 * goes to one settable listener as success or failure with a description.
 */
package com.evbetia.player.ui.view;

public interface IFileImageView extends IImageView {

	public static interface IImageLoadListener {
		public abstract void onSuccess(IFileImageView view);
		public abstract void onFailure(IFileImageView view, String descr);
	}

	public abstract void loadImage(String filePath, int displayWidth, int displayHeight, boolean cutToFit);

	public abstract void setImageLoadListener(IImageLoadListener listener);

	public abstract IImageLoadListener getImageLoadListener();

}

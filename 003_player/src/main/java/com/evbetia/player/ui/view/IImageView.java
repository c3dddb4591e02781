package com.evbetia.player.ui.view;

/**
 * View showing an image, scaled and aligned by its scale type.
 */
public interface IImageView extends IView {

	/**
	 * FIT_XY stretches to both sizes; FIT_START, FIT_CENTER and FIT_END align the image to the
	 * start, centre or end.
	 */
	public enum ScaleType {
		FIT_XY,
		FIT_START,
		FIT_CENTER,
		FIT_END
	}

	void setScaleType(ScaleType scaleType);

	void setKeepAspectRatio(boolean keepAspectRatio);

	void destroy();

}

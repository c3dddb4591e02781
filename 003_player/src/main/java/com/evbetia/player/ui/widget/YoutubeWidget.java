/*
 * Embeds a YouTube player for the model's video id, either inside the widget's own view or, when
 * the platform view reports itself as an overlay, on the root widget's overlay layer. Each update
 * tears down any existing player and creates a new hidden one, and start makes it visible and
 * plays it. For overlay players, scale changes post a layout refresh that the root computes from
 * the model. The parent must be set before an overlay update, because the root is reached through
 * it.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.YoutubeWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.IYoutubeView;
import com.evbetia.player.ui.widget.base.IScalable;
import com.evbetia.player.ui.widget.base.IWidgetChild;
import com.evbetia.player.ui.widget.base.IWidgetContainer;
import com.evbetia.player.ui.widget.base.WidgetBase;

public class YoutubeWidget 
	extends WidgetBase<YoutubeWidgetModel> 
	implements IScalable, IWidgetChild {
	
	private IYoutubeView youtubeView;
	private IWidgetContainer parent;
	private boolean isOverlay = false;

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends YoutubeWidgetModel> update) {
    	
    	YoutubeWidgetModel model = getModel();
    	// With no model, the update returns before the base update runs, so nothing is rebuilt.
    	if(model == null) {
    		return;
    	}
    	super.updateItemView(update);
    	
    	// The old player is stopped, detached and destroyed before its replacement is created, so
    	// the widget holds one player at a time.
    	if(youtubeView != null) {
    		youtubeView.stop();
    		youtubeView.removeFromParent();
    		youtubeView.destroy();
    	}
    	youtubeView = Platform.UI.createYoutubeView(getPresenterView(), model.getVideoId());
    	
    	isOverlay = youtubeView.isOverlay(); 
    	youtubeView.setErrorListener(new ErrorListener());
    	youtubeView.setVisible(false);
    	if(isOverlay) {
        	youtubeView.setBackground(model.getBackgroundFill(), model.getFrameStroke());
        	// initial dimensions; the real size is set when the root scale is updated
        	youtubeView.setDimensions(320, 200);
        	RootWidget root = parent.getRoot();
        	root.getOverlay().addView(youtubeView);
    	} else {
    		youtubeView.setDimensions(model.width, model.height);
            addViewWithMargins(youtubeView);
    	}
    }

	/**
     * Youtube video background color must be solid
     */
	@Override
	protected void updateBackground() {
		// The solid colour is written to the model before the base update runs, so the base sees
		// it.
		getModel().setSolidBackgroundColor(0xff000000);
		super.updateBackground();
	}

	private class ErrorListener 
		implements IYoutubeView.YoutubeErrorListener {

		@Override
		public void onShowError(String error) {
			setViewError(error);
		}
	}

	@Override
	public void start() {
		if(!isStarted()) {
			// super.start flags widget as started
			super.start();
			youtubeView.setVisible(true);
			youtubeView.start();
		}
	}

	@Override
	public void stop() {
		if(isStarted()) {
			super.stop();
			youtubeView.stop();
		}
	}

    @Override
    public void destroy() {
        super.destroy();
        if(youtubeView != null) {
            youtubeView.destroy();
        }
        youtubeView = null;
    }

    private void updateOverlayLayout() {
    	RootWidget root = parent.getRoot();
    	root.setOverlayLayout(youtubeView, getModel());
    }

    /**
     * One shared runnable is posted for every scale change instead of a new one each time.
     */
    Runnable playerLayoutUpdater = new Runnable(){
        @Override
        public void run() {
            updateOverlayLayout();
        }
    };

	@Override
	public void updateScale(float rootScaleX, float rootScaleY) {
		// The scale arguments are ignored, since the root derives the overlay layout from the
		// model; non-overlay players keep the model size set at update time.
		if(isOverlay && parent != null && parent.getRoot() != null 
	    		&& youtubeView != null) {
	    	// modifying the layout needs be performed on the same event thread as the initialization
			parent.getRoot().getOverlay().post(playerLayoutUpdater);
		}
	}

	@Override
	public void setParent(IWidgetContainer parent) {
		this.parent = parent;
	}

	public boolean isOverlay() {
		return isOverlay;
	}
}

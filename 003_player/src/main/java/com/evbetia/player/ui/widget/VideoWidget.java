package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.VideoWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.widget.base.IScalable;
import com.evbetia.player.ui.widget.base.IWidgetChild;
import com.evbetia.player.ui.widget.base.IWidgetContainer;
import com.evbetia.player.ui.widget.base.WidgetBase;
import com.evbetia.player.util.TimeCounter;

import java.io.File;

/**
 * Manages the lifecycle of an IVideoView object.
 */
public class VideoWidget 
	extends WidgetBase<VideoWidgetModel> 
	implements IScalable, IWidgetChild {
    /** Video player view */
    IVideoPresenterView videoPresenterView;

    /** Root scale factors last applied to the video */
    float rootScaleX = 1.0f;
    float rootScaleY = 1.0f;

    /** Dimensions of the playing video */
    int videoWidth = 0;
    int videoHeight = 0;

    /**
     * Creates the video view once the model has completed loading
     */
    @Override
    protected void updateItemView(ModelUpdateInfo<? extends VideoWidgetModel> update) {
        super.updateItemView(update);
        // only create the video view when load is complete and media is available
        if(videoPresenterView == null && getModel().isLoadComplete()) {
            createVideo();
        }
    }

    /** Error text shown when no media file is available */
    static final String ERROR_NO_MEDIA = "no media loaded";

    /**
     * Called whenever the root scale changes. The video player is
     * rescaled to the new root scale.
     */
    @Override
    public void updateScale(float rtScaleX, float rtScaleY) {
        // The new scale is stored even while no player exists, because start() and
        // updateVideoLayout() apply the stored values later.
        if ((rtScaleX != rootScaleX || rtScaleY != rootScaleY)
            && rtScaleX > 0 && rtScaleY > 0) {
        	rootScaleX = rtScaleX;
            rootScaleY = rtScaleY;
            VideoWidgetModel model = getModel();
            if(videoPresenterView != null && getModel() != null) {
            	videoPresenterView.updateRootScale(model.width, model.height, rootScaleX, rootScaleY);
            }
        }
    }


    /**
     * Query the Widget to find out what video media file is available and create
     * a VideoView accordingly.  Should not be called until onLoadComplete() is called.
     */
    private void createVideo() {
        // Any earlier player is stopped and detached first, so at most one player is ever attached
        // to this widget.
        destroyVideo();

        VideoWidgetModel model = getModel();
        if(model != null && getPresenterView() != null) {
            File media = getModel().getMedia();
            if(media == null) {
                if(isLogDebug()) {
                    logTrace("createVideoView: mo media available " + getModel().getKey());
                }
                setViewError(ERROR_NO_MEDIA);
            } else {
                // Only the no-media error is cleared here; a playback error set by onPlayError
                // stays until playback starts.
                if(ERROR_NO_MEDIA.equals(getViewError())) {
                    // clear previous error
                    clearViewError();
                }
                // Makes the file readable by all users, not only by its owner, before it is handed
                // to the platform player.
                media.setReadable(true, false);
                videoPresenterView = createVideoPresenter(media);
                videoPresenterView.setKeepAspectRatio(model.keepAspectRatio);
                // The listener is attached before init(), so callbacks fired during init() are
                // delivered.
                videoPresenterView.setPlayListener(playerListener);
                videoPresenterView.init();
                // set initial volume, if any
                videoPresenterView.setVolume(model.getSoundVolume());
                if (isLogTrace()) {
                    logTrace("createVideoView: created  video view " + media.getAbsolutePath());
                }
                // The view is added to the presenter only after it is fully configured.
                getPresenterView().addView(videoPresenterView);
            }
        }
    }

    /**
     * Subclasses may override this to supply a different presenter for the same media file.
     */
    protected IVideoPresenterView createVideoPresenter(File media) {
       return Platform.UI.createVideoView(getView(), media);
    }

	@Override
	public void beforeTransitionFrom(TransitionType transition) {
        super.beforeTransitionFrom(transition);
        if(videoPresenterView != null) {
        	videoPresenterView.beforeTransitionFrom(transition);
        }
	}

	@Override
	public void beforeTransitionTo(TransitionType transition) {
        super.beforeTransitionTo(transition);
        if(videoPresenterView != null) {
        	videoPresenterView.beforeTransitionTo(transition);
        }
	}

    /**
     * Stops and releases the video view
     */
    private void destroyVideo() {
        // Clearing the listener keeps late callbacks from a stopped player out of this widget. The
        // null check makes repeated calls harmless.
        if(videoPresenterView != null) {
            videoPresenterView.stop();
            videoPresenterView.setPlayListener(null);
            videoPresenterView = null;
        }
    }


     /**
     * Called when the size of the video becomes known.  Scale the video to fit
     * the size of this widget.
     * @param width video actual width
     * @param height video actual height
     */
	protected void updateVideoLayout(int width, int height) {
    	if (videoWidth != width || videoHeight != height) {
    		videoWidth = width;
    		videoHeight = height;
            // Only the recorded size is updated unless keepAspectRatio is set; the view is
            // rescaled only in that case.
            VideoWidgetModel model = getModel();
            if(videoPresenterView != null && model != null && ((VideoWidgetModel) getModel()).keepAspectRatio) {
                videoPresenterView.setRootScale(model.width, model.height, rootScaleX, rootScaleY);
            }
    	}
	}

	/**
	 * The listener will notify of events during video playback and forwards
	 * the preparation and suspension status to the presenter state.
	 */
	protected class OnWidgetPlayListener 
		implements IVideoPresenterView.IVideoPlayerListener {
		/**
		 * Reference to the parent instance
		 */
		protected VideoWidget thisWidget = VideoWidget.this;

		@Override
		public void onPlayStarting(int videoWidth, int videoHeight) {
			// Playback starting clears both the model error text and the view error, including the
			// no-media error.
			VideoWidgetModel item = thisWidget.getModel();
			if(item != null) {
				item.setErrorText(null);
			}
			thisWidget.clearViewError();
			thisWidget.updateVideoLayout(videoWidth, videoHeight);
		}

		@Override
		public void onPlayError(String errorText, int what, int extra) {
			// For example, errorText "timeout" gives "Could not play video (timeout)".
			final String errMsg =  "Could not play video (" + errorText + ")";
			logError(errMsg);
			thisWidget.setViewError(errMsg);
		}

		/**
		 * Reports the finished playback.
		 */
		@Override
		public void onPlayEnd(TimeCounter playCounter) {
			thisWidget.reportPlayEnd(playCounter);
		}

		@Override
		public void onPrepared() {
			if(isLogDebug()) {
				logDebug("prepare ready, calling state.onPrepared");
			}
			// The presenter state is told first, so any pending prepared listener fires. If
			// start() already ran before preparation finished, the player is started here.
			thisWidget.presenterState.onPrepared();
			if(isStarted()) {
				// the widget is already started, so start the prepared player
				videoPresenterView.start();
			}

		}

		@Override
		public void onSuspended() {
			thisWidget.presenterState.onSuspended();
		}
	}

	/** Playback listener of this widget */
    protected OnWidgetPlayListener playerListener = new OnWidgetPlayListener();

    @Override
    public void prepareTransitionTo(
    		ITransitionable.OnPrepareListener preparedListener,
        	TransitionType transition) {
    	if(videoPresenterView != null) {
    		// With a player, the prepared listener fires later from onPrepared instead of through
    		// the base class.
    		presenterState.setOnPreparedListener(preparedListener);
    	} else {
    		super.prepareTransitionTo(preparedListener, transition);
    	}
    }

	@Override
	public void prepareTransitionFrom(
			ITransitionable.OnSuspendListener suspendedListener, 
			TransitionType transition) {
    	if(videoPresenterView != null) {
    		presenterState.setOnSuspendedListener(suspendedListener);
    		// The player is suspended with true for every transition except COVER. canTransitFrom
    		// passes the same flag.
    		videoPresenterView.suspend(!TransitionType.COVER.equals(transition));
    	} else {
    		super.prepareTransitionFrom(suspendedListener, transition);
    	}
	}

	@Override
	public boolean canTransitTo(TransitionType transition) {
		// Without a player, this widget refuses transitions in both directions.
		return videoPresenterView != null ? videoPresenterView.canTransitTo() : false;
	}

	@Override
	public boolean canTransitFrom(TransitionType transition) {
		return videoPresenterView != null 
				? videoPresenterView.canTransitFrom(!TransitionType.COVER.equals(transition)) 
				: false;
	}

	/**
     * Start this instance up
     */
    @Override
    public void start() {
        // Repeated calls do nothing, and start is refused while the presenter state is suspended.
        if(!isStarted() && !presenterState.isSuspended()) {
            super.start();
            VideoWidgetModel model = getModel();
            // start player, if the media is available
            if(model.getMedia() != null) {
                logDebug("video start " + getModel().getMedia().getName());
                if(videoPresenterView != null) {
                	videoPresenterView.beforeStart();
                	// The stored root scale is applied here only when the player is not in
                	// create-ahead mode.
                	if(!videoPresenterView.isCreateAheadMode()) {
                		videoPresenterView.setRootScale(model.width, model.height, rootScaleX, rootScaleY);
                	}
                    videoPresenterView.start();
                }
            } else {
                logError("video start - no media");
            }
        }
    }

    /**
     * Shut this instance down
     */
    @Override
    public void stop() {

        if (isStarted()) {
        }

        // The player is released even if the widget never started. The next update after load
        // completion creates a new one.
        destroyVideo();

        if (isStarted()) {
            super.stop();
            if(getModel().getMedia() != null) {
            	logDebug("video stop " + getModel().getMedia().getName());
            }
        }
    }

	@Override
    public void destroy() {
        super.destroy();
        // With no parent, reportPlayEnd stops reporting after destroy.
        parent = null;
    }

    /**
     * Container owning this instance.
     */
	private IWidgetContainer parent;

	@Override
	public void setParent(IWidgetContainer parent) {
		this.parent = parent;
	}

    /**
     * @return the videoWidth
     */
	public int getVideoWidth() {
		return videoWidth;
	}

    /**
     * @param videoWidth the videoWidth to set
     */
	protected void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

    /**
     * @return the videoHeight
     */
	public int getVideoHeight() {
		return videoHeight;
	}

    /**
     * @param videoHeight the videoHeight to set
     */
	protected void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

    /**
     * Nothing is reported without a root, with reporting disabled, or with a play count of 0.
     */
    public void reportPlayEnd(TimeCounter playCounter) {
        // reports only when the player is a child of a root widget
        RootWidget root = parent != null ? parent.getRoot() : null;
        if(root != null
            && root.isPlayReportEnabled()
            && playCounter.getCount() > 0) {
            VideoWidgetModel model = getModel();
            root.reportPlay(
                getModel().getKey(), model.getWidth(), model.getHeight(),
                    playCounter.getTotalTime(), playCounter.getCount()
            );
        }
    }
}

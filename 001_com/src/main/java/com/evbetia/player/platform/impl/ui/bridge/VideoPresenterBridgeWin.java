/*
 * Presents a video file through a D3DVideoView node that is built in the constructor and handed to
 * ViewBridge, which stores it as the bridged node. The node reports events to the private
 * playerHandler. That handler records the prepared state, starts and stops the play TimeCounter,
 * and forwards events to the outside listener. Playback starts from beforeTransitionTo, or from
 * start() when preparation has already happened. stop() and dispose() stop the node and set the
 * view to null, after which every view-guarded method does nothing.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import com.evbetia.player.platform.impl.ui.view.ContainerView;
import com.evbetia.player.platform.impl.ui.view.win.d3d.D3DVideoView;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.util.TimeCounter;

import java.io.File;

import javafx.scene.Node;

public class VideoPresenterBridgeWin extends ViewBridge implements IVideoPresenterView {

	static final boolean IS_STUB = false;

	D3DVideoView view;

	IVideoPresenterView.IVideoPlayerListener playerListener;

	final File mediaFile;

	/**
	 * Times one play: started on onPlayStarting, ended and reset in reportPlayEnd, so each play is
	 * measured from zero.
	 */
	TimeCounter playCounter = new TimeCounter(1000L);

	boolean isPlaying = false;

	/**
	 * Set only by firePrepared and never cleared, so it stays true once the node has reported
	 * preparation.
	 */
	boolean isPrepared = false;

	float volume = 0;

	public VideoPresenterBridgeWin(File mediaFile) {
		super(createView(mediaFile, IS_STUB));
		this.mediaFile = mediaFile;
		// Keeps a typed reference to the node held by the superclass so video-specific calls need
		// no cast each time.
		this.view = (D3DVideoView)super.view;
	}

	static Node createView(File mediaFile, boolean isStub) {
		if(!isStub) {
			return new D3DVideoView(mediaFile.getAbsolutePath());
		}else {
			return new ContainerView("videoTest");
		}
	}

	@Override
	public void setPlayListener(IVideoPlayerListener playerListener) {
		this.playerListener = playerListener;
		if(view != null) {
			view.setPlayerListener(playerHandler);
		}
		if(isPrepared && playerListener != null) {
			playerListener.onPrepared();
		}
	}

	IVideoPresenterView.IVideoPlayerListener playerHandler = new IVideoPresenterView.IVideoPlayerListener() {

		@Override
		public void onSuspended() {
		}

		@Override
		public void onPrepared() {
			firePrepared();
		}

		@Override
		public void onPlayStarting(int videoWidth, int videoHeigh) {
			playCounter.start();
			playerListener.onPlayStarting(videoWidth, videoHeigh);
		}

		@Override
		public void onPlayError(String errorText, int what, int extra) {
			// Errors are forwarded and then also go through firePrepared, so the prepared flag is
			// set even on failure.
			playerListener.onPlayError(errorText, what, extra);
			//TODO: debug, why we need this here? 
			firePrepared();
		}

		@Override
		public void onPlayEnd(TimeCounter counter) {
			reportPlayEnd();
		}
	};

	@Override
	public void init() {
		// -1 for both sizes makes ViewBridge bind the node's fit width and height to the parent's
		// size minus margins.
		setDimensions(-1, -1);
		if(view != null) {
			view.setVisible(true);
		}
	}

	@Override
	public void beforeTransitionTo(TransitionType transitionType) {
		if(view != null) {
			view.play();
		}else if(playerListener != null){
			playerListener.onPlayError("unexpected error: view creation has failed", 0, 0);
		}
	}

	@Override
	public void beforeTransitionFrom(TransitionType transitionType) {
	}

	protected void reportPlayEnd() {
		playCounter.end();
		// The listener hears of a play end only when the counter recorded a positive count; the
		// reset afterwards prepares the counter for the next play.
		if(playCounter.getCount() > 0 && playerListener != null) {
			playerListener.onPlayEnd(playCounter);
		}
		playCounter.reset();
	}

	private void firePrepared() {
		// The listener is notified only on the first transition to prepared.
		if(!isPrepared && playerListener != null) {
			isPrepared = true;
			playerListener.onPrepared();
		}
		// Set even with no listener, so that setPlayListener can replay the event later.
		isPrepared = true;
	}

	@Override
	public void suspend(boolean withTransition) { //TODO: review withTransition 
		if(view != null) {
			view.pause();
		}
		if(playerListener!=null) {
			playerListener.onSuspended();
		}
	}

	@Override
	public void beforeStart() {
	}

	boolean isStarted = false;

	@Override
	public void start() {
		// Runs once per start/stop cycle; if not yet prepared, nothing plays here.
		if(!isStarted) {
			isStarted = true;
			if(isPrepared) {
				if(view != null) {
					view.play();
				}
			}
		}
	}

	@Override
	public void stop() {
		if(view != null) {
			view.stop();
			// Dropping the reference turns later view-guarded calls into no-ops.
			view = null;
		}
		if(isStarted) {
			isStarted = false;
			reportPlayEnd();
		}
	}

	@Override
	public boolean canTransitTo() {
		return true;
	}

	@Override
	public boolean canTransitFrom(boolean withTransition) {
		return true;
	}

	float rootScaleX = 1f;
	float rootScaleY = 1f;

	@Override
	public void updateRootScale(float assignedWidth, float assignedHeight, float rootScaleX, float rootScaleY) {
		// Only a real change in scale invalidates the node; the assigned sizes are ignored.
		if(this.rootScaleX != rootScaleX || this.rootScaleY != rootScaleY) {
			this.rootScaleX = rootScaleX;
			this.rootScaleY = rootScaleY;
			if(view != null) {
				view.invalidateScale();
			}
		}
	}

	@Override
	public void setRootScale(float assignedWidth, float assignedHeight, float rootScaleX, float rootScaleY) {
		updateRootScale(assignedWidth, assignedHeight, rootScaleX, rootScaleY);
	}

	@Override
	public boolean isCreateAheadMode() {
		return true;
	}

	@Override
	public void setKeepAspectRatio(boolean keepAspectRatio) {
		if(view != null) {
			view.setPreserveRatio(keepAspectRatio);
		}else {
			logWarning("setKeepAspectRatio: no view, wrong phase");
		}
	}

	@Override
	public void setVolume(float volume) {
		this.volume = volume;
		if(view != null) {
			view.setSoundVolume(volume);
		}
	}

	@Override
	public File getMedia() {
		return mediaFile;
	}

	@Override
	public void setDimensions(float width,float height) {
		if(view != null) {
			// Uses the node's fit properties as the size targets instead of the Region pref sizes
			// ViewBridge uses.
			setDimensions(width, height, view.fitWidthProperty(), view.fitHeightProperty());
		}
	}

	@Override
	public void dispose() {
		if(view != null) {
			view.stop();
			view = null;
		}
		super.dispose();
	}

	
}

/*
 * Shows a video playlist item by building a platform video view for the model's media file, wiring
 * a player listener to it and adding it to the presenter's container view. The view is built in
 * updateItemView once the model reports load complete, or in start if still missing, and
 * destroyVideo tears it down; stop always calls destroyVideo first. Transition hooks go to the
 * video view when one exists: prepare calls store the caller's listener in presenterState, and the
 * inner listener relays onPrepared and onSuspended to that state. Play-end events reach
 * reportPlayEnd, which sends counts to the playlist presenter and resets the counter.
 */
package com.evbetia.player.ui.item;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.VideoItem;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.PlaylistPresenter;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.util.TimeCounter;

import java.io.File;

public class VideoItemPresenter extends PlaylistItemPresenter<VideoItem> {

	/**
	 * createVideo clears the view error only while it still equals this text, so other errors
	 * survive a later successful creation.
	 */
	public final static String ERROR_NO_MEDIA = "no media loaded";

	public VideoItemPresenter(PlaylistPresenter playlistPresenter) {
		super(playlistPresenter);
	}

	@Override
	protected void updateItemView(ModelUpdateInfo<? extends VideoItem> udpateInfo) {
		// A video is created at most once per view lifetime; after destroyVideo nulls the field,
		// the next update builds a new one.
		if (videoPresenterView == null && getModel().isLoadComplete()) {
			createVideo();
		}
	}

	/**
	 * Null until a video is created and again after destroyVideo; every transition and start path
	 * checks it before use.
	 */
	IVideoPresenterView videoPresenterView;

	protected void createVideo() {
		// Stopping and detaching any previous view first keeps a repeated call from leaving two
		// video views in the container.
		destroyVideo();

		VideoItem model = getModel();

		if (model != null && getPresenterView() != null) {

			File media = model.getMedia();

			if (media != null) {
				if (ERROR_NO_MEDIA.equals(getViewError())) {
					clearViewError();
				}

				// Grants read permission to all users, not only the owner; the boolean result is
				// ignored.
				media.setReadable(true, false);

				videoPresenterView = createVideoPresenter(media);

				// Attached before init, so any callback raised during init already reaches
				// playerListener.
				videoPresenterView.setPlayListener(playerListener);

				videoPresenterView.init();

				videoPresenterView.setVolume(model.getSoundVolume());

				getPresenterView().addView(videoPresenterView);
			} else {
				setViewError(ERROR_NO_MEDIA);
			}

		}
	}

	/**
	 * Overridable factory; the default asks Platform.UI for a view bound to this presenter's view
	 * and the file.
	 */
	protected IVideoPresenterView createVideoPresenter(File media) {
		return Platform.UI.createVideoView(getView(), media);
	}

	@Override
	public void beforeTransitionFrom(TransitionType transitionType) {
		super.beforeTransitionFrom(transitionType);

		if (videoPresenterView != null) {
			videoPresenterView.beforeTransitionFrom(transitionType);
		}
	}

	@Override
	public void beforeTransitionTo(TransitionType transitionType) {
		super.beforeTransitionTo(transitionType);

		if (videoPresenterView != null) {
			videoPresenterView.beforeTransitionTo(transitionType);
		}
	}

	protected void destroyVideo() {
		if (videoPresenterView != null) {
			videoPresenterView.stop();
			videoPresenterView.setPlayListener(null);
			videoPresenterView.removeFromParent();

			videoPresenterView = null;
		}
	}

	/**
	 * One listener per presenter, reused for every video view it creates; destroyVideo detaches it
	 * with setPlayListener(null).
	 */
	protected class OnPresenterPlayListener implements IVideoPresenterView.IVideoPlayerListener {

		VideoItemPresenter thisPresenter = VideoItemPresenter.this;

		@Override
		public void onPlayStarting(int videoWidth, int videoHeight) {
			// Видео гарантированно может подготовиться и быть показано хотя бы 1 раз
			VideoItem item = thisPresenter.getModel();
			// A missing model still clears the view error.
			if (item != null) {
				item.setErrorText(null);
			}
			thisPresenter.clearViewError();
		}

		@Override
		public void onPlayError(String errorText, int what, int extra) {
			// The what and extra codes are left out; order key 3 with error "timeout" gives
			// "Playlist item 3: could not play video (timeout)".
			String errMsg = "Playlist item " + getModel().getOrderKey() + ": could not play video (" + errorText + ")";
			logError(errMsg);
			thisPresenter.setViewError(errMsg);
		}

		@Override
		public void onPlayEnd(TimeCounter counter) {
			thisPresenter.reportPlayEnd(counter);
		}

		@Override
		public void onPrepared() {
			thisPresenter.presenterState.onPrepared();
		}

		@Override
		public void onSuspended() {
			thisPresenter.presenterState.onSuspended();
		}

	}
	

	
	protected OnPresenterPlayListener playerListener = new OnPresenterPlayListener();
	

	@Override
	public void start() {
		if (!isStarted()) {
			super.start();

			// Without media only an error is logged, yet the base start has already run, so the
			// presenter still counts as started.
			if (getModel().getMedia() != null) {
				logDebug("video start " + getModel().getMedia().getName() );

				if (videoPresenterView == null) {
					createVideo();
				}

				// createVideo can still leave the field null, for example without a container
				// view, hence the second check.
				if (videoPresenterView != null) {
					videoPresenterView.beforeStart();
					videoPresenterView.start();
				}
			} else {
				logError("video start - no media");
			}

		}
	}


	@Override
	public void stop() {
		// Runs before the started check, so a view created early by updateItemView is removed even
		// if start never ran.
		destroyVideo();

		if (isStarted()) {
			super.stop();
			
			if (getModel().getMedia() != null) {
				logDebug("video stop " + getModel().getMedia().getName() );
			}
		}
	}

	@Override
	public void prepareTransitionTo(ITransitionable.OnPrepareListener preparedListener, TransitionType transitionType) {
		// With a video view, the listener is called later, when the player reports onPrepared
		// through playerListener.
		if (videoPresenterView != null) {
			presenterState.setOnPreparedListener(preparedListener);
		} else {
			super.prepareTransitionTo(preparedListener, transitionType);
		}
	}

	@Override
	public void prepareTransitionFrom(ITransitionable.OnSuspendListener suspendedListener, TransitionType transitionType) {
		if (videoPresenterView != null) {
			presenterState.setOnSuspendedListener(suspendedListener);
			// Suspend is animated for every transition type except COVER.
			videoPresenterView.suspend(!TransitionType.COVER.equals(transitionType));
		} else {
			super.prepareTransitionFrom(suspendedListener, transitionType);
		}
	}

	@Override
	public boolean canTransitTo(TransitionType transitionType) {
		// Without a video view, transitions into or out of this item are refused.
		return (videoPresenterView != null) ? videoPresenterView.canTransitTo() : false;
	}

	@Override
	public boolean canTransitFrom(TransitionType transitionType) {
		return (videoPresenterView != null) ? videoPresenterView.canTransitFrom(!TransitionType.COVER.equals(transitionType)) : false;
	}

	protected void reportPlayEnd(TimeCounter playCounter) {
		PlaylistItem<?> model = getModel();
		// Reports only when reporting is on, at least one play is counted, a playlist presenter
		// and model exist and the model collects statistics.
		if (isPlayReportEnabled() && (playCounter.getCount() > 0) && (playlistPresenter != null) && (model != null) && model.collectStatistics) {
			logDebug("report play end " + playCounter.getCount() + " " + playCounter.getTotalTime());
			playlistPresenter.reportPlay(model.getPlaylistKey(), model.getCreativeKey(), playCounter.getTotalTime(), playCounter.getCount());
		} else if (playCounter.getCount() > 0) {
			logDebug("skip report play end (reporting disabled) " + playCounter.getCount() + " " + playCounter.getTotalTime());
		}
		// Reset in every case, so the same plays are never counted again; for example, count 2 is
		// reported or skipped once, then cleared.
		playCounter.reset();
	}

}

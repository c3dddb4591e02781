/*
 * Plays a local media file in a JavaFX MediaView and reports its lifecycle to an optional
 * listener. init must be called first: it builds the MediaPlayer, which loops, stays paused, and
 * calls firePrepared when ready. Playback begins only through start or beforeTransitionTo, and
 * each of them plays only once the player is prepared. The first playing event starts a
 * TimeCounter and calls onPlayStarting; a stopped event or stop ends the count and reports it
 * through onPlayEnd. Errors are reported and then also mark the view prepared, so a listener
 * waiting for onPrepared still goes on.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.util.TimeCounter;

import java.io.File;

import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;

public class VideoPresenterBridgeJFX extends ViewBridge implements IVideoPresenterView {
    MediaView view;
    MediaPlayer mediaPlayer;
    IVideoPlayerListener playerListener;

    final File mediaFile;

    /**
     * Times one play run; reportPlayEnd ends it, reports it and resets it.
     */
    TimeCounter playCounter = new TimeCounter(1000);

    boolean isPlaying = false;
    boolean isPrepared = false;
    /**
     * Playback starts muted unless setVolume is called; the stored value is applied when init
     * creates the player.
     */
    float volume = 0f;

    public VideoPresenterBridgeJFX(File mediaFile) {
        super( new MediaView());
        this.view = (MediaView) super.view;

        this.mediaFile = mediaFile;
    }

    public void setPlayListener(IVideoPlayerListener listener) {
        this.playerListener = listener;
    }

    public void init() {
        if( isLogTrace())
            logTrace( "init");

        Media media;
        try {
            // Media needs a URI string, so the file is converted to a file URI; an unreadable file
            // or an unsupported format fails here.
            media = new Media(mediaFile.toURI().toString());

        } catch (Exception ex) {
            // Without a listener, the failure is silent and mediaPlayer stays null, so start and
            // beforeTransitionTo do nothing.
            if( playerListener != null) {
                String errorText = "video media error " + ex.getMessage();
                logError("media error: " + errorText, ex);
                playerListener.onPlayError( errorText, 0,0);
                firePrepared();
            }
            return;
        }

        mediaPlayer = new MediaPlayer(media);

        // Repeats the media Integer.MAX_VALUE times, so in practice it loops until stopped.
        mediaPlayer.setCycleCount(Integer.MAX_VALUE);
        mediaPlayer.setVolume( volume);
        // Autoplay is off so that playback waits for start or beforeTransitionTo.
        mediaPlayer.setAutoPlay( false);
        mediaPlayer.setOnReady(() -> firePrepared() );
        mediaPlayer.setOnHalted(() -> onVideoError() );
        mediaPlayer.setOnError( () -> onVideoError() );
        mediaPlayer.setOnPlaying( () -> {
            if( isLogTrace()) logTrace( "mediaPlayer OnPlaying");
            // The isPlaying guard means repeated playing events start the counter and notify the
            // listener only once per run.
            if( ! isPlaying) {
                isPlaying = true;
                playCounter.start();
                isPlaying = true;
                if( playerListener != null) {
                    Media m = mediaPlayer.getMedia();
                    playerListener.onPlayStarting( m.getWidth(), m.getHeight());
                }
            }

        });
        mediaPlayer.setOnStopped( () -> {
            if( isLogTrace()) logTrace( "mediaPlayer setOnStopped");
            // Reports the end only if a run was in progress, which matches the guard in the
            // playing handler.
            if( isPlaying) {
                isPlaying = false;
                reportPlayEnd();
            }

        });
        view.setMediaPlayer(mediaPlayer);

        if( isLogTrace()) logTrace( "video initialized");

        // -1 lets the view size itself automatically
        setDimensions( -1.0F, -1.0F);
        // Unmanaged, so the parent's layout neither sizes nor positions the view.
        view.setManaged(false);
        view.setVisible(true);
    }

    private void onVideoError() {
        // getError can be null, for example when the player halts without a recorded exception,
        // and the text is then "unknown error".
        MediaException e = mediaPlayer.getError();
        boolean isMediaError = e != null;
        String errorText = isMediaError ? "video error " + e.getType() + " " + e.getMessage() : "unknown error ";
        logError( "mediaPlayer OnError: " + errorText, e);
        if( playerListener != null) {
            playerListener.onPlayError( errorText, 0,0);
            // Marks the view prepared after an error so the listener is not left waiting;
            // firePrepared sends onPrepared at most once.
            firePrepared();
        }
    }

    public void beforeTransitionTo(TransitionType transitionType) {
        // Before preparation, the transition does not start playback.
        if( isPrepared)
        if( mediaPlayer != null) {
            if( isLogTrace()) logTrace( "beforeTransitionTo: starting play()");
            mediaPlayer.play();
        }
    }

    public void beforeTransitionFrom(TransitionType transitionType) {
    }

    protected void reportPlayEnd() {
        playCounter.end();
        // onPlayEnd is sent only when the counter reports a positive count and a listener exists;
        // the reset happens in either case.
        if( playCounter.getCount() > 0 && playerListener != null)
            playerListener.onPlayEnd(playCounter);
        playCounter.reset();
    }

    private void firePrepared() {
        // onPrepared is sent at most once per instance, and isPrepared becomes true even without a
        // listener.
        if( !isPrepared && playerListener != null) {
            isPrepared = true;
            playerListener.onPrepared();
        }
        isPrepared = true;
    }

    public void suspend(boolean transferToBackground) {
        if( playerListener != null)
            playerListener.onSuspended();
    }

    public void beforeStart() {
    }

    boolean isStarted = false;

    public void start() {
        // Only the first call takes effect; if the player was not prepared yet, this call does not
        // start playback, and later calls do nothing.
        if( ! isStarted) {
            isStarted = true;
            if (isPrepared)
                if (mediaPlayer != null) {
                    mediaPlayer.play();
                }
        }
    }

    public void stop() {
        if( mediaPlayer != null) {
            // The player is stopped, disposed and cleared, so any later play needs a new init.
            mediaPlayer.stop();
            mediaPlayer.dispose();
            mediaPlayer = null;
        }

        // A play end is reported only if start was called, and isStarted is cleared so a later
        // start can run again.
        if (isStarted) {
            isStarted = false;
            reportPlayEnd();
        }
    }

    public boolean canTransitTo() {
        return true;
    }

    public boolean canTransitFrom(boolean isUserTriggered) {
        return true;
    }

    public void updateRootScale(float unscaledWidth, float unscaledHeight, float rootScaleX, float rootScaleY) {

    }

    public void setRootScale( float unscaledWidth, float unscaledHeight, float newScaleH, float newScaleV) {
    }

    public boolean isCreateAheadMode() {
        return true;
    }


    public void setKeepAspectRatio(boolean isKeepAspect) {
        view.setPreserveRatio(isKeepAspect);
    }

    public void setVolume(float volume) {
        // Stored so that init can apply it if the player does not exist yet.
        this.volume = volume;
        if( mediaPlayer != null)
            mediaPlayer.setVolume(volume);
    }

    public File getMedia() {
        return mediaFile;
    }

    @Override
    public void setDimensions(float width, float height) {
        // Passes the MediaView fit properties to the base implementation, so the view is sized
        // through fitting.
        setDimensions( width, height, view.fitWidthProperty(), view.fitHeightProperty());
    }

    @Override
    public void dispose() {
        // Releases the player, as stop does, before the base class disposes of the view.
        if( mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.dispose();
            mediaPlayer = null;
        }
        super.dispose();
    }
}

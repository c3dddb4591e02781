/*
 * A JavaFX node that shows one native video stream. Its peer is a D3DVideoNGNode, made in
 * impl_createPeer together with a new WinNativeVideo that is started on the main window handle.
 * Native callbacks arrive through VideoCallback and are posted to the FX thread with
 * Platform.runLater. While the node is in a scene, an AnimationTimer marks the contents dirty on
 * every pulse, so impl_updatePeer asks the peer for the next frame and pushes the viewport. Size
 * comes from the fitWidth, fitHeight and preserveRatio properties and is recomputed lazily after
 * they change.
 */
package com.evbetia.player.platform.impl.ui.view.win.d3d;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.view.PlayerViewer;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.sun.javafx.geom.BaseBounds;
import com.sun.javafx.geom.transform.BaseTransform;
import com.sun.javafx.jmx.MXNodeAlgorithm;
import com.sun.javafx.jmx.MXNodeAlgorithmContext;
import com.sun.javafx.scene.DirtyBits;
import com.sun.javafx.sg.prism.NGGroup;
import com.sun.javafx.sg.prism.NGNode;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.BooleanPropertyBase;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.DoublePropertyBase;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Label;

/**
 * JavaFX control wrapper for GPU render
 * 
 * It uses standard JavaFX Node extension and smart FX properties 
 * to allow direct dynamic layout features for the video.
 * 
 *
 */
public class D3DVideoView  extends Node {

	/**
	 * Throws a RuntimeException unless D3DInitView has already been created; source is only stored
	 * here and is passed to the native player when the peer is created.
	 */
	public D3DVideoView(String source) {
		
		callback = new VideoCallback(this, source);
		if (!D3DInitView.isCreated()) {
			throw new RuntimeException("add D3DInitView as first node to the active scene graph top container");
		}

		this.source = source;
		
		// Fires on both adding to and removing from a scene, so the per-pulse timer follows
		// attachment.
		sceneProperty().addListener((inv) -> onSceneChanged());
		
		//TODO Test with caching.
		setCache(false);
	}
	
	private void onSceneChanged() {
		// A timer is created only when a scene is set and none exists; on removal it is stopped
		// and dropped, so a later re-add builds a fresh one.
		if (getScene() != null && forceRenderTimer == null) {
			forceRenderTimer = new AnimationTimer() {
				@Override
				public void handle(long now) {
					onAnimation(now);
				}};
			forceRenderTimer.start();
		}
		else if (getScene() == null && forceRenderTimer != null) {
			forceRenderTimer.stop();
			forceRenderTimer = null;
		}
	}
	
	//TODO on scene remove = stop, set listener=null, remove textures
	
	IVideoPresenterView.IVideoPlayerListener playerListener;
	
	public void setPlayerListener(IVideoPresenterView.IVideoPlayerListener playerListener) {
		this.playerListener = playerListener;
	}

	/**
	 * True once peer creation found a non-zero main window handle, even if the native start then
	 * failed.
	 */
	public boolean isReady() {
		return isIniitalized;
	}
	
	/**
	 * Skipped while detached (no scene or no parent); otherwise the dirty contents bit makes
	 * impl_updatePeer call renderNextFrame and updateViewport.
	 */
	private void onAnimation(long now) {
		if (getScene() != null && getParent() != null) {
			//fire to force direct rendering cycles
			impl_markDirty(DirtyBits.NODE_CONTENTS);
		}
	}
	
	/**
	 * Shared by all views: a call counter plus the count and time of the last once-per-second
	 * snapshot.
	 */
	static volatile int videoCount = 0;
	static volatile int lastVideoCount = 0;
	static volatile long lastVideoCountTime = 0;
	
	VideoCallback callback; 

	/**
	 * Finds or creates the label stored as "videoLabel" in the PlayerViewer properties, resetting
	 * the count when it is new. Once at least 1000 ms have passed, the rate is the count delta
	 * times 1000 over the elapsed ms, for example 45 calls in 1500 ms gives 30 v/sec.
	 */
	private void showVideoStats() {
		PlayerViewer playerViewer = PlayerViewer.getCurrentInstance();
		Label videoCountLabel = (Label) playerViewer.getProperties().get("videoLabel");
		if (videoCountLabel == null) {
			videoCount = 0;
			videoCountLabel = new Label();
			playerViewer.getProperties().put("videoLabel", videoCountLabel);
			playerViewer.getChildren().add(videoCountLabel);
		}
		
		videoCount++;
		if (System.currentTimeMillis() - lastVideoCountTime >= 1000) {
			long vsec = (long) ((videoCount - lastVideoCount) * 1000f / (System.currentTimeMillis() - lastVideoCountTime));
			lastVideoCount = videoCount;
			videoCountLabel.setText("video count: " + lastVideoCount + " v/sec: " + vsec);
			lastVideoCountTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Setup background task
	 */
	D3DVideoNGNode videoNode;
	AnimationTimer forceRenderTimer;

	WinNativeVideo nativeVideo;
	String source;
	/**
	 * isPlaying and isIniitalized gate play, pause, resume and setSoundVolume; isClosed is set
	 * only by stop().
	 */
	boolean isIniitalized = false;
	boolean isPlaying = false;
	boolean autoPlay = false;
	boolean isClosed = false;
	
	/**
	 * Returns null after stop(). Each call makes a new native player and peer. The node stays
	 * uninitialised when the main window handle is still zero, which is reported to the listener.
	 */
	@Override
	public NGNode impl_createPeer() {

		if (isClosed) {
			return null;
		}
		
		nativeVideo = new WinNativeVideo();
		videoNode = new D3DVideoNGNode(nativeVideo);
		long hwnd = D3DContext.getMainWnd();
		
		// The current volume field is passed in, so a volume set before peer creation applies from
		// the start.
		if (hwnd != 0) {
			//start render on java background thread
			boolean success = nativeVideo.start(
					hwnd, 
					source, 
					0, 0, 
					volume, 
					true, 
					callback);
			if (!success) {
				if (playerListener != null) {
					playerListener.onPlayError("can't start player", 0, 0);
				}
			}
			// Set even when start failed, so later play() calls go straight to the native player
			// instead of setting autoPlay.
			isIniitalized = true;
		}
		else if (playerListener != null) {
			playerListener.onPlayError("window is not initialized", 0, 0);
		}
		
		return videoNode;
		
	}
	
	/**
	 * Native media player callback listener
	 */
	public static class VideoCallback implements IWinNativeVideoCallback {

		/**
		 * Back reference to the video view, cleared by clear()
		 */
		D3DVideoView viewRef;
		
		String source;
		
		/**
		 * Holds the only back-reference to the view; after clear() every posted callback finds a
		 * null view and does nothing.
		 */
		VideoCallback(D3DVideoView view, String source) {
			viewRef = view;
			this.source = source;
		}
		
		public D3DVideoView getView() {
			return viewRef;
		}
		
		@Override
		public void onReady() {
			// If play() was called before initialisation, autoPlay is honoured here before
			// onPrepared is sent.
			Platform.runLater(() -> {
				D3DVideoView view = getView();
				if (view != null) {
					if (view.autoPlay) {
						view.isPlaying = true;
						view.nativeVideo.play();
					}
					if (view.playerListener != null) {
						view.playerListener.onPrepared();
					}
				}
			});
		}

		@Override
		public void onEvent(int code, long nCode) {
			Platform.runLater(() -> {
				D3DVideoView view = getView();
				if (view != null) {
					if (view.playerListener != null) {
						// Only codes 1 and 6 are forwarded; code 6 also reports onPlayStarting.
						// Any other code is ignored.
						switch (code) {
						case 1 :
							view.playerListener.onPlayEnd(null);
							break;
						case 6:
							view.playerListener.onPlayEnd(null);
							view.onPlayStart();
							break;
						}
					}
				}
			});
		}
		
		@Override
		public void onError(int code, long nCode, long nParam, String error) {
			Platform.runLater(() -> {
				D3DVideoView view = getView();
				if (view != null) {
					if (view.playerListener != null) {
						//TODO error mapper 
						view.playerListener.onPlayError(error, code, (int)(nCode & 0xffffffff));
					}
				}
			});
		}
		
		@Override
		public void onDestroy() {
			// Not posted to the FX thread; it only logs on the calling thread when debug is on.
			if (AppContext.logger().isDebug(this)) {
				AppContext.logger().debug(this, "onDestroy() " + source);
			}
		}
		
		public void clear() {
			viewRef = null;
		}
	}

	/**
	 * Passes the scene position of the local point (fitWidth, fitHeight), truncated to ints. For
	 * example, with a 640x360 fit and a scene offset of (100, 50) and no scaling, it reports 740,
	 * 410.
	 */
	private void onPlayStart() {
		if (playerListener != null) {
			Point2D size = localToScene(getFitWidth(), getFitHeight());
			playerListener.onPlayStarting((int)size.getX(), (int)size.getY());
		}
	}
	
	/**
	 * Before initialisation the request is deferred via autoPlay and consumed in onReady; repeat
	 * calls while playing do nothing.
	 */
	public void play() {
		if (isIniitalized) {
			if (!isPlaying) {
				isPlaying = true;
				nativeVideo.play();
			}
		}
		else {
			autoPlay = true;
		}
	}
	
	public void pause() {
		if (isPlaying) {
			isPlaying = false;
			nativeVideo.pause();
		}
	}
	
	/**
	 * Checks nativeVideo because it exists only after impl_createPeer.
	 */
	public void resume() {
		if (!isPlaying && nativeVideo != null) {
			isPlaying = true;
			nativeVideo.resume();
		}
	}
	
	/**
	 * One-way shutdown. Clearing the callback first makes callbacks already queued with runLater
	 * see no view; isClosed stops impl_createPeer from building a new player.
	 */
	public void stop() {
		isClosed = true;
		isPlaying = false;
		
		if (callback != null) {
			callback.clear();
		}
		callback = null;
		
		if (nativeVideo != null) {
			nativeVideo.close();
		}
		
		//TODO [important] check for memory leak on switch item by stop()
		if (forceRenderTimer != null) {
			forceRenderTimer.stop();
		}
		setVisible(false);
		if (videoNode != null) {
			videoNode.setVisible(false);
			// Removes the peer from its render-side group so the render thread no longer draws it.
			if (videoNode.getParent() instanceof NGGroup) {
				NGGroup p = (NGGroup) videoNode.getParent();
				p.remove(videoNode);
			}
		}
	}

	float volume = 0.9f;
	
	/**
	 * -1 selects the default 0.9. Before initialisation the value is only stored and takes effect
	 * when the player starts.
	 */
	public void setSoundVolume(float volume) {
		if (volume == -1) {
			volume = 0.9f;
		}
		
		this.volume = volume;
		if (isIniitalized) {
			nativeVideo.setSoundVolume(volume);
		}
	}

	//========================================================================
	//Viewport

    private DoubleProperty x;
    public final void setX(double value) { xProperty().set(value); }
    public final double getX() { return x == null ? 0.0 : x.get(); }
    /**
     * Created on first access; invalidation marks geometry dirty so impl_updatePeer copies x and y
     * to the peer.
     */
    public final DoubleProperty xProperty() {
        if (x == null) {
            x = new DoublePropertyBase() {
                @Override protected void invalidated() {
                    impl_markDirty(DirtyBits.NODE_GEOMETRY);
                    impl_geomChanged();
                }
                @Override public Object getBean() { return D3DVideoView.this; }
                @Override public String getName() { return "x"; }
            };
        }
        return x;
    }

    private DoubleProperty y;
    public final void setY(double value) { yProperty().set(value); }
    public final double getY() { return y == null ? 0.0 : y.get(); }
    public final DoubleProperty yProperty() {
        if (y == null) {
            y = new DoublePropertyBase() {
                @Override protected void invalidated() {
                    impl_markDirty(DirtyBits.NODE_GEOMETRY);
                    impl_geomChanged();
                }
                @Override public Object getBean() { return D3DVideoView.this; }
                @Override public String getName() { return "y"; }
            };
        }
        return y;
    }

    private DoubleProperty fitWidth;
    public final void setFitWidth(double value) { fitWidthProperty().set(value); }
    public final double getFitWidth() { return fitWidth == null ? 0.0 : fitWidth.get(); }
    /**
     * A change marks the cached size invalid and the viewport dirty; destWidth and destHeight are
     * refreshed lazily.
     */
    public final DoubleProperty fitWidthProperty() {
        if (fitWidth == null) {
            fitWidth = new DoublePropertyBase() {
                @Override protected void invalidated() {
                	invalidateWidthHeight();
                    impl_markDirty(DirtyBits.NODE_VIEWPORT);
                    impl_geomChanged();
                }
                @Override public Object getBean() { return D3DVideoView.this; }
                @Override public String getName() { return "fitWidth"; }
            };
        }
        return fitWidth;
    }

    private DoubleProperty fitHeight;
    public final void setFitHeight(double value) { fitHeightProperty().set(value); }
    public final double getFitHeight() { return fitHeight == null ? 0.0 : fitHeight.get(); }
    public final DoubleProperty fitHeightProperty() {
        if (fitHeight == null) {
            fitHeight = new DoublePropertyBase() {
                @Override protected void invalidated() {
                	invalidateWidthHeight();
                    impl_markDirty(DirtyBits.NODE_VIEWPORT);
                    impl_geomChanged();
                }
                @Override public Object getBean() { return D3DVideoView.this; }
                @Override public String getName() { return "fitHeight"; }
            };
        }
        return fitHeight;
    }

    private BooleanProperty preserveRatio;
    public final void setPreserveRatio(boolean value) { preserveRatioProperty().set(value); }
    /**
     * Defaults to true when never set, matching the peer's initial preserveRatio.
     */
    public final boolean isPreserveRatio() { return preserveRatio == null ? true : preserveRatio.get(); }
    public final BooleanProperty preserveRatioProperty() {
        if (preserveRatio == null) {
            preserveRatio = new BooleanPropertyBase() {
                @Override protected void invalidated() {
                	invalidateWidthHeight();
                    impl_markDirty(DirtyBits.NODE_VIEWPORT);
                    impl_geomChanged();
                }
                @Override public Object getBean() { return D3DVideoView.this; }
                @Override public String getName() { return "preserveRatio"; }
            };
        }
        return preserveRatio;
    }

    public final void setSmooth(boolean value) {
    	//not used here
    }
    
    private double destWidth;
    private double destHeight;
    private boolean validWH;
    private boolean validScale;
    
    /**
     * Bounds span from (x, y) to (x + fitWidth, y + fitHeight) before tx is applied; for example,
     * x=10, y=20 with a 640x360 fit gives 10..650 by 20..380.
     */
    @Deprecated // SB-dependent
    @Override public BaseBounds impl_computeGeomBounds(BaseBounds bounds, BaseTransform tx) {
    	
    	recomputeWidthHeight();
        
        bounds = bounds.deriveWithNewBounds((float)getX(), (float)getY(), 0.0f,
                (float)(getX() + destWidth),
                (float)(getY() + destHeight), 0.0f);
        
        bounds = tx.transform(bounds, bounds);
        return bounds;
    }
    
    private void invalidateWidthHeight() {
        validWH = false;
    }
    
    public void invalidateScale() {
        validScale = false;
        impl_markDirty(DirtyBits.NODE_VIEWPORT);
        impl_geomChanged();
    }
    
    Bounds pixelBounds = new BoundingBox(0.0, 0.0, 0.0, 0.0);

    /**
     * Maps the local size box to the screen; the resulting width and height become the target
     * pixel size. When localToScreen returns null, validScale stays false so the next call
     * retries, and the old pixelBounds are kept.
     */
    private void recomputeScale() {
        if (validScale) {
            return;
        }
        validScale = true;
        Bounds screenBounds = localToScreen(new BoundingBox(0.0, 0.0, this.destWidth, this.destHeight));
        if (screenBounds != null) {
            pixelBounds = screenBounds;
        } else {
            validScale = false;
        }
    }
    
    boolean keepAspectRatio = true;
    
    /**
     * Snapshots fit sizes and the ratio flag, and forces a scale recompute because the box size
     * may have changed.
     */
    private void recomputeWidthHeight() {
        if (validWH) {
            return;
        }
        
        destWidth = this.getFitWidth();
        destHeight = this.getFitHeight();
        keepAspectRatio = this.isPreserveRatio();
        validScale = false;
        
        recomputeScale();
        validWH = true;
    }
    
    /**
     * The node accepts hits anywhere in its bounds only while playing; otherwise events pass
     * through to nodes below.
     */
    @Deprecated // SB-dependent
    @Override protected boolean impl_computeContains(double localX, double localY) {
    	//hit test only while playing
    	if (!isPlaying) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * Pushes size, ratio and pixel size to the peer. Screen bounds of 1280.4 x 720.6 give 1280 x
     * 721, and the peer stores -1 for non-positive values.
     */
    void updateViewport() {

        recomputeWidthHeight();
        recomputeScale();
        
        D3DVideoNGNode peer = ((D3DVideoNGNode)impl_getPeer());
        peer.setViewport(
        		(float)destWidth, 
        		(float)destHeight, 
        		keepAspectRatio);
        
    	peer.setTargetPixelSize(
    			(int) Math.round(pixelBounds.getWidth()),
    			(int) Math.round(pixelBounds.getHeight()));
    }

    /**
     * Order matters: position first, then the frame request, then the viewport. Because
     * recomputeScale returns early while valid, the pixel size changes only after invalidateScale
     * or a fit or ratio change, not on every pulse.
     */
    @Deprecated
    @Override public void impl_updatePeer() {
        super.impl_updatePeer();
        D3DVideoNGNode peer = (D3DVideoNGNode)impl_getPeer();
        
        if (impl_isDirty(DirtyBits.NODE_GEOMETRY)) {
        	peer.setX((float)getX());
            peer.setY((float)getY());
        }

        
        if (impl_isDirty(DirtyBits.NODE_CONTENTS)) {
        	videoNode.renderNextFrame();
        }
        
        if (impl_isDirty(DirtyBits.NODE_VIEWPORT) || impl_isDirty(DirtyBits.NODE_CONTENTS)) {
        	updateViewport();
        }
    }

    /**
     * Handled as a leaf because the node has no children.
     */
    @Deprecated // SB-dependent
    @Override public Object impl_processMXNode(MXNodeAlgorithm alg, MXNodeAlgorithmContext ctx) {
        return alg.processLeafNode(this, ctx);
    }

}

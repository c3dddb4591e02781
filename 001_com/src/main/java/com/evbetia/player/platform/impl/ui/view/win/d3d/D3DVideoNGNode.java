package com.evbetia.player.platform.impl.ui.view.win.d3d;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.sun.javafx.sg.prism.NGNode;
import com.sun.prism.Graphics;
import com.sun.prism.Image;
import com.sun.prism.ResourceFactory;
import com.sun.prism.Texture;

import javafx.scene.image.WritableImage;

/**
 * JavaFX video GPU render node.
 * 
 * To load external image directly to GPU to use at once without intermediate 
 * reading from system memory there is solution based on the native D3D resource 
 * sharing.
 * 
 * The video frame is drawn natively into the render thread D3D context,
 * while a dummy texture rect reserves the frame area in the JavaFX layer.
 */
public class D3DVideoNGNode extends NGNode {

	//========================================================================
	//Native media player access
	
	WinNativeVideo nativeVideo;
	
	/**
	 * Last frame rendering error
	 */
	String renderError;

	/**
	 * Volatile because it is written on the render thread and read through isRenderStarted() from
	 * other threads.
	 */
	volatile boolean isRenderStarted = false;
	
	public boolean isRenderStarted() {
		return isRenderStarted;
	}
	
	ObjectLogger logger = new ObjectLogger(AppContext.logger(), this);

	/**
	 * Don't render background under videonode
	 */
	protected boolean hasOverlappingContents() {
		return false;
	}
	
	//========================================================================
	//Constructor and state changes
	
	public D3DVideoNGNode(WinNativeVideo nativeVideo) {
		this.nativeVideo = nativeVideo;
	}
	
	void setVideo(WinNativeVideo nativeVideo) {
		this.nativeVideo = nativeVideo;
	}

	//========================================================================
	//Video frame renderer

	int frameCount = 0;
	long lastStat = 0;

	/**
	 * Called from JavaFX background thread to check last frame
	 */
	protected void renderContent(Graphics g) {
		
		//set all error codes if frame has no valid texture
		long errorCode = 0;
		
		WinNativeVideo.FrameData frameData = null;
		if (nativeVideo != null) {
			frameData = nativeVideo.getFrame();
		}
		
		// Only a valid frame is drawn. An invalid frame passes on its own error code, and a
		// missing frame or player is reported as 19.
		if (frameData != null && frameData.isValid()) {
			
			//*************************************
			//check for viewport changes to auto adjust coordinates 
			//even if sizes are not changed
			boolean viewportChanged = false;
			// The viewport is compared with lastW/lastH/lastX/lastY, and only the preserve-ratio
			// branch updates those cached values.
			if (lastW != w || lastH != h || lastX != x || lastY != y) {
				viewportChanged = true;
			}
			
			//preserve ratio option auto adjust
			boolean defaultRenderSize = true;
			if (preserveRatio) {
				
				if (lastFrameWidth != frameData.getWidth() ||
					lastFrameHeight != frameData.getHeight() ||
					viewportChanged) {
					
					lastFrameWidth = frameData.getWidth();
					lastFrameHeight = frameData.getHeight();
					lastW = w;	lastH = h;
					lastX = x;  lastY = y;
					viewportChanged = true;
					
					//update cropped sizes per frame and viewport change
					double frameAR = (double)lastFrameWidth / lastFrameHeight;
					// Borders are added only when the frame's aspect ratio puts the fitted width
					// more than 10 px off the viewport width. For example, a 1920x1080 frame (AR
					// 1.778) in an 800x600 viewport gives 600*1.778=1067 and a diff of 267, so it
					// is letterboxed: actualH=450, Y1=y+75, Y2=y+525.
					double diff = Math.abs(h * frameAR - w);
					if (diff > 10) { //has borders
						defaultRenderSize = false;
						float actualW = w;
						float actualH = (float) (actualW / frameAR);
						// Fit to the width first. If the resulting height overflows the viewport,
						// fit to the height instead and center horizontally.
						if (actualH <= h) { //black over bottom and top sides
							lastRenderX1 = x; 
							lastRenderX2 = x + w;
							lastRenderY1 = y + (h - actualH) / 2; 
							lastRenderY2 = lastRenderY1 + actualH;
						}
						else { //black over left and right sides
							actualH = h;
							actualW = (float) (actualH * frameAR);
							lastRenderY1 = y;
							lastRenderY2 = y + h;
							lastRenderX1 = x + (w - actualW) / 2; 
							lastRenderX2 = lastRenderX1 + actualW;
						}
					}
				}
			}
			
			if (defaultRenderSize) {
				if (viewportChanged) {
					lastRenderX1 = x; 
					lastRenderX2 = x + w;
					lastRenderY1 = y; 
					lastRenderY2 = y + h;
				}
			}
			
			
			//*************************************
			//draw dummy background rect in javafx layer
			
			ResourceFactory factory = g.getResourceFactory();
			// The 2x2 placeholder is stretched over the computed render rect to reserve the video
			// area in the JavaFX layer.
			Texture texture = factory.getCachedTexture(DUMMY_IMAGE, Texture.WrapMode.CLAMP_TO_EDGE);
			g.drawTexture(
					texture, 
					lastRenderX1, lastRenderY1, lastRenderX2, lastRenderY2, 
					0, 0, DUMMY_IMAGE.getWidth(), DUMMY_IMAGE.getHeight());
			texture.unlock();

			
			//*************************************
			//bind to D3d layer and render video frame
			long hD3DContext = D3DContext.getInstance().gethD3DContext();
			// Draws into the render-thread D3D context. If D3DInitNGNode never published one, the
			// empty context supplies 0 here.
			errorCode = nativeVideo.applyFrameTexture(
					hD3DContext, 
					0, pixelTargetW, pixelTargetH, getOpacity(),
					frameData
					);
		}
		else if (frameData != null) {
			errorCode = frameData.error;
		}
		else {
			//no data
			errorCode = 19;
		}

		//*************************************
		//flags and stat

		if (nativeVideo != null) {
			
			// Codes 0 and 18 both count as a rendered frame. isRenderStarted flips once, and that
			// also clears renderError.
			if (errorCode == 0 || errorCode == 18) {
				noDataErrorCount = 0;
				
				if (!isRenderStarted) {
					//update to fire once
					isRenderStarted = true;
					renderError = null;
				}
			}
			else if (errorCode == 19) {
				noDataErrorCount++;
				
				// noDataErrorCount is reset by each rendered frame, so after 300 consecutive no-data
				// frames every further one logs and sets renderError again.
				if (noDataErrorCount > 300) { //expected stream rate - 30 fps,  5 sec
					logger.error("player render: PLAYER_NO_DATA for 5 sec");
					renderError = "render frame timeout";
				}
			}
			else {
				errorCount++;
				// Reported exactly once, on the 61st failed frame. errorCount is never reset and
				// counts all failures, not only consecutive ones.
				if (errorCount == 61) { //expected stream rate - 30 fps
					logger.trace("player render: " + WinNativeVideo.getPlayerResultLabel(errorCode)); 
					renderError = "render error " + WinNativeVideo.getPlayerResultLabel(errorCode);
				}
			}
		}
	}
	
	private int noDataErrorCount = 0;
	private int errorCount = 0;

	//========================================================================
	//Scene video frame redraw
	
	public void renderNextFrame() {
		visualsChanged();
	}

	//========================================================================
	//Viewport change state

	int lastFrameWidth = 0;
	int lastFrameHeight = 0;
	float lastW, lastH, lastX, lastY, lastRenderX1, lastRenderY1, lastRenderX2, lastRenderY2;
	
	/**
	 * Small placeholder image drawn with jfx drawTexture() as the
	 * background rect of the video frame area.
	 */
	public static final Image DUMMY_IMAGE = (Image) new WritableImage(2, 2).impl_getPlatformImage();
	
	//========================================================================
	//Viewport framing (JavaFX or user initiated viewport)

	boolean preserveRatio = true; 
	float x, y, w, h;
	int pixelTargetW = -1;
	int pixelTargetH = -1;
	
	public void setX(float x) {
		// geometryChanged fires only on a real change, because impl_updatePeer pushes x and y
		// again whenever geometry is dirty.
		if (this.x != x) {
			this.x = x;
			geometryChanged();
		}
	}

	public void setY(float y) {
		if (this.y != y) {
			this.y = y;
			geometryChanged();
		}
	}
	
	//TODO fix layout due to preserveRatio
	public void setViewport(float w, float h, boolean preserveRatio) {
		// Unlike setX/setY, this does not call geometryChanged. The new size is picked up by the
		// viewport comparison in the next renderContent.
		this.w = w;
		this.h = h;
		this.preserveRatio = preserveRatio;
	}

	//TODO crop to clip black borders for absolute preserve ratio
	public void setTargetPixelSize(int w, int h) {
		// Non-positive sizes are stored as -1 before being passed to applyFrameTexture.
		this.pixelTargetW = w > 0 ? w : -1;
		this.pixelTargetH = h > 0 ? h : -1;
	}
	
}

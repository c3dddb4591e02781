package com.evbetia.player.platform.impl.ui.view.win.d3d;

import com.sun.javafx.sg.prism.NGNode;
import com.sun.prism.Graphics;
import com.sun.prism.d3d.D3DPipeline;

import java.lang.reflect.Method;

/**
 * Initialize D3DContext in JavaFX background (render) thread
 * 
 * Add this node as first in the main (top level) container
 * to access to the background renderer thread through standard
 * extension point (NGNode.renderContent)
 * 
 * So the other views can get the context from global shared memory
 * through the static getter in D3DContext
 *
 */
public class D3DInitNGNode extends NGNode {

	private long hWnd;

	/**
	 * Constructor with window pointer to obtain D3D device.
	 * 
	 * @param hwndHandle - JavaFX frame win handle
	 */
	public D3DInitNGNode(long hwndHandle) {
		super();
		// Rejected early because _nInitRenderThread needs the frame window to obtain the device.
		if (hwndHandle == 0) {
			throw new RuntimeException("no window handle");
		}
		this.hWnd = hwndHandle;
	}
	
	/**
	 * Native call to store D3D device and context in JavaFX background render thread.
	 * 
	 * See D3DContext method description.
	 * 
	 * @param hwnd - JavaFX top frame win handle
	 * @param hD3DContext - global frame D3D context
	 * @return
	 */
	protected native long _nInitRenderThread(long hwnd, long hD3DContext);

	/**
	 * !!!!!
	 * Not used call to render texture in JavaFX background thread
	 * to check how it works.
	 * See D3DVideoNGNode.renderContent for requred code.
	 * 
	 * @param hD3DContext
	 * @return
	 */
	protected native int _nTestRender(long hD3DContext);

	/**
	 * Render flag to ensure that action executed only once.
	 * Static value is shared across all scenes
	 */
	static boolean isRenderInitialized = false;
	
	/**
	 * Called from JavaFX render thread.
	 * Executed only once, guarded by isRenderInitialized.
	 * 
	 * Use to store render D3D context to global (singleton) shared location 
	 * to ensure that other views can properly create external D3D textures without 
	 * arguments mixture (D3D devices per thread).
	 * 
	 */
	protected void renderContent(Graphics g) {
		// The flag is static, so once it is set every instance of this node in every scene skips
		// renderContent. Setup runs at most once.
		if (isRenderInitialized) {
			return;
		}
		
		try {
			//reflection to the factory's nGetContext() to access private native D3D context calls
			Object d3dFactory = D3DPipeline.getInstance().getResourceFactory(g.getAssociatedScreen());
			Exception error = null;
			long hD3DContext = 0;
			
			try {
				// getDeclaredMethod finds only methods declared on the factory's exact runtime
				// class. The method is invoked with a null receiver and the screen's adapter
				// ordinal.
				Method contextGetter = d3dFactory.getClass().getDeclaredMethod("nGetContext", Integer.TYPE);
				contextGetter.setAccessible(true);
				Long pD3DContext = (Long) contextGetter.invoke(null, g.getAssociatedScreen().getAdapterOrdinal());
				if (pD3DContext == null) {
					throw new Exception("no d3d context in factory");
				}
				hD3DContext = (pD3DContext != null) ? pD3DContext.longValue() : 0;
				if (hD3DContext == 0) {
					throw new Exception("no d3d device in context");
				}
				
				// A zero device pointer from the native call is treated as a failure.
				long hD3DDevice = _nInitRenderThread(hWnd, hD3DContext);
				if (hD3DDevice == 0) {
					throw new Exception("no d3d device from nInitRenderThread");
				}
				
				//save layer state data to global memory to use in any background thread
				D3DContext.init(hWnd, hD3DDevice, hD3DContext);
			}
			catch (Exception ex) {
				error = ex;
			}
			
			// On any failure the window handle is still published, with zero device and context,
			// so D3DContext.isValid() reports false.
			if (error != null) {
				//pointers can be invalid by some reasons
				D3DContext.init(hWnd, 0, 0);
				error.printStackTrace();
			}
		}
		finally {
			// Set in finally so that a failed or throwing setup is never retried on later frames.
			isRenderInitialized = true;
		}
	}

	/**
	 * Call configuration
	 */
	protected boolean hasOverlappingContents() {
		return false;
	}

	/**
	 * Call configuration
	 */
	public void setViewport(float fitWidth, float fitHeight, float x, float y, float w, float h, boolean preserveRatio) {
	}

}

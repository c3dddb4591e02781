package com.evbetia.player.platform.impl.ui.view.win.d3d;

/**
 * Direct3D context (object state) of Java background render task.
 * 
 */
public class D3DContext {
	
	/**
	 * Java main window handle
	 */
	static long hMainWnd = 0;

	/**
	 * Window handle of Java render thread.
	 * Set from Java background thread when initialized.
	 */
	long hWnd = 0;
	
	/**
	 * D3D device pointer of Java render thread.
	 */
	long hD3DDevice = 0;

	/**
	 * D3D device context pointer of Java render thread.
	 * Used for drawing methods call.
	 */
	long hD3DContext = 0;

	/**
	 * Constructor
	 * @param hWnd - win handle
	 * @param hD3DDevice - D3D device pointer
	 * @param hD3DContext - D3D device context pointer
	 */
	private D3DContext(long hWnd, long hD3DDevice, long hD3DContext) {
		this.hWnd = hWnd;
		this.hD3DDevice = hD3DDevice;
		this.hD3DContext = hD3DContext;
	}
	
	/**
	 * getInstance returns this before init runs, so callers never get null. isValid is false for
	 * it because all handles are zero.
	 */
	private static D3DContext EMPTY_CONTEXT = new D3DContext(0, 0, 0);
	
	private static volatile D3DContext instance = null;
	private static Object instanceLock = new Object();
	
	/**
	 * Save Java background thread context
	 * @param hWnd
	 * @param hD3DDevice
	 * @param hD3DContext
	 */
	static void init(long hWnd, long hD3DDevice, long hD3DContext) {
		// The object is fully built before it is published under the lock. A later init replaces
		// the whole instance instead of updating its fields.
		D3DContext context = new D3DContext(hWnd, hD3DDevice, hD3DContext);
		synchronized (instanceLock) {
			instance = context;
		}
	}
	
	/**
	 * Get saved context.
	 * Called from any thread to access context object.
	 * @return context object, or an empty context if not initialized
	 */
	public static D3DContext getInstance() {
		// The unlocked read is the fast path. Only a null result is read again under the lock.
		D3DContext context = instance;
		if (context == null) {
			synchronized (instanceLock) {
				context = instance;
			}
		}
		return (context != null) ? context : EMPTY_CONTEXT;
	}

	/**
	 * Getter
	 * @return 
	 */
	public  long gethWnd() {
		return hWnd;
	}
	
	/**
	 * Main window handle - called from any thread to init player
	 * @return
	 */
	public static long getMainWnd() {
		return hMainWnd;
	}
	
	/**
	 * Set JavaFX main window handle.
	 * @param hWnd
	 */
	static void setMainWnd(long hWnd) {
		hMainWnd = hWnd;
	}
	
	/**
	 * Getter
	 * @return
	 */
	public long gethD3DDevice() {
		return this.hD3DDevice;
	}
	
	/**
	 * Getter
	 * @return
	 */
	public long gethD3DContext() {
		return this.hD3DContext;
	}
	
	/**
	 * Validate saved context pointers
	 * @return
	 */
	public boolean isValid() {
		// A context is usable only when all three handles are nonzero. After a failed setup,
		// init(hWnd, 0, 0) produces an invalid one.
		if (hWnd != 0 && hD3DDevice != 0 && hD3DContext != 0) {
			return true;
		}
		return false;
	}
	
}

package com.evbetia.player.platform.impl.ui.bridge;

import com.evbetia.player.app.conf.AppContext;

import javafx.scene.web.WebEngine;

import netscape.javascript.JSObject;

/**
 * Shows a web page in a pane. The page handling is the one of WebVideoPageBridge, without the
 * debug box.
 */
public class WebPageBridge extends WebVideoPageBridge {

	/**
	 * Exposed to page scripts as window.javaBridge; receives the page's console.log. Held here so
	 * the page's weak reference to it stays valid.
	 */
	public static class ConsoleBridge {
		public void log(Object message) {
			AppContext.logger().trace(WebPageBridge.class, "console: " + message);
		}
	}

	static final ConsoleBridge CONSOLE_BRIDGE = new ConsoleBridge();

	public WebPageBridge() {
		super(false);
	}

	/**
	 * Routes the page's console.log to the log. Safe to call again for every load.
	 */
	public static void setupPage(WebEngine webEngine) {
		JSObject window = (JSObject) webEngine.executeScript("window");
		window.setMember("javaBridge", CONSOLE_BRIDGE);
		webEngine.executeScript("console.log = function(message)\n" + "{\n" + "    javaBridge.log(message);\n" + "};");
	}
}

/*
 * Shows a URL in a WebView inside a pane, keeping the page hidden until its first load succeeds
 * and then fading it in. The constructor wires the engine callbacks, and the load worker's
 * SUCCEEDED state drives onLoadComplete, which runs the shared page setup, marks the page loaded
 * and calls showPage. Page errors and alerts are logged only when debug logging is on.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import com.evbetia.player.ui.view.IWebVideoPageView;

import javafx.animation.FadeTransition;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;
import javafx.util.Duration;

public class WebVideoPageBridge extends PaneViewBridge implements IWebVideoPageView
{

	WebView	   webView;

	WebEngine	 webEngine;

	boolean showDebugBox = false;
	boolean isLoaded = false;
	boolean isShown = false;

	public WebVideoPageBridge(boolean showDebugBox)
	{
			super(new Pane());
			this.showDebugBox = showDebugBox;
				webView = new WebView();
				webView.setVisible(false);
				containerView.getChildren().add(webView);
				// The view is bound 20 pixels smaller than the container in each direction, so a
				// 400x300 pane gives a 380x280 page.
				webView.prefWidthProperty().bind(containerView.widthProperty().subtract(20));
				webView.prefHeightProperty().bind(containerView.heightProperty().subtract(20));

				webEngine = webView.getEngine();
				webEngine.setUserAgent("Mozilla/5.0 (Linux; Android 4.0; Nexus 5 Build/_BuildID_) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36");
				webView.getEngine().setOnError((error) -> {
						if (isLogDebug())
								logError("Web page error:  " + error);
					});
				webView.getEngine().setOnAlert(new EventHandler<WebEvent<String>>() {
						@Override
						public void handle(WebEvent<String> event)
						{
								if (isLogDebug()) {
										logError("Web page alert:  '" + event.getData() + "' " + event);
								}
								// escape the alert text so it stays a single JS string literal
								String alertText = String.valueOf(event.getData()).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
								// With the alert text it's, the script becomes console.log('alert:
								// it\'s'), so every alert is also echoed to the page console.
								webEngine.executeScript("console.log('alert: " + alertText + "')");
							}
					});
				webEngine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
						if (Worker.State.SUCCEEDED.equals(newState))
								onLoadComplete();
					});

			}

	protected void showPage()
	{
			// isShown is never reset, so the 300 ms fade runs once; later loads into the same view
			// stay visible without fading again.
			if (isLoaded && !isShown) {
					isShown = true;
					webView.setOpacity(0);
					webView.setVisible(true);
					FadeTransition webFadeIn = new FadeTransition(Duration.millis(300), webView);
					webFadeIn.setFromValue(0);
					webFadeIn.setToValue(1);
					webFadeIn.play();
				}
		}

	protected void onLoadComplete()
	{
			WebPageBridge.setupPage(webEngine);

			isLoaded = true;

			showPage();

		}

	@Override
	public void loadUrl(String url)
	{
			webView.getEngine().load(url);
			// Setup runs here right after the load starts and runs again from onLoadComplete when
			// the load succeeds.
			WebPageBridge.setupPage(webEngine);
		}

	@Override
	public void destroy()
	{
		}

	@Override
	public void stop()
	{
			// A cancelled load never reaches SUCCEEDED, so a first page stopped mid-load never
			// calls onLoadComplete and stays hidden.
			webView.getEngine().getLoadWorker().cancel();
		}

	@Override
	public boolean isOverlay()
	{
			return false;
		}

	@Override
	public void updateScale(float rootScaleX, float rootScaleY)
	{

		}
}

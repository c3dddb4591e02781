/*
 * Plays a single video by loading its embed page in a WebView and driving it through injected
 * script. Playback needs both a finished page load (isLoaded) and a start() call (isStarted), and
 * whichever arrives second calls startVideo. The page reports back through a JavaBridge object
 * placed on the window, whose onPlayStart fades the hidden view in. stop() blanks the page and
 * detaches the bridge, so the next start() builds a new bridge and reloads the page.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import com.evbetia.player.ui.view.IYoutubeView;

import javafx.animation.FadeTransition;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;
import javafx.util.Duration;

import netscape.javascript.JSObject;

public class YoutubeViewBridge extends PaneViewBridge implements IYoutubeView
{

	WebView	   webView;

	WebEngine	 webEngine;

	String		  videoId;

	boolean isLoaded = false;


	/**
	 * Its public methods are called from page script through the window member javaBridge; once
	 * clean() drops the owner, every call is ignored.
	 */
	public static class JavaBridge
	{
		YoutubeViewBridge owner;


		public JavaBridge(YoutubeViewBridge owner)
		{
				this.owner = owner;
			}

		public void log(Object message)
		{
				if (owner != null)
						owner.logTrace("console: " + message);
			}



		// to be notified of playback start
		boolean playStarted = false;

		public void onPlayStart()
		{
				if (owner != null)
						owner.logTrace("webpage: onPlayStart");
				// The fade runs only while the owner is started, and at most once per bridge even
				// if the video fires play several times.
				if (owner != null && owner.isStarted && !playStarted) {
						playStarted = true;
						owner.webView.setOpacity(0);
						owner.webView.setVisible(true);
						FadeTransition webFadeIn = new FadeTransition(Duration.millis(300), owner.webView);
						webFadeIn.setFromValue(0);
						webFadeIn.setToValue(1);
						webFadeIn.play();
					}
			}

		public void clean()
		{
				owner = null;

			}
	}

	/**
	 * One bridge per view. After stop() clears it, it is never re-attached, so its callbacks stay
	 * silent; a later start() replaces it with a new bridge.
	 */
	JavaBridge javaBridge = new JavaBridge(this);


	public YoutubeViewBridge(String videoId)
	{
			super(new Pane());
			this.videoId = videoId;

			webView = new WebView();

			containerView.getChildren().add(webView);
			webView.prefWidthProperty().bind(containerView.widthProperty());
			webView.prefHeightProperty().bind(containerView.heightProperty());
			webView.setVisible(false);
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
							if (isLogDebug())
									logError("Web page alert:  '" + event.getData() + "' " + event);
						}
				});
			webEngine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
					if (Worker.State.SUCCEEDED.equals(newState))
							onLoadComplete();
				});

			loadPlayerPage();


		}

	private void loadPlayerPage()
	{
			// The query asks the embed player for autoplay, hidden controls and inline playback.
			webView.getEngine().load("http://www.youtube.com/embed/" + videoId + "?autoplay=1&controls=0&html5=1&enablejsapi=0&modestbranding=1"
																	+ "&playsinline=1&rel=0&showinfo=0&iv_load_policy=3");
		}

	protected void startVideo()
	{
			// Before the load completes this does nothing; onLoadComplete calls it again once the
			// page is ready if start() has already run.
			if (isLoaded) {
					String script;
					// The script takes the first video-stream element, hooks its play event to
					// javaBridge.onPlayStart, clicks it to begin playback and hides the first
					// thumbnail overlay; if no such element exists it does nothing.
					script = "{var ytVideos = document.getElementsByClassName('video-stream');"+
                          "if(ytVideos.length>0){"+
                            "var video = ytVideos[0];"+
                            "video.addEventListener('play', function(){javaBridge.onPlayStart();});"+
													  "video.click();"+
                             "var thumbnails = document.getElementsByClassName('ytp-thumbnail-overlay');"+
														   "if(thumbnails.length>0) thumbnails[0].style.display = 'none';"+
                            "}"+
                          "};";
					webEngine.executeScript(script);
					// The view is revealed after one second in any case, so it still appears if
					// the play event never reaches the bridge.
					postDelayed(() -> webView.setVisible(true), 1000);
				}
		}


	protected void onLoadComplete()
	{
			// Exposes the bridge and routes console.log to it, so page messages reach the trace
			// log. A loaded page starts with a new window, so this is done once it has loaded.
			JSObject window = (JSObject) webEngine.executeScript("window");
			window.setMember("javaBridge", javaBridge);
			webEngine.executeScript("console.log = function(message)\n" + "{\n" + "    javaBridge.log(message);\n" + "};");
			isLoaded = true;
			if (isStarted)
					startVideo();
		}


	@Override
	public boolean isOverlay()
	{
			return false;
		}

	@Override
	public void setErrorListener(YoutubeErrorListener errorListener)
	{

		}

	boolean isStarted = false;

	@Override
	public void start()
	{
			// Repeated start() calls are ignored until stop() runs.
			if (!isStarted) {
					if (javaBridge.owner == null) {
							// stop() replaced the player page, so load it again with a new bridge.
							javaBridge = new JavaBridge(this);
							isLoaded = false;
							loadPlayerPage();
						}
					isStarted = true;
					// If the page is still reloading, startVideo returns at once and playback
					// begins from onLoadComplete instead.
					startVideo();
				}


		}

	@Override
	public void destroy()
	{
		}

	@Override
	public void stop()
	{
			// Only a started view has its load cancelled and its page cleared by loading null.
			if (isStarted) {
					webView.getEngine().getLoadWorker().cancel();
					webView.getEngine().load(null);
					isStarted = false;
				}
			// The bridge is detached even when the view was never started, so the next start()
			// always reloads the page.
			javaBridge.clean();
		}


	@Override
	public String videoId()
	{
			return videoId;
		}



}

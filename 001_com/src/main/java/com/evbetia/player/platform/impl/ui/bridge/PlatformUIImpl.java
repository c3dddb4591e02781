/*
 * Acts as the JavaFX factory behind IPlatformUI. Each create method builds a new bridge or view
 * object on every call and returns it as its platform-neutral interface; none of them reads
 * contextView. showScreenNotification builds a translucent message box through Platform.UI and
 * adds it to the highest pane it can find. It fades the box in and removes it after a delay,
 * keeping at most one message per root. A few members return fixed values or do nothing.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.view.PlayerViewer;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.platform.IPlatformUI;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.platform.impl.ui.PresenterTransition;
import com.evbetia.player.platform.impl.ui.view.ContainerView;
import com.evbetia.player.platform.impl.ui.view.FileImageView;
import com.evbetia.player.ui.graphics.Color;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.view.IBoxView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.ILoadingView;
import com.evbetia.player.ui.view.IModelLoadingView;
import com.evbetia.player.ui.view.IRollingTextPresenter;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.IWebPageView;
import com.evbetia.player.ui.view.IWebVideoPageView;
import com.evbetia.player.ui.view.IYoutubeView;

import java.io.File;

import javafx.animation.FadeTransition;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import org.apache.commons.lang.NotImplementedException;

public class PlatformUIImpl  implements IPlatformUI {

	public PlatformUIImpl(){
	}

	@Override
	public IFileImageView createFileImageView(IView contextView) {
		return new FileImageView().getFileImageViewBridge();
	}

	@Override
	public IContainerView createContainerView(IView contextView) {
		return new ContainerView("UIContainer").getContainerBridge();
	}

	/**
	 * This overload is not an interface override. sizeCallback is registered for the container's
	 * resize notifications, and the container is given dimensions -1,-1 before it is returned.
	 */
	public IContainerView createContainerView(IView contextView, ISizeable sizeCallback){
		ContainerView containerView = new ContainerView("UIResizeContainer");
		containerView.setResizeIntListener(sizeCallback);
		containerView.getContainerBridge().setDimensions(-1,-1);
		return containerView.getContainerBridge();
	}

	@Override
	public ITextView createTextView(IView contextView) {
		return new TextViewBridge();
	}

	@Override
	public ITextView createWidgetTextView(IView contextView, boolean disableDefaultPadding) {
		return new RichTextViewBridge();
	}

	@Override
	public void showScreenNotification(IView fromView, String message) {
		// The timings are in seconds and are multiplied by 1000 for the millisecond durations
		// below. The message is shown at 60% opacity.
		final float MSG_FULL_ALPHA = 0.6f;
		final double TIME_PLAYBACK_SHOW = 0.5;
		final double TIME_PLAYBACK_PAUSE = 4;
		final double TIME_PLAYBACK_HIDE = 0.5;

		ViewBridge bridge = ((ViewBridge)fromView);

		Node node = bridge.getView();
		// Root search: use the current PlayerViewer's parent if it has one, or the viewer itself
		// if it has none. With no viewer, climb from the view's parent through its Pane ancestors,
		// but only when that parent is a Pane that is already in a scene; otherwise there is no
		// root and a warning is logged instead.
		Parent rootPane = PlayerViewer.getCurrentInstance();
		if(rootPane==null){ 
			rootPane = node.getParent();
			if(rootPane instanceof Pane && rootPane.getScene()!=null){

				while(rootPane.getParent() instanceof Pane){
					rootPane = rootPane.getParent();
				}
			}else{
				rootPane = null;
			}
		}else{
			if(rootPane.getParent()!=null){
				rootPane = rootPane.getParent();
			}
		}
		// The chosen root must be a Pane or null; any other Parent makes this cast throw.
		final Pane root = (Pane)rootPane;
		if(root!=null){

			IContainerView errorBox = Platform.UI.createContainerView(fromView);

			ITextView textErrorView = Platform.UI.createTextView(fromView);
			textErrorView.setTextSize(15);
			textErrorView.setTextAlign(ITextView.TextAlignment.CENTER);
			textErrorView.setTextColor(0xFFFFFFFF);
			textErrorView.setPositionAlign(IView.Alignment.CENTER);
			textErrorView.setDimensions(-1, -2);
			textErrorView.setPadding(20, 20, 20, 20);
			textErrorView.setSingleLine(false);
			textErrorView.setContent(message);

			errorBox.setRoundedBackgroundColor(Color.getColor(0, 0.5f), 4);
			errorBox.addView(textErrorView);
			errorBox.setPositionAlign(IView.Alignment.CENTER);
			errorBox.setDimensions(-1, -2);
			errorBox.setMargins(50, 50, 50, 50);
			errorBox.setVisible(true);


			// The cast requires Platform.UI to return a ContainerView.ContainerViewBridge, which
			// is what createContainerView in this class returns.
			Pane messageView = ((ContainerView.ContainerViewBridge)errorBox).getContainerView();
			root.getChildren().add(messageView);

			// The width is bound to the root width minus 100 and x is set to 50, leaving 50 on
			// each side. y is bound so that the bottom edge stays 40 above the root's bottom; a
			// 1080-high root and a 200-high message give layoutY 840.
			messageView.prefWidthProperty().bind(root.widthProperty().subtract(100));
			messageView.layoutXProperty().setValue(50);
			messageView.layoutYProperty().bind(root.heightProperty().subtract(messageView.heightProperty()).subtract(40));



			//fade-in
			FadeTransition fadeIn = new FadeTransition();
			fadeIn.setFromValue(0);
			fadeIn.setToValue(MSG_FULL_ALPHA);
			fadeIn.setDuration(Duration.millis(TIME_PLAYBACK_SHOW * 1000));
			fadeIn.setNode(messageView);
			fadeIn.play();

			// The root's properties map holds the latest message under this key. A new
			// notification removes the previous box at once, so only one message shows per root.
			String LAST_MSG = "__nvfx_lastNotfiyMsg";
			Node lastMessage = (Node)root.getProperties().get(LAST_MSG);
			if(lastMessage!=null && lastMessage.getParent()!=null){
				try {
					((Pane)lastMessage.getParent()).getChildren().remove(lastMessage);	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			root.getProperties().put(LAST_MSG, messageView);

			//pause
			errorBox.postDelayed(()->{

				// After the 4 s pause the box fades out only if it is still in a scene and
				// visible; otherwise it is removed at once. The key is cleared only while it still
				// points to this box, so a newer message keeps its entry.
				if(messageView.getScene()!=null && messageView.isVisible()){
					//fade out
					FadeTransition fadeOut = new FadeTransition();
					fadeOut.setFromValue(MSG_FULL_ALPHA);
					fadeOut.setToValue(0);
					fadeOut.setDuration(Duration.millis(TIME_PLAYBACK_HIDE * 1000));
					fadeOut.setNode(messageView);
					fadeOut.setOnFinished((event)->{

						try{
							root.getChildren().remove(messageView);

							Object currentMsg = root.getProperties().get(LAST_MSG);
							if(currentMsg==messageView){
								root.getProperties().put(LAST_MSG, null);
							}
						}catch(Exception ex){
							root.getProperties().put(LAST_MSG, null);
						}

					});
					fadeOut.play();

				}else{
					try{
						root.getChildren().remove(messageView);

						Object currentMsg = root.getProperties().get(LAST_MSG);
						if(currentMsg==messageView){
							root.getProperties().put(LAST_MSG, null);
						}
					}catch(Exception ex){
						ex.printStackTrace();
						root.getProperties().put(LAST_MSG, null);
					}
				}

			}, (long)(TIME_PLAYBACK_PAUSE * 1000));

		}else{
			AppContext.logger().warn(PlatformUIImpl.class, "no root pane for notification '" + message + "'");
		}
	}

	@Override
	public ILoadingView createLoadingView(IView contextView) {
		return new LoadingViewBridge();
	}

	@Override
	public IModelLoadingView createModelLoadingView(IView contextView) {
		try {
			// Checked exceptions from the FXML load are rethrown wrapped in a RuntimeException.
			return new ModelLoadingViewBridge();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public IVideoPresenterView createVideoView(IView contextView, File media){
		// The Windows Direct3D bridge is left out of the build (JavaFX 8 internals); all systems use the JavaFX one.
		return new VideoPresenterBridgeJFX(media);
	}

	@Override
	public IYoutubeView createYoutubeView(IView contextView, String videoId){
		return new YoutubeViewBridge(videoId);
	}

	@Override
	public IWebPageView createWebPageView(IView contextView){
		return new WebPageBridge();
	}

	@Override
	public IWebVideoPageView createWebVideoPageView(IView contextView, boolean showDebugBox) {
		return new WebVideoPageBridge(showDebugBox);
	}
	@Override
	public IBoxView createVBox(IView contextView) {
		return new VBoxViewBridge();
	}

	@Override
	public IBoxView createHBox(IView contextView) {
		return new HBoxViewBridge();
	}

	@Override
	public IRollingTextPresenter createRollingTextPresenter(IView contextView, RollingTextWidgetModel<?> model, PointF scale, boolean isAccelerated) {
		// Content, integer size and rolling format come from the model, and scale is passed
		// through; isAccelerated is not used.
		IRollingTextPresenter presenter = new RollingTextPresenter(model.getFormattedContent(),model.intWidth(),model.intHeight(),scale,model.rollingTextFormat);
		return presenter;
	}

	@Override
	public void setTransitionBackgound(IView itemView, int bgColor) {
	}

	@Override
	public Rect getFullScreenPixelRect(IView pixelRectCaller) {
		// Returns a fixed 1920x1080 rectangle whoever the caller is.
		return new Rect(0,0,1920,1080);
	}

	@Override
	public Object createSlideshowItemBackground(IView slideshowView, float x, float y, float width, float height, IFillData slideshowFill, IView itemView, float scaleX, float scaleY) {
		// Always returns null; none of the arguments is read.
		return null;
	}

	@Override
	public void destroyBackground(Object background) {
		if(background!=null){
			new NotImplementedException("destroyBackground").printStackTrace();
		}
	}

	@Override
	public IPresenterTransition createPresenterTransition() {
		return new PresenterTransition();
	}

	@Override
	public IPresenterTransition createPresenterTransition(int backgroundColor) {
		return new PresenterTransition(backgroundColor);
	}

	/**
	 * Simple loading indicator: a StackPane holding one rounded light-grey box with a single green
	 * text label.
	 */
	static class LoadingViewBridge extends PaneViewBridge implements ILoadingView {

		ITextView label;
		IContainerView labelBox;

		public LoadingViewBridge() {
			super(new StackPane());
			label = new TextViewBridge();
			labelBox = new ContainerView("LoadingView.LabelBox").getContainerBridge();
			addView(labelBox);
			labelBox.setDimensions(-1, -1);
			labelBox.addView(label);
			labelBox.setRoundedBackgroundColor(0xFFEEEEEE, 4);
			label.setTextColor(0xFF00FF00);
		}

		@Override
		public void setProgress(String packageName, int total, int progress) {
			// Shows the counts while progress is below total, for example "Loading 3/10...". At or
			// past total it shows only "Loading...". packageName is not displayed.
			if (progress < total) {
				label.setContent(new StringBuilder("Loading ").append(progress).append("/").append(total).append("...").toString());
			} else {
				label.setContent("Loading...");
			}
		}
	}
}

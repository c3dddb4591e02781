/*
 * Shows a web page, or a video page when the model asks for one, inside a widget and rebuilds that
 * page view each time the model updates. An overlay view is placed on the root widget's overlay
 * and repositioned from updateScale(). Other views are added into the widget itself. start() loads
 * the model URL and, for long enough reload intervals, schedules repeated loads; stop() cancels
 * the reload invoker and stops the page. parent must be set through setParent() before an update
 * or a scale change reaches the overlay path.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.IUpdateInvoker;
import com.evbetia.player.model.widget.base.BrowserWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.IWebPageView;
import com.evbetia.player.ui.widget.RootWidget;

public class BrowserWidget<Model extends BrowserWidgetModel<Model>>  extends WidgetBase<Model> implements IScalable, IWidgetChild {

	IWebPageView webPageView;

	IWidgetContainer parent;

	private boolean isOverlay;


	@Override
	protected void updateItemView(ModelUpdateInfo<? extends Model> updateInfo) {
		super.updateItemView(updateInfo);
		BrowserWidgetModel<?> model = getModel();
		if ( model != null ) {
			// Any previous page view is fully torn down first, so each model update leaves exactly
			// one live page view.
			if ( webPageView != null ) {
				webPageView.removeCallbacks(updateLayoutRunner);
				webPageView.stop();
				webPageView.removeFromParent();
				webPageView.destroy();
			}
			webPageView = createWebpageView();
			isOverlay = webPageView.isOverlay();
			
			// An overlay view gets a fixed 320x200 size here; its real placement comes from
			// RootWidget.setOverlayLayout() on the next scale update.
			if ( isOverlay ) {
				if ( getModel().frameStroke!= null ) {
					webPageView.setBackground(backgroundFill,frameStroke);
				}
				webPageView.setDimensions (320,200);
				parent.getRoot().getOverlay().addView(webPageView);
			}
			else {
				webPageView.setDimensions (getModel().width,getModel().height);
				addViewWithMargins( webPageView);
			}
		}
	}

	protected IWebPageView createWebpageView() {
		Model model = getModel();
		if ( !model.isVideoPage()) {
			webPageView = Platform.UI.createWebPageView ( getPresenterView());
		}
		else {
			webPageView = Platform.UI.createWebVideoPageView(getPresenterView(),model.isShowDebugInfo() );
		}
		return webPageView;
	}

	protected void load( ) { 
		String url = getUrl();
		webPageView.loadUrl(url);
	}

	protected int getReloadInterval() {
		return getModel().getReloadInterval();		
	}

	@Override
	public void start() {
		if ( !isStarted()) {
			load();
			super.start();
			// Only long intervals schedule reloads: 60000 starts the invoker, while 30000 or 0
			// leaves a single load from start().
			if ( getReloadInterval() > 50000 ) {
				pageLoader = Platform.INSTANCE.createUIInvoker( new Runnable() { public void run() {
					load();
				}}, getReloadInterval(),false);
				pageLoader.start();
			}
		}
	}

	IUpdateInvoker pageLoader;
	
	@Override
	public void stop() {
		if ( isStarted()) {
			if ( pageLoader != null) {
				pageLoader.stop();
				pageLoader = null;
			}
			// Cancels queued runs of the overlay layout runnable before the view stops.
			webPageView.removeCallbacks(updateLayoutRunner);
			webPageView.stop();
			super.stop();
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		if ( webPageView != null) {
			webPageView.destroy();
			webPageView = null;
		}
	}

	public String getUrl() {
		Model model = getModel();
		if ( model != null && model.getUrl() != null) {
			return model.getUrl();
		}
		return "";
	}

	@Override
	protected void updateBackground() {}
	
	private void updateOverlayLayout() {
		RootWidget root = parent.getRoot();
		root.setOverlayLayout( webPageView, getModel());
	}
		
	private Runnable updateLayoutRunner = new Runnable() { public void run() {
		updateOverlayLayout();
	}};



	float rootScaleX = 1f,rootScaleY=1f;

	@Override
	public void updateScale(float rootScaleX, float rootScaleY) {
		// Scaling is skipped until a parent with a root and a page view exist.
		if ( parent != null && parent.getRoot() != null && webPageView != null ) {
			if ( isOverlay)updateLayoutRunner.run();
			webPageView.updateScale(rootScaleX,rootScaleY);
		}
	}

	@Override
	public void setParent(IWidgetContainer parent) {
		this.parent = parent;
	}
	
	public boolean isOverlay() {
		return this.isOverlay;
	}

}

/*
 * Shows a rolling text presenter inside the widget's container view, creating it lazily once both
 * a content update has arrived and a positive horizontal scale is known, whichever comes second.
 * After creation, content updates push formatted text and scale changes go to the presenter, while
 * start, stop and transitions resume or terminate it.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IRollingTextPresenter;

public class RollingTextWidgetBase<Model extends RollingTextWidgetModel<Model>> extends WidgetBase<Model> implements IScalable{
	/**
	 * Read from the shared store each time the presenter is created and passed to the platform
	 * when it is built.
	 */
	boolean isAccelerated = false;
	
	protected void updateItemView(ModelUpdateInfo<? extends Model> updateInfo) {
		super.updateItemView(updateInfo);
		Model model = getModel();
		if (model!=null && getPresenterView()!=null) {
			if (updateInfo.hasUpdate()){
				hasInitialUpdate = true;
				// A zero horizontal scale means updateScale has not run yet, so creation is left
				// to it.
				if (scale.x>0){
					if (presenter==null){
						createView();
					}else{
						presenter.updateText(model.getFormattedContent());
					}
				}
			}
		}
	}
	
	private IRollingTextPresenter presenter;
	boolean hasInitialUpdate = false;
	PointF scale = new PointF(0,0);
	public void updateScale(float sx, float sy) {
		this.scale.x = sx;
		this.scale.y = sy; 
		// Before the first content update the scale is only stored; updateItemView later builds
		// the view using it.
		if (hasInitialUpdate){
			if (presenter!=null) {
				presenter.updateScale(sx, sy);
			}else{
				createView();
			}
		}
	}

	private void createView() {
		isAccelerated = appContext.getSharedStore().isRollingTextAccelerated();
		presenter = Platform.UI.createRollingTextPresenter(getPresenterView(), getModel(),scale, isAccelerated);
		getPresenterView().addView(presenter.getView());
		// A widget started before its presenter existed would otherwise never resume it.
		if (isStarted()) {
			presenter.resume();
		}
	}

	
	@Override
	public void start() {
		if (!isStarted()) {
			super.start();
			if (presenter!=null) {
				presenter.resume();
			}
		}
	}

	@Override
	public void prepareTransitionFrom(ITransitionable.OnSuspendListener suspendedListener,
			TransitionType transitionType) {
		super.prepareTransitionFrom(suspendedListener, transitionType);
	}
	
	@Override
	public void stop() {
		if (isStarted()) {
			super.stop();
		}
		if (presenter!=null) {
			presenter.terminate();
		}
	}
	
	@Override
	public void beforeTransitionFrom(TransitionType transitionType) {
		if (presenter!=null) {
			presenter.terminate();
		}
	}
	
	@Override
	public void beforeTransitionTo(TransitionType transitionType) {
	}
	
	@Override
	public void destroy() {
		super.destroy();
		presenter = null;
	}
	
	@Override
	protected boolean isClipChildren() {
		return true;
	}
	
}

/*
 * Builds one child widget per entry in a container model and forwards lifecycle, transition,
 * layout and scale calls to those children. updateItemView() creates children on the first model
 * and recreates them all when the model changes. createdWidget() maps a child model to a widget
 * class through the platform widget mapper, wires parent and root, and adds the view. Prepare and
 * suspend transitions are asynchronous: a fresh counting listener asks every child and reports to
 * this widget's presenter state only after the last child answers.
 */
package com.evbetia.player.ui.widget.base;

import com.google.common.base.Preconditions;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.ModelPresenterState;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.widget.ErrorWidget;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.RootWidget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContainerWidget<Model extends ContainerWidgetModel<Model>> extends WidgetBase<Model> implements IScalable, IWidgetChild, IWidgetContainer {

	/**
	 * Children in the order of the model's child list; getChildren() hands out this live list, not
	 * a copy.
	 */
	private List<IWidget<?>> children = new ArrayList<>();
	private RootWidget root;
	private IWidgetContainer parent;

	public synchronized List<IWidget<?>>getChildren() {
		return children;
	}

	/**
	 * A second non-null root is only logged and still replaces the first; null is accepted
	 * silently.
	 */
	protected void setRoot( RootWidget root ) {
		if ( root != null && this.root != null) {
			logError("setting root second time, not expected");			
		}
		this.root = root;
	}

	@Override
	public RootWidget getRoot() {
		return root;
	}

	@Override
	public void setParent(IWidgetContainer parent) {
		// Replacing a non-null parent is logged but still done; destroy() clears the field
		// directly, so a later setParent(null) does not log.
		if ( this.parent != null) {
			logError("setting parent second time, not expected");			
		}
		this.parent = parent;
	}

	public IWidgetContainer getParent() {
		return parent;
	}

	@Override
	public void start() {
		// The container starts before its children and, in stop(), stops before them.
		super.start();
		for ( IWidget<?>child : children) {
			child.start();
		}
	}

	@Override
	public void stop() {
		super.stop();
		for ( IWidget<?>child : children) {
			child.stop();
		}		
	}

	@Override
	public void prepareTransitionTo(ITransitionable.OnPrepareListener preparedListener,  TransitionType transitionType ) {
		// A new listener per call keeps callback counts from separate transitions apart.
		presenterState.setOnPreparedListener(preparedListener);
		new ContainerPrepareListener().prepare(presenterState, children, transitionType, isLogDebug() ); 		
	}

	@Override
	public void prepareTransitionFrom(ITransitionable.OnSuspendListener preparedListener, TransitionType transitionType ) {
		presenterState.setOnSuspendedListener(preparedListener);
		new ContainerSuspendListener().suspend(presenterState, children,transitionType,isLogDebug()); 
	}

	@Override
	public void beforeTransitionFrom(TransitionType transitionType) {
		for ( IModelPresenter<?>child : children ) {
			child.beforeTransitionFrom(transitionType);
		}
	}

	@Override
	public void beforeTransitionTo(TransitionType transitionType) {
		for ( IModelPresenter<?>child : children ) {
			child.beforeTransitionTo(transitionType);
		}
	}

	@Override
	public boolean canTransitFrom(TransitionType transitionType) {
		// Any refusing child vetoes the transition; with no children the answer is true.
		for ( IModelPresenter<?> child : children ) {
			if ( !child.canTransitFrom(transitionType)) return false;
		}
		return true;
	}

	@Override
	public boolean canTransitTo(TransitionType transitionType) {
		for ( IModelPresenter<?> child : children ) {
			if ( !child.canTransitTo(transitionType)) return false;
		}
		return true;
	}

	/**
	 * Counts outstanding child answers for one prepare round; the counter is set before any child
	 * is asked, so a child that answers synchronously inside prepareTransitionTo() cannot reach
	 * zero early. With 3 children the third onPrepared() call notifies the presenter state, and
	 * with none it is notified at once.
	 */
	public static class ContainerPrepareListener implements ITransitionable.OnPrepareListener {

		int callbackCunt;
		ModelPresenterState presenterState;
		Set<IModelPresenter<?>> debugSet;

		public void prepare(ModelPresenterState state, List<? extends IModelPresenter<?>>children ,TransitionType transitionType,boolean debug ) {
			presenterState = state;
			callbackCunt = children.size();
			if ( callbackCunt > 0 ) {
				// In debug mode each child is recorded before it is asked, so its callback can be
				// matched; without debug callbacks are only counted.
				if ( debug ) debugSet = new HashSet<>(); 
				for ( IModelPresenter<?> child : children ) {
					if ( debugSet != null ) debugSet.add(child);
					child.prepareTransitionTo(this,transitionType);
				}
			}
			else {
				presenterState.onPrepared();
			}			
		}

		@Override
		public synchronized void onPrepared(ITransitionable presenter) {
			if ( debugSet != null ) {
				Preconditions.checkArgument(callbackCunt != 0,"child onPrepared is not supposed to be called here!");
				// A second callback from the same child, or one from a child not asked, fails here
				// with IllegalArgumentException.
				Preconditions.checkArgument(debugSet.remove(presenter),"callback from unknown presenter!");				
				AppContext.logger().debug(this,"child onPrepared "+presenter.getClass().getSimpleName()+" ("+debugSet.size()+" remaining)");
			}
			if ( --callbackCunt == 0) {
				if ( debugSet != null ) {
					Preconditions.checkArgument(debugSet.isEmpty(), "child onPrepared: zero counter non-empty set, not expected!");
					AppContext.logger().debug(this,"child onPrepared ready");
				}
				presenterState.onPrepared();
			}
		}
	}

	/**
	 * Same counting scheme as ContainerPrepareListener, applied to prepareTransitionFrom() and
	 * reported through onSuspended().
	 */
	public static class ContainerSuspendListener implements ITransitionable.OnSuspendListener {

		int callbackCunt;
		ModelPresenterState presenterState;
		Set<IModelPresenter<?>> debugSet;
		
		public void suspend(ModelPresenterState state, List<? extends IModelPresenter<?>>children,TransitionType transitionType,boolean debug ) {
			presenterState = state;
			callbackCunt = children.size();
			if ( callbackCunt > 0 ) {
				if ( debug ) debugSet = new HashSet<>(); 
				for ( IModelPresenter<?> child : children ) {
					if ( debugSet != null ) debugSet.add(child);
					child.prepareTransitionFrom(this,transitionType);
				}				
			}
			else {
				presenterState.onSuspended();
			}			
		}

		@Override
		public synchronized void onSuspended(ITransitionable presenter) {
			if ( debugSet != null ) {
				Preconditions.checkArgument(callbackCunt != 0,"child onSuspend is not supposed to be called here");
				Preconditions.checkArgument(debugSet.remove(presenter),"callback from unknown presenter!");
				AppContext.logger().debug(this,"child onSuspended "+presenter.getClass().getSimpleName()+" ("+debugSet.size()+" remaining)");
			}
			if ( --callbackCunt == 0 ) {
				if ( debugSet != null ) {
					Preconditions.checkArgument(debugSet.isEmpty(), "child onSuspended: zero counter non-empty set, not expected!");
					AppContext.logger().debug(this,"child onSuspend ready");
				}
				presenterState.onSuspended();
			}	
		}
	}


	@Override
	public void destroy() {
		// Children go before the container's own teardown; root and parent are cleared last.
		removeChildren();
		super.destroy();
		root = null;
		parent = null;
	}

	private void removeChildren() {
		if ( isLogDebug()) logTrace("destroyChildren");
		// All children stop before any view is removed or destroyed.
		for ( IWidget<?>child : children ) {
			child.stop();
		}
		// Removes every child view in one call instead of one by one.
		if ( getPresenterView() != null ) {
			getPresenterView().removeAllViews();
		}
		for ( IWidget<?>child : children ) {
			child.destroy();
			// destroy() runs first, which for a container child already clears its parent, so this
			// setParent(null) does not hit the second-time log.
			if ( child instanceof IWidgetChild) {
				IWidgetChild childWidget = ((IWidgetChild)child);
				childWidget.setParent(null);
			}			
		}	
		children.clear();
	}


	@Override
	protected void updateItemView(	ModelUpdateInfo<? extends Model> updateInfo) {		
		super.updateItemView(updateInfo);
		
		Model model =  getModel();
		Model oldModel = getOldModel();

		// With no old model this is the first build; otherwise the old children are torn down and
		// rebuilt from scratch.
		if ( oldModel == null || chdilrenListChanged(model,oldModel) ) {
			if ( oldModel != null ) {
				//widget updating scenario, stop and destroy old ones
				removeChildren();
			}
			createChildren(); 
		}
	}

	protected void createChildren() {
		for ( WidgetModel<?> child : getModel().getChildren()) {
			createChildWidget(child);			
		}
		// Children created after start() are started here so they match the container's running
		// state.
		if ( isStarted() ) {
			for ( IWidget<?>child : children ) {
				child.start();
			}
		}
	}

	protected boolean chdilrenListChanged(Model model, Model oldModel) {
		// A different model instance counts as changed whatever its content; only the same
		// instance has its lists compared with equals().
		return model != oldModel || !model.children.equals(oldModel.children);
	}

	protected IWidget<?> createChildWidget(WidgetModel<?> child) {
		IWidget<?> widget = createdWidget ( getPresenterView(), this, child,true);
		children.add(widget);
		return widget;
	}

	/**
	 * Unlike removeChildren(), this does not clear the child's parent.
	 */
	protected void removeChild(IWidget<?> child) {
		children.remove(child);	
		child.stop();
		
		getPresenterView().removeView(child.getView());
		child.destroy();
	}
	
	@Override
	public boolean updateLayout(boolean reset) {
		boolean changed = super.updateLayout(reset);
		for ( IWidget<?> child : children ) {
			// The child call comes first so every child is laid out even after changed is already
			// true; one child returning true makes the result true.
			changed = child.updateLayout(reset) || changed;
		}				
		return changed;
	}
	
	public static IWidget<?> createdWidget( IContainerView parentPresenterView, IWidgetContainer parent, WidgetModel<?> child, boolean addToParent ) {
		IWidget<?> widget = createWidgetInstance(child);
		// Parent and root are set before createModelView() so they are already in place when the
		// view is built; a container child inherits its root from the parent.
		if ( widget instanceof  IWidgetChild) {
			IWidgetChild childWidget = ((IWidgetChild)widget);
			childWidget.setParent(parent);
		}
		if ( widget instanceof ContainerWidget) {
			ContainerWidget<?> childWidget = ((ContainerWidget)widget);
			childWidget.setRoot(parent.getRoot());
		}
		widget.createModelView( parentPresenterView, child);
		if ( addToParent ) {
			parentPresenterView.addView( widget.getView());
		}
		return widget;
	}


	public static IWidget<?> createWidgetInstance( WidgetModel<?> model ) {
		@SuppressWarnings("unchecked")
		Class<? extends WidgetModel<?>> modelClass = (Class<? extends WidgetModel<?>>)model.getClass();
		// The widget class is looked up by the model's runtime class; newInstance() needs an
		// accessible no-argument constructor.
		Class<? extends IWidget<?>> widgetClass = Platform.INSTANCE.getWidgetMapper().getWidgetClass(modelClass);

		IWidget<?> widget = null;
		String err = null;
		if ( widgetClass != null ) {
			try {
				widget = widgetClass.newInstance();
			}
			catch  ( Exception ex) {
				err = "error creating widget for "+model.getClass().getSimpleName()+", pease update player.\nError detail: \n"+ex;
			}
		}

		// Never returns null: a missing mapping or a failed construction yields an ErrorWidget
		// carrying the message.
		if ( widget == null ) {
			if ( err == null ) {
				String modelName = model.getClass().getSimpleName();
				// Strips every occurrence of the three words, so "VideoWidgetModel" becomes
				// "Video".
				modelName = modelName.replaceAll("(Model|Widget|Presenter)", "");
				err = "No widget is installed for "+modelName+", please update player";
			}
			widget = new ErrorWidget(err);			
		}
		return widget;
	}

	@Override
	public void updateScale(float rootScaleX, float rootScaleY) {
		for ( IWidget<?>child : children ) {
			if (child instanceof IScalable) {
				// A failure in one child is logged and shown as that child's view error, and the
				// remaining children are still scaled.
				try {
					((IScalable)child).updateScale(rootScaleX,rootScaleY);
				}
				catch ( Throwable ex ) {
					String msg = "error while updating scale "+ex;
					logError(msg,ex);
					child.setViewError(msg);
				}
			}
		}
	}
	
	public interface IWidgetVisitor<ParamType> {
		void visit(IWidget<?>widget, ParamType param);
	}
	
	/**
	 * Visits direct children only; nested containers are not descended into.
	 */
	public <ParamType> void traverseWidgets(IWidgetVisitor<ParamType> visitor, ParamType param) {
		for ( IWidget<?>child : children) {
			visitor.visit(child, param);
		}
	}
}

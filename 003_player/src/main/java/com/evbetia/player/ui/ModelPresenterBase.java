/*
 * Base class for presenters that show one model element inside a container view. createView builds
 * the container and runs a full INIT update. update, which onUpdate also calls for each model
 * change, moves the listener subscription when the source model changes and hands drawing to the
 * subclass updateItemView. It then refreshes an error overlay, a loading view and a one-shot info
 * notification. start and stop toggle both the model subscription and the model's update
 * activation, and destroy stops the presenter and tears down its view. The error and loading views
 * are created lazily and dropped once they are no longer needed.
 */
package com.evbetia.player.ui;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.graphics.Color;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ILoadingView;
import com.evbetia.player.ui.view.IRegionView;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IView;

import org.apache.commons.lang3.StringUtils;

public abstract class ModelPresenterBase <Model extends ModelElement<Model>> extends Loggable 
      implements IModelPresenter<Model>, IModelListener<Model> {
   
   // ========== Data fields ==========
   
   private Model model;
   
   /**
    * Set only while update runs, and reset to null at its end. It is null during the first update.
    */
   private Model oldModel;
   
   private IContainerView presenterView; 
   
   // error view data
   private ITextView errorView;
   
   /**
    * Rounded container that wraps errorView; the two are set together in createErrorView and
    * cleared together in updateErrorView.
    */
   IContainerView errorBox;
   
   // loading view
   private ILoadingView loadingView;
   
   /**
    * Guards activateUpdate and deactivateUpdate, so each runs once per start and stop pair even
    * when start or stop is repeated.
    */
   private boolean isStarted;
   
   /**
    * Keeps addModelListener and removeModelListener from being repeated on the current model.
    */
   private boolean isSubscribedToModel = false;
   
   /**
    * Administrative error set by callers or by a failed updateItemView; it is separate from the
    * model's own error text.
    */
   private String viewError = null;
   
   //----------------------------------------
   // state data for transitions
   protected ModelPresenterState presenterState = new ModelPresenterState(this);
   
   /**
    * Captured at construction and used for error logging in update; the other methods call
    * AppContext.getInstance() directly.
    */
   protected IAppContext appContext = AppContext.getInstance();
   
   // ========= Constructor =======================

   /**
    * Presenter constructor
    */
   protected ModelPresenterBase() {

   }

   /**
    * @param context
    */
   public IView createView(IView context, Model model) {

      if (isLogTrace()) {
         
         // Logs the whole model only when view tracing is on, and otherwise only its class.
         if ( ! AppContext.logger().isViewTraceEnabled() )
            logTrace("create view on " + model.getClass());
         else
            logTrace("create view on " + model);
      }

      // The container must exist before the first update, because the error view, the loading view
      // and the notification all use it as their parent.
      presenterView = createPresenterView(context);
      
      // INIT: update mask for the initial full update
      update(new ModelUpdateInfo<Model>(ModelUpdateInfo.INIT, model));

      return presenterView;

   }
   
   public IView createModelView( IView parentView, ModelElement<?> rawModel ) {
      // A cast to a type parameter is unchecked after erasure, so a model of the wrong type is not
      // rejected at this line.
      return createView( parentView, (Model)rawModel );
   }
   
   @Override
   public void onUpdate( ModelUpdateInfo<? extends Model> updateInfo) {
      
      update( updateInfo);
   }

   /**
    * @param updateInfo
    */
   public void update(ModelUpdateInfo<? extends Model> updateInfo) {
    
      if ( isLogDebug())
         logTrace( "update " + updateInfo);
      
      ///////////////////////////////////////////////
      //update model reference
      ///////////////////////////////////////////////
      oldModel = getModel();
      
      // unsubscribe from the old model
      if ( updateInfo.getSource() != oldModel ) 
         unsubscribeFromModel();
      
      // The old model is unsubscribed before this field is replaced, because unsubscribeFromModel
      // acts on the current field; subscribing after the swap registers on the new model. When the
      // source is the same object, the subscription is left as it is.
      model = updateInfo.getSource();
      
      // subscribe to the new model
      if ( model != oldModel ) 
         subscribeToModel();
            
      // Without an update mask, updateItemView is skipped, but the error and loading views are
      // still refreshed.
      if ( updateInfo.hasUpdate()) {
         
         try {
            
            updateItemView(updateInfo);
            
         } catch (Exception e) { 
            
            appContext.getLogger().error( this, "error updating item view", e);
            // The exception text becomes the view error, for example
            // "java.lang.IllegalStateException: msg". setViewError redraws the overlay at once.
            setViewError( "" + e );
            
         }
      }
      
      updateErrorView();
      updateLoadingView();
      
      // show controller notification
      String modelInfo = model.getInfoText();
      // The info text is shown only when a view exists, then cleared from the model so that it
      // appears once. It is cleared even when notifications are off.
      if (!StringUtils.isEmpty(modelInfo) && getPresenterView() != null) {
         
         if ( AppContext.getInstance().getSharedStore().isNotifyOn()) {
            showNotification(modelInfo);
         }
         model.setInfoText( null);
      }
      
      // Limits getOldModel to the span of a single update.
      oldModel=null;
   }  

   /**
    * 
    * Subscribe to model updates
    * 
    */
   protected void subscribeToModel() {
      
      // Does nothing for a null model or when already subscribed.
      if ( model != null && ! isSubscribedToModel) {
         
         model.addModelListener(this);
         isSubscribedToModel = true;
      }
   }
   
   /**
    * Unsubscribe from model updates
    */
   protected void unsubscribeFromModel() {
      
      if ( model != null && isSubscribedToModel) {
         
         model.removeModelListener(this);
      }
      
      // Resets the flag in every case, after logging when a subscription was recorded but there is
      // no model left to remove it from.
      if ( model == null && isSubscribedToModel)
         logError( "model set to null without unsubscribing first, memory leak expected!!!");
         
      isSubscribedToModel = false;
   }
   
   /**
    * Get presented model
    * 
    * @return
    */
   public Model getModel() {
    
      return model;
   }
   
   /**
    * Get the presenter view
    * 
    * @return
    */
   public IView getView() {
      
      return presenterView;
   }
   
   /**
    * Get the old model during update process
    * 
    * @return
    */
   protected Model getOldModel() {
      
      return oldModel;
   }
      
   /**
    * Create the presenter view and assign the initial position
    * 
    * Transition- related animations are not applied here
    * 
    * @param contextView
    * @return
    */
   protected IContainerView createPresenterView( IView contextView) {
      
      IContainerView view = Platform.UI.createContainerView( contextView);
      // Passed -1 for both dimensions, the same value that createErrorView uses for its widths.
      view.setDimensions(-1, -1);

      return view;
   }
   
   protected IContainerView getPresenterView() {
      
      return presenterView;
   }
   
   /**
    * Update view elements of the item
    * 
    * @param updateInfo
    */
   protected abstract void updateItemView( ModelUpdateInfo<? extends Model> updateInfo);
   
   protected void updateErrorView() {
      
      String modelError = getModel() != null ? model.getErrorText() : null;
      boolean hasModelError = ! StringUtils.isEmpty( modelError );
      
      // The overlay appears only while notifications are on. With notifications off, it is removed
      // even if errors exist.
      if ( ( ( model != null && hasModelError ) || viewError != null )
            && AppContext.getInstance().getSharedStore().isNotifyOn())  {
         
         // A non-empty model error wins over viewError here, whereas getError prefers viewError.
         if ( hasModelError)
            createErrorView( modelError);
         else
            createErrorView( viewError);
      } else {
         
         // Removing the box also takes the text view with it. Both fields are nulled so that the
         // next error builds them again.
         if ( errorBox != null)
            errorBox.removeFromParent();
         
         errorView = null;
         errorBox = null;         
      }
   }

   protected void createErrorView( String errorMessage) {
      
      ITextView textErrorView = errorView;
      
      // An existing text view is reused and only its content is replaced. Without a presenter view
      // nothing is built, and the message is only logged.
      if (textErrorView == null ) {
         
         if ( presenterView != null ) {
            
	         IView parent = presenterView;
	         
	         textErrorView = Platform.UI.createTextView(parent);
	         textErrorView.setTextSize( 15);
	         textErrorView.setTextAlign( ITextView.TextAlignment.CENTER);
	         textErrorView.setTextColor( 0xffff0000 );
			 textErrorView.setPositionAlign( IView.Alignment.CENTER);
	         textErrorView.setDimensions( -1, -2 );
	         textErrorView.setPadding( 20, 20, 20, 20 );
	         textErrorView.setSingleLine( false );
	         
	         errorBox = Platform.UI.createContainerView( presenterView);
	         errorBox.setRoundedBackgroundColor( Color.getColor( 0xcccccc, .8f), 4);
	         errorBox.addView( textErrorView);
			 errorBox.setPositionAlign( IView.Alignment.CENTER );
			 errorBox.setDimensions( -1, -2);
	         errorBox.setMargins( 10, 10, 10, 10);

	         presenterView.addView( errorBox);
	         
	         errorView = textErrorView;
         }
         
      }
      
      if ( AppContext.logger().isDebug( this) )
         AppContext.logger().debug(this, "creating error view " + errorMessage );

      // The message goes through getSafeMessage before display.
      if ( textErrorView != null )      
         textErrorView.setContent( getSafeMessage( errorMessage) );
   }
   
   public void setViewError( String error) {
      
      // Compared by reference: an equal string in a different instance still triggers a refresh,
      // while the same instance, or null against null, does not.
      if ( viewError != error) {
         
         viewError = error;
         updateErrorView();
      }
   }
   
   public String getViewError() {
      
      return viewError;
   }
   
   public void clearViewError() {

      // Always refreshes the overlay, even when viewError was already null.
      viewError = null;
      updateErrorView();      
   }
   
   public boolean hasError() {
      
      // viewError is checked first, so the model is consulted only when there is no view error.
      return viewError != null || model.hasError();
   }
   
   public String getError() {
      
      // The view error takes precedence over the model error text; null means neither error is
      // present.
      if ( viewError != null ) return viewError;
      if ( model != null ) {
         
         if ( model.hasError() ) return model.getErrorText();
      }
      
      return null; 
   }
   
   protected void createLoadingView() {
      
      if ( loadingView == null ) {
      
         // Created once and parented to the presenter view; updateLoadingView reuses it until
         // removeLoadingView drops it.
         loadingView = Platform.UI.createLoadingView( getPresenterView());
      }
   }
   
   protected void removeLoadingView() {
      
      if ( loadingView != null ) loadingView.removeFromParent();
      loadingView = null;
   }
   
   protected void updateLoadingView() {

      boolean isLoadComplete = model.isLoadComplete();
      
      // Shown while the model is still loading and has no error, with its progress refreshed on
      // each update. Completion or an error removes it.
      if ( ! isLoadComplete && ! model.hasError() ) {
         
         createLoadingView();         
         loadingView.setProgress( model.getDisplayName(), model.getDataSize(), model.getLoadProgress() );
      } else {
         removeLoadingView();
      }
   }

   /**
    * Before starting the the presentation, ensure that the model has activated updates
    */
   public void activateUpdate(){
	   
	   this.model.activateUpdate();
   }
   /**
    * After finishing the the presentation, ensure that the model has deactivated updates
    */
   public void deactivateUpdate(){
	   
	   this.model.deactivateUpdate();
   }   
   
   @Override
   public void start() {
      
      // Subscribing runs on every start, and the flag prevents a duplicate listener. Activation
      // happens only on the first start after a stop.
      subscribeToModel();
      
      if ( ! isStarted ) {
         
         if ( isLogDebug())
            logTrace("start" );
         
         isStarted = true;
         activateUpdate();
      }
   }

   @Override
   public void stop() {
      
      // Unsubscribing runs on every stop. Deactivation happens only if the presenter was started.
      unsubscribeFromModel();
      
      if ( isStarted ) {
         if ( isLogDebug())
            logTrace( "stop");
         deactivateUpdate();
         isStarted = false;
      }
   }

   @Override
   public void destroy() {
	   if (isLogDebug())
		   logTrace("destroy");
	   // stop runs first so that the listener is removed while the model is still set; after model
	   // is nulled, unsubscribing would only log a leak.
	   stop();
      if ( getPresenterView() != null ) {
    	 // Children are removed first, then the container is detached from its parent, then it is
    	 // disposed.
    	 presenterView.removeAllViews();
    	 presenterView.removeFromParent();
         presenterView.dispose();
      }
      
      // Every reference is dropped, so the presenter cannot be used after destroy.
      presenterView = null;
      model = null;
      oldModel = null;
      
      errorView = null;
      loadingView = null;
   }

   @Override
   public void prepareTransitionTo(ITransitionable.OnPrepareListener preparedListener, TransitionType transitionType) {
      
      // Only records the flag and the listener in presenterState; no listener is called here.
      presenterState.setPrepared( true );
      presenterState.setOnPreparedListener( preparedListener );
   }

   @Override
   public void prepareTransitionFrom(ITransitionable.OnSuspendListener suspendedListener, TransitionType transitionType) {
      
      // Only records the suspended flag and the listener in presenterState; the listener is not
      // called here.
      presenterState.setSuspended( true );
      presenterState.setOnSuspendedListener( suspendedListener );
   }

   @Override
   public void beforeTransitionFrom(TransitionType transitionType) {
      
   }

   @Override
   public void beforeTransitionTo(TransitionType transitionType) {
      
   }

   @Override
   public boolean canTransitTo(TransitionType transitionType) {

      // The base class never refuses a transition in either direction.
      return true;
   }

   @Override
   public boolean canTransitFrom(TransitionType transitionType) {

      return true;
   }
   
   public boolean isStarted() {
      
      return isStarted;
   }
   
   protected void showNotification( String text) {
      
      String message = getSafeMessage( text);
      Platform.UI.showScreenNotification( getPresenterView(), message);
   }
   
   protected String getSafeMessage(String text) {
      
      return AppContext.getInstance().getSafeMessage( text);
   }
   
   public void setTestModel( Model model) {
      
      // Sets the model directly, with no subscription and no update.
      this.model = model;
   }

	/**
	 * Treat screen color as a background for the view with alpha
	 * channel set to opaque.
	 */
	public void setViewScreenColor(IRegionView view) {
		Integer screenColor = getScreenColor();
		if (screenColor != null) {
			int scrColor = screenColor;
			// Forces the alpha byte to opaque, so 0x00336699 becomes 0xff336699.
			scrColor |= 0xff000000;
			view.setBackgroundColor(scrColor);
		}
	}

	public Integer getScreenColor() {
		Integer color = AppContext.getInstance().getSharedStore().getScreenColor();
		// Falls back to the default when the shared store holds no screen colour, so this method
		// as written never returns null.
		if (color == null)
			color = 0xff000000;
		return color;
	}
}

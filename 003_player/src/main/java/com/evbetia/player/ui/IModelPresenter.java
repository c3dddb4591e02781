package com.evbetia.player.ui;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.view.IView;

/**
 * Presents a single model element inside a view and takes part in transitions through
 * ITransitionable.
 */
public interface IModelPresenter <Model extends ModelElement<Model>> extends ITransitionable {
   
   /**
    * In ModelPresenterBase, start subscribes to the model and activates its updates; stop reverses
    * both.
    */
   public void start();
   public void stop();
   
   /**
    * Destroy the presenter. The presenter may not be used after calling destroy()
    * 
    * The presenter view should be detached from the parent view.
    * 
    * Model event listeners should be unbound.
    */
   public void destroy();
   
   /**
    * Get the presenter view
    * 
    * @return the presenter view
    */
   public IView getView();

   /**
    * Get the presented model
    * 
    * @return
    */
   public Model getModel();
   
   /**
    * Update the model presentation
    *
    * @param updateInfo
    */
   public void update( ModelUpdateInfo<? extends Model> updateInfo);
   
   /**
    * Check if there is an error (either model error or an error in the view)
    * 
    * @return true if there is an error
    */
   public boolean hasError();
   
   /**
    * Get the error message for a model or the overall presenter error message 
    * 
    * @return the error message
    */
   public String getError(); 
   
   /**
    * Create presentation view for the model
    * 
    * @param parentView
    * @param model
    * 
    * @return the view instance
    */
   public IView createView( IView parentView, Model model );
   
   /**
    * Create presentation view for the model
    * 
    * Cast the model instance to the specific class before calling
    * createView( IView, Model)
    * 
    * The method throws ClassCastException in case of a bad model type
    * 
    * @param parentView
    * @param rawModel
    * 
    * @return the view instance
    */
   public IView createModelView( IView parentView, ModelElement<?> rawModel ) throws ClassCastException;

   /**
    * Set administrative error for the presented view
    * 
    * Administrative error is a message displayed in the view but not displayed or affecting the model
    * 
    * For example, an error getting or loading a media file
    * 
    * @param error is the text of the message to be displayed
    */
   void setViewError( String error);
   
   /**
    * Get administrative error message
    * 
    * @return  the error message
    */
   String getViewError();
   
   /**
    * Clear the administrative error
    */
   void clearViewError();
   
}

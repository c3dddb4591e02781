/*
 * Factory through which presenters build platform views without naming platform classes. The
 * view-creating methods take the parent IView first and return the view through an interface type.
 * ModelPresenterBase, for example, builds its container, error text and loading views here and
 * shows notifications through showScreenNotification. The remaining methods set a transition
 * background, report the full-screen pixel rectangle, create or destroy slideshow backgrounds, and
 * create presenter transitions.
 */
package com.evbetia.player.platform;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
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

public interface IPlatformUI {

	public IFileImageView createFileImageView( IView parent);
   
    public IContainerView createContainerView( IView parent);
    /**
     * Same as the one-argument overload, with an extra background argument.
     */
    public IContainerView createContainerView( IView parent, ISizeable background);
    
    public ITextView createTextView( IView parent);
    public ITextView createWidgetTextView( IView parent, boolean supportMarkup );

    /**
     * ModelPresenterBase passes its presenter view here, along with a message already run through
     * getSafeMessage.
     */
    public void showScreenNotification( IView screenView, String message);
	
	public ILoadingView createLoadingView(IView parent);
	public IModelLoadingView createModelLoadingView(IView parent);
	
	public IVideoPresenterView createVideoView(IView parent, File videoFile);
	public IYoutubeView createYoutubeView(IView parent, String videoId);

	public IWebPageView createWebPageView(IView parent);
	
	public IWebVideoPageView createWebVideoPageView(IView parent, boolean widget);

    public IBoxView createVBox( IView parent);
    public IBoxView createHBox( IView parent);

    /**
     * Unlike the other create methods, this one returns a presenter rather than a view, and it
     * takes the widget model and a size as well as the parent.
     */
    public IRollingTextPresenter createRollingTextPresenter(
              IView parent, RollingTextWidgetModel<?> model, 
              PointF size, 
              boolean allowResize);
    
    public void setTransitionBackgound( IView parentIView, int backgroundColor);

	public Rect getFullScreenPixelRect(IView view);
	
	/**
	 * Returns an untyped object; destroyBackground takes an object of the same untyped kind.
	 */
	public Object createSlideshowItemBackground( IView view, float x, float y, float w, float h, IFillData background, IView parentView, float resX, float resY);
	public void destroyBackground( Object background);
	
	public IPresenterTransition createPresenterTransition();
	/**
	 * Overload of createPresenterTransition that takes a colour argument.
	 */
	public IPresenterTransition createPresenterTransition(int color);
}

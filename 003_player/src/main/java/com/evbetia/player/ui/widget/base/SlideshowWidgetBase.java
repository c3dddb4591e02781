/*
 * Plays child widgets from a model iterator one at a time inside a clipping container view. init
 * positions the iterator, optionally at an index saved in the root's volatile store, and builds
 * the first widget. start creates the item transition and schedules the next switch. Each
 * playNextItem builds the next widget and runs the transition from the old one, and
 * onTransitionEnd destroys the old widget and schedules the following switch after the item's
 * duration less time already spent. Switches are timed by a runnable posted to the presenter view,
 * which slaves never post, so a master drives them through startTransition. A suspend request
 * waits for any running item transition to end.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.IWidgetModelIterator;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.transition.ITransitionConfiguration;
import com.evbetia.player.ui.transition.ITransitionEndListener;
import com.evbetia.player.ui.transition.ITransitionMasterSlave;
import com.evbetia.player.ui.transition.ITransitionMasterSlaveSync;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerDebugView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IRegionView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.RootWidget;

import java.lang.ref.WeakReference;

import org.apache.commons.lang.StringUtils;

public abstract class SlideshowWidgetBase<Model extends WidgetModel<Model>>
    extends WidgetBase<Model> implements IScalable, IWidgetContainer,
    IWidgetChild, ITransitionMasterSlave {

    /**
     * Source of item models; its current index and duration drive assignNextItem and
     * scheduleNextItem.
     */
    IWidgetModelIterator itemIterator;

    IWidget<?> currentWidget = null;

    WidgetModel<?> currentItem = null;

    IPresenterTransition itemTransition;

    /**
     * Background used by items that have none of their own, created in start only when transitions
     * are enabled.
     */
    Object itemBackground = null;

    /**
     * Key of the form "ss.<widgetId>.last" under which the last shown index is kept when resuming
     * is enabled.
     */
    String lastWidgetIndexKey;

    boolean transitionsEnabled = true;
    /**
     * True from invoking an item transition until onTransitionEnd, so prepareTransitionFrom can
     * defer suspending.
     */
    boolean transitionStarted = false;

    /**
     * Needs the model and root already set, since it reads the widget id and the root's volatile
     * store.
     */
    protected void init(IWidgetModelIterator iterator) {
        this.lastWidgetIndexKey = "ss." + getModel().getWidgetId() + ".last";
        this.itemIterator = iterator;
        this.transitionsEnabled = appContext.getSharedStore().isSlideshowTransitionEnabled();
        
        if (appContext.getSharedStore().isResumeSlideshow()) {
            IPropertyStore vs = getRoot().getModel().getVolatileStore();
            int lastIndex = vs.getInt(lastWidgetIndexKey, 0);
            // Index 0 is the default, so it needs no seek.
            if (lastIndex > 0) {
                itemIterator.seekToIndex(lastIndex);
            }
        }

        // Builds the first widget without starting it; start does that.
        if (assignNextItem()) {
            createCurrentWidget(currentItem);
        }
    }

    private void resetLayoutStat() {
        if (getPresenterView() instanceof IContainerDebugView) {
            IContainerDebugView dv = (IContainerDebugView) getPresenterView();
            dv.resetLayoutStat();
        }
    }

    protected IContainerView createPresenterView(IView contextView) {
        // Set before the view is built so the layout pass applies clipping to the items.
        setClipChildren(true);
        return super.createPresenterView(contextView);
    }

    public void start() {
        if (isStarted())
            return;
        Model model = getModel();
        // With transitions disabled there is no shared background and the transition has its
        // effects turned off.
        if (transitionsEnabled) {
            itemBackground =
                Platform.UI.createSlideshowItemBackground(getView(), model.left,
                    model.top, model.width, model.height,
                    model.getBackgroundFill(), getRoot().getView(), rootScaleX, rootScaleY);
        }else{
        	itemBackground = null;
        }
        itemTransition =
            Platform.UI.createPresenterTransition();
        itemTransition.setBackground(itemBackground);
        itemTransition.setEffectsEnabled(transitionsEnabled);

        super.start();

        // The first widget starts at once and the switch is scheduled for its duration; with
        // nothing to show, the slideshow retries after 3000 ms.
        if (currentWidget != null) {
            currentWidget.start();
            scheduleNextItem(0);
        } else {
            if (isLogDebug())
                logDebug("playNextItem: no next item to play");
            scheduleNextItemIn(3000);
        }
        return;

    }

    public void stop() {
        // Only a started slideshow owns a transition, background and schedule; the current widget
        // is destroyed either way, since init may have built it before start.
        if (isStarted()) {
            clearSchedule();
            itemTransition.reset();
            itemTransition = null;
            currentItem = null;
            Platform.UI.destroyBackground(itemBackground);
            itemBackground = null;
            super.stop();
        }
        destroyWidget(currentWidget);
        currentWidget = null;
    }

    private void createCurrentWidget(WidgetModel<?> nextItem) {
        currentItem = nextItem;
        // currentItem is already updated here, but currentWidget keeps the previous widget when
        // returning early.
        if (currentItem == null || getPresenterView() == null) {
            if (getPresenterView() != null) {
                if (isLogTrace())
                    logTrace("playNextItem: no next item to play");
            } else
                logError("createCurrentWidget: no presenter was found");
            return;
        }

        // the item takes the slideshow's size before it is added
        resetLayoutStat();
        currentItem.width = getModel().width;
        currentItem.height = getModel().height;
        currentWidget =
            ContainerWidget.createdWidget(getPresenterView(), this,
                currentItem, false);
        IView cw = currentWidget.getView();
        if (cw instanceof IRegionView) {
            IRegionView rv = (IRegionView) cw;
            // Only items lacking their own background get the shared one.
            if (itemBackground!=null && rv.getBackground() == null)
                rv.setBackground(itemBackground);
        }
        cw.setDimensions(getModel().width, getModel().height);
        getPresenterView().addView(currentWidget.getView());
        // Applies the last root scale so the new item matches the slideshow.
        updateScale(rootScaleX, rootScaleY);
    }

    protected void destroyWidget(IModelPresenter<?> widget) {
        if (widget != null) {
            IContainerView presenterView = getPresenterView();
            // Layout stays suspended while the view is hidden, stopped and destroyed, and the
            // finally block resumes it even if stop or destroy throws.
            presenterView.suspendLayout(true);
            try {
                if (isLogTrace())
                    logTrace("destroying widget " + widget);
                IView view = widget.getView();
                if (view != null) {
                    view.setVisible(false);
                    view.setAlpha(0);
                }
                widget.stop();
                widget.destroy();
            } finally {
                presenterView.suspendLayout(false);
            }
        }
        // Also destroys a widget left from an earlier transition unless it is the one just
        // destroyed; pendingDestroy is cleared in every case.
        if (pendingDestroy != null && widget != pendingDestroy) {
            destroyWidget(pendingDestroy);
        }
        pendingDestroy = null;
    }

    private void clearSchedule() {
        getPresenterView().removeCallbacks(nextPlayInvoker);
    }

    /**
     * Holds the slideshow weakly so a posted callback does not keep a discarded slideshow
     * reachable; when run it calls the root's onMasterSync, then advances.
     */
    private static class NextPlayInvoker implements Runnable {
        WeakReference<SlideshowWidgetBase<?>> widgetRef;
        public NextPlayInvoker(SlideshowWidgetBase<?> ssb) {
            widgetRef= new WeakReference<SlideshowWidgetBase<?>>(ssb);
        }
        @Override
        public void run() {
            SlideshowWidgetBase<?> widget =widgetRef.get(); 
            if (widget!=null) {
                widget.fireMasterSync();
                widget.playNextItem();
            }
        }
    }
    private Runnable nextPlayInvoker = new NextPlayInvoker(this); 

    protected void scheduleNextItemIn(long delay) {
        clearSchedule();

        // Nothing is posted while stopped, suspended or acting as a slave; a delay of 0 runs the
        // switch synchronously within this call.
        if (isStarted() && !presenterState.isSuspended() &&
            !isSlave()) {
            if (delay != 0)
                getPresenterView().postDelayed(nextPlayInvoker, delay);
            else
                nextPlayInvoker.run();
        }
    }
    
    public void fireMasterSync(){
        if (getRoot() != null) {
            getRoot().onMasterSync(this);
        }
    }

    /**
     * Example: a 10000 ms item after an 800 ms transition gets 10000 - (800 + 50) = 9150 ms;
     * durations under 3000 ms count as 3000, and the final delay is never below 1000 ms.
     */
    protected void scheduleNextItem(long alreadyPlayed) {
        long dur =
            (currentItem != null) ? itemIterator.currentDuration() : 3000;
        if (dur < 3000) {
            dur = 3000;
            logWarning("duration '" + dur + "'" + " is less than 3s, setting to 3s");
        }

        dur -= alreadyPlayed + 50;
        if (dur < 1000) {
            logWarning("actual duration '" + dur + "'"
                + " is less than 1s, setting to 1s, playlist item");
            dur = 1000;
        }

        scheduleNextItemIn(dur);
    }

    /**
     * Subclasses may return false so incomplete slides are skipped only when the shared store asks
     * for it.
     */
    protected boolean skipIncompleteSlides() {
        return true;
    }

    /**
     * Returns false when the iterator gives null or the same item again, or when no completely
     * loaded item is found; on success currentItem holds the new item and, with resuming on, its
     * index is saved.
     */
    protected boolean assignNextItem() {
        // Starting index, used to end the search after coming back round to it.
        int si = itemIterator.getCurrentIndex();
        WidgetModel<?> nextItem = itemIterator.next();
        if (nextItem == currentItem || nextItem == null) {
            // no items or no new item
            return false;
        }

        if (appContext.getSharedStore().isSkipIncompleteSlides() ||
            skipIncompleteSlides()) {
            // skip incomplete slides
            if (!nextItem.isCompletelyLoaded()) {
                // The search stops at a loaded item, when the iterator has no more, on reaching
                // index 0 a second time, or on returning to the starting index.
                boolean crossedZero = false;
                while (!nextItem.isCompletelyLoaded() &&
                    itemIterator.hasNext()) {
                    nextItem = itemIterator.next();
                    if (nextItem.isCompletelyLoaded())
                        break;
                    if (itemIterator.getCurrentIndex() == 0) {
                        if (crossedZero)
                            break;// don't wrap twice
                        else
                            crossedZero = true;
                    }
                    if (itemIterator.getCurrentIndex() == si)
                        break;
                }
            }
            if (!nextItem.isCompletelyLoaded()) {
                return false;
            }

        }
        currentItem = nextItem;
        if (appContext.getSharedStore().isResumeSlideshow()) {
            getRoot().getModel().getVolatileStore().putInt(lastWidgetIndexKey,
                    itemIterator.getCurrentIndex());
        }
        return true;
    }

    /**
     * Last scale received from the parent, reapplied to each newly created item.
     */
    float rootScaleX = 1;
    float rootScaleY = 1;

    @Override
    public void updateScale(float sx, float sy) {
        this.rootScaleX = sx;
        this.rootScaleY = sy;
        if (currentWidget instanceof IScalable) {
            ((IScalable) currentWidget).updateScale(sx, sy);
        }
    }

    /**
     * Builds the next widget at alpha 0, queues the old one for destruction and hands both to the
     * item transition; its end listener continues in onTransitionEnd.
     */
    protected void playNextItem() {
        if (!isStarted() || getPresenterView() == null || 
            presenterState.isSuspended()) {
            if (isLogTrace())
                logTrace("playNextItem: slideshow is not running, skip");
            return;
        }

        boolean isLogDebug = isLogDebug();

        if (!assignNextItem()) {
            if (isLogDebug)
                logDebug("playNextItem: no next item to play");
            // Even without a new item, an attached external sync is told this model is ready, and
            // a retry follows in 500 ms.
            if (itemTransition.getExternalSync()!=null && StringUtils.isNotBlank(getModelId())){
                itemTransition.getExternalSync().onTransitionReady(getModelId());
            }
            scheduleNextItemIn(500);
            return;
        }

        if (isLogDebug())
            logDebug("playNextItem: creating next presenter");

        IWidget<?> oldWidget = currentWidget;
        createCurrentWidget(currentItem);
        IView itemView = currentWidget.getView();
        itemView.setAlpha(0.0f);
        if (isLogDebug())
            logDebug("playNextItem: starting transition");

        // At most one old widget waits for destruction; an older one still queued is destroyed
        // now.
        if (pendingDestroy != null && pendingDestroy != oldWidget) {
            destroyWidget(pendingDestroy);
        }
        pendingDestroy = oldWidget;
        
        transitionStarted = true;
        itemTransition.invoke(getPresenterView(), transitionEndListener,
            getTransitionConfiguration(itemTransition,oldWidget,currentWidget), oldWidget, currentWidget);
    }

    protected ITransitionConfiguration getTransitionConfiguration(IPresenterTransition transition, IWidget<?> fromWidget, IWidget<?> toWidget) {
        // Subclasses may override this to choose a configuration per pair of widgets; the default
        // passes 800 to the transition.
        return transition.createDefaultConfiguration(800);
    }

    protected ITransitionEndListener transitionEndListener =
        new ITransitionEndListener() {
            public void onTransitionEnd(IModelPresenter<?> fromPresenter,
                IModelPresenter<?> toPresenter, long transitionDuration, boolean toWasStarted) {
                SlideshowWidgetBase.this.onTransitionEnd(fromPresenter,
                    toPresenter, transitionDuration, toWasStarted);
            }
        };

    IWidgetContainer parent;

    /**
     * The transition duration counts as time the new item has already played, so its scheduled
     * display time includes the transition.
     */
    protected void onTransitionEnd(
        IModelPresenter<?> fromPresenter,
        IModelPresenter<?> toPresenter, long transitionDuration, boolean toWasStarted) {
        transitionStarted = false;
    	if (pendingSuspendedListener == null) {
            if (fromPresenter != null) {
                if (isLogTrace())
                    logTrace("onAnimationEnd - hide old view");
                destroyWidget(fromPresenter);
            }
            if (isStarted()) {
                if (isLogDebug())
                    logDebug("onAnimationEnd - starting next presenter");
                // The transition may already have started the new widget; otherwise it is started
                // here.
                if (!toWasStarted)
                    toPresenter.start();
                scheduleNextItem(transitionDuration);
            } else {
                logError("onTransitionEnd: slideshow is not started!");
            }
        } else { // a suspend was requested while the transition was running
            logTrace("onTransitionEnd: slideshow is suspending");
            // Completes the request deferred by prepareTransitionFrom; the old widget is not
            // destroyed on this path and stays in pendingDestroy.
            suspend();
        }
    }

    @Override
    public RootWidget getRoot() {
        // Null until setParent has run.
        return parent != null ? parent.getRoot() : null;
    }

    @Override
    public void setParent(IWidgetContainer parent) {
        this.parent = parent;
        // Re-parents the current item so it reaches the same root through this slideshow.
        if (this.currentWidget instanceof IWidgetChild)
            ((IWidgetChild) currentWidget).setParent(this);
    }

    @Override
    public void prepareTransitionTo(
        final com.evbetia.player.ui.transition.ITransitionable.OnPrepareListener preparedListener,
        TransitionType transitionType) {
        // Prepares the current item with COVER whatever type was requested, and reports this
        // slideshow, not the item, as prepared.
        if (currentWidget != null) {
            currentWidget.prepareTransitionTo(new ITransitionable.OnPrepareListener() {
                @Override
                public void onPrepared(ITransitionable presenter) {
                    preparedListener.onPrepared(SlideshowWidgetBase.this);
                }
            }, TransitionType.COVER);
        } else {
            super.prepareTransitionTo(preparedListener, transitionType);
        }
    }

    /**
     * Set by prepareTransitionFrom and cleared once suspend reports completion.
     */
    OnSuspendListener pendingSuspendedListener;
    TransitionType pendingTransitionType;
    
    @Override
    public void prepareTransitionFrom(final OnSuspendListener suspendedListener,
        TransitionType transitionType) {
        this.pendingSuspendedListener =suspendedListener;
        this.pendingTransitionType = transitionType;
        // Marking suspended stops scheduleNextItemIn and playNextItem from advancing; with an item
        // transition running, the suspend finishes in onTransitionEnd.
        presenterState.setSuspended(true);
        if (!transitionStarted)
            suspend();
        
    }

    /**
     * Needs pendingSuspendedListener set; that listener hears about this slideshow once the
     * current item has suspended, or at once when there is none.
     */
    private void suspend() {
        if (currentWidget!=null) {
            // current presenter may not be playing any animation -
            // but will call us thru callback to complete suspend
            currentWidget.prepareTransitionFrom(
                new OnSuspendListener(){
                    @Override
                    public void onSuspended(ITransitionable presenter) {
                        pendingSuspendedListener.onSuspended(SlideshowWidgetBase.this);
                        pendingSuspendedListener =null;
                        pendingTransitionType = null;
                    }
                }, pendingTransitionType);
        }else{ 
            pendingSuspendedListener.onSuspended(this);
            pendingSuspendedListener =null;
            pendingTransitionType = null;
        }
    }
    
    @Override
    public void beforeTransitionTo(TransitionType transitionType) {
        if (currentWidget!=null) {
            currentWidget.beforeTransitionTo(transitionType);
        }
    }

    @Override
    public void beforeTransitionFrom(TransitionType transitionType) {
        if (currentWidget!=null) {
            currentWidget.beforeTransitionFrom(transitionType);
        }
    }

    /**
     * Both checks defer to the current item's own answer.
     */
    @Override
    public boolean canTransitTo(TransitionType transitionType) {
        if (currentWidget!=null) {
            return currentWidget.canTransitTo(transitionType);
        }
        return true;//empty slideshow
    }
    @Override
    public boolean canTransitFrom(TransitionType transitionType) {
        if (currentWidget!=null) {
            return currentWidget.canTransitFrom(transitionType);
        }
        return true;//empty slideshow
    }
   
    
    /*
     * ITransitionMasterSlave implementation 
     */
    @Override
    public String getMasterId() {
        return getModel().getMasterId();
    }
    @Override
    public String getModelId() {
        return getModel().getModelId();
    }
    /**
     * A non-blank master id makes this a slave, which never posts its own switches.
     */
    @Override
    public boolean isSlave() {
        return StringUtils.isNotBlank(getMasterId());
    }
    @Override
    public void update(com.evbetia.player.model.ModelUpdateInfo<? extends Model> updateInfo) {
        super.update(updateInfo);
        // Registration with the root repeats on every update while a master id is set and the
        // parent is the root.
        if (parent instanceof RootWidget && StringUtils.isNotBlank(getMasterId())){
            ((RootWidget)parent).registerAsSlave(this);
        }
    }
    @Override
    public void onExternalReady() {
        itemTransition.onExternalReady();
    }
    @Override
    public void startTransition(ITransitionMasterSlaveSync sync) {
        // The sync is attached under this model's id; a slave advances at once, while a master
        // keeps its own schedule.
        itemTransition.setExternalSync(sync, getModelId());
        if(isSlave()){
            nextPlayInvoker.run();
        }
    }
    
    @Override
    public IPresenterTransition getTransition() {
        return itemTransition;
    }
    
    /**
     * Previous widget, kept until its outgoing transition ends or a later switch destroys it.
     */
    IModelPresenter<?> pendingDestroy;
    
}

/*
 * The top of the widget tree. It is its own root, it scales the model's design size to fit the
 * pixel container it sits in, and it maps widget coordinates to screen pixels. setSize and
 * updateLayout feed setScale, which fills screenRect through getContainerRect; the offset and
 * scale getters and setOverlayLayout read that stored result. Play reports are turned into
 * percentages of the root size and passed to the parent presenter. A registry of transition
 * slaves, keyed by master id, lets onMasterSync start one shared transition for a master and all
 * its slaves.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.item.CompositeItemPresenter;
import com.evbetia.player.ui.transition.ITransitionMasterSlave;
import com.evbetia.player.ui.transition.ITransitionMasterSlaveSync;
import com.evbetia.player.ui.transition.TransitionMasterSlaveSync;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.base.ContainerWidget;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class RootWidget extends ContainerWidget<RootWidgetModel> implements ISizeable {
    /**
     * The last positive pixel size passed to setSize; it stays 0 until one arrives.
     */
    int containerWidth = 0;
    int containerHeight = 0;

    IContainerView parentView;
    IContainerView overlayView;
    IAppContext appContext;
    /**
     * Guarded by this instance: registerAsSlave and onMasterSync only touch it while holding that
     * lock.
     */
    HashMap<String, ArrayList<ITransitionMasterSlave>> masterToSlaves =
            new HashMap<String, ArrayList<ITransitionMasterSlave>>();

    /**
     * Output of getContainerRect. The offsets are letterbox margins in pixels, the translate
     * values become the view position, and scale is applied per axis. The defaults mean no scaling
     * and no shift.
     */
    static class ScreenRect {
        public float rootOffsetLeft = 0;
        public float rootOffsetTop = 0;
        public float rootTranslateLeft = 0;
        public float rootTranslateTop = 0;
        public float scaleX = 1;
        public float scaleY = 1;
    }

    ScreenRect screenRect = new ScreenRect();

    public RootWidget(CompositeItemPresenter presenter, IContainerView parentView, IContainerView overlayView) {
        // The root refers to itself, so descendants that ask for the root reach this instance.
        setRoot(this);

        this.parentPresenter = presenter;
        this.parentView = parentView;
        this.overlayView = overlayView;
        appContext = AppContext.getInstance();
    }

    @Override
    public void destroy() {
        logDebug("root destroy");
        super.destroy();

        parentPresenter = null;
        parentView = null;
        overlayView = null;
    }

    @Override
    public void stop() {
        logDebug("root stop");
        super.stop();
    }


    @Override
    public void setSize(int width, int height) {
        // Repeated or non-positive sizes are ignored. Without a model or view the size is only
        // stored, and it is applied on a later updateLayout.
        if ((containerWidth != width || containerHeight != height) && width > 0 && height > 0) {
            containerWidth = width;
            containerHeight = height;

            if (getModel() != null && getPresenterView() != null) {
                setScale(true);
            }
        }
    }


    public long measureCount = 0L;
    public long layoutCount = 0L;
    public long reqLayoutCount = 0L;

    CompositeItemPresenter parentPresenter;
    protected CompositeItemPresenter getParentPresenter() {
        return parentPresenter;
    }


    /**
     * Example: with a root model width of 1920, a media width of 960 gives 960 * 100 / 1920 = 50.
     * A root dimension of 0 reports 0 instead of dividing.
     */
    public void reportPlay(String mediaKey, float width, float height, long duration, int startCount) {
        if (parentPresenter != null && getModel() != null) {
            //Normalize media width and height
            int normalizedWidth = getModel().getWidth() != 0 ? (int) (width * 100 / getModel().getWidth()) : 0;
            int normalizedHeight = getModel().getHeight() != 0 ? (int) (height * 100 / getModel().getHeight()) : 0;
            parentPresenter.reportPlay(mediaKey, normalizedWidth, normalizedHeight, duration, startCount);
        }
    }

    public boolean isPlayReportEnabled() {
        // Returns false when there is no parent presenter, for example after destroy.
        return parentPresenter != null ? parentPresenter.isPlayReportEnabled() : false;
    }

    public IContainerView getOverlay() {
        return overlayView;
    }

    @Override
    public boolean updateLayout(boolean scaleChanged) {
        // The scale is recomputed before the base layout pass runs.
        setScale(scaleChanged);
        return super.updateLayout(scaleChanged);
    }

    public float getRootOffsetLeft() {
        return screenRect.rootOffsetLeft;
    }

    public float getRootOffsetTop() {
        return screenRect.rootOffsetTop;
    }

    public float getRootScaleX() {
        return screenRect.scaleX;
    }

    public float getRootScaleY() {
        return screenRect.scaleY;
    }

    /**
     * force skips the equality check. Example: a 1920x1080 container with a 1920x1080 model and no
     * force changes nothing.
     */
    private void setScale(boolean force) {
        IContainerView view = getPresenterView();
        if (getModel() == null || view == null) return;

        RootWidgetModel model = getModel();
        if (containerWidth != model.width || containerHeight != model.height || force) {
            getContainerRect(containerWidth, containerHeight, model.width, model.height, model.keepAspectRatio,
                    screenRect);

            view.setScale(screenRect.scaleX, screenRect.scaleY);
            view.setPosition(screenRect.rootTranslateLeft, screenRect.rootTranslateTop);
            updateScale(screenRect.scaleX, screenRect.scaleY);
        }
    }

    /**
     * Each axis scale is container size divided by model size. Example with aspect ratio kept: a
     * 1920x1200 container and a 1920x1080 model give scaleX 1 and scaleY 1.111. 1920 * 1.111 is
     * not less than 1920, so the X branch runs: scaleY becomes 1 and translateTop and
     * rootOffsetTop are both (1200 - 1080) / 2 = 60, a 60 pixel band above and below.
     */
    private static void getContainerRect(int containerWidth, int containerHeight,
                                         float modelWidth, float modelHeight, boolean keepAspectRatio,
                                         ScreenRect screenRectOut) {
        float scaleX = containerWidth / modelWidth;
        float scaleY = containerHeight / modelHeight;

        //Calculate correct scale
        float translateLeft = 0;
        float translateTop = 0;
        if (keepAspectRatio) {
            // The 0.001 tolerance keeps float rounding from choosing this branch when the scaled
            // width equals the container width. Example: a 2000x1080 container with a 1920x1080
            // model gives scaleX 1 and an offset and translateLeft of 40.
            if (modelWidth * scaleY < containerWidth - 0.001) { //Stretch by Y
                scaleX = scaleY; //KeepAR
                translateLeft = (containerWidth - modelWidth) / 2;
                translateTop = modelHeight * scaleX / 2 - modelHeight / 2; //Shift top to center because of scaling
                screenRectOut.rootOffsetLeft = (containerWidth - modelWidth * scaleX) / 2;
                screenRectOut.rootOffsetTop = 0;
            } else {  //Stretch by X
                scaleY = scaleX; //KeepAR
                translateTop = (containerHeight - modelHeight) / 2;
                translateLeft = modelWidth * scaleY / 2 - modelWidth / 2; //Shift left to center because of scaling
                screenRectOut.rootOffsetLeft = 0;
                screenRectOut.rootOffsetTop = (containerHeight - modelHeight * scaleY) / 2;
            }
        } else {
            // Without the aspect ratio each axis is stretched on its own, so the content fills the
            // container and both offsets are 0.
            translateLeft = modelWidth * scaleX / 2 - modelWidth / 2; //Shift left to center because of scaling
            translateTop = modelHeight * scaleY / 2 - modelHeight / 2; //Shift top to center because of scaling
            screenRectOut.rootOffsetLeft = 0;
            screenRectOut.rootOffsetTop = 0;
        }

        screenRectOut.rootTranslateLeft = translateLeft;
        screenRectOut.rootTranslateTop = translateTop;
        screenRectOut.scaleX = scaleX;
        screenRectOut.scaleY = scaleY;
    }


    /**
     * Left empty because the root view's position is set by setScale through setPosition.
     */
    @Override
    protected void updatePosition() {
    }

    @Override
    protected void initViewLayout(IContainerView view) {
        // The view is sized in model units; scaling to pixels is applied separately by setScale.
        view.setDimensions(getModel().width, getModel().height);
    }


    /**
     * Filled on the first call to getFullScreenPixelRect(IWidget) and reused after that.
     */
    ScreenRect screenSizeRect;

    /**
     * This uses the parent presenter's full-screen pixel rect rather than the current container
     * size, so it needs a parent presenter and a model. It returns a new ScreenRect and leaves
     * screenRect untouched.
     */
    public ScreenRect getFullScreenPixelRect() {
        Rect rect = this.getParentPresenter().getFullScreenPixelRect();
        RootWidgetModel model = this.getModel();

        ScreenRect screenRect = new ScreenRect();
        getContainerRect(rect.width(), rect.height(), model.width, model.height, model.keepAspectRatio,
                screenRect);

        return screenRect;
    }


    /**
     * Example: offset left 40, scaleX 1 and a widget with left 100 and width 200 give left 140 and
     * right 340. The widget's own model.left and model.top are used as they are.
     */
    public Rect getFullScreenPixelRect(IWidget<?> widget) {
        if (screenSizeRect == null) {
            screenSizeRect = this.getFullScreenPixelRect();
        }

        WidgetModel<?> model = widget.getModel();

        //Calculate left top pixel coordinates for root
        float left = screenSizeRect.rootOffsetLeft + model.left * screenSizeRect.scaleX;
        float top = screenSizeRect.rootOffsetTop + model.top * screenSizeRect.scaleY;

        return new Rect(Math.round(left),
                Math.round(top),
                Math.round(left + model.width * screenSizeRect.scaleX),
                Math.round(top + model.height * screenSizeRect.scaleY));
    }


    public synchronized void registerAsSlave(ITransitionMasterSlave slave) {
        // A null slave or a blank master id is ignored. The list accepts the same slave more than
        // once.
        if (slave == null || StringUtils.isBlank(slave.getMasterId())) return;
        if (!masterToSlaves.containsKey(slave.getMasterId())) {
            masterToSlaves.put(slave.getMasterId(), new ArrayList<ITransitionMasterSlave>());
        }

        ArrayList<ITransitionMasterSlave> slaves = masterToSlaves.get(slave.getMasterId());
        slaves.add(slave);
    }

    public void onMasterSync(ITransitionMasterSlave master) {
        String id = master.getModelId();
        ArrayList<ITransitionMasterSlave> slaves;
        // The slave list is copied under the instance lock, so starting the transitions happens
        // outside it and later registrations do not affect this run.
        synchronized (this) {
            if (StringUtils.isBlank(id) || !masterToSlaves.containsKey(id)) return;
            slaves = new ArrayList<ITransitionMasterSlave>(masterToSlaves.get(id));
        }

        // Locking on the interned id string makes syncs for the same master id run one at a time.
        // The master starts first, then each slave, all sharing one sync object.
        synchronized (id.intern()) {
            ITransitionMasterSlaveSync sync = new TransitionMasterSlaveSync(master, slaves);

            master.startTransition(sync);
            for (ITransitionMasterSlave slave : slaves) {
                slave.startTransition(sync);
            }
        }
    }

    /**
     * Places an overlay view in screen pixels. Its size is the model size times the root scale,
     * and its position is the letterbox offset plus the root-local origin times the scale.
     * Example: offset 40, scaleX 1 and local x 100 give x 140.
     */
    public void setOverlayLayout(IView view, WidgetModel<?> model) {
        float offsetLeft = this.getRootOffsetLeft();
        float offsetTop = this.getRootOffsetTop();
        float scaleX = this.getRootScaleX();
        float scaleY = this.getRootScaleY();

        view.setDimensions(model.width * scaleX, model.height * scaleY);

        PointF p = model.localToRoot(new PointF(0, 0));
        view.setPosition(offsetLeft + p.x * scaleX, offsetTop + p.y * scaleY);
    }

}

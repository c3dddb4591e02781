/*
 * Base for widgets that show a model in a platform container view. It sizes and positions that
 * view from the model's width, height, left and top, sets child clipping, and redraws the
 * background only when the model's fill or frame stroke has changed. Subclasses override the hooks
 * for margins, position, clipping and the presenter view, and createView forces a layout pass once
 * the view exists.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ModelPresenterBase;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.IWidget;

import org.apache.commons.lang.ObjectUtils;

public abstract class WidgetBase<Model extends WidgetModel<Model>> extends
    ModelPresenterBase<Model> implements IWidget<Model> {

    @Override
    public IView createView(IView contextView, Model model) {
        IView view = super.createView(contextView, model);
        updateLayout(true);
        return view;
    }

    private boolean layoutInitialized = false;

    /**
     * Returns true only when a layout pass ran; unforced calls run one only while
     * layoutInitialized is false, and a missing presenter view clears the flag so a later call
     * retries.
     */
    public boolean updateLayout(boolean forced) {
        if (layoutInitialized && !forced) {
            return false;
        }

        IContainerView presenterView = getPresenterView();
        if (presenterView != null) {
            initViewLayout(presenterView);
            updatePosition();
            layoutInitialized = true;
            presenterView.setClipChildren(isClipChildren());
            return true;
        } else {
            layoutInitialized = false;
            return false;
        }
    }

    protected void updatePosition() {
        getPresenterView().setPosition(getModel().getLeft(), getModel().getTop());
    }

    protected void initViewLayout(IContainerView presenterView) {
        Model model = getModel();
        presenterView.setDimensions(model.width, model.height);
        initMargins(presenterView);
    }

    protected void initMargins(IContainerView presenterView) {
        presenterView.setUnresctrictedMargins();
    }

    /**
     * Last applied fill and stroke, compared with the model on each update to skip redundant
     * redraws.
     */
    IFillData backgroundFill;

    IStrokeData frameStroke;

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends Model> updateInfo) {
        if (!updateInfo.hasUpdate()) {
            return;
        }
        Model model = getModel();
        // ObjectUtils.equals treats two nulls as equal, so a model with neither fill nor stroke
        // causes no redraw on its first update.
        if (!ObjectUtils.equals(model.backgroundFill, backgroundFill) ||
            !ObjectUtils.equals(model.frameStroke, frameStroke)) {
            backgroundFill = model.backgroundFill;
            frameStroke = model.frameStroke;
            updateBackground();
        }
    }

    protected void updateBackground() {
        getPresenterView().setBackground(backgroundFill, frameStroke);
    }

    protected IContainerView createPresenterView(IView contextView) {
        return Platform.UI.createContainerView(contextView);
    }

    protected void addViewWithMargins(IView view) {
        getPresenterView().addView(view);
    }

    boolean isClipChildren = false;

    protected boolean isClipChildren() {
        return isClipChildren;
    }

    protected void setClipChildren(boolean isClipChildren) {
        this.isClipChildren = isClipChildren;
    }
    protected static int getColorValue(int color, float alpha) {
        // Puts alpha in the top byte: alpha 0.5 gives (int) 127.5 = 127, shifted left 24 and ORed
        // into the color, whose own top byte is left as is.
        return color | ((int) (255f * alpha)) << 24;
    }
    
}

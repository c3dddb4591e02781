/*
 * Adapts a JavaFX Region to the region view interface. Integer colors, an optional corner radius,
 * and fill and stroke data are each turned into a Region background or border by the shared
 * graphics factory.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.platform.impl.ui.view.graphics.JfxGraphicsFactory;
import com.evbetia.player.ui.view.IRegionView;

import javafx.scene.layout.Region;

public class RegionViewBridge extends ViewBridge implements IRegionView
{
    /**
     * Holds the same object that is passed to super, but typed as Region so that setBackground and
     * setBorder can be called without a cast.
     */
    protected final Region region;

    public RegionViewBridge(Region view) {
        super(view);
        region = view;
    }

    @Override
    public void setBackgroundColor(int intColor) {
        region.setBackground(JfxGraphicsFactory.INSTANCE.createSolidBackground(intColor));
    }

    @Override
    public void setRoundedBackgroundColor(int intColor, int cornenrRadius) {
        region.setBackground(JfxGraphicsFactory.INSTANCE.createSolidBackground(intColor, cornenrRadius));
    }

    @Override
    public Object getBackground() {
        return null;
    }

    @Override
    public void setBackground(Object background) {
        ;
    }

    @Override
    public void setBackground(IFillData fill, IStrokeData frame) {
        // A null fill or a null frame leaves the current background or border unchanged, so either
        // one can be updated on its own.
        if (fill != null) region.setBackground(JfxGraphicsFactory.INSTANCE.createBackground(fill));
        if (frame != null) region.setBorder(JfxGraphicsFactory.INSTANCE.createBorder(frame));
    }
}

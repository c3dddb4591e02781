/*
 * Base for widget models: layout, timing and styling fields marked @Expose for Gson, plus
 * unexposed links to the root and parent widgets. Geometry is kept as floats and rounded to ints
 * by the int* helpers. getWidgetId derives and caches an id from geometry and class name when none
 * was assigned, and localToRoot climbs the parent chain to convert coordinates.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.model.graphics.SolidFillData;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.ui.graphics.PointF;

import java.io.File;

public abstract class WidgetModel<Model extends WidgetModel<? extends Model>> extends ModelElement<Model> implements Cloneable {

    @Expose public String objectType;
    @Expose public int duration;

    @Expose public IFillData backgroundFill;
    @Expose public IStrokeData frameStroke;

    @Expose public float top;
    @Expose public float left;
    @Expose public float width;
    @Expose public float height;

    @Expose public float timelineDuration;

    @Expose public Boolean excluded = false;
    @Expose public Boolean keepAspectRatio = true;

    /**
     * -1 means no id assigned; getWidgetId then computes one and stores it here.
     */
    @Expose public int widgetId = -1;

    @Expose public String modelId;

    @Expose public String masterId;

    @Expose public String renderId;

    private RootWidgetModel root;
    private WidgetModel<?> parent;

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String val) { objectType = val;}

    public int getDuration() {
        return duration;
    }

    public void setDuration(int networkDuration) {
        this.duration = networkDuration;
    }

    public IFillData getBackgroundFill() {
        return backgroundFill;
    }

    public void setBackgroundFill(IFillData backgroundFill) {
        this.backgroundFill = backgroundFill;
    }

    public IStrokeData getFrameStroke() {
        return frameStroke;
    }

    public void setFrameStroke(IStrokeData frameStroke) {
        this.frameStroke = frameStroke;
    }

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getTimelineDuration() {
        return timelineDuration;
    }

    public void setTimelineDuration(float val) {
        timelineDuration = val;
    }

    /**
     * Replaces any existing fill, whatever its type, with a solid one.
     */
    public void setSolidBackgroundColor(int color) {
        backgroundFill = new SolidFillData(color);
    }

    public int intWidth() {
        return Math.round(width);
    }

    public int intHeight() {
        return Math.round(height);
    }

    public int intTop() {
        return Math.round(top);
    }

    public int intLeft() {
        return Math.round(left);
    }

    /**
     * Once computed, the id is cached, so later moves or resizes do not change it. Height is not
     * part of the hash.
     */
    public int getWidgetId() {
        if (widgetId == -1) {
            // XOR of rounded left, top and width with the class simple-name hash. For left 10, top
            // 20, width 100, the partial value is 10^20=30, then 30^100=122, before the name hash.
            // Math.max guards 0 and the negative result of Math.abs(Integer.MIN_VALUE).
            widgetId = Math.max(1, Math.abs(intLeft() ^ intTop() ^ intWidth() ^ getClass().getSimpleName().hashCode()));
            if (this instanceof IMediaFile) {
                // For media widgets, the file name is also mixed in so that same-sized media
                // widgets at the same spot differ.
                File media = ((IMediaFile)this).getMedia();
                if (media != null)
                    widgetId = widgetId ^ media.getName().hashCode();
            }
        }
        return widgetId;
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    public RootWidgetModel getRoot() {
        return root;
    }

    public void setRoot(RootWidgetModel root) {
        this.root = root;
    }

    public WidgetModel<?> getParent() {
        return parent;
    }

    public void setParent(WidgetModel<?> parent) {
        this.parent = parent;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getRenderId() {
        return renderId;
    }

    /**
     * Mutates and returns the given point, adding each ancestor's offset up to but excluding the
     * root. Example: a child at (5,5) inside a parent at (10,20) whose parent is the root turns
     * (1,1) into (6,6), then (16,26). The root itself adds nothing.
     */
    public PointF localToRoot(PointF position) {
        if (root != this) {
            position.x += left;
            position.y += top;
            if (parent != null)
                position = parent.localToRoot(position);
        }
        return position;
    }
}

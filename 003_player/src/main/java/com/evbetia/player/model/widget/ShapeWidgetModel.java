/*
 * Widget model for a drawn shape. The shape kind arrives as a string in the serialized shapeData
 * and is mapped to a ShapeId constant by exact name. That lookup runs when the shape is first
 * asked for, and only a successful result is kept for later calls.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.widget.base.WidgetModel;

public class ShapeWidgetModel extends WidgetModel<ShapeWidgetModel> {

    static public class ShapeData extends ModelData {
        @Expose
        public String data;
        @Expose
        public String shapeType;
        @Expose
        public String shapeId;
    }

    static public enum ShapeId {
        box,
        square,
        triangleUp,
        triangleDown,
        triangleLeft,
        triangleRight,
        oval,
        circle,
        line,
        lineLeft,
        lineTop,
        lineBottom,
        rightArrow,
        leftArrow,
        downArrow,
        upArrow,
        circarrowleftdown,
        circarrowrightdown
    }

    @Expose
    private ShapeData shapeData;

    public ShapeData getShapeData() {
        return shapeData;
    }

    public void setShapeData(ShapeData shapeData) {
        this.shapeData = shapeData;
    }

    ShapeId shapeId = null;

    /**
     * valueOf matches case-sensitively: "Box" throws, which is caught and logged, and the method
     * returns null. A null result is not cached, so each call tries again and logs again.
     */
    public ShapeId getShapeId() {
        if (shapeId == null) {
            try {
                shapeId = shapeData != null && shapeData.shapeId != null ? ShapeId.valueOf(shapeData.shapeId) : null;
            } catch (Exception e) {
                logError("Unknown shape " + (shapeData != null ? shapeData.shapeId : "null.null") + ", please update player");
            }
            if (shapeId == null)
                logError("no shapeId, wont display");
        }

        return shapeId;
    }
}

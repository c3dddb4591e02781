/*
 * Base for widget models that provide a TextFormatData describing their text styling.
 */
package com.evbetia.player.model.widget.base;

public abstract class TextFormatWidgetModel<Model extends TextFormatWidgetModel<Model>> extends WidgetModel<Model> {
	
	public abstract TextFormatData getTextFormat();

}

/*
 * Text widget variant whose displayed text comes from render data: setRenderData stores a String
 * that getText returns, with null shown as an empty string, while the configured text field is
 * returned by getPattern.
 */
package com.evbetia.player.model.widget.base.render;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.model.widget.base.IRenderTargetModel;
import com.evbetia.player.model.widget.base.SocialMessageFormat;

public class TextRenderWidgetModel extends TextWidgetModel implements IRenderTargetModel {

	String renderText;

	@Expose
	SocialMessageFormat messageFormat;
	
	public TextRenderWidgetModel() {
		disablePaddding = true;
		enableLineAdjustment = false;
	}
	
	public void setRenderData(Object data, String displayLabel, String cachePrefix, String id) {
		renderText = (String)data;
	}
	
	/**
	 * Leaves formattedText unchanged when the format is missing or empty or the text is null or
	 * empty; otherwise it needs the root screen to reach the font manager.
	 */
	protected void applyTextFormat() {
		if(messageFormat != null && !messageFormat.isEmpty() && formattedText != null && formattedText.length() > 0) {
			formattedText = messageFormat.apply(formattedText, textFormat, getRoot().getScreen().getFontManager());
		}
	}

	public String getPattern() {
		return text;
	}
	
	@Override
	public String getText() {
		return renderText != null? renderText: "";
	}
}

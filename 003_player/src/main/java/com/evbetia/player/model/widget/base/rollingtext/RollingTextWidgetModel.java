/*
 * Base for rolling text widgets: it turns a list of text entries into one formatted character
 * sequence through rollingTextFormat, and subclasses read the result with getFormattedContent.
 */
package com.evbetia.player.model.widget.base.rollingtext;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.text.FormattedText;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.WidgetModel;

import java.util.List;

public abstract class RollingTextWidgetModel<Model extends RollingTextWidgetModel<Model>> extends WidgetModel<Model> {

	@Expose
	public RollingTextFormatData rollingTextFormat;

	CharSequence formattedContent = "";
	
	protected void prepareContent(List<TextEntryData> entries) {
		
		// A null or empty list yields a single space; otherwise rollingTextFormat must be set and
		// the root screen must be reachable.
		if(entries != null && !entries.isEmpty()) {

			FormattedText contentBuilder = FormattedText.FACTORY.create();
			rollingTextFormat.appendFormatted(
				entries, 
				contentBuilder, 
				true, 
				getRoot().getScreen().getFontManager(),
				getEntryTextFormatter()
			);
			
			formattedContent = contentBuilder;
		} else {
			formattedContent = " ";
		}
	}

	public CharSequence getFormattedContent() {
		return formattedContent;
	}

	/**
	 * Subclasses may override this to supply a per-entry text formatter; the default null is
	 * passed through unchanged.
	 */
	protected TextFormatData.IContentFormatter getEntryTextFormatter() {
		return null;
	}
}

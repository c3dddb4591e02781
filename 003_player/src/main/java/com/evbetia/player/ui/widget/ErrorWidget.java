/*
 * Shows an error view whose message comes from the model's text, the constructor argument or a
 * fixed fallback. updateErrorView is overridden as empty, so only updateItemView creates the view,
 * and it does so only when the raw source reports no error.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.ui.widget.base.WidgetBase;

public class ErrorWidget extends WidgetBase {
	String errorMessage = null;
	
	public ErrorWidget() {
	}
	
	public ErrorWidget(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	@Override
	protected void updateErrorView() {
	}
	
	@Override
	protected void updateItemView(ModelUpdateInfo newData) {
		super.updateItemView(newData);

		String errorMessage = this.errorMessage;
		// Example: a TextWidgetModel source with null text sets the message to null, so the result
		// is "Unknown error", not the constructor message.
		if (!newData.getRawSource().hasError()) {
			if (newData.getRawSource() instanceof TextWidgetModel) {
				errorMessage = ((TextWidgetModel)newData.getRawSource()).getText();
			}
			
			if (errorMessage == null) {
				errorMessage = "Unknown error";
			}
			
			createErrorView(errorMessage);
		}
	}
}

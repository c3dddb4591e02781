/*
 * Renders the model's formatted text in a single text view that is created on the first update and
 * reused afterwards, while format, padding and line-adjustment settings are reapplied from the
 * model on every update.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.widget.base.WidgetBase;

/**
 * Widget for rendering text from a {@link TextWidgetModel} 
 */
public class TextWidget extends WidgetBase<TextWidgetModel> {
	private ITextView textView;
  
	@Override
	protected void updateItemView(ModelUpdateInfo<? extends TextWidgetModel> update) {
        super.updateItemView(update);
        TextWidgetModel model = getModel();
        boolean paddding = model.isDisablePaddding();
        boolean hasTextFlow = model.hasTextFlow();

		if(textView == null) {
			// The padding flag is passed to the factory only when the view is created, so later
			// changes reach the view only through the paddingDisabled argument below.
			textView = Platform.UI.createWidgetTextView(getPresenterView(), paddding);
            this.addViewWithMargins(textView);
		}

        textView.setSingleLine(false);
        TextFormatData format = model.getTextFormat();
        // Text flow turns padding and line adjustment off; for example, padding enabled together
        // with text flow still gives paddingDisabled true and line adjustment false.
        boolean paddingDisabled = paddding || hasTextFlow;
		textView.setTextFormat(model.getRoot().getScreen().getFontManager(), format, model.getRoot().isFontSupportEnabled(), paddingDisabled, model.isEnableLineAdjustment() && !hasTextFlow);
		textView.setContent(getModel().getFormattedText());
	}

    protected boolean enableLineAdjustment() {
        return true;
    }

    public ITextView getTextView() {
    	return this.textView;
    }
}

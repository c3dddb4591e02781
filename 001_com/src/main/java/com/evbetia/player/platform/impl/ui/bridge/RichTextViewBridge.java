package com.evbetia.player.platform.impl.ui.bridge;

import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.platform.impl.text.FormattedTextImpl;
import com.evbetia.player.ui.view.ITextView;

public class RichTextViewBridge extends TextViewBridge implements ITextView {

    @Override
    public void setContent(CharSequence content) {
        // The format carried by the formatted text is applied before the base sets the content.
        // Any other CharSequence, or a formatted text that got no font manager with its format,
        // keeps the current format.
        if(content instanceof FormattedTextImpl && ((FormattedTextImpl)content).testDebugFontMan != null) {
            TextFormatData format = ((FormattedTextImpl)content).testDebugFormat;
            setTextFormat(((FormattedTextImpl)content).testDebugFontMan,format,true,true, true);
        }

        super.setContent(content);
    }
}

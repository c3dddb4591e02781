/*
 * Text view contract: content, colour, size, padding, alignment, line spacing and single-line
 * mode, or a whole format applied through a font manager with single-line, vertical and justify
 * flags.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.font.FontManager;

public interface ITextView extends IView {

	public enum TextAlignment {
		LEFT,
		CENTER,
		RIGHT,
		JUSTIFY
	}

	void setContent(CharSequence content);
	void setSingleLine(boolean singleLine);
	void setPadding(float left, float top, float right, float bottom);
	void setTextColor(int color);
	void setTextSize(float textSize);
	void setTextAlign(TextAlignment textAlignment);
	void setTextFormat(FontManager fontManager, TextFormatData formatData, boolean singleLine, boolean vertical, boolean justify);
	void setLineSpacing(float spacing);

}

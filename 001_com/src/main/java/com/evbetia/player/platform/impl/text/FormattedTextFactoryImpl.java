package com.evbetia.player.platform.impl.text;

import com.evbetia.player.model.text.FormattedString;
import com.evbetia.player.model.text.FormattedText;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * FormattedText factory of the JavaFX platform, building FormattedTextImpl objects.
 */
public class FormattedTextFactoryImpl implements FormattedText.TextFactory {

	@Override
	public FormattedString createString(CharSequence string) {
		return new FormattedTextImpl.FormattedStringImpl(string);
	}

	@Override
	public FormattedText create() {
		return new FormattedTextImpl();
	}

	@Override
	public FormattedText create(CharSequence string) {
		return new FormattedTextImpl(string);
	}

	/**
	 * Line breaks (br) and paragraph or block ends become newlines, other tags are dropped,
	 * whitespace runs become one space and entities are decoded.
	 */
	@Override
	public String htmlToText(String source) {
		if (source == null) {
			return null;
		}
		String text = source.replaceAll("[ \\t\\r\\n\\f]+", " ");
		text = text.replaceAll("(?i)\\s*<br\\s*/?>\\s*", "\n");
		text = text.replaceAll("(?i)\\s*</(p|div|h[1-6])>\\s*", "\n");
		text = text.replaceAll("<[^>]*>", "");
		return StringEscapeUtils.unescapeHtml(text);
	}
}

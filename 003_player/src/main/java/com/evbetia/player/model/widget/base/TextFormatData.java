package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.text.FormattedText;
import com.evbetia.player.model.widget.base.font.FontManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Text format of a widget. Null fields mean "not set", and a textColor of -1 also means not set.
 * Bold, italic and RTL are parsed lazily from the string fields and cached.
 */
public class TextFormatData extends ModelData implements Cloneable {
	
	/**
	 * [normal | italic]
	 */
	@Expose
	public String fontStyle;
	
	/**
	 * Bidirectional
	 * [ltr | rtl]
	 */
	@Expose
	public String textDirection;
	
	/**
	 * text color, -1 means not set
	 */
	@Expose
	public Integer textColor;

	@Expose
	public String fontFamily;
	

	@Expose
	public String textAlign;
	
	@Expose
	public String verticalAlign;
/**
 * [ none | underline ]
 */
	@Expose
	public String textDecoration;

	/**
	 * [normal | bold]
	 */
	@Expose
	public String fontWeight;
	
	@Expose
	public Integer fontSize;
	
	public boolean isSingleLine = false;
	
	public boolean createRenderBlocks = false;



	// cache of parsed values
	private Boolean isBoldVal;
	private Boolean isItalicVal;

	private Boolean isRTLVal;

	public TextFormatData() {
	}

	public void clear() {
		fontStyle = null;
		textDirection = null;
		textColor = null;
		fontFamily = null;
		textAlign = null;
		verticalAlign = null;
		textDecoration = null;
		fontWeight = null;
		fontSize = null;
		isBoldVal = null;
		isItalicVal = null;
		isRTLVal = null;
	}

	/**
	 * Copies only the exposed format fields; isSingleLine and createRenderBlocks keep their
	 * values. The caches are reset so the flags are reparsed from the copied strings.
	 */
	public void assignFrom(TextFormatData format) {
		fontStyle = format.fontStyle;
		textDirection = format.textDirection;
		textColor = format.textColor;
		fontFamily = format.fontFamily;
		textAlign = format.textAlign;
		verticalAlign = format.verticalAlign;
		textDecoration = format.textDecoration;
		fontWeight = format.fontWeight;
		fontSize = format.fontSize;
		isBoldVal = null;
		isItalicVal = null;
		isRTLVal = null;
	}

	/**
	 * verticalAlign is left as it was. The caches are reset so they are reparsed from the new
	 * values.
	 */
	public void setDefaults() {
		fontStyle = "normal";
		textDirection = "ltr";
		fontFamily = "Arial";
		textColor = Integer.valueOf(0);
		textAlign = "left";
		textDecoration = "none";
		fontWeight = "normal";
		fontSize = Integer.valueOf(28 );
		isBoldVal = null;
		isItalicVal = null;
		isRTLVal = null;
	}



	/**
	 * isSingleLine, createRenderBlocks and the cached flags are not checked.
	 */
	public boolean isEmpty() {
		return fontWeight == null && 
				fontStyle == null &&
				fontFamily == null &&
				fontSize == null &&
				(textColor == null || 
					textColor.intValue() == -1) &&
				textDecoration == null &&
				textAlign == null &&  
				textDirection == null && 
				verticalAlign == null;
	}

	public boolean isBold() {
		if (isBoldVal == null) isBoldVal = StringUtils.equals(fontWeight, "bold");
  	return isBoldVal;
	}

  /**
   * Overrides only the cached flag; fontWeight stays as it was. clear, assignFrom or setDefaults
   * drop the override.
   */
  public void setBold(boolean isBold) {
  	isBoldVal = Boolean.valueOf(isBold);
	}
  	
	public boolean isItalic() {
		if (isItalicVal == null) isItalicVal = StringUtils.equals(fontStyle, "italic");
  	return isItalicVal;
	}

  public void setItalic(boolean isItalic) {
  	isItalicVal = Boolean.valueOf(isItalic);
	}
  	
	/**
	 * Only the exact value "rtl" counts; anything else, including null, is left to right.
	 */
	public boolean isRTL() {
		if (isRTLVal == null) {
			isRTLVal = Boolean.valueOf(("rtl".equals(textDirection)));
		}
  	return isRTLVal;
	}

	public static interface IContentFormatter {
		CharSequence apply(CharSequence content, TextFormatData defaultFormat, FontManager fontManager);
	}
  
	/**
	 * Appends the formatted text to content.
	 * When stripping html, image tags and </li> are cut out and <li> is replaced with a bullet
	 * 
	 * @param html
	 * @param spacer text to append as text, usually space character
	 * @param stripHtml converts html to text if true
	 * @param stripLineBreaks replaces line breaks with spaces
	 */
	public void appendFormatted(FormattedText content, String html, String spacer, boolean stripHtml, boolean stripLineBreaks, FontManager fontManager) {
		appendFormatted(content, html, spacer, stripHtml, stripLineBreaks, fontManager, null);
	}
	
	/**
	 * Appends the formatted text to content.
	 * When stripping html, image tags and </li> are cut out and <li> is replaced with a bullet
	 * 
	 * @param html
	 * @param spacer text to append as text, usually space character
	 * @param stripHtml converts html to text if true
	 * @param stripLineBreaks replaces line breaks with spaces
	 * @param formatter format applier, applied AFTER all format spans are applied
	 */
	public void appendFormatted(FormattedText content, String html, String spacer, 
			boolean stripHtml, boolean stripLineBreaks, FontManager fontManager, IContentFormatter formatter) {
		// Null or empty html appends nothing, not even the spacer.
		if (html == null || html.length() == 0) return;

		int start = 0;
		start = content.length();
		if (stripHtml) {
			// Images and closing list tags are cut before htmlToText, and <li> becomes a bullet.
			html = html.replaceAll("(</li>)|(<p><img[^>]*/></p>)|(<img[^>]*/>)|(<img[^>]*>.*?</img>)", "");
			html = html.replace("<li>", " \u2022 ");
			if (!stripLineBreaks) {
				// Newlines become <br/> so htmlToText sees them as line break markup.
				html = html.replace("\n", "<br/>");
			} else {
				html = html.replace('\n', ' ');
			}
		  html = FormattedText.FACTORY.htmlToText(html);
		} else if (stripLineBreaks) {
			html = html.replace('\n', ' ');
		}
		
		// search for RTL text that requires the spacer to be appended separately,
		// the search stops at the first RTL char
		boolean blockSpacer = false;
		// spacer must not be null. An empty spacer, or one starting with a newline, is always
		// appended together with the text.
		if (!spacer.startsWith("\n") && spacer.length() > 0) {
			final int len = html.length();
			for (int i = 0; i < len; i++) {
				byte dir = Character.getDirectionality(html.charAt(i));
				if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT
						|| dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
						|| dir == Character
								.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING
						|| dir == Character
								.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE
						) {
					blockSpacer = true;
					break;
				}
			}

		}
		FormattedText formattedText = FormattedText.FACTORY.create(html);
		// Appended before format() so the spacer gets the same spans as the text.
		if (!blockSpacer) formattedText.append(spacer);
		// Offset 0 is relative to the new piece, not to content.
		format(formattedText, 0, fontManager);
		if (formatter == null) {
			content.append(formattedText);
		} else {
			formattedText = (FormattedText) formatter.apply(formattedText, this, fontManager);
			content.append(formattedText);
		}

		if (createRenderBlocks) {
			content.createRenderBlock(formattedText, start, content.length());
		}
		// For RTL text the spacer follows as its own formatted piece and its own render block.
		if (blockSpacer) {
			start = content.length();
			formattedText = FormattedText.FACTORY.create(spacer);
			format(formattedText, 0, fontManager);
			content.append(formattedText);

			if (createRenderBlocks) {
				content.createRenderBlock(formattedText, start, content.length());
			}
		}
	}
	
	/**
	 * no effect when there is no text after start
	 */
	public void format(FormattedText content, int start, FontManager fontManager) {
		// Also keeps charAt(length - 1) below from running on empty text.
		if (start == content.length()) return;
		
		boolean hasFormat = false;
		int end = content.length();
		
		if (textColor != null && textColor.intValue() != -1) {
			hasFormat = true;
			content.setTextColor(textColor, start, end);
		}
		if (fontSize != null) {
			hasFormat = true;
			content.setFontSize(fontSize, start, end);
		}

		boolean isItalic = isItalic();
		boolean isBold = isBold();
		hasFormat = hasFormat || isBold || isItalic;
		// Always applied, so plain text gets an explicit non-bold, non-italic style.
		content.setTextStyle(isBold, isItalic, start, end);

		if (!StringUtils.isEmpty(fontFamily)) {
			hasFormat = true;
			content.setFontFamily(fontFamily, isBold, isItalic, fontManager, start, end);
		}
		if ("underline".equals(textDecoration)) {
			hasFormat = true;
			content.setUnderline(start, end);
		}
		content.setAlign(textAlign, isRTL(), start, end);
		
		// The space goes after end, outside the spans. Example: "Hi" in red becomes "Hi " with the
		// space unformatted.
		if (hasFormat && !Character.isWhitespace(content.charAt(content.length() - 1))) {
			content.insertAt(content.length(), " ");
		}
	}
	
	  /**
     * @param pattern
     * @return true if any format was applied to the matches
     */
    public boolean applyFormat(Pattern pattern, FormattedText content, String regexValue, TextFormatData defaultFormat, FontManager fontManager) {
    	boolean hasFormat = false;
    	
    	// Match offsets are used as indexes into content, so a given regexValue must line up with
    	// content's text.
    	if (regexValue == null) regexValue = content.toString();
    		
    	Matcher matcher = pattern.matcher(regexValue);
      while (matcher.find()) {
      	int formatStart = matcher.start();
      	int formatEnd = matcher.end();
      	boolean applied = applyFormat(content, formatStart, formatEnd, defaultFormat, fontManager);
      	hasFormat = hasFormat || applied;
      }
      return hasFormat;
    }
	
	  /**
     * @return true if any format was applied
     */
    public boolean applyFormat(FormattedText content, int formatStart, int formatEnd, TextFormatData defaultFormat, FontManager fontManager) {
    	// Only values that differ from defaultFormat are applied. Style and alignment changes do
    	// not count toward the return value.
    	boolean hasFormat = false;
      
      // use only non-empty things that are different from the default format
  		if (textColor != null && textColor.intValue() != -1 && !ObjectUtils.equals(textColor, defaultFormat.textColor)) {
  			hasFormat = true;
  			content.setTextColor(textColor, formatStart, formatEnd);
      }
  		if (fontSize != null && !ObjectUtils.equals(fontSize, defaultFormat.fontSize)) {
  			hasFormat = true;
  			content.setFontSize(fontSize, formatStart, formatEnd);
      }
      boolean isItalic = isItalic();
      boolean isBold = isBold();
      // An unset style or weight falls back to the default's value instead of plain.
      if (isBold != defaultFormat.isBold() || isItalic != defaultFormat.isItalic()) {
      	if (StringUtils.isEmpty(fontStyle)) isItalic = defaultFormat.isItalic();
      	if (StringUtils.isEmpty(fontWeight)) isBold = defaultFormat.isBold();
        content.setTextStyle(isBold, isItalic, formatStart, formatEnd);
      }
      if (!StringUtils.isEmpty(fontFamily) && !ObjectUtils.equals(fontFamily, defaultFormat.fontFamily)) {
      	hasFormat = true;
        content.setFontFamily(fontFamily, isBold, isItalic, fontManager, formatStart, formatEnd);
      }
      if ("underline".equals(textDecoration) && !ObjectUtils.equals(textDecoration, defaultFormat.textDecoration)) {
      	hasFormat = true;
        content.setUnderline(formatStart, formatEnd);
      }
      // Applied when either align or direction differs. textAlign is passed as is, even when null.
      if ((textAlign != null && !ObjectUtils.equals(textAlign, defaultFormat.textAlign)) || 
      		(textDirection != null && !ObjectUtils.equals(textDirection, defaultFormat.textDirection))) {                  	
        content.setAlign(textAlign, isRTL(), formatStart, formatEnd);
      }
    	return hasFormat;
    }
}

/*
 * Formatting settings for a list of titled text entries, plus the code that writes those entries
 * into a FormattedText. The first call to appendFormatted sets the object up: it reads the shared
 * accelerated flag and builds spacer strings from direction and spacing. It then appends each
 * entry's title and text in the configured order through the title and text TextFormatData
 * objects. The direction string is parsed once into a DirectionType, which also drives the
 * vertical, horizontal and positive-direction queries.
 */
package com.evbetia.player.model.widget.base.rollingtext;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.text.FormattedText;
import com.evbetia.player.model.widget.base.DirectionType;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.font.FontManager;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TextListFormatData extends ModelData {

	@Expose
	private TextFormatData titleFormat;
	
	@Expose
	private TextFormatData textFormat;
	
	@Expose
	private String titlePlacement;
	
	@Expose
	private String direction;
	
	private DirectionType directionValue = null;
	
	/**
	 * Parses on first use and caches the result: "down", "right" and "left" map to their types,
	 * and any other value maps to UP. The direction string must be non-null at that point, and
	 * setDirection does not clear the cached value.
	 */
	public DirectionType getDirection() {
		if(directionValue == null) {
			if(direction.equals("down")) {
				directionValue = DirectionType.DOWN;
			} else if(direction.equals("right")) {
				directionValue = DirectionType.RIGHT;
			} else if(direction.equals("left")) {
				directionValue = DirectionType.LEFT;
			} else {
				directionValue = DirectionType.UP;
			}
		}
		return directionValue;
	}
	
	public boolean isVertical() {
		DirectionType d = getDirection();
		return d.equals(DirectionType.UP) || d.equals(DirectionType.DOWN);
	}
	
	public boolean isHorizontal() {
		return !isVertical();
	}

	/**
	 * RIGHT and DOWN count as positive, UP and LEFT as negative.
	 */
	public boolean isPositiveDirection() {
		DirectionType d = getDirection();
		return d.equals(DirectionType.RIGHT) || d.equals(DirectionType.DOWN);
	}
	
	@Expose
	private int spacing;

	public TextFormatData getTitleFormat() {
		return titleFormat;
	}

	public void setTitleFormat(TextFormatData titleFormat) {
		this.titleFormat = titleFormat;
	}
	
	public TextFormatData getTextFormat() {
		return textFormat;
	}

	public void setTextFormat(TextFormatData textFormat) {
		this.textFormat = textFormat;
	}

	public String getTitlePlacement() {
		return titlePlacement;
	}

	public void setTitlePlacement(String titlePlacement) {
		this.titlePlacement = titlePlacement;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}
	
	public int getSpacing() {
		return spacing;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}
	
	/**
	 * State filled on the first appendFormatted call and reused afterwards, so later changes to
	 * direction or spacing leave the spacers unchanged.
	 */
	boolean isInitialized = false;
	boolean isAccelerated = false;
	String interSpacer;
	String entrySpacer;
	
	public void appendFormatted(List<TextEntryData> entries, FormattedText content, boolean stripHtmlImages, FontManager fontManager, TextFormatData.IContentFormatter entryTextFormatter) {

		if(!isInitialized) {
			// In accelerated mode both formats lose their alignment and switch to creating render
			// blocks; these shared TextFormatData objects are changed only once.
			isAccelerated = AppContext.getInstance().getSharedStore().isRollingTextAccelerated();
			if(isAccelerated) {
				titleFormat.textAlign = null;
				titleFormat.createRenderBlocks = true;
				textFormat.textAlign = null;
				textFormat.createRenderBlocks = true;
			}
			initSpacers();
			isInitialized = true;
		}

	    int entriesCount = entries.size();
	    TextEntryData entry;
	    // The entry spacer is left out after the last entry, so three entries get two entry
	    // separators.
	    for (int i = 0; i < entriesCount; i++) {
	        entry = entries.get(i);
			appendFormatted(
			    content, 
			    entry.title, 
			    entry.text, 
			    interSpacer, 
			    i != entriesCount - 1 ? entrySpacer : "",
			    stripHtmlImages,
			    fontManager,
				entryTextFormatter
		    );
	    }
	}
	
	private void initSpacers() {
        // Vertical lists put a newline between title and text and spacing+1 newlines between
        // entries. Horizontal lists use a space, and spacing+1 pairs of U+2005 between entries;
        // for example spacing 1 gives four U+2005 characters, and a negative spacing gives an
        // empty entry spacer.
        boolean isVertical = isVertical();
        interSpacer = isVertical ? "\n" : " ";
        String entrySpacerChar = isVertical ? "\n" : "\u2005\u2005";
        StringBuilder entrySpacerBuilder = new StringBuilder();
        for (int i = 0; i <= spacing; i++) {
            entrySpacerBuilder.append(entrySpacerChar);
        }
        entrySpacer = entrySpacerBuilder.toString();
	}
	
	private void appendFormatted(FormattedText content, String title, String text, String interSpacer, String entrySpacer, boolean stripHtml, FontManager fontManager, TextFormatData.IContentFormatter entryTextFormatter) {
		// The title goes first unless the placement is exactly "after", and null counts as before.
		// The first element gets interSpacer and the second gets entrySpacer; an empty second
		// element is replaced by a single space so the entry spacer is still appended.
		boolean isBefore = "after".equals(titlePlacement) ? false : true;
		if (isBefore) {
			titleFormat.appendFormatted(content, title, interSpacer, stripHtml, isHorizontal(), fontManager);
			if(!StringUtils.isEmpty(text)) {
				textFormat.appendFormatted(content, text, entrySpacer, stripHtml, isHorizontal(), fontManager, entryTextFormatter);
			} else {
				textFormat.appendFormatted(content, " ", entrySpacer, stripHtml, isHorizontal(), fontManager, entryTextFormatter);
			}
		} else {
			textFormat.appendFormatted(content, text, interSpacer, stripHtml, isHorizontal(), fontManager, entryTextFormatter);
			if(!StringUtils.isEmpty(title)) {
				titleFormat.appendFormatted(content, title, entrySpacer, stripHtml, isHorizontal(), fontManager);
			} else {
				titleFormat.appendFormatted(content, " ", entrySpacer, stripHtml, isHorizontal(), fontManager);
			}
		}
	}
}

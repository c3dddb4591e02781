package com.evbetia.player.model.widget.base.font;

import com.evbetia.player.platform.Platform;

import java.io.File;

/**
 * Open base class for storing platform dependent font info.
 *
 */
public class FontHolder {
	String key; // the key of stock or uploaded font
	String familyName; // name of the family
	protected boolean isStockFont;
	protected boolean isItalic;
	protected boolean isBold;
	protected Object typeface;
	
	/**
	 * Instances are created through FontManager.createHolder, which derives isStockFont from the
	 * key.
	 */
	FontHolder(String key, String familyName, boolean isStockFont, boolean italic, boolean bold){
		super();
		this.key = key;
		this.familyName = familyName;
		this.isStockFont = isStockFont;
		this.isItalic = italic;
		this.isBold = bold;
	}
	
	/**
	 * returns true if this is stock font
	 */
	public boolean isStockFont(){
		return isStockFont;
	}
	
	public void setStockFont(boolean isStockFont) {
		this.isStockFont = isStockFont;
	}

	public boolean isItalic(){
		return isItalic;
	}

	public boolean isBold(){
		return isBold;
	}

	public String getKey() {
		return key;
	}


	public String getFamilyName() {
		return familyName;
	}

	
	/**
	 * The typeface is loaded only once. Later calls, even with another file, keep the first
	 * typeface.
	 */
	public void loadFromFile(File fontFile){
		if(typeface == null){
			synchronized (this) {
				if(typeface == null){
					typeface = Platform.INSTANCE.loadFontFile(fontFile);
				}
			}
		}
	}
	
	/**
	 * Returns null until loadFromFile has loaded a typeface.
	 */
	public synchronized Object getTypeface(){
		return typeface;
	}
}

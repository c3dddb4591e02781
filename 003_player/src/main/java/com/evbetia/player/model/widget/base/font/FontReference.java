package com.evbetia.player.model.widget.base.font;

import com.google.gson.annotations.Expose;

/**
 * Represents reference to font object to be used by widget.
 * The font object represents a font having one or more faces comprised in it.
 * The reference contains a key for each font face individually.
 * For any face which is not available the value may be empty.
 *
 */
public class FontReference {

	/**
	 * Name of the family - identifies font
	 */
	@Expose
	public String familyName;

	/**
	 * the key pointing to font file, either an uploaded font 
	 * or a stock font (key starting with "fonts/")
	 */
	@Expose
	public String regularKey;
	/**
	 * the key pointing to font file, either an uploaded font 
	 * or a stock font (key starting with "fonts/")
	 */
	@Expose
	public String italicKey;
	/**
	 * the key pointing to font file, either an uploaded font 
	 * or a stock font (key starting with "fonts/")
	 */
	@Expose
	public String boldKey;
	/**
	 * the key pointing to font file, either an uploaded font 
	 * or a stock font (key starting with "fonts/")
	 */
	@Expose
	public String boldItalicKey;

}

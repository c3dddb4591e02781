/*
 * Exposed text entry with an id, date, title and text, whose equality uses id plus date as its
 * identity when both are present.
 */
package com.evbetia.player.model.widget.base.rollingtext;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

import java.util.Date;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class TextEntryData extends ModelData {

	@Expose
	public String id;
	
	@Expose
	public Date date;
	
	@Expose
	public String title;

	@Expose
	public String text;
	
	@Override
	public boolean equals(Object other) {
		if(other == null || !other.getClass().equals(getClass())) {
			return false;
		}
		
		TextEntryData o = (TextEntryData)other;
		// When this entry has a non-empty id and a date, only those two are compared; otherwise
		// all four fields are compared, with nulls allowed.
		if(!StringUtils.isEmpty(id) && date != null) {
			return id.equals(o.id) && date.equals(o.date);
		}
		
		return 
			ObjectUtils.equals(id, o.id) &&
			ObjectUtils.equals(date, o.date) &&
			ObjectUtils.equals(title, o.title) &&
			ObjectUtils.equals(text, o.text);
	}
}

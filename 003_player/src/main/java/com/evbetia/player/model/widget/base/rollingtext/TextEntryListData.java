/*
 * Exposed list of text entries; the list constructor copies its argument into a new ArrayList,
 * while getEntries returns the internal list itself, so callers can modify it.
 */
package com.evbetia.player.model.widget.base.rollingtext;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

import java.util.ArrayList;
import java.util.List;

public class TextEntryListData extends ModelData {

	@Expose
	private List<TextEntryData> entries;
	
	public TextEntryListData() {
		entries = new ArrayList<TextEntryData>();
	}
	
	public TextEntryListData(List<TextEntryData> list) {
		entries = new ArrayList<TextEntryData>(list);
	}
	
	public List<TextEntryData> getEntries() {
		return entries;
	}
}

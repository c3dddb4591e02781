package com.evbetia.player.model.base;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Base of the plain data holders of the model (formats, entries, tokens). Its toString is a
 * reflection dump of the fields, which subclasses use as their trace output.
 */
public class ModelData {

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}

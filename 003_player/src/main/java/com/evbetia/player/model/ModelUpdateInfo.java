/*
 * Describes one change event from a model element as a bit-coded type, its source and an optional
 * payload. Each type carries one group marker bit (update, info or error) plus low-order flag bits
 * naming the event. hasUpdate, hasInfo and hasError test only the marker bit, while hasUpdateType
 * requires every bit of the given value; toString decodes both into readable text.
 */
package com.evbetia.player.model;

import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.base.ModelElement;

public class ModelUpdateInfo<Model extends ModelElement<?>> extends ModelData { 
	
	public static final int UPDATE_MASK = 0x0100;
	/**
	 * INIT carries the update marker like the other update types, so hasUpdate is true for it as
	 * well.
	 */
	public static final int INIT = 0x0100 + 0x0008;
	
	public static final int LOAD_COMPLETE = 0x0100 + 0x0001;
	public static final int UPDATE_CONTENT = 0x0100 + 0x0002;
	public static final int UPDATE_FORMAT = 0x0100 + 0x0004;
	
	public static final int INFO_MASK = 0x1000;
	public static final int LOAD_WARNIG = 0x1000 + 0x0001;
	public static final int LOAD_PROGRESS = 0x1000 + 0x0002;		
	
	public static final int ERROR_MASK = 0x10000;
	public static final int LOAD_ERROR = 0x10000 + 0x0001;
	public static final int UPDATE_ERROR = 0x10000 + 0x0002;
	/**
	 * Equals UPDATE_ERROR, the highest type value defined here.
	 */
	public static final int UPDATE_TYPE_LAST = UPDATE_ERROR;
	
	private Model source;

	private int updateType;
	
	private Object data;
	
	public ModelUpdateInfo(int updateType, Model source) {
		this.source = source;
		this.updateType = updateType;
	}

	/**
	 * Additional data for update
	 * @param updateType
	 * @param source
	 * @param data
	 */
	public ModelUpdateInfo(int updateType, Model source, Object data) {
		this.source = source;
		this.updateType = updateType;
		this.data = data;
	}

	public int getUpdateType() {
		return updateType;
	}

	public void setUpdateType(int updateType) {
		this.updateType = updateType;
	}

	/**
	 * Gets source model of the event 
	 * @return generic type of the source model
	 */
	public Model getSource() {
		return source;
	}
	
	/**
	 * Gets source as generic element
	 * @return model element
	 */
	public ModelElement<?> getRawSource() {
		return source;
	}

	public void setSource(Model source) {
		this.source = source;
	}

	public boolean hasUpdate() {
		return (getUpdateType() & UPDATE_MASK) != 0;
	}
	
	public boolean hasError() {
		return (getUpdateType() & ERROR_MASK) != 0;
	}
	
	public boolean hasInfo() {
		return (getUpdateType() & INFO_MASK) != 0;
	}

	public boolean hasUpdateType(int updateTypeValue) {
		// Every bit of the argument must be set, so LOAD_PROGRESS (0x1002) matches INFO_MASK and
		// LOAD_PROGRESS but not LOAD_WARNIG (0x1001).
		return (updateType & updateTypeValue) == updateTypeValue;
	}

	public Object getData() {
		return data;
	}

	@Override
	public String toString() {
		String updateTypeValue = "";
		// Each matching flag is appended by name and the raw number follows, so LOAD_ERROR gives
		// "LOAD_ERROR (65537)"; UPDATE_ERROR has no check of its own and shows only as its number.
		if (hasUpdateType(INIT))
			updateTypeValue += "INIT";
		if (hasUpdateType(LOAD_COMPLETE))
			updateTypeValue += "LOAD_COMPLETE ";
		if (hasUpdateType(UPDATE_CONTENT))
			updateTypeValue += "UPDATE_CONTENT ";
		if (hasUpdateType(UPDATE_FORMAT))
			updateTypeValue += "UPDATE_FORMAT ";
		if (hasUpdateType(LOAD_WARNIG))
			updateTypeValue += "LOAD_WARNIG ";
		if (hasUpdateType(LOAD_PROGRESS))
			updateTypeValue += "LOAD_PROGRESS ";
		if (hasUpdateType(LOAD_ERROR))
			updateTypeValue += "LOAD_ERROR ";
		updateTypeValue += "(" + updateType + ")";
		
		String sourceName = getSource() != null ? getSource().getClass().getSimpleName() : "none"; 
		String desc = "ModelUpdateInfo(source=" + sourceName + ", type=" + updateTypeValue + ", hasUpdate=" + hasUpdate() + ", hasErr=" + hasError() + ", hasInfo="
				+ hasInfo() + ")";

		return desc;
	}

	public String toTraceString() {
		// Returns the inherited string form, without the decoded type description built by
		// toString.
		return super.toString();
	}
}

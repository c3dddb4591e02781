/*
 * Clock widget variant whose displayed time comes from render data: setRenderData turns a Long
 * epoch-millisecond value into renderDate, and getTime returns it, or null when no data was given.
 */
package com.evbetia.player.model.widget.base.render;

import com.evbetia.player.model.widget.ClockWidgetModel;
import com.evbetia.player.model.widget.base.IRenderTargetModel;

import java.util.Date;

public class DateRenderWidgetModel extends ClockWidgetModel implements IRenderTargetModel {

	Date renderDate;
	
	public DateRenderWidgetModel() {
		disablePaddding = true;
	}
	
	public void setRenderData(Object data, String displayLabel, String cachePrefix, String id) {
		if(data != null) {
			renderDate = new Date((Long)data);
		} else {
			renderDate = null;
		}
	}

	@Override
	public Date getTime() {
		return renderDate;
	}

}

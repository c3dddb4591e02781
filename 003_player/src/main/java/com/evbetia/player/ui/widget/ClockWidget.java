/*
 * Shows the model's time in a single-line text view, formatted with the model's date printer.
 * updateItemView creates the view on first use, reads the printer and text styling, then draws the
 * time once. Unless the model is a still clock, start adds a UI invoker that calls updateTime
 * again and again, and stop removes it.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.IUpdateInvoker;
import com.evbetia.player.model.widget.ClockWidgetModel;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.widget.base.WidgetBase;

import java.util.Date;

import org.apache.commons.lang3.time.DatePrinter;

public class ClockWidget extends WidgetBase<TextWidgetModel> {
	private ITextView textView;
	DatePrinter dateFormat;
	
	IUpdateInvoker timeUpdater;
	
	@Override
	protected void updateItemView(ModelUpdateInfo<? extends TextWidgetModel> newData) {
		
		super.updateItemView(newData);
		// The view is created only on the first update; later updates restyle the same view.
		if(textView == null){ 
			textView = Platform.UI.createTextView(getPresenterView());
			addViewWithMargins(textView);
		}
		TextWidgetModel model=this.getModel();
		// This has to run before updateTime below, because getTimeText formats with this printer.
		dateFormat=((ClockWidgetModel)model).getDateTimeFormat();
		textView.setSingleLine(true);
		
		textView.setTextFormat(
				model.getRoot().getScreen().getFontManager(), 
				model.getTextFormat(),
				model.getRoot().isFontSupportEnabled(),
				model.isDisablePaddding(),
				false);
		
		
		this.updateTime();
	}
	
	
	protected String getTimeText(){
		String result="";
		Date time= ((ClockWidgetModel)this.getModel()).getTime();
		// A null model time gives an empty string and leaves the printer unused.
		if(time!=null)
		{
			result=dateFormat.format(time);
		}
		return result;
		
	}
	
	protected void updateTime()
	{
		textView.setContent(getTimeText());
	}
	
	@Override
	public void start() {
		
		// The guard keeps a repeated start from creating a second invoker.
		if(!isStarted()){
			super.start();
			if(!((ClockWidgetModel)this.getModel()).isStillClock()){    	
		        timeUpdater=Platform.INSTANCE.createUIInvoker(new Runnable() {
		            @Override
		            public void run() {
		            	updateTime();
		            }
		        }, 1000, true);
		        timeUpdater.setSupressSubsequentTraces(true);
				timeUpdater.start();    		
			}
		}
		
	}
	@Override
	public void stop(){
		// The invoker is stopped and cleared before the base stop, so a later start builds a fresh
		// one.
		if(timeUpdater!=null)
		{
			timeUpdater.stop();
			timeUpdater=null;
		}
		super.stop();
	}	
}

/*
 * Declares what a platform implementation provides to the player: its name, a text factory, font
 * loading, invokers that wrap runnables, the UI factory and the widget mapper.
 */
package com.evbetia.player.platform;

import com.evbetia.player.model.text.FormattedText;
import com.evbetia.player.model.update.IUpdateInvoker;
import com.evbetia.player.ui.widget.IWidgetMapper;

import java.io.File;

public interface IPlatform {
   
   public String getPlatformName();
   
   public FormattedText.TextFactory textFactory();
   
   public Object loadFontFile( File file);

   public IUpdateInvoker createUIInvoker( Runnable runnable);

   public IUpdateInvoker createUIInvoker( Runnable runnable, int frameRate, boolean punctualy);

   public IPlatformUI getUI();
   
   public IWidgetMapper getWidgetMapper();

}

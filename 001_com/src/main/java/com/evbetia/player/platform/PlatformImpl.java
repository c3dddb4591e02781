/*
 * Supplies the JavaFX-backed platform services. These are a name, a text factory, a UI and a
 * widget mapper, each held in a static field and so shared by every instance. It also loads fonts
 * from files, creates UI invokers around a Runnable, and converts an IView to a JavaFX Node.
 */
package com.evbetia.player.platform;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.text.FormattedText;
import com.evbetia.player.model.update.IUpdateInvoker;
import com.evbetia.player.platform.impl.text.FormattedTextFactoryImpl;
import com.evbetia.player.platform.impl.ui.bridge.PlatformUIImpl;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.platform.impl.ui.view.UIInovoker;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.IWidgetMapper;
import com.evbetia.player.ui.widget.WidgetFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import javafx.scene.text.Font;

public class PlatformImpl implements IPlatform {
    public static final String NAME = "JFX";

    @Override
    public String getPlatformName() {
        return NAME;
    }

    static FormattedText.TextFactory TEXT_FACTORY = new FormattedTextFactoryImpl();

    @Override
    public FormattedText.TextFactory textFactory() {
        return TEXT_FACTORY;
    }

    @Override
    public Object loadFontFile(File fontFile) {
        // The stream is closed by try-with-resources whether or not loading succeeds; any failure,
        // including a missing file, is rethrown unchecked with the cause kept.
        try(BufferedInputStream in = new BufferedInputStream(new FileInputStream(fontFile))) {
            // Loads at size 36; the object returned is the JavaFX Font, or null if JavaFX cannot
            // read the data.
            return Font.loadFont(in, 36);
        }catch (Exception e){
            throw new RuntimeException("font load has failed", e);
        }
    }

    @Override
    public IUpdateInvoker createUIInvoker(Runnable executor) {return new UIInovoker(executor);}
    @Override
    public IUpdateInvoker createUIInvoker(Runnable executor, int period, boolean runOnStart) {return new UIInovoker(executor, period, runOnStart);}

    public static IPlatformUI UI = new PlatformUIImpl();
    @Override
    public IPlatformUI getUI() {return UI;}


    public static WidgetFactory WIDGET_FACTORY = new WidgetFactory();

    @Override public IWidgetMapper getWidgetMapper() {
        return WIDGET_FACTORY;
    }

    /**
     * Only ViewBridge views can be converted; a null view yields null without logging, while any
     * other view type is logged as an error and also yields null.
     */
    public static javafx.scene.Node convertView(IView view) {
        if (view instanceof ViewBridge) {
            return ((ViewBridge) view).getView();
        }
        if (view != null) AppContext.logger().error(PlatformImpl.class, "view is not a ViewBridge: " + view);
        return null;
    }


}

/*
 * Text widget that turns its serialized text into formattedText during init, by one of two paths.
 * With textFormatSettings present, those settings are base64-decoded to a UTF-8 text-flow XML
 * document and parsed with TextFlowHandler, which also replaces textFormat. Otherwise the plain
 * text gets normalised line breaks, optional underlining and the applyTextFormat hook. Exceptions
 * from either path are logged and stored as error text instead of escaping init. markAccessed also
 * touches every cached font file.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.text.FormattedString;
import com.evbetia.player.model.text.FormattedText;
import com.evbetia.player.model.widget.base.TextFlowHandler;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.TextFormatWidgetModel;
import com.evbetia.player.util.Strings;

import java.io.File;
import java.util.Collection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.io.input.CharSequenceReader;
import org.apache.commons.lang.ObjectUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class TextWidgetModel extends TextFormatWidgetModel<TextWidgetModel> {

    @Expose
    protected String text;

    @Expose
    protected TextFormatData textFormat;

    @Expose
    protected String textFormatSettings;

    /**
     * Holds either a plain String or a FormattedString once init succeeds, and stays null
     * otherwise.
     */
    protected CharSequence formattedText;
    protected boolean disablePaddding = false;

    protected boolean enableLineAdjustment = true;

    public TextWidgetModel() {
    }

    public void setTextFormat(TextFormatData textFormat) {
        this.textFormat = textFormat;
    }

    /**
     * When no format is set, a new default is built on each call, so changes made to the returned
     * object are not kept.
     */
    @Override
    public TextFormatData getTextFormat() {
        return textFormat != null ? textFormat : new TextFormatData();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Gives "" before init or after a failed init.
     */
    public CharSequence getFormattedText() {
        return formattedText != null ? formattedText : "";
    }

    public boolean hasTextFlow() {
        return textFormatSettings != null;
    }

    @Override
    public void init(int order) {
        super.init(order);
        try {
            if (textFormatSettings != null) {
                // The settings are base64 of UTF-8 text-flow XML.
                String textFlow = new String(Strings.base64Decode(textFormatSettings), Strings.UTF8);
                setTextFlow(textFlow);
            } else {
                // A null text throws at replace and ends in the catch below, leaving formattedText
                // null.
                String text = getText();
                // "\r\n" becomes the platform separator, and a lone "\r" is dropped. For example,
                // "a\r\nb" becomes "a", separator, "b".
                text = text.replace("\r", "");
                text = text.replace("\n", System.getProperty("line.separator"));
                // Only the exact value "underline" triggers underlining, and a null decoration
                // counts as plain.
                if (!ObjectUtils.equals(getTextFormat().textDecoration, "underline")) {
                    formattedText = text;
                } else {
                    FormattedString formattedString = FormattedText.FACTORY.createString(text);
                    formattedString.setUnderline(0, formattedString.length());
                    formattedText = formattedString;
                }

                // The hook runs only on the plain-text path, not after a text flow.
                applyTextFormat();
            }
        } catch (Exception ex) {
            logError("error parsing text", ex);
            setErrorText("error parsing text " + ex);
        }
    }

    /**
     * Override to customize simple text format processing
     */
    protected void applyTextFormat() {
    }

    /**
     * Needs the root's screen, so RootWidgetModel.setup must have run. textFormat is taken from
     * the handler before parsing and again afterwards, so the format the handler holds once the
     * document is read is the one kept.
     */
    public void setTextFlow(CharSequence textFlow) throws Exception {
        TextFlowHandler handler = new TextFlowHandler(getRoot().getScreen().getFontManager());
        textFormat = handler.getDefaultFormat();

        SAXParserFactory spf = SAXParserFactory.newInstance();
        // TextFlowHandler reads element names from localName, which only a namespace-aware parser fills.
        spf.setNamespaceAware(true);
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = sp.getXMLReader();
        try {
            // These standard SAX features stop external general and parameter entities from being
            // resolved, so the parse reads only the given string.
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ignored) {
            // parser does not support switching off external entities
        }
        xr.setContentHandler(handler);
        InputSource is = new InputSource(new CharSequenceReader(textFlow));
        xr.parse(is);
        textFormat = handler.getDefaultFormat();
        formattedText = handler.getContent();
    }

    @Override
    public void markAccessed() {
        super.markAccessed();
        // mark cached font files as accessed
        File fontDir = AppContext.getInstance().getCacheManager().getCachedFile("/font");
        // Only when the directory exists. listFiles with DirectoryFileFilter walks subdirectories
        // too, so /font/a/b.ttf is included.
        if (fontDir.isDirectory()) {
            Collection<File> localFiles = FileUtils.listFiles(fontDir, FileFileFilter.FILE, DirectoryFileFilter.DIRECTORY);
            for (File file : localFiles)
                AppContext.getInstance().getCacheManager().setAccessTimestamp(file);
        }
    }

    public boolean isDisablePaddding() {
        return disablePaddding;
    }

    public boolean isEnableLineAdjustment() {
        return enableLineAdjustment;
    }
}

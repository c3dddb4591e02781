/*
 * Presents a text widget as a JavaFX Label and maps the player's text settings onto it.
 * setTextFormat is the main entry: it resolves the font through getFont and the FontManager, turns
 * the vertical-align string into a Pos, then hands the Pos and the parsed horizontal alignment to
 * setTextAlign, which merges them with getTextNodeAlign. The alignment is applied both to the
 * label's own content and to its StackPane constraint, so text sits correctly inside the label and
 * inside a stacking parent. The stored format is read later by setLineSpacing, so setTextFormat
 * must run first for line spacing to take effect.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.font.FontElement;
import com.evbetia.player.model.widget.base.font.FontHolder;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.player.platform.impl.ui.view.graphics.JfxColorConverter;
import com.evbetia.player.ui.view.ITextView;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

public class TextViewBridge extends ViewBridge implements ITextView {

    /**
     * Same object as the base view, kept with its Label type so the Label setters can be called
     * without casting.
     */
    Label text;
    /**
     * Last format passed to setTextFormat, or null before the first call; setLineSpacing reads its
     * fontSize.
     */
    TextFormatData textFormat;

    public TextViewBridge() {
        super(new Label());
        text = (Label) view;
        text.setCache(false);
        // With an empty ellipsis string, text that does not fit is cut off with no trailing
        // marker.
        text.setEllipsisString("");
    }

    public void setContent(CharSequence text) {
        // The argument must not be null, since toString is called on it.
        this.text.setText(text.toString());
        // The layout request only runs when the label is attached, and runLater moves it onto the
        // JavaFX application thread.
        if( (this.text.getParent() != null))
            Platform.runLater( () -> this.text.getParent().requestLayout());
    }

    @Override
    public void setTextSize(float textSize) {
        // setStyle replaces the label's whole inline style string, so any earlier inline
        // declarations are dropped.
        text.setStyle("-fx-font-size: " + textSize + "px;");
    }

    @Override
    public void setTextColor(int color) {
        // Alpha is fixed at 1.0, so the fill is always opaque whatever the int color holds.
        text.setTextFill(JfxColorConverter.getColor(color, 1.0F));
    }


    public void setTextAlign(TextAlignment textAlign) {
        javafx.scene.text.TextAlignment jfxTextAlignment = getAlignment(textAlign);

        text.setTextAlignment(jfxTextAlignment);
        // Keeps the vertical part of the label's current alignment and replaces only the
        // horizontal part; for example, BOTTOM_LEFT with RIGHT becomes BOTTOM_RIGHT.
        text.setAlignment(getTextNodeAlign(text.getAlignment(), jfxTextAlignment));
        // If no StackPane alignment has been set, the lookup gives null and getTextNodeAlign
        // treats the vertical part as CENTER.
        StackPane.setAlignment(text, getTextNodeAlign(StackPane.getAlignment(text), jfxTextAlignment));
    }

    public void setTextAlign(TextAlignment textAlign, Pos nodeAlign) {
        javafx.scene.text.TextAlignment jfxTextAlignment = getAlignment(textAlign);

        text.setTextAlignment(jfxTextAlignment);
        // Unlike the one-argument overload, the vertical part comes from nodeAlign instead of the
        // label's current alignment.
        text.setAlignment(getTextNodeAlign(nodeAlign, jfxTextAlignment));
        StackPane.setAlignment(text, getTextNodeAlign(nodeAlign, jfxTextAlignment));
    }

    /**
     * Combine the vertical position of the node alignment with the text alignment
     * into a JavaFX node position
     */
    public static Pos getTextNodeAlign(Pos nodeAlign, javafx.scene.text.TextAlignment textAlign) {

        // textAlign must not be null, because a switch on a null enum throws NullPointerException.
        // JUSTIFY has no Pos of its own and uses the centre column. For example, a null nodeAlign
        // with LEFT gives CENTER_LEFT.
        VPos vpos = nodeAlign != null ? nodeAlign.getVpos() : VPos.CENTER;

        switch (vpos) {
            case TOP:
                switch (textAlign) {
                    case   LEFT:   nodeAlign = Pos.TOP_LEFT;     break;
                    case   CENTER: nodeAlign = Pos.TOP_CENTER;   break;
                    case   RIGHT:  nodeAlign = Pos.TOP_RIGHT;    break;
                    case   JUSTIFY: nodeAlign = Pos.TOP_CENTER;  break;
                }
                break;
            case CENTER:
                switch (textAlign) {
                    case   LEFT:   nodeAlign = Pos.CENTER_LEFT;   break;
                    case   CENTER: nodeAlign = Pos.CENTER;        break;
                    case   RIGHT:  nodeAlign = Pos.CENTER_RIGHT;  break;
                    case   JUSTIFY: nodeAlign = Pos.CENTER;       break;
                }
                break;
            case BASELINE:
                switch (textAlign) {
                    case   LEFT:   nodeAlign = Pos.BASELINE_LEFT;      break;
                    case   CENTER: nodeAlign = Pos.BASELINE_CENTER;    break;
                    case   RIGHT:  nodeAlign = Pos.BASELINE_RIGHT;     break;
                    case   JUSTIFY: nodeAlign = Pos.BASELINE_CENTER;   break;
                }
                break;
            case BOTTOM:
                switch (textAlign) {
                    case   LEFT:   nodeAlign = Pos.BOTTOM_LEFT;    break;
                    case   CENTER: nodeAlign = Pos.BOTTOM_CENTER;  break;
                    case   RIGHT:  nodeAlign = Pos.BOTTOM_RIGHT;   break;
                    case   JUSTIFY: nodeAlign = Pos.BOTTOM_CENTER; break;
                }
                break;
        }

        return nodeAlign;
    }

    public static javafx.scene.text.TextAlignment getAlignment(TextAlignment textAlign) {

        // A null input returns null. Any enum value not listed below also returns null.
        if(textAlign != null)
            switch (textAlign) {
                case LEFT:      return javafx.scene.text.TextAlignment.LEFT;
                case CENTER:    return javafx.scene.text.TextAlignment.CENTER;
                case RIGHT:     return javafx.scene.text.TextAlignment.RIGHT;
                case JUSTIFY:   return javafx.scene.text.TextAlignment.JUSTIFY;
            }
        return null;
    }

    /**
     * The requested bold and italic style is always applied through weight and posture, whichever
     * branch supplies the family name.
     */
    public static Font getFont(FontManager fonts, String fontFamily, float fontSize, boolean bold, boolean italic ) {

        FontWeight jfxFontWeight = bold   ? FontWeight.BOLD : FontWeight.NORMAL;
        FontPosture jfxFontStyle = italic ? FontPosture.ITALIC : FontPosture.REGULAR;

        // Looks for a loaded font that matches the family and style.
        FontElement flist = fonts.getFont( fontFamily, bold, italic);
        if( flist != null) {
            // use custom font family name
            FontHolder holder = flist.getFont();
            Object typeface = holder.getTypeface();
            if( typeface instanceof  Font) {
                Font jfxFont = (Font) typeface;
                // Only the family name of the loaded font is reused; its own size and style are
                // replaced by the requested ones.
                String jfxFontName = jfxFont.getFamily();

                return Font.font( jfxFontName, jfxFontWeight, jfxFontStyle, fontSize);

            } else {
                if( typeface == null)
                    AppContext.logger().warn( TextViewBridge.class, "font not found");
                else
                    AppContext.logger().warn( TextViewBridge.class, "unsupported font object " + typeface);
            }
        } else {
            // System font
            AppContext.logger().warn( TextViewBridge.class, fontFamily + (bold ? " bold " : " " ) + (italic ? "italic " : "") + " is not loaded");
        }
        // Fallback when no usable loaded font exists: JavaFX builds the font from the requested
        // family name, and the warnings above record why.
        return Font.font( fontFamily, jfxFontWeight, jfxFontStyle, fontSize);
    }

    public static TextAlignment getTextAlignment(String textAlign) {

        // Matching is exact and case-sensitive, so "Center", an unknown value and null all give
        // LEFT.
        switch (textAlign != null ? textAlign: "left") {
            case "left": return TextAlignment.LEFT;
            case "right": return TextAlignment.RIGHT;
            case "center": return TextAlignment.CENTER;
            case "justify": return TextAlignment.JUSTIFY;
            default:
                return TextAlignment.LEFT;
        }
    }

    public void setTextFormat(FontManager fonts, TextFormatData format, boolean extendedVersion, boolean disablePadding, boolean lineMode) {
        this.textFormat = format;
        if( format.fontSize != null) {
        if( extendedVersion)
            ;
        }
        if( format.fontSize == null) {
            // Writes the default size back into the caller's format object, so the default of 22
            // stays visible to later readers such as setLineSpacing.
            format.fontSize = 22;
        }

        Font jfxFont = getFont( fonts, format.fontFamily, format.fontSize, format.isBold(), format.isItalic() );

        text.setFont(jfxFont);

        Pos jfxNodePos;

        // Only the vertical position matters here; setTextAlign replaces the CENTER column with
        // the horizontal alignment from the format.
        if( format.verticalAlign == null || format.verticalAlign.equals( "middle"))
            jfxNodePos = Pos.CENTER;
        else if( format.verticalAlign.equals( "top"))
            jfxNodePos = Pos.TOP_CENTER;
        else if( format.verticalAlign.equals( "bottom"))
            jfxNodePos = Pos.BOTTOM_CENTER;
        else {
            jfxNodePos = Pos.CENTER;
            logWarning( "unknow vertical align valie"+ format.verticalAlign);
        }

        // Without padding, text is always pinned to the top, whatever verticalAlign says.
        if( disablePadding)
            jfxNodePos = Pos.TOP_CENTER;

        setTextAlign( getTextAlignment(format.textAlign), jfxNodePos);

        if( disablePadding == false) {
            // Fixed insets: 0 top, 8 right, 5 bottom, 8 left.
            text.setPadding(new Insets(0,8,5,8));

        } else {
            // try to scale padding
            double factor = 3.5;
            // A negative top inset pulls the text up in proportion to its size; for example, size
            // 22 gives about -6.29 px.
            text.setPadding( new Insets( - format.fontSize / factor,0,0,0));
        }

        // With no color in the format, the previous fill stays in place.
        if( format.textColor != null) {
            text.setTextFill( JfxColorConverter.getColor( format.textColor, 1.0F));
        }
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        text.setWrapText(!singleLine);
    }

    @Override
    public void setPadding(float left, float top, float right, float bottom) {
        // JavaFX Insets take top, right, bottom, left, which differs from this method's parameter
        // order.
        text.setPadding( new Insets( top, right, bottom, left));
    }

    @Override
    public boolean prepare(Runnable finisheCallback) {
        // Needs no preparation and reports itself ready at once; the callback is never invoked.
        return true;
    }

    public void setLineSpacing(float lineSpacing) {
        // Spacing is the factor times half the font size; for example, 1.5 with size 22 gives 16.5
        // px.
        if( textFormat != null && textFormat.fontSize != null)
        text.setLineSpacing(lineSpacing * textFormat.fontSize / 2f);
        else
        logWarning( "setLineSpacing not implemented without text format");
    }
}

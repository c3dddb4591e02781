/*
 * Builds formatted text from XML while a SAX parser walks it; each element's attributes set format
 * values, which are inherited from the enclosing element when absent. startDocument creates the
 * element stack and the output, so it must run before the other callbacks. startElement pushes the
 * element's merged format, characters appends text in the innermost element's format, and
 * endElement pops the element and adds a newline after each p. The root element's format becomes
 * the default format unless one was already set.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.text.FormattedText;
import com.evbetia.player.model.widget.base.font.FontManager;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class TextFlowHandler extends DefaultHandler
{
    /**
     * Open elements, innermost on top; each holds its fully merged format.
     */
    Stack<TextFlowElement> elements;
    FormattedText          content;

    FontManager            fontManager;
    TextFormatData defaultFormat;

    public TextFlowHandler( FontManager fontManager )
    {
        this.fontManager = fontManager;
    }

    @Override
    public void startDocument()
    {
        elements = new Stack<>();
        content = FormattedText.FACTORY.create();
    }

    /**
     * Before parsing there is no content, so an empty string is returned.
     */
    public CharSequence getContent()
    {
        return ( content != null ) ? content : "";
    }

    public TextFormatData getDefaultFormat()
    {
        // Created here only when no root element has set it. Once set, a later document's root
        // does not replace it, because startDocument leaves it unchanged.
        if( defaultFormat == null ) {
            defaultFormat = new TextFormatData();
            defaultFormat.verticalAlign = "top";
        }
        return defaultFormat;
    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes )
    {
        TextFormatData parentFormat;
        if( !elements.isEmpty() ) {
            parentFormat = elements.peek().textFormat;
        } else {
            // A cleared format acts as the root's parent, so attributes missing on the root take
            // the cleared values.
            parentFormat = new TextFormatData();
            parentFormat.clear();
        }
        TextFlowElement element = createElement( localName, attributes, parentFormat );
        //the root element's format becomes the default format
        if( elements.isEmpty() && defaultFormat == null )
            defaultFormat = element.textFormat;
        elements.push( element );
    }

    @Override
    public void characters( char[] ch, int start, int length )
    {
        int formatStart = content.length();
        content.append( new String( ch, start, length ) );
        if( !elements.isEmpty() ) {
            // Only the range just appended, [formatStart, length), gets the innermost element's
            // format. The space format pads formatted text with is cut again: a chunk may end
            // inside a word.
            int formatEnd = content.length();
            elements.peek().textFormat.format( content, formatStart, fontManager );
            content.replaceAt( formatEnd, content.length(), "" );
        }
    }

    @Override
    public void endElement( String uri, String localName, String qName )
    {
        TextFlowElement element = elements.pop();
        // Throws if the closing name differs from the element on top of the stack.
        if( !element.name.equals( localName ) )
            throw new RuntimeException( "inconsistent xml, expected end of " + element.name
                                                + ", got " + localName );

        // Only p adds a line break; other elements close without output.
        if( element.name.equals( "p" ) )
            content.append( '\n' );
    }

    static class TextFlowElement
    {
        /**
         * Overwritten by the format passed to the constructor.
         */
        public TextFormatData textFormat = new TextFormatData();
        public String name;
        public int contentStart;

        public TextFlowElement( String name, TextFormatData format )
        {
            this.name = name;
            textFormat = format;
        }
    }

    /**
     * An attribute that is missing or empty takes the parent's value: a span with color="#ff0000"
     * inside a p with fontSize="20" gets color 16711680 and font size 20.
     */
    private static TextFlowElement createElement( String name, Attributes attributes, TextFormatData parentFormat )
    {
        TextFormatData format = new TextFormatData();
        format.textDirection = getValue( attributes, "direction", parentFormat.textDirection );
        format.textColor = getIntValue( attributes, "color", parentFormat.textColor );
        format.textAlign = getValue( attributes, "textAlign", parentFormat.textAlign );
        format.textDecoration = getValue( attributes, "textDecoration", parentFormat.textDecoration );
        format.verticalAlign = getValue( attributes, "verticalAlign", parentFormat.verticalAlign );

        format.fontFamily = getValue( attributes, "fontFamily", parentFormat.fontFamily );
        format.fontStyle = getValue( attributes, "fontStyle", parentFormat.fontStyle );
        format.fontWeight = getValue( attributes, "fontWeight", parentFormat.fontWeight );
        format.fontSize = getIntValue( attributes, "fontSize", parentFormat.fontSize );

        return new TextFlowElement( name, format );
    }

    private static String getValue( Attributes attributes, String name, String defaultValue )
    {
        String value = attributes.getValue( name );
        return ( value != null && value.length() > 0 ) ? value : defaultValue;
    }

    private static Integer getIntValue( Attributes attributes, String name, Integer defaultValue )
    {
        // "#ff0000" and "0xff" are read as hex, giving 16711680 and 255, and "12" is read as
        // decimal. Text that does not parse, or hex such as #ff000000 that exceeds
        // Integer.MAX_VALUE, keeps the parent's value.
        String value = getValue( attributes, name, null );

        Integer intValue = defaultValue;
        if( value != null ) {
            int valueRadix = 10;
            if( value.startsWith( "#" ) ) {
                value = value.substring( 1 );
                valueRadix = 16;
            } else
                if( value.startsWith( "0x" ) ) {
                    value = value.substring( 2 );
                    valueRadix = 16;
                }
            try {
                intValue = Integer.parseInt( value, valueRadix );
            } catch( NumberFormatException ignored ) {}
        }

        return intValue;
    }
}

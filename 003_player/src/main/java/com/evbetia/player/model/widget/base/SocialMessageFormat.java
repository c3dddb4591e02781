/*
 * Formats a social post's text for display: it styles URLs, @user mentions and #hashtags through
 * TextFormatData, then optionally shortens or replaces each URL. apply works on a FormattedText
 * but matches every pattern against a snapshot of the original string, so the URL rewrite loop
 * tracks how far earlier replacements have shifted positions. The fields are settings exposed to
 * Gson, and isEmpty decides whether apply does anything at all.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.text.FormattedText;
import com.evbetia.player.model.widget.base.font.FontManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SocialMessageFormat implements TextFormatData.IContentFormatter
{
    public static String STRIP_URL_UNCHANGED = null;
    public static String STRIP_URL_DOMAIN       = "Domain";
    public static String STRIP_URL_LAST_PART    = "Last Part";
    public static String STRIP_URL_REPLACE      = "Replace";

    public static Pattern REGEX_URL_REPLACE_TEXT = Pattern.compile(
            "(https?:\\/\\/[^\\s]*+)"
            , Pattern.CASE_INSENSITIVE );

    public static Pattern REGEX_URL_DOMAIN = Pattern.compile(
            "https?:\\/\\/([^\\s\\/]*+)[^\\s]*+"
            , Pattern.CASE_INSENSITIVE );

    public static Pattern REGEX_URL_LAST_PART = Pattern.compile(
            "https?:\\/\\/(?:[^\\s\\/]*+\\/)*+([^\\s\\?\\.]*+)(?:\\.[^\\s\\?]*+)*+(?:\\?[^\\s]*+)*+"
            , Pattern.CASE_INSENSITIVE );

    public static Pattern REGEX_URL = Pattern.compile(
            "(https?:\\/\\/[^\\s]*+)"
            , Pattern.CASE_INSENSITIVE );

    public static Pattern REGEX_USER = Pattern.compile(
            "((?:^\\.?|[\\s]{1})@[^\\s]+)"
            , Pattern.CASE_INSENSITIVE );

    public static Pattern REGEX_HASHTAG = Pattern.compile(
            "((?:^|[\\s]{1})#[^\\s]+)"
            , Pattern.CASE_INSENSITIVE );

    @Expose public String stripUrlMode;

    @Expose protected String stripUrlReplaceText;

    @Expose public TextFormatData urlFormat;
    @Expose public TextFormatData userFormat;
    @Expose public TextFormatData hashtagFormat;

    @Expose public boolean skipEmptyEntries;

    public SocialMessageFormat() {}

    /**
     * True only when every setting is off; apply then returns its input unchanged.
     */
    public boolean isEmpty()
    {
        return !skipEmptyEntries
            && stripUrlMode == null
            && (urlFormat == null || urlFormat.isEmpty() )
            && (userFormat == null || userFormat.isEmpty() )
            && (hashtagFormat == null || hashtagFormat.isEmpty() );
    }

    @SuppressWarnings("unused")
    public void resetEmpty()
    {
        skipEmptyEntries = false;
        stripUrlMode = null;
        urlFormat = null;
        userFormat = null;
        hashtagFormat = null;
    }

    public boolean requiresTextFlow()
    {
        // && binds tighter than ||, and hasUrlFormat being true already implies a non-empty
        // format, so this is true whenever a URL, user or hashtag format applies.
        return !isEmpty()
            && hasUrlFormat()
            || userFormat != null && !userFormat.isEmpty()
            || hashtagFormat != null && !hashtagFormat.isEmpty();
    }

    public boolean hasUrlFormat()
    {
        // In Replace mode, URL styling also needs a non-empty replacement text; in any other mode
        // a non-empty urlFormat is enough.
        return urlFormat != null && !urlFormat.isEmpty()
                && (!STRIP_URL_REPLACE.equals( stripUrlMode )
                        || STRIP_URL_REPLACE.equals( stripUrlMode )
                            && getStripUrlReplaceText().length() > 0 );
    }

    @Override
    public CharSequence apply( CharSequence text, TextFormatData defaultFormat, FontManager fontManager )
    {
        if( !isEmpty() && text != null ) {
            // A FormattedText argument is modified in place and returned; any other text is copied
            // into a new one.
            FormattedText content = ( text instanceof FormattedText )
                    ? (FormattedText) text
                    : FormattedText.FACTORY.create( text );
            String textContent = text.toString();

            if( hasUrlFormat() ) {
                urlFormat.applyFormat( REGEX_URL, content, textContent, defaultFormat, fontManager );
            }

            if( userFormat != null && !userFormat.isEmpty() ){
                userFormat.applyFormat( REGEX_USER, content, textContent, defaultFormat, fontManager );
            }

            if( hashtagFormat != null && !hashtagFormat.isEmpty() ){
                hashtagFormat.applyFormat( REGEX_HASHTAG, content, textContent, defaultFormat, fontManager );
            }

            if( stripUrlMode != null ) {
                Pattern regex = null;
                String replacement = null;
                if(stripUrlMode.equals( STRIP_URL_DOMAIN )){
                    regex = REGEX_URL_DOMAIN;
                } else if(stripUrlMode.equals( STRIP_URL_LAST_PART )) {
                    regex = REGEX_URL_LAST_PART;
                } else {
                    regex = REGEX_URL_REPLACE_TEXT;
                    replacement = getStripUrlReplaceText();
                }
                Matcher urlMatcher = regex.matcher( textContent );
                int replaceOffset = 0;
                while( urlMatcher.find() )
                {
                    String replaceText = ( replacement != null )? replacement
                                                : urlMatcher.group( 1 );
                    int replacedStart = urlMatcher.start( 0 ) + replaceOffset;
                    int replacedEnd = urlMatcher.end( 0 ) + replaceOffset;
                    replaceOffset += replaceText.length() - replacedEnd + replacedStart;
                    content.replaceAt( replacedStart, replacedEnd, replaceText );
                }
            }

            return content;
        }
        return text;
    }

    protected String _urlReplaceText;

    @SuppressWarnings("unused")
    public String getStripUrlReplaceText()
    {
        // Computed once; later changes to stripUrlReplaceText are not picked up. The text is
        // inserted as is, since it is not used as a regex replacement.
        if( _urlReplaceText == null ) {
            if( stripUrlReplaceText != null ) {
                _urlReplaceText = stripUrlReplaceText;
            } else {
                _urlReplaceText = "";
            }
        }
        return _urlReplaceText;
    }
}

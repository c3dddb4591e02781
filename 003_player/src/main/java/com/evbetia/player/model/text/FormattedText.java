/*
 * Extends formatted strings with editing and appending, and reaches the platform's implementations
 * through FACTORY, which is taken from Platform.INSTANCE when this interface is initialized.
 */
package com.evbetia.player.model.text;

import com.evbetia.player.platform.Platform;

public interface FormattedText extends FormattedString, CharSequence, Appendable {

    /**
     * The platform's implementation
     */
    TextFactory FACTORY = Platform.INSTANCE.textFactory();

    /**
     * Text manipulation
     */
    FormattedText insertAt(int i, CharSequence text);

    FormattedText replaceAt(int i, int j, CharSequence text);

    @Override
    Appendable append(char c);

    @Override
    Appendable append(CharSequence csq);

    @Override
    Appendable append(CharSequence csq, int start, int end);


    /**
     * Builds plain formatted strings and editable texts, either empty or from a sequence, and
     * converts HTML source to plain text.
     */
    interface TextFactory {
        FormattedString createString(CharSequence string);

        FormattedText create();

        FormattedText create(CharSequence string);

        String htmlToText(String source);
    }
}

/*
 * Widget that shows an error message in place of content that could not be built, reusing the text
 * widget's text and format fields.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.widget.TextWidgetModel;

public class ErrorWidgetModel extends TextWidgetModel
{
    public ErrorWidgetModel()
    {
        text = "Error";
    }

    /**
     * Replaces the whole text and resets the format to defaults, then applies a fixed background
     * and text colour so errors always look the same.
     */
    @Override
    public void setErrorText(String msg)
    {
        text = msg;
        setSolidBackgroundColor(0);

        // A missing format is created first, so the defaults can be applied.
        if(textFormat == null)
            textFormat = new TextFormatData();
        
        textFormat.setDefaults();
        textFormat.textColor = 0xFF0000;
    }

    @Override
    public String toString()
    {
        return "ErrorContent:" + super.toString();
    }

}

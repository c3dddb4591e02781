/*
 * Gives the display settings for the user part of a social post: label text and format, picture
 * size and offsets, whether to show the picture and label, and which corner to use. The corner is
 * named by one of the layout constants.
 */
package com.evbetia.player.model.widget.base;

public interface ISocialLayout
{
    public static final String LAYOUT_TOPLEFT = "topleft";
    public static final String LAYOUT_TOPRIGHT = "topright";
    public static final String LAYOUT_BOTTOMLEFT = "bottomleft";
    public static final String LAYOUT_BOTTOMRIGH = "bottomright";

    // display parameters

    // define user pic and name/nicname
    String getUserLabelText();

    TextFormatData getUserLabelFormat();

    Float getUserPicSize();

    Float getUserOffsetX();

    Float getUserOffsetY();

    Boolean getShowUserPic();

    Boolean getShowUserLabel();

    String getLayoutId();

    boolean isUserPicLeft();

    boolean isUserPicTop();

}

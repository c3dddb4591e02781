/*
 * Builds a social post as a small widget tree. The post image fills the given size, an optional
 * user picture sits in a corner chosen by the layout, and an optional text label starts at that
 * picture. The cache names of the created images are collected for the web media interface.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.widget.TextWidgetModel;

import java.util.ArrayList;
import java.util.List;

public class SocialImage extends ContainerWidgetModel<SocialImage> implements IWebMedia
{
    ISocialData data;
    ISocialLayout layout;
    WebImage userPic;
    TextWidgetModel userLabel;
    WebImage image;
    String displayLabel;
    /**
     * Filled in creation order: the post image's names first, then the user picture's names when
     * one is shown.
     */
    List<String> cacheNames = new ArrayList<String>(2);
    float userPicSize;

    public SocialImage(float rootWidth, float rootHeight, float width, float height, ISocialLayout layout, String userLabelText, String displayLabel, String cachePrefix, ISocialData data)
    {
        // The stored label adds the post id, while the child images below are given the
        // constructor argument unchanged.
        this.displayLabel = displayLabel + " photo " + data.getId();
        this.data = data;
        this.layout = layout;

        setWidth(width);
        setHeight(height);

        image = new WebImage(displayLabel, data.getImageUrl(), cachePrefix, "photo." + data.getId());
        cacheNames.addAll(image.getCacheNames());
        image.setWidth(width);
        image.setHeight(height);
        children.add(image);

        // The user picture needs both the layout flag and a picture address. The label is only
        // added inside this branch, so it never appears without the picture.
        if (layout.getShowUserPic() && data.getUserPicUrl() != null)
        {
            // The size is a percentage of the root width, rounded. For example, 5 with a root
            // width of 1920 gives 96.
            userPicSize = Math.round(layout.getUserPicSize() * rootWidth / 100);

            userPic = new WebImage(displayLabel, data.getUserPicUrl(), cachePrefix, "userpic." + data.getUserId());
            cacheNames.addAll(userPic.getCacheNames());

            // Offsets are also percentages of the root size. With offset 2, root width 1920, width
            // 1000 and size 96, a left picture sits at 38.4 and a right one at 1000 - 38.4 - 96 =
            // 865.6.
            if (layout.isUserPicLeft())
                userPic.setLeft(layout.getUserOffsetX() * rootWidth / 100);
            else
                userPic.setLeft(width - layout.getUserOffsetX() * rootWidth / 100 - userPicSize);

            if (layout.isUserPicTop())
                userPic.setTop(layout.getUserOffsetY() * rootHeight / 100);
            else
                userPic.setTop(height - layout.getUserOffsetY() * rootHeight / 100 - userPicSize);

            userPic.setWidth(userPicSize);
            userPic.setHeight(userPicSize);

            children.add(userPic);

            if (layout.getShowUserLabel())
            {
                userLabel = new TextWidgetModel();
                userLabel.setText(userLabelText);
                userLabel.setTextFormat(layout.getUserLabelFormat());

                // The label starts at the picture's corner, stretches to the widget's right edge
                // and has a fixed height of 200.
                userLabel.setLeft(userPic.getLeft());
                userLabel.setTop(userPic.getTop());
                userLabel.setWidth(width - userPic.getLeft());
                userLabel.setHeight(200);
                children.add(userLabel);
            }
        }
    }

    public ISocialData getData()
    {
        return data;
    }

    public WebImage getImage()
    {
        return image;
    }

    public WebImage getUserPic()
    {
        return userPic;
    }

    @Override public String getUrl()
    {
        return data.getImageUrl();
    }

    public ISocialLayout getLayout()
    {
        return layout;
    }

    public String getId()
    {
        return getData().getId();
    }

    @Override public String getDisplayName()
    {
        return displayLabel;
    }

    @Override public List<String> getCacheNames()
    {
        return cacheNames;
    }

}

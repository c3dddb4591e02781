/*
 * Describes one social media post as the player uses it: its type, ids, image and user picture
 * addresses, author, counts, date, text and image sources. A comparator is included that sorts
 * posts newest first.
 */
package com.evbetia.player.model.widget.base;

import java.util.Comparator;
import java.util.List;

public interface ISocialData
{
    public enum MediaType
    {
        IMAGE, TEXT
    }

    MediaType getMediaType();

    String getId();

    String getUserId();

    String getImageUrl();

    String getUserPicUrl();

    String getUserName();

    int getLikeCount();

    int getCommentCount();

    Long getDate();

    String getText();

    List<String> getImageSources();

    void assignSocialData(ISocialData acceptor);

    /**
     * Sorts by date in descending order, because mediaB is compared to mediaA.
     */
    public static class MediaByDateComparator implements Comparator<ISocialData>
    {
        @Override public int compare(ISocialData mediaA, ISocialData mediaB)
        {
            if (mediaA == null || mediaB == null)
            {
                // A null post sorts after any non-null post, and two nulls count as equal.
                return mediaB != null ? 1 : mediaA != null ? -1 : 0;
            }

            return mediaB.getDate().compareTo(mediaA.getDate());
        }
    }
}

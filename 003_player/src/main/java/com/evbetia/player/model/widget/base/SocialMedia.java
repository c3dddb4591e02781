/*
 * Holds one social media post with its author, image and counts. Whoever parses a feed fills it
 * through the setters, and readers use it through ISocialData. getMediaType derives the kind from
 * the image URL alone. assignSocialData overwrites every field from another ISocialData, so an
 * existing object can take newer data in place.
 */
package com.evbetia.player.model.widget.base;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * One parsed social media entry (tweet, Facebook photo, Instagram media) with plain fields and
 * accessors.
 */
public class SocialMedia implements ISocialData
{
    private String id;
    private String userId;
    private String userName;
    private String userPicUrl;
    private String imageUrl;
    private List<String> imageSources;
    private String text;
    /**
     * Boxed, so it stays null until setDate or assignSocialData gives it a value and getDate
     * returns null until then; setDate itself can never store null.
     */
    private Long date;
    /**
     * Both counts are 0 when no setter or assignSocialData has set them.
     */
    private int likeCount;
    private int commentCount;

    /**
     * IMAGE when the entry has an image, TEXT otherwise.
     */
    @Override public MediaType getMediaType()
    {
        // A null or an empty imageUrl both give TEXT; imageSources is not consulted, so a post
        // with sources but no imageUrl still counts as TEXT.
        return StringUtils.isEmpty(imageUrl) ? MediaType.TEXT : MediaType.IMAGE;
    }

    @Override public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    @Override public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    @Override public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    /**
     * The name shown for the author, e.g. after '@' in tweet text.
     */
    public String getUserLabel()
    {
        // Returns userName unchanged, so it always matches getUserName.
        return userName;
    }

    @Override public String getUserPicUrl()
    {
        return userPicUrl;
    }

    public void setUserPicUrl(String userPicUrl)
    {
        this.userPicUrl = userPicUrl;
    }

    @Override public String getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    @Override public List<String> getImageSources()
    {
        return imageSources;
    }

    public void setImageSources(List<String> imageSources)
    {
        this.imageSources = imageSources;
    }

    @Override public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    @Override public Long getDate()
    {
        return date;
    }

    public void setDate(long date)
    {
        this.date = date;
    }

    @Override public int getLikeCount()
    {
        return likeCount;
    }

    public void setLikeCount(int likeCount)
    {
        this.likeCount = likeCount;
    }

    @Override public int getCommentCount()
    {
        return commentCount;
    }

    public void setCommentCount(int commentCount)
    {
        this.commentCount = commentCount;
    }

    /**
     * Copies every value of the given entry into this one, so an existing item takes the
     * refreshed data.
     */
    @Override public void assignSocialData(ISocialData acceptor)
    {
        // acceptor is the source here. All ten fields are replaced, including with any nulls it
        // holds, and imageSources takes the same list reference its getter returns.
        id = acceptor.getId();
        userId = acceptor.getUserId();
        userName = acceptor.getUserName();
        userPicUrl = acceptor.getUserPicUrl();
        imageUrl = acceptor.getImageUrl();
        imageSources = acceptor.getImageSources();
        text = acceptor.getText();
        date = acceptor.getDate();
        likeCount = acceptor.getLikeCount();
        commentCount = acceptor.getCommentCount();
    }
}

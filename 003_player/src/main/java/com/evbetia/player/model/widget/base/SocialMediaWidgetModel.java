/*
 * Models one post's widget: a group whose children are render targets filled from an ISocialData.
 * setMedia stores the post and, for each child with a render id, looks up a getter by that id and
 * passes the getter's value, label, the cache prefix and an id to the child. The getters are small
 * stateless classes, registered per instance in the constructor, that each read one field of the
 * post.
 */
package com.evbetia.player.model.widget.base;

import java.util.HashMap;
import java.util.Map;

public class SocialMediaWidgetModel
        extends GroupWidgetModelBase<SocialMediaWidgetModel>
{
    public static final String RENDER_ID_PHOTO              = "SocialPhoto";
    public static final String RENDER_ID_PHOTO_COLLECTION   = "SocialPhotoCollection";
    public static final String RENDER_ID_USER_LABEL         = "SocialUserLabel";
    public static final String RENDER_ID_USER_PICTURE       = "SocialUserPicture";
    public static final String RENDER_ID_ENTRY_DATE         = "SocialDate";
    public static final String RENDER_ID_TEXT_MESSAGE       = "SocialMessage";
    public static final String RENDER_ID_SOCIAL_MEDIA       = "SocialMedia";
    /**
     * Lists six ids; it contains SocialMedia, which has no registered getter, and leaves out
     * SocialPhotoCollection, which has one.
     */
    public static final String[] RENDER_ID_ALL              =
    {
        RENDER_ID_PHOTO,
        RENDER_ID_USER_LABEL,
        RENDER_ID_USER_PICTURE,
        RENDER_ID_ENTRY_DATE,
        RENDER_ID_TEXT_MESSAGE,
        RENDER_ID_SOCIAL_MEDIA
    };

    /**
     * Null until setMedia runs; SocialMediaGroupWidgetModel keys its items by this post's id.
     */
    private ISocialData _media;

    /**
     * renderGetterMap is already created when this body runs, because Java runs field initializers
     * first, even though the field is declared further down.
     */
    public SocialMediaWidgetModel()
    {
        renderGetterMap.put(RENDER_ID_PHOTO, new PhotoGetter());
        renderGetterMap.put(RENDER_ID_USER_PICTURE, new UserpicGetter());
        renderGetterMap.put(RENDER_ID_USER_LABEL, new UserNameGetter());
        renderGetterMap.put(RENDER_ID_ENTRY_DATE, new PublishDateGetter());
        renderGetterMap.put(RENDER_ID_TEXT_MESSAGE, new TextMessageGetter());
        renderGetterMap.put(RENDER_ID_PHOTO_COLLECTION, new PhotoCollectionGetter());
    }

    public void setMedia( ISocialData media, String cachePrefix )
    {
        _media = media;
        // Walks the children from last to first; a child with no render id, or one that is not a
        // render target, is left untouched.
        for(int i = children.size() - 1; i >= 0; i--)
        {
            WidgetModel<?> child = children.get( i );
            if( child.getRenderId() != null ) {
                if( child instanceof IRenderTargetModel ){
                    IRenderTargetModel renderTarget = (IRenderTargetModel) child;
                    // A null post, or a render id with no registered getter, yields null here.
                    IMediaDataGetter getter = getDataGetter( child.getRenderId(), media );
                    if(getter != null) {
                        renderTarget.setRenderData(
                                getter.getData( media ),
                                getter.getModelLabel(),
                                cachePrefix,
                                getter.getId(media )
                        );
                    } else {
                        // The child is marked with the error and its render data set to null,
                        // except for the cache prefix.
                        String error = "no mapping for renderId " + child.getRenderId()
                                + " of " + child.getClass();
                        logError( error );
                        child.setErrorText( error );
                        renderTarget.setRenderData(null, null, cachePrefix, null);
                    }
                }
            }
        }
    }

    public ISocialData getMedia()
    {
        return _media;
    }

    private static class PhotoGetter implements IMediaDataGetter
    {
        @Override
        public Object getData( ISocialData media )
        {
            return media.getImageUrl();
        }

        @Override
        public String getModelLabel()
        {
            return "Photo";
        }

        @Override
        public String getId( ISocialData media )
        {
            return media.getId();
        }
    }

    /**
     * The id is the user's id, not the post's, so all posts by one user pass the same id;
     * UserNameGetter does the same.
     */
    private static class UserpicGetter implements IMediaDataGetter
    {
        @Override
        public Object getData( ISocialData media )
        {
            return media.getUserPicUrl();
        }

        @Override
        public String getModelLabel()
        {
            return "User Picture";
        }

        @Override
        public String getId( ISocialData media )
        {
            return media.getUserId();
        }
    }

    private static class UserNameGetter implements IMediaDataGetter
    {
        @Override
        public Object getData( ISocialData media )
        {
            return media.getUserName();
        }

        @Override
        public String getModelLabel()
        {
            return "User Name";
        }

        @Override
        public String getId( ISocialData media )
        {
            return media.getUserId();
        }
    }

    private static class TextMessageGetter implements IMediaDataGetter
    {
        @Override
        public Object getData( ISocialData media )
        {
            return media.getText();
        }

        @Override
        public String getModelLabel()
        {
            return "Message";
        }

        @Override
        public String getId( ISocialData media )
        {
            return media.getId();
        }
    }

    private static class PublishDateGetter implements IMediaDataGetter
    {
        @Override
        public Object getData( ISocialData media )
        {
            return media.getDate();
        }

        @Override
        public String getModelLabel()
        {
            return "Date";
        }

        @Override
        public String getId( ISocialData media )
        {
            return media.getId();
        }
    }

    /**
     * Hands over the post's image sources as one value, under the post's id.
     */
    private static class PhotoCollectionGetter implements IMediaDataGetter
    {
        @Override
        public Object getData( ISocialData media )
        {
            return media.getImageSources();
        }

        @Override
        public String getModelLabel()
        {
            return "Photo Collection";
        }

        @Override
        public String getId( ISocialData media )
        {
            return media.getId();
        }
    }

    /**
     * Supplies what setMedia passes to a render target: the value, a readable label and the id
     * that goes with it.
     */
    public interface IMediaDataGetter {
        Object getData( ISocialData media );
        String getModelLabel();
        String getId( ISocialData media );
    }

    Map<String, IMediaDataGetter> renderGetterMap = new HashMap<>();

    /**
     * Returns null whenever media is null, whatever the render id; otherwise it returns the getter
     * registered for the id, or null if there is none.
     */
    public IMediaDataGetter getDataGetter( String renderId, ISocialData media  )
    {
        if( media != null ) {
            return renderGetterMap.get( renderId );
        }
        return null;
    }
}

/*
 * Chooses the playlist item class from the extension of creativeKey and lets Gson fill it;
 * anything it cannot map becomes an ErrorItem that keeps the JSON schedule fields. Serialization
 * delegates by runtime class.
 */
package com.evbetia.player.model.item;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.evbetia.player.util.CollectionsUtil;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * Adapter to de-serialize / serialize playlist item nodes, based on file extension
 *
 */
public class GsonPlaylistItemAdapter implements JsonDeserializer<PlaylistItem<?>>, JsonSerializer<PlaylistItem<?>> {

    /**
     * Using the runtime class includes the subclass's own fields, not only those of PlaylistItem.
     */
    @Override
    public JsonElement serialize(PlaylistItem<?> src, Type typeOfSrc, JsonSerializationContext context) {
        if (src == null) {
            return null;
        }
        JsonElement element = null;
        element = context.serialize(src, src.getClass());
        return element;
    }

    @Override
    public PlaylistItem<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        // A node without creativeKey still yields an item, an ErrorItem with null key.
        if (!jsonObject.has("creativeKey")) {
            return new ErrorItem(null, "item has no creative key", jsonObject);
        }
        String creativeKey = (jsonObject.get("creativeKey").getAsString());
        // For example, "promo.JPG" gives "JPG", looked up as "jpg", so PhotoItem; "clip.mov" has
        // no entry and becomes an ErrorItem.
        String ext = FilenameUtils.getExtension(creativeKey);
        Class<? extends PlaylistItem<?>> itemType = getTypeByExt(ext);
        PlaylistItem<?> item = null;
        if (itemType != null) {
            item = context.deserialize(json, itemType);
        }
        // Covers both an unmapped extension and a delegated parse returning null; a key without
        // extension reports ''.
        if (item == null) {
            String errorMsg = "unsupported item type '" + ext + "' for key " + creativeKey;
            item = new ErrorItem(creativeKey, errorMsg, jsonObject);
        }
        return item;
    }

    /**
     * Lowercase extension to item class: one composite type, six image and four video extensions.
     */
    private static Map<String, Class<? extends PlaylistItem<?>>> extItemMap = CollectionsUtil.newHashMap(12);

    static {
        extItemMap.put("cnt", CompositeItem.class);

        extItemMap.put("png", PhotoItem.class);
        extItemMap.put("jpg", PhotoItem.class);
        extItemMap.put("jpeg", PhotoItem.class);
        extItemMap.put("gif", PhotoItem.class);
        extItemMap.put("bmp", PhotoItem.class);
        extItemMap.put("tiff", PhotoItem.class);

        extItemMap.put("mp4", VideoItem.class);
        extItemMap.put("3gp", VideoItem.class);
        extItemMap.put("webm", VideoItem.class);
        extItemMap.put("flv", VideoItem.class);
    }

    private static Class<? extends PlaylistItem<?>> getTypeByExt(String ext) {
        Class<? extends PlaylistItem<?>> itemClass = null;
        if (ext != null){
            // Locale.ROOT keeps lowercasing independent of the device locale, e.g. Turkish dotted
            // i rules.
            itemClass = extItemMap.get(ext.toLowerCase(Locale.ROOT));}
    return itemClass;
    }
}

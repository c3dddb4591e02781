/*
 * Parses a composite item in two stages. The outer player fields are read into
 * CompositeItemContent, and then the "content" string, which itself holds JSON, is parsed into a
 * RootWidgetModel tree with the widget content parser.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.evbetia.player.model.item.CompositeItemContent;
import com.evbetia.player.model.widget.RootWidgetModel;

import java.lang.reflect.Type;

/**
 * The class is responsible for parsing player-specific (outer) parameters of the composite item
 */
public class GsonPlayerContentAdapter implements JsonDeserializer<CompositeItemContent>
{
    private static Gson PLAYER_CONTENT_GSON;
    
    static
    {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        builder.registerTypeAdapter(WidgetModel.class, new GsonContentAdapter());
        
        PLAYER_CONTENT_GSON = builder.create();
    }
    
    @Override
    public CompositeItemContent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        JsonObject jsonObject = null;
        // Accepts the item's fields either wrapped in a "playerContent" object or directly at the
        // top level.
        if(json.getAsJsonObject().has("playerContent"))
        {
            jsonObject = json.getAsJsonObject().getAsJsonObject("playerContent");
        }
        else
        {
            jsonObject = json.getAsJsonObject();
        }
        
        CompositeItemContent playerContent = PLAYER_CONTENT_GSON.fromJson(jsonObject, CompositeItemContent.class);
        
        // "content" is read as a string, not as an object, so it is parsed a second time on the
        // next line.
        String contentString = jsonObject.get("content").getAsString();
        
        playerContent.contentObject = GsonContentAdapter.WIDGET_CONTENT_GSON.fromJson(contentString, RootWidgetModel.class);
        
        return playerContent;
    }
}

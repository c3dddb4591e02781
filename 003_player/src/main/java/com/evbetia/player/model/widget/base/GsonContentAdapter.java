/*
 * Turns widget JSON into the right widget model class, picking the class from the object's
 * "objectType" value through the widget factory. Any unregistered type or parse failure yields an
 * ErrorWidgetModel with an upgrade message instead of an exception. The shared static Gson built
 * here sends nested WidgetModel fields back through this same adapter, so a whole widget tree is
 * parsed recursively.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.graphics.GsonGraphicsAdapter;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.model.widget.WidgetModelFactory;

import java.lang.reflect.Type;

/**
 * This is the JSON parser for the widget content. If any error appeared - {@link ErrorWidgetModel} is created with user-friendly message. 
 * The message is like "please upgrade player".
 */
public class GsonContentAdapter implements JsonDeserializer<WidgetModel<?>>
{

    public static Gson WIDGET_CONTENT_GSON;
    
    static
    {
        GsonBuilder builder = new GsonBuilder();
        builder.setPrettyPrinting();
        builder.excludeFieldsWithoutExposeAnnotation();
        builder.registerTypeAdapter(WidgetModel.class, new GsonContentAdapter());
        builder.registerTypeAdapter(IFillData.class, new GsonGraphicsAdapter());
        builder.registerTypeAdapter(IStrokeData.class, new GsonGraphicsAdapter());
        
        WIDGET_CONTENT_GSON = builder.create();
    }
    
    @Override
    public WidgetModel<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        JsonObject jsonObject = json.getAsJsonObject();
        // Reads the type name before the try block, so it stays available for the error message.
        String objectType = jsonObject.get("objectType").getAsString();
        WidgetModel<?> content = null;
        Class<? extends WidgetModel<?>> contentClass = WidgetModelFactory.getInstance().getModelClass(objectType);
        String errorMsg = null;
        
        try
        {
            if (contentClass!=null)
            {
                // Parses with the shared Gson using the concrete class. Any nested WidgetModel
                // fields, such as a container's children, come back through deserialize.
                content = WIDGET_CONTENT_GSON.fromJson(json, contentClass);
            }
            else
            {
                AppContext.logger().warn(this, "Model type '" + objectType + "' is not registered");
                errorMsg = "Unsupported element '%s', \nplease upgrade player";
            }
        }
        catch(Exception ex)
        {
            AppContext.logger().debug(this, "error parsing", ex);
            // Percent signs in the exception text are doubled because the message later goes
            // through String.format. A stray "%" would otherwise break the formatting.
            errorMsg = "Error parsing '%s', \nplease upgrade player ("+ex.toString().replace("%", "%%")+")";
        }
        
        if(errorMsg!=null)
        {
            String objectName = "empty";
            
            if (objectType!=null)
            {
                // Shortens the type name for users. For example, "::ImagePlayerVO" becomes
                // "ImagePlayer" after "PlayerVO" is removed, then "Image", and the leading "::" is
                // cut off.
                objectName = objectType.replace("PlayerVO", "").replace("VO", "");
                if(objectName.startsWith("::"))
                    objectName = objectName.substring(2);
            }
            errorMsg = String.format(errorMsg, objectName);
            // Line breaks are removed so the log entry stays on one line, while the widget text
            // keeps them.
            AppContext.logger().error(this, errorMsg.replaceAll("\n", ""));
            
            // Requested by its concrete class, so any exposed fields ErrorWidgetModel shares with
            // the JSON are filled in before the text is replaced.
            ErrorWidgetModel errorContent = context.deserialize(json, ErrorWidgetModel.class);
            
            errorContent.setErrorText(errorMsg);
            
            content = errorContent;
        }
        return (WidgetModel<?>)content;
    }
}

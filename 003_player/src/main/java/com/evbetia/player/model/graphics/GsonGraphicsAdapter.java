/*
 * Deserializes polymorphic graphics data by reading objectType, resolving the class through
 * GraphicsDataFactory and delegating to Gson for that class; an unknown type or a parse exception
 * is logged and yields null.
 */
package com.evbetia.player.model.graphics;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.evbetia.player.app.conf.AppContext;

import java.lang.reflect.Type;

public class GsonGraphicsAdapter implements JsonDeserializer<IGraphicsData> {

	@Override
	public IGraphicsData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		JsonObject jsonObject = json.getAsJsonObject();
		JsonElement typeElement = jsonObject.get("objectType");
		// A node without objectType returns null silently, without logging.
		if (typeElement == null) {
			return null;
		}
		String objectType = typeElement.getAsString();
		IGraphicsData content = null;
		String errorMsg = null;

		// For example, "SolidColorStroke" resolves to SolidStrokeData.
		Class<? extends IGraphicsData> contentClass = GraphicsDataFactory.getInstance().getClassBy(objectType);
		try {
			if (contentClass != null) {
				content = context.deserialize(json, contentClass);
			} else {
				errorMsg = "Unsupported widget '%s', \nplease upgrade player";
			}
		} catch (Exception ex) {
			errorMsg = "Error parsing '%s', \nplease upgrade player (" + ex + ")";
		}
		// Unknown types and exceptions from the delegated parse end here as one log line; content
		// stays null.
		if (errorMsg != null) {
			String objectName = "empty";
			if (objectType != null) {
				objectName = objectType;
			}
			AppContext.logger().error(this,
					"error parsing graphics data " + String.format(errorMsg, objectName));

		}
		return content;
	}
}

/*
 * Maps the type-id strings found in player content to the widget model classes that represent
 * them. One eagerly created instance fills the mapping in its constructor. Callers look up a class
 * by id through getInstance, and getAll exposes the whole mapping. Several ids can share one
 * class, as the two text ids do.
 */
package com.evbetia.player.model.widget;

import com.evbetia.player.model.widget.base.SocialImage;
import com.evbetia.player.model.widget.base.SocialMediaWidgetModel;
import com.evbetia.player.model.widget.base.WebImage;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.render.DateRenderWidgetModel;
import com.evbetia.player.model.widget.base.render.PhotoRenderWidgetModel;
import com.evbetia.player.model.widget.base.render.TextRenderWidgetModel;
import com.evbetia.player.model.widget.facebook.FacebookAlbumGroupWidgetModel;
import com.evbetia.player.model.widget.facebook.FacebookAlbumWidgetModel;
import com.evbetia.player.model.widget.instagram.InstagramGroupWidgetModel;
import com.evbetia.player.model.widget.instagram.InstagramWidgetModel;
import com.evbetia.player.model.widget.twitter.TwitterGroupWidgetModel;
import com.evbetia.player.model.widget.twitter.TwitterScrollWidgetModel;
import com.evbetia.player.util.ClassFactory;

import java.util.Map;

public class WidgetModelFactory {
	/**
	 * Private, so getInstance is the only way to obtain the registry and these registrations
	 * always happen exactly once.
	 */
	private WidgetModelFactory() {
		registerWidget("::CreativeRootPlayerVO", RootWidgetModel.class);
		registerWidget("::TextPlayerVO", TextWidgetModel.class);
		registerWidget("::TextSimplePlayerVO", TextWidgetModel.class);
		registerWidget("::PhotoPlayerVO", PhotoWidgetModel.class);
		registerWidget("::VideoPlayerVO", VideoWidgetModel.class);

		registerWidget("::SlideshowPlayerVO", SlideshowWidgetModel.class);
		registerWidget("::TickerPlayerVO", TickerWidgetModel.class);
		registerWidget("::RssPlayerVO", RssWidgetModel.class);

		registerWidget("...twitter::TwitterScrollPlayerVO", TwitterScrollWidgetModel.class);
		registerWidget("...twitter::TwitterGroupPlayerVO", TwitterGroupWidgetModel.class);
		registerWidget("::ClockPlayerVO", ClockWidgetModel.class);

		registerWidget("::WebPagePlayerVO", WebpageWidgetModel.class);
		registerWidget("::YouTubePlayerVO", YoutubeWidgetModel.class);
		registerWidget("::ShapePlayerVO", ShapeWidgetModel.class);

		registerWidget("::PollsPlayerVO", PollWidgetModel.class);
		registerWidget("::WeatherPlayerVO", WeatherWidgetModel.class);

		registerWidget("::WebImagePlayerVO", WebImage.class);
        registerWidget("...facebook::FacebookAlbumPlayerVO", FacebookAlbumWidgetModel.class);
		registerWidget("...facebook::FacebookAlbumGroupPlayerVO", FacebookAlbumGroupWidgetModel.class);


		registerWidget("...instagram::InstagramPlayerVO", InstagramWidgetModel.class);
		registerWidget("...instagram::InstagramGroupPlayerVO", InstagramGroupWidgetModel.class);

		registerWidget("::SocialImagePlayerVO", SocialImage.class);

		registerWidget("::UstreamPlayerVO", UstreamWidgetModel.class);

		registerWidget("...render::TextRenderPlayerVO", TextRenderWidgetModel.class);
		registerWidget("...render::DateRenderPlayerVO", DateRenderWidgetModel.class);
		registerWidget("...render::PhotoRenderPlayerVO", PhotoRenderWidgetModel.class);
		registerWidget("...social::SocialMediaPlayerVO", SocialMediaWidgetModel.class);
	}

	/**
	 * Although it is declared after the constructor, this initializer runs before the constructor
	 * body, so the registrations above have a factory to write into.
	 */
	private ClassFactory<String, WidgetModel<?>> modelClasses = new ClassFactory<String, WidgetModel<?>>();
	
	/**
	 * The lookup is delegated to ClassFactory, and ClassFactory decides what an unknown id
	 * returns.
	 */
	public Class<? extends WidgetModel<?>> getModelClass(String id) {
		return modelClasses.getClassBy(id);
	}
	
	/**
	 * Public, so more ids can be registered on the shared instance after construction; the effect
	 * of reusing an id depends on ClassFactory.
	 */
	public void registerWidget(String modelId, Class<? extends WidgetModel<?>> modelClass) {
		modelClasses.registerClass(modelId, modelClass);
	}
	public Map<String, Class<? extends WidgetModel<?>>> getAll() {
		return modelClasses.getAll();
	}
	
	/**
	 * Created when the class is initialized, so every getInstance call returns this same, fully
	 * populated registry.
	 */
	private static WidgetModelFactory instance = new WidgetModelFactory();
	
	public static WidgetModelFactory getInstance() {
		return instance;
	}
}

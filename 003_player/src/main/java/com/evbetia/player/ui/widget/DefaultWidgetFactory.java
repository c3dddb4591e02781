/*
 * Maps each widget model class to the widget class that presents it, holding the pairs in a
 * ClassFactory. The constructor fills in the fixed mappings, and subclasses supply the shape and
 * social image widget classes through two abstract hooks. Lookups go through getWidgetClass, and
 * getAll returns the whole table. The error widget is added last, through the raw registration
 * path.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.ClockWidgetModel;
import com.evbetia.player.model.widget.PhotoWidgetModel;
import com.evbetia.player.model.widget.PollWidgetModel;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.RssWidgetModel;
import com.evbetia.player.model.widget.ShapeWidgetModel;
import com.evbetia.player.model.widget.SlideshowWidgetModel;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.model.widget.TickerWidgetModel;
import com.evbetia.player.model.widget.UstreamWidgetModel;
import com.evbetia.player.model.widget.VideoWidgetModel;
import com.evbetia.player.model.widget.WeatherWidgetModel;
import com.evbetia.player.model.widget.WebpageWidgetModel;
import com.evbetia.player.model.widget.YoutubeWidgetModel;
import com.evbetia.player.model.widget.base.ErrorWidgetModel;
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
import com.evbetia.player.ui.widget.base.SocialMediaWidget;
import com.evbetia.player.ui.widget.base.render.DateRenderWidget;
import com.evbetia.player.ui.widget.base.render.PhotoRenderWidget;
import com.evbetia.player.ui.widget.base.render.TextRenderWidget;
import com.evbetia.player.util.ClassFactory;

import java.util.Map;

public abstract class DefaultWidgetFactory implements IWidgetMapper {
	/**
	 * This runs after the widgetClasses field initializer, so the factory exists here. The two
	 * abstract hooks are called from this constructor, before any subclass field initializers run,
	 * so their results must not depend on subclass fields.
	 */
	protected DefaultWidgetFactory() {
		registerWidget(RootWidgetModel.class, RootWidget.class);
		registerWidget(TextWidgetModel.class, TextWidget.class);
		registerWidget(PhotoWidgetModel.class, PhotoWidget.class);
		registerWidget(VideoWidgetModel.class, VideoWidget.class);
		registerWidget(SlideshowWidgetModel.class, SlideshowWidget.class);
		registerWidget(TickerWidgetModel.class, TickerWidget.class);
		registerWidget(RssWidgetModel.class, RssWidget.class);
		registerWidget(TwitterScrollWidgetModel.class, TwitterScrollWidget.class);
		registerWidget(TwitterGroupWidgetModel.class, TwitterGroupWidget.class);
		registerWidget(ClockWidgetModel.class, ClockWidget.class);
		registerWidget(WebpageWidgetModel.class, WebpageWidget.class);
		registerWidget(YoutubeWidgetModel.class, YoutubeWidget.class);
		registerWidget(ShapeWidgetModel.class, getShapeWidgetClass());
		registerWidget(PollWidgetModel.class, PollWidget.class);
		registerWidget(WeatherWidgetModel.class, WeatherWidget.class);
		registerWidget(WebImage.class, WebImageWidget.class);
		registerWidget(FacebookAlbumWidgetModel.class, FacebookAlbumWidget.class);
		registerWidget(FacebookAlbumGroupWidgetModel.class, FacebookAlbumGroupWidget.class);
		registerWidget(InstagramWidgetModel.class, InstagramWidget.class);
		registerWidget(InstagramGroupWidgetModel.class, InstagramGroupWidget.class);
		registerWidget(SocialImage.class, getSocialImageWidgetClass());

		// Ustream models reuse the same WebpageWidget as webpage models, so no Ustream-specific
		// widget exists in this table.
		registerWidget(UstreamWidgetModel.class, WebpageWidget.class);


		registerWidget(TextRenderWidgetModel.class, TextRenderWidget.class);
		registerWidget(DateRenderWidgetModel.class, DateRenderWidget.class);
		registerWidget(PhotoRenderWidgetModel.class, PhotoRenderWidget.class);
		
		registerWidget(SocialMediaWidgetModel.class, SocialMediaWidget.class);
		
		// This runs last. ErrorWidget extends the raw WidgetBase, so its class does not fit
		// registerWidget's generic bound and goes through registerRawClass instead.
		registerSystemWidgets();
		
	}
	
	/**
	 * Subclasses choose the platform widget that presents SocialImage models.
	 */
	protected abstract Class<? extends IWidget<? extends SocialImage>> getSocialImageWidgetClass();

	/**
	 * Subclasses choose the platform widget that presents ShapeWidgetModel models.
	 */
	protected abstract Class<? extends IWidget<? extends ShapeWidgetModel>> getShapeWidgetClass();

	/**
	 * The lookup uses the model's class object as its key, so it depends on which exact class was
	 * registered.
	 */
	public Class<? extends IWidget<?>> getWidgetClass(Class<? extends WidgetModel<?>> model) {
		return widgetClasses.getClassBy(model);
	}
	
	/**
	 * This is public, so callers can add mappings after construction as well as in the
	 * constructor.
	 */
	public void registerWidget(Class<? extends WidgetModel<?>> model, Class<? extends IWidget<?>> widget) {
		widgetClasses.registerClass(model, widget);
	}
	
	/**
	 * This is declared below the constructor, but as a field initializer it still runs before the
	 * constructor body.
	 */
	private ClassFactory<Class<? extends WidgetModel<?>>, IWidget<?>> widgetClasses = new ClassFactory<Class<? extends WidgetModel<?>>, IWidget<?>>();

	private void registerSystemWidgets() {
		//Register error widget
		widgetClasses.registerRawClass(ErrorWidgetModel.class, ErrorWidget.class);
	}
	
	/**
	 * Returns the ClassFactory's table of every registered model-to-widget pair, including the
	 * error widget.
	 */
	public Map<Class<? extends WidgetModel<?>>, Class<? extends IWidget<?>>> getAll() {
		return widgetClasses.getAll();
	}
	
}

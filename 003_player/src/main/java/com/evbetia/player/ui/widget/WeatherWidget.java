/*
 * Renders a weather panel from the model's weather entry: a vertical box holds a row with a 96x96
 * title image and title text, with the body text below. The view tree is built once, on the first
 * update, with fonts and formats taken from the model. Later updates only fill the image and the
 * texts, and only after the model reports its load complete. The body text view is detached while
 * its text is empty and reattached once it has content.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.WeatherWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.IBoxView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.base.WidgetBase;

/**
 * UI Widget Implementation for rendering a {@link WeatherWidgetModel} 
 */
public class WeatherWidget extends WidgetBase<WeatherWidgetModel> {
    /** Required to update at runtime the weather content */
    private ITextView weatherText;
	private ITextView weatherTitle;
	private IFileImageView titleImage;
	/**
	 * Outer vertical box; the body text view is added to and removed from it directly.
	 */
	IContainerView weatherView;

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends WeatherWidgetModel> update) {
        super.updateItemView(update);
        WeatherWidgetModel model = getModel();

        // A null body text view marks that the view tree has not been built yet, including after
        // destroy has cleared it.
        if(weatherText == null) {
        	final IContainerView presenterView = getPresenterView();
            weatherView = Platform.UI.createVBox(presenterView);
            weatherView.setDimensions(-2.0f, -2.0f);
            weatherView.setPositionAlign(IView.Alignment.CENTER);
            presenterView.addView(weatherView);
            
            IBoxView titleView = Platform.UI.createHBox(presenterView);
            titleView.setAlign(IView.Alignment.CENTER_LEFT);
            titleView.setDimensions(-2.0f, -2.0f);
            weatherView.addView(titleView);
            
            titleImage = Platform.UI.createFileImageView(presenterView);
            titleImage.setDimensions(96, 96);
            titleView.addView(titleImage);
            
            // add weather title next to the image
            weatherTitle = Platform.UI.createTextView(presenterView);
            weatherTitle.setSingleLine(false);
            weatherTitle.setTextFormat(getModel().getRoot().getScreen().getFontManager(), 
            		model.getTitleFormat(), 
            		getModel().getRoot().isFontSupportEnabled(), false, false);
            weatherTitle.setTextAlign(ITextView.TextAlignment.LEFT);
            weatherTitle.setPadding(6, 0, 0, 0);
            weatherTitle.setDimensions(-2.0f, -2.0f);
            titleView.addView(weatherTitle);
            
            // add weather text below
            weatherText = Platform.UI.createTextView(presenterView);
            weatherText.setSingleLine(false);
            weatherText.setTextFormat(getModel().getRoot().getScreen().getFontManager(), 
            		model.getTextFormat(), 
            		getModel().getRoot().isFontSupportEnabled(), false, true);
            weatherText.setTextAlign(ITextView.TextAlignment.LEFT);
            weatherText.setPadding(0, 20, 0, 0);
            weatherText.setDimensions(-2.0f, -2.0f);
            // Line spacing shrinks linearly as the font grows and never goes below 1.0. Font size
            // 20 gives about 1.53 and size 40 about 1.26; from size 60 upward the value falls
            // under 1.0 and is clamped.
            float baseFactor = -0.013235294f;
            float baseAdjust = 1.7911764f;
            float lineSpacing = (baseFactor * model.getTextFormat().fontSize.intValue() + baseAdjust);
            weatherText.setLineSpacing(Math.max(lineSpacing, 1.0f));
        }

        if(model.isLoadComplete()) {
            // update content only when model data is available
        	WeatherWidgetModel.WeatherEntry weatherData = model.getWeatherContent();
        	// The image is requested at the same 96x96 size the view was given when built.
        	titleImage.loadImage(weatherData.titleImagePath, 96, 96, true);
        	weatherTitle.setContent(weatherData.titleContent);
        	weatherText.setContent(weatherData.textContent);
            // hide the text view when there is no text
            if (weatherData.textContent.length() == 0) {
                // Checking the parent keeps the view from being removed twice or added twice as
                // the text empties and refills across updates.
                if (weatherText.getParent() != null) {
                    weatherView.removeView(weatherText);
                }
            } else if (weatherText.getParent() == null) {
                weatherView.addView(weatherText);
            }
        }
    }

	/**
     * On destroy, releases weather text
     */
    @Override
    public void destroy() {
    	super.destroy();
    	// The image view is destroyed explicitly before the references are cleared, and the null
    	// body text view then makes a later update build the tree again.
    	titleImage.destroy();

    	weatherText = null;
    	weatherTitle = null;
    	titleImage = null;
    }

}

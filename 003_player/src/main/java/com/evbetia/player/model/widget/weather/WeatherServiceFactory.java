/*
 * Returns a new YahooWeatherService instance on every call.
 */
package com.evbetia.player.model.widget.weather;

public class WeatherServiceFactory {
   
   public IWeatherService createWeatherService() {
      
      return new YahooWeatherService();
   }

}

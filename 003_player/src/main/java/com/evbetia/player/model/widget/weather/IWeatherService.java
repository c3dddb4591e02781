/*
 * Contract for a weather source: an id, a request URL for a location, and parsing of its response
 * into WeatherData.
 */
package com.evbetia.player.model.widget.weather;

import java.io.InputStream;

public interface IWeatherService {
   
   public String getId();
   
   public String getUrl( String locationId);
   
   public WeatherData getData( InputStream data) throws Exception;

}

/*
 * Weather result that a weather service fills, with the condition, temperature and visibility in
 * both units, humidity and an image URL.
 */
package com.evbetia.player.model.widget.weather;

import com.evbetia.player.model.base.ModelData;

public class WeatherData extends ModelData {
   
   public String title;
   public String condition;
   public int temperature_c;
   public int temperature_f;
   public int visibility_mi;
   public int visibility_km;
   public int humidity;
   
   public String image;
   public String imagePath;

}

/*
 * Holds a location id, marked Expose so that Gson serialization can include it.
 */
package com.evbetia.player.model.widget.weather;

import com.google.gson.annotations.Expose;

public class LocationData  {
   
   @Expose
   public String locationId;

}

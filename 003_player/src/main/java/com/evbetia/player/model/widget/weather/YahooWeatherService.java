/*
 * Turns a weather RSS feed into a WeatherData. getUrl builds the request URL from a location id,
 * and getData SAX-parses the response with a SimpleXmlHandler that is given the path definitions
 * declared here. getData rejects a missing or malformed channel title, and one that reports an
 * error, before it builds any result. It then fills both the metric and the imperial fields from
 * whichever unit the feed declares. It picks a condition image from a bundled set keyed by the
 * condition code, or else from the img tag in the item description.
 */
package com.evbetia.player.model.widget.weather;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.util.SimpleXmlHandler;
import com.evbetia.player.util.SimpleXmlHandler.XmlPathDef;

import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class YahooWeatherService implements IWeatherService {
   
   private final String SERVICE_ENDPOINT = "http://weather.yahooapis.com/forecastrss";

   @Override
   public String getUrl(String locationId) {
      
      // The location id is appended as given, as the w query parameter.
      return SERVICE_ENDPOINT + "?w=" + locationId;
   }
   
   /**
    * Each definition is passed to enablePath before parsing and is later the key for getValue or
    * getIntValue. The two-argument forms also name an attribute of the element.
    */
   private final XmlPathDef YW_TITLE                   = new XmlPathDef( "/rss/channel/title" );
   private final XmlPathDef YW_ITEM_TITLE              = new XmlPathDef( "/rss/channel/item/title" );
   private final XmlPathDef YW_HUMIDITY                = new XmlPathDef( "/rss/channel/yweather:atmosphere", "humidity");
   private final XmlPathDef YW_VISIBILITY              = new XmlPathDef( "/rss/channel/yweather:atmosphere", "visibility");
   private final XmlPathDef YW_UNIT_DISTANCE           = new XmlPathDef( "/rss/channel/yweather:units", "distance");
   private final XmlPathDef YW_CONDITION               = new XmlPathDef( "/rss/channel/item/yweather:condition", "text");
   private final XmlPathDef YW_CONDITION_CODE          = new XmlPathDef( "/rss/channel/item/yweather:condition", "code");
   private final XmlPathDef YW_TEMPERATURE             = new XmlPathDef( "/rss/channel/item/yweather:condition", "temp");
   private final XmlPathDef YW_UNIT_TEMPERATURE  = new XmlPathDef( "/rss/channel/yweather:units", "temperature");
   private final XmlPathDef YW_DESCRIPTION             = new XmlPathDef( "/rss/channel/item/description");

   @Override
   public WeatherData getData(InputStream data) throws Exception {
   
      // A new parser and handler are built on every call, so separate calls share no parser state.
      SAXParserFactory spf = SAXParserFactory.newInstance();
      SAXParser sp = spf.newSAXParser();
      XMLReader xr = sp.getXMLReader();

      // do not resolve external entities from the downloaded feed
      try {
         // A parser that does not recognise these features throws here; the exception is
         // swallowed, so parsing goes on either way.
         xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
         xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch ( Exception e) {}

      // The parser reads the raw bytes and decodes them with the encoding the XML declares.
      InputSource is = new InputSource( data );
      SimpleXmlHandler simpleHandler = new SimpleXmlHandler();
      simpleHandler.enablePath(YW_TITLE);
      simpleHandler.enablePath(YW_ITEM_TITLE);
      simpleHandler.enablePath(YW_HUMIDITY);
      simpleHandler.enablePath(YW_VISIBILITY);
      simpleHandler.enablePath(YW_UNIT_DISTANCE);
      simpleHandler.enablePath(YW_CONDITION);
      simpleHandler.enablePath(YW_CONDITION_CODE);
      simpleHandler.enablePath(YW_TEMPERATURE);
      simpleHandler.enablePath(YW_UNIT_TEMPERATURE);
      simpleHandler.enablePath(YW_DESCRIPTION);

      xr.setContentHandler(simpleHandler);
      xr.parse(is);

      String title = simpleHandler.getValue(YW_TITLE);
      if ( title == null )
         throw new Exception( "title not found" );
      
      // Only the text after the first "- " is kept, so "abc - def" becomes "def". A title without
      // "- " is rejected.
      int titleStart = title.indexOf( "- " );
      if ( titleStart <0 )
         throw new Exception( "bad title format" );
      title = title.substring( titleStart+2);
      
      // The check is case-insensitive under the default locale, so "Error" and "ERROR" both match.
      if ( title.toLowerCase(Locale.getDefault()).contains( "error")) {

         // The item title is the preferred error message, and the trimmed channel title is the
         // fallback when the item title is absent.
         String error = simpleHandler.getValue(YW_ITEM_TITLE);
         if ( error == null )
            error = title;
         
         throw new Exception( error );
      }
      
      
      WeatherData weatherData = new WeatherData();
      weatherData.title = title;
      weatherData.condition = simpleHandler.getValue(YW_CONDITION);
      weatherData.humidity = simpleHandler.getIntValue(YW_HUMIDITY);
      
      // fill in both the metric and the imperial values
      if ( "F".equals( simpleHandler.getValue(YW_UNIT_TEMPERATURE )) ) {
         
         // Temperatures are truncated toward zero: 77 F gives (77-32)/1.8 = 25 C, and 30 F gives
         // -1.11, which becomes -1 C.
         weatherData.temperature_f = simpleHandler.getIntValue(YW_TEMPERATURE); 
         weatherData.temperature_c = (int) ( ( weatherData.temperature_f - 32) / 1.8f);
      } else {
         
         // Any unit other than exactly "F", including a missing one, is read as Celsius; 25 C
         // gives 25*1.8+32 = 77 F.
         weatherData.temperature_c = simpleHandler.getIntValue(YW_TEMPERATURE); 
         weatherData.temperature_f = (int) ( weatherData.temperature_c * 1.8 + 32.0);
      }
      
      // Any unit other than exactly "mi" is read as kilometres. Values are truncated: 10 mi
      // becomes 16 km, and 16 km becomes 9.94, which is stored as 9 mi.
      if ( "mi".equals( simpleHandler.getValue(YW_UNIT_DISTANCE )) ) {
         
         weatherData.visibility_mi =  simpleHandler.getIntValue(YW_VISIBILITY); 
         weatherData.visibility_km = (int) ( weatherData.visibility_mi  * 1.60934f);
      } else {
         
         weatherData.visibility_km =  simpleHandler.getIntValue(YW_VISIBILITY); 
         weatherData.visibility_mi = (int) ( weatherData.visibility_km  / 1.60934f);
      }
      
      weatherData.condition = simpleHandler.getValue(YW_CONDITION);
      
      //set image Url
      String description = simpleHandler.getValue(YW_DESCRIPTION);
      if ( description == null )
         description = "";
      String conditionCodeStr = simpleHandler.getValue(YW_CONDITION_CODE);
      // A missing or non-numeric code fails parseInt, which leaves -1 and so leads to the
      // description branch below.
      int conditionCode = -1;
      try {
         conditionCode = Integer.parseInt( conditionCodeStr);
      } catch ( Exception e) {}
      
      // Only codes 0 to 47 and 3200 have a bundled image. The code string is used as received, so
      // "32" maps to "32.png".
      if ( ( conditionCode >= 0 && conditionCode <= 47)
            || conditionCode == 3200) {
         
         weatherData.image = getConditionImageUrl( conditionCodeStr);
      }
      else {
         // Takes the text between the img src opening quote and the next double quote; for
         // example, a description holding an img tag with src "a.gif" yields "a.gif".
         String imgMatch = "<img src=\"";
         int imgStart = description.indexOf( imgMatch);
         int imgEnd = description.length();
         
         if ( imgStart >= 0 ) {
            imgStart += imgMatch.length();
            imgEnd = description.indexOf('\"', imgStart );
            weatherData.image = description.substring( imgStart, imgEnd);
            
            AppContext.logger().warn(this, "unknown condition code " + conditionCodeStr + ", using image tag source " + weatherData.image);
            
        } else {
           
           AppContext.logger().warn(this, "unknown condition code " + conditionCodeStr + " and no image tag, using 3200");
           
           // fall back to the image of code 3200
           weatherData.image = getConditionImageUrl( "3200");
         }
                  
      }
      
      return weatherData;
   }
   
   /**
    * Relative path under the static media URL from AppContext where the condition images live.
    */
   static final String CONDITION_IMAGE_URI = "images/weather/yahoo/"; 

   @SuppressWarnings("deprecation")
   private String getConditionImageUrl( String conditionCode ) {

      // Builds the static media URL, then the relative path, then the code and ".png"; code "32"
      // gives that URL followed by images/weather/yahoo/32.png.
      StringBuilder url = new StringBuilder();
      url.append( AppContext.getInstance().staticMediaUrl());
      url.append( CONDITION_IMAGE_URI  );
      url.append(  conditionCode );
      url.append( ".png");
   
      return url.toString();      
   }

   @Override
   public String getId() {
   
      // Fixed short id for this service.
      return "yho";
   }

}

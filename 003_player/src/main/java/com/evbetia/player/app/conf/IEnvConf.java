/*
 * Declares typed settings lookups where each call passes its own default value, the "Conf"
 * variants alongside getConfiguration, plus access to preference, default and configuration
 * property stores and brand and debug flags.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.store.IPropertyStore;

/**
 * Access to player settings.
 */
public interface IEnvConf {

  public String getString(String key, String defaultValue);

  public Long getLong(String key, Long defaultValue);

  public Float getFloat(String key, Float defaultValue);

  public Boolean getBool(String key, Boolean defaultValue);

  public boolean isBrandless();

  public boolean isDebug();

  public boolean isDebugServer();

  /**
   * The only setter here; every other member is a read.
   */
  public void setIsDebugServer(Boolean isDebugServer);
     
  public IPropertyStore getPreferences();

  public IPropertyStore getDefaults();
  
  public IPropertyStore getConfiguration();
  
  public String getConfString(String key, String defaultValue);

  public Boolean getConfBool(String key, Boolean defaultValue);

  public Long getConfLong(String key, Long defaultValue);

  public Float getConfFloat(String key, Float defaultValue);
  
  public Object getConfObject(String key, Object defaultValue);
}

package com.evbetia.player.app.conf;

public interface IPlayerInfo {

  /**
   * this should not return EMPTY value ON REAL DEVICE
   */
  public String getPlayerId();
  
  /**
   * get application version
   */
  public String getPlayerVersion();
  
  /**
   * get application brand
   */
  public String getPlayerBrand();
  
  /**
   * @return player type
   */
  public String getPlayerType();

  /**
   * @return default player name (device id)
   */
  public String getDefaultPlayerName();
  
  /**
   * @return player name (configured, or device id if not configured)
   */
  public String getPlayerName();
  
  /**
   * Update the player label
   * @param newLabel the name of the player
   */
  public void setPlayerName(String newLabel);

  /**
   * @return device name
   */
  public String getDeviceName();

  /**
   * @return operating system name
   */
  public String getOsName();
  
  /**
   * @return operating system version
   */
  public String getOsVersion();
  
  /**
   * @return ip address
   */
  public String getAddressInfo();

  /**
   * resolve android license key for provided application identifier
   * @param namespace application identifier
   * @return license key
   */
  public String getLicenseKey(String namespace);

  /**
   * Number of CPUs reported for the device.
   */
  public int getCpuCount();
  
  public IPlayerInfo.GLInfo getGlInfo();
      
  /**
   * Renderer, vendor, version and extension strings of the GL implementation, returned as one
   * object by getGlInfo.
   */
  public static interface GLInfo {
    public String getGlRenderer();
    public String getGlVendor();
    public String getGlVersion();
    public String getGlExtensions();    
  }
}

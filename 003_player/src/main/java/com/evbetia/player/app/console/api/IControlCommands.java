package com.evbetia.player.app.console.api;

import java.util.Map;

/**
 * 
 * The Interface IControlCommands.
 * 
 * Commands used to obtain internal player process information.
 * 
 */
public interface IControlCommands {
  /**
   * getting server time.
   * 
   * @param requestParams
   *          the params
   * @param resultParams
   *          the result params
   */
  void time(Map<String, String> requestParams, Map<String, Object> resultParams);

  /**
   * @param requestParams
   *          the params
   * @param resultParams
   *          the result params
   */
  void getInfo(Map<String, String> requestParams, Map<String, Object> resultParams);

  /**
   * getting server preferences.
   * 
   * @param requestParams
   *          the params
   * @param resultParams
   *          the result params
   */
  void getPreferences(Map<String, String> requestParams, Map<String, Object> resultParams);
}

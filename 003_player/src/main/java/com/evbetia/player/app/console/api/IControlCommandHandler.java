package com.evbetia.player.app.console.api;

import com.evbetia.player.app.api.IPlayerApi;

import java.util.Map;

public interface IControlCommandHandler {
  /**
   * Handles a console command. The command output is written into the result map.
   * 
   * @param playerApi the player API used to handle the command
   * @param params the request parameters
   * @param result the map that receives the command output
   */
  void invoke(IPlayerApi playerApi, final Map<String, String> params, Map<String, Object> result);

}

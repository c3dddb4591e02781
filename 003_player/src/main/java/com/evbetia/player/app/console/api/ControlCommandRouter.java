/*
 * Maps console command names to handlers. Each enum constant wraps an anonymous
 * IControlCommandHandler, and the constant's own invoke only delegates to it, so a caller can look
 * a command up by name with valueOf and run it against the player API. Handlers write their output
 * into the result map the caller supplies.
 */
package com.evbetia.player.app.console.api;

import com.evbetia.player.app.api.IPlayerApi;
import com.evbetia.player.app.api.data.PlayerInfoData;

import java.util.Map;

/**
 * The Enum ControlCommandRouter. Used to execute user/console commands.
 * 
 */
public enum ControlCommandRouter implements IControlCommandHandler {
  getPlayerInfo(new IControlCommandHandler() {
    @Override
    public void invoke(IPlayerApi playerApi, Map<String, String> params, Map<String, Object> result) {
      PlayerInfoData collectPlayerInfo = playerApi.getPlayerInfo();
      // Each field of the player info becomes its own top-level key in the result, not a nested
      // object.
      result.putAll(collectPlayerInfo.toMapFromFields());
    }
  }),

  getTime(new IControlCommandHandler() {
    @Override
    public void invoke(IPlayerApi playerApi, Map<String, String> params, Map<String, Object> result) {
      // Epoch milliseconds from the local clock.
      result.put("time", System.currentTimeMillis());
    }
  }),;

  final IControlCommandHandler invoker;

  ControlCommandRouter(IControlCommandHandler invoker) {
    this.invoker = invoker;
  }

  /**
   * Invokes the command handler with the given player API.
   * 
   * @param api
   */
  @Override
  public void invoke(IPlayerApi api, Map<String, String> params, Map<String, Object> result) {
    invoker.invoke(api, params, result);
  }

}

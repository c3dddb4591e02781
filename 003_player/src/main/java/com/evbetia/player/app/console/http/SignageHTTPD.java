package com.evbetia.player.app.console.http;

import com.google.gson.Gson;
import com.evbetia.player.app.api.IPlayerApi;
import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.console.api.ControlCommandRouter;

import fi.iki.elonen.NanoHTTPD;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * End point used as input for processing command from external client.
 * 
 */

public class SignageHTTPD extends NanoHTTPD {

  IPlayerApiServiceClient apiClient;

  /**
   * init end point with server handling result of commands
   * 
   * @param apiClient
   * @param port
   */
  public SignageHTTPD(IPlayerApiServiceClient apiClient, int port) {
    super(port);
    this.apiClient = apiClient;
  }

  @Override
  public Response serve(IHTTPSession session) {
    Method method = session.getMethod();
    String uri = session.getUri();
    Map<String, String> params = session.getParms();

    if (uri.startsWith(SERVICE_PATH)) {
      uri = uri.substring(SERVICE_PATH.length());
      Map<String, Object> result = invokeService(uri, params, session);
      return new Response(Response.Status.OK, "application/json", gson.toJson(result));
    }

    System.out.println(method + " '" + uri + "' ");

    String msg = "<html><body><h1>Hello server</h1>\n";
    if (params.get("username") == null) {
      msg += "<form action='?' method='get'>\n" +
          "  <p>Your name: <input type='text' name='username'></p>\n" + "</form>\n";
    } else {
      msg += "<p>Hello, " + StringEscapeUtils.escapeHtml(params.get("username")) + "!</p>";
    }

    msg += "</body></html>\n";

    return new Response(msg);
  }

  Gson gson = new Gson();
  static final String SERVICE_PATH = "/service/";

  /**
   * Runs the command named by the "method" request parameter.
   * 
   * @return result
   */
  private Map<String, Object> invokeService(String method, Map<String, String> params, IHTTPSession session) {
    Map<String, Object> result = new LinkedHashMap<>();
    ControlCommandRouter service = null;
    try {
      service = ControlCommandRouter.valueOf(params.get("method"));
    } catch (Exception e) {
      setError(result, "command '" + params.get("method") + "'not found");
    }

    if (service != null) {
      try {
        IPlayerApi api = getPlayerApi();
        service.invoke(api, params, result);
      } catch (Throwable e) {
        setError(result, "command error: " + e);
      }
    }

    return result;
  }

  private void setError(Map<String, Object> result, String errorMsg) {
    result.put("status", "error");
    result.put("detail", errorMsg);

  }

  /**
   * binds to the player app api, waiting up to 5 seconds.
   * 
   * @return the player api
   * @throws Throwable
   */
  IPlayerApi getPlayerApi() throws Throwable {
    return apiClient.bindAndWait(5000L);
  }

}

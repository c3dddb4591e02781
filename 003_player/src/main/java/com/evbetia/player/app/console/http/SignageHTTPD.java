/*
 * Answers HTTP requests for the console. Paths under the service prefix can be checked against
 * HTTP basic credentials. They are then dispatched to the ControlCommandRouter constant named by
 * the "method" parameter, and the filled result map is returned as JSON with status 200, even when
 * it holds an error. Any other path gets a small HTML page that greets an escaped username
 * parameter.
 */
package com.evbetia.player.app.console.http;

import com.google.gson.Gson;
import com.evbetia.player.app.api.IPlayerApi;
import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.console.api.ControlCommandRouter;

import fi.iki.elonen.NanoHTTPD;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * End point used as input for processing command from external client.
 * 
 */

public class SignageHTTPD extends NanoHTTPD {

  IPlayerApiServiceClient apiClient;
  String userName;
  String password;

  /**
   * init end point with server handling result of commands
   * 
   * @param apiClient
   * @param port
   * @param userName user the service path asks for (HTTP basic), none asked if empty
   * @param password
   */
  public SignageHTTPD(IPlayerApiServiceClient apiClient, int port, String userName, String password) {
    super(port);
    this.apiClient = apiClient;
    this.userName = userName;
    this.password = password;
  }

  @Override
  public Response serve(IHTTPSession session) {
    Method method = session.getMethod();
    String uri = session.getUri();
    Map<String, String> params = session.getParms();

    if (uri.startsWith(SERVICE_PATH)) {
      // A null or empty userName turns authentication off. Otherwise a missing or mismatched
      // Authorization header yields 401 with a Basic challenge, so browsers prompt for
      // credentials.
      if (StringUtils.isNotEmpty(userName) && !isAuthorized(session)) {
        Response denied = new Response(Response.Status.UNAUTHORIZED, "text/plain", "authorization required");
        denied.addHeader("WWW-Authenticate", "Basic realm=\"console\"");
        return denied;
      }
      uri = uri.substring(SERVICE_PATH.length());
      Map<String, Object> result = invokeService(uri, params, session);
      // Command failures never change the status code, so clients must read "status" and "detail"
      // from the JSON body.
      return new Response(Response.Status.OK, "application/json", gson.toJson(result));
    }

    System.out.println(method + " '" + uri + "' ");

    String msg = "<html><body><h1>Hello server</h1>\n";
    // A missing username shows the form. A present one, even an empty one, is echoed HTML-escaped.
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
      // valueOf throws for unknown names and also for a null name, so a missing "method" parameter
      // lands in the catch too, and the error reads command 'null'not found.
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

  private boolean isAuthorized(IHTTPSession session) {
    // The expected header is rebuilt on every request: user:password in UTF-8, with a null
    // password treated as empty, Base64-encoded and prefixed with "Basic ". It is then compared as
    // an exact string.
    String credentials = userName + ":" + StringUtils.defaultString(password);
    String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    return expected.equals(session.getHeaders().get("authorization"));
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
    // Blocks the request thread for up to 5000 ms while binding. A timeout or failure propagates
    // to invokeService, which records it as a command error.
    return apiClient.bindAndWait(5000L);
  }

}

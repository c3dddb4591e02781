package com.evbetia.player.app.console.http;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.log.LoggerTagMessageDecorator;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * server intended to run and serve all remote control console commands
 * 
 */
public class HttpConsoleServer {

  IAppContext appContext;
  ILogger logger;
  int port;
  NanoHTTPD server;
  String userName;
  String password;
  TpAsyncRunner asyncRunner;

  /**
   * initialize server
   * 
   * @param context
   * @param port
   * @param userName
   * @param password
   */
  public HttpConsoleServer(IAppContext context, int port, String userName, String password) {
    this.port = port;
    this.appContext = context;
    this.userName = userName;
    this.password = password;
    this.logger = new LoggerTagMessageDecorator("http-console", appContext.getLogger());

    IPlayerApiServiceClient apiClient = context.getPlayerApi();
    server = new SignageHTTPD(apiClient, port, userName, password);
    asyncRunner = new TpAsyncRunner();
    server.setAsyncRunner(asyncRunner);
  }

  /**
   * Gets the local port the server listens to.
   * 
   * @return the port int value
   */
  public int getPort() {
    return port;
  }

  /**
   * request server to run/listen incoming connection.
   * 
   * @throws IOException the IO exception
   */
  public void start() throws IOException {
    server.start();
  }

  /**
   * Checks if the server and its async runner are running.
   * 
   * @return true, if server is running
   */
  public synchronized boolean isAlive() {
    return server != null && server.isAlive() && asyncRunner != null && asyncRunner.isAlive();
  }

  /**
   * request server to stop and release all resource and threads.
   */
  public synchronized void terminate() {
    server.stop();
    asyncRunner.stop();
    server = null;
    asyncRunner = null;
  }

  static class TpAsyncRunner implements NanoHTTPD.AsyncRunner {

    ThreadPoolExecutor executor;

    public TpAsyncRunner() {
      executor = new ThreadPoolExecutor(4, 4, 10_000l, TimeUnit.MILLISECONDS,
          new LinkedBlockingDeque<Runnable>(100),
          new ThreadFactoryBuilder().setPriority(4).setNameFormat("manage-console-httpd-%d").setDaemon(true)
              .build());
      executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public void exec(Runnable code) {
      executor.execute(code);
    }

    public void stop() {
      executor.shutdownNow();
    }

    public boolean isAlive() {
      return !executor.isShutdown();
    }

  }
}

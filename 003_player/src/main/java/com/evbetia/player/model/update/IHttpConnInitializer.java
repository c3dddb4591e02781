package com.evbetia.player.model.update;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Interface for methods to init an HTTP connection.
 *
 */
public interface IHttpConnInitializer {

    /**
     * Initializes an HTTP connection before its connect()method is called.
     *
     * @param conn the connection to initialize
     */
    void initConnection(HttpURLConnection conn) throws IOException;
}

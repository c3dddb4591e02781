/*
 * Forwards openConnection to a wrapped handler by reflection, because that method is protected on
 * URLStreamHandler.
 */
package com.evbetia.player.platform.util;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class URLStreamHandlerDelegator extends URLStreamHandler {

    URLStreamHandler defaultHandler;

    public URLStreamHandlerDelegator(URLStreamHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        try {
            // Only a method declared on the wrapped handler's own class is found. Any failure,
            // including an IOException from the wrapped call, surfaces as RuntimeException rather
            // than IOException.
            Method method = defaultHandler.getClass().getDeclaredMethod("openConnection", URL.class);
            method.setAccessible(true);
            return (URLConnection) method.invoke(defaultHandler, u);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException("can't access url method", e);
        }
    }

}

/*
 * Supplies URL stream handlers. The https handler is a delegator that logs each connection and
 * forwards it to the JDK's default https handler. Every other protocol gets the default handler,
 * fetched through URL's private static getURLStreamHandler. Handlers are obtained reflectively, so
 * lookups fail with RuntimeException when that access is denied.
 */
package com.evbetia.player.platform.util;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class URLStreamHandlerCustomFactory implements URLStreamHandlerFactory {

    /**
     * Marks a default lookup in progress; createURLStreamHandler reads and writes it only under
     * this object's lock.
     */
    boolean gettingDefault = false;

    Map<String, URLStreamHandler> protocolHandlers = new ConcurrentHashMap<>();

    public URLStreamHandlerCustomFactory() {
        // The default https handler is fetched once at construction and wrapped.
        protocolHandlers.put("https", new URLStreamHandlerDelegator(getURLStreamHandler("https")));
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        URLStreamHandler urlStreamHandler = protocolHandlers.get(protocol);
        if (urlStreamHandler != null) {
            System.err.println("getting delegate handler for protocol " + protocol);
            return urlStreamHandler;
        }
        // If the lookup inside URL calls back into this factory, the nested call sees
        // gettingDefault set and returns null instead of recursing.
        synchronized (this) {
            if (gettingDefault) {
                return null;
            }
            gettingDefault = true;
            System.err.println("getting default handler for protocol " + protocol);
            urlStreamHandler = getURLStreamHandler(protocol);
            gettingDefault = false;
            return urlStreamHandler;
        }
    }

    public static URLStreamHandler getURLStreamHandler(String protocol) {
        try {
            Method method = URL.class.getDeclaredMethod("getURLStreamHandler", String.class);
            method.setAccessible(true);
            return (URLStreamHandler) method.invoke(null, protocol);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException("can't access url method", e);
        }
    }

    /**
     * openConnection looks the method up on the wrapped handler's runtime class, so it must be
     * declared there. Exceptions, including IOException from the wrapped handler, surface as
     * RuntimeException from ReflectionUtil.
     */
    public static class URLStreamHandlerDelegator extends URLStreamHandler {

        URLStreamHandler defaultHandler;

        public URLStreamHandlerDelegator(URLStreamHandler defaultHandler) {
            this.defaultHandler = defaultHandler;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            System.err.println("openConnection " + u);
            Method method = ReflectionUtil.getMethod(defaultHandler, "openConnection", URL.class);
            return (URLConnection) ReflectionUtil.invoke(method, defaultHandler, u);
        }

    }

}

/*
 * Looks up and calls methods reflectively, wrapping every checked reflection exception in
 * RuntimeException so callers need no try blocks.
 */
package com.evbetia.player.platform.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtil {

    public static Method getMethod(Object object, String methodName, Class<?>... parameterTypes) {
        try {
            Class<?> clazz;
            // A Class argument is searched itself, which suits static methods; any other object is
            // searched through its runtime class. getDeclaredMethod finds only methods declared on
            // that exact class, not inherited ones.
            if (object instanceof Class) {
                clazz = (Class) object;
            } else {
                clazz = object.getClass();
            }
            Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
            // Lets private and protected methods be invoked from here.
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException | SecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static Object invoke(Method method, Object object, Object... parameters) {
        try {
            // An exception thrown by the target method arrives wrapped as
            // InvocationTargetException inside the RuntimeException.
            return method.invoke(object, parameters);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

}

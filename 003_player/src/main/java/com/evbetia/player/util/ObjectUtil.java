/*
 * Returns a short class name; for an anonymous class, whose simple name is empty, it falls back to
 * the binary name after the last dot, such as Outer$1.
 */
package com.evbetia.player.util;

public class ObjectUtil
{
    public static String getSimpleClassName(Class<?> clz)
    {
        String name = clz.getSimpleName();
        if (name.length() == 0)
        {
            name = clz.getName();
            final String nameStr = name.toString();
            final int packIdx = nameStr.lastIndexOf('.');
            if (packIdx > 0)
                name = nameStr.substring(packIdx + 1);
        }
        return name;
    }



}

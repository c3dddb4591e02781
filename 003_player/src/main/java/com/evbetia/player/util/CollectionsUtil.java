/*
 * Static factories for empty ArrayList and HashMap instances, letting the compiler infer the
 * generic types; the int overloads pass an initial capacity straight to the constructors, which
 * reject negative values.
 */
package com.evbetia.player.util;

import java.util.ArrayList;
import java.util.HashMap;

public class CollectionsUtil
{
    public static final <T> ArrayList<T> newArrayList()
    {
        return new ArrayList<T>();
    }

    public static final <T> ArrayList<T> newArrayList(int minArrayCapacity)
    {
        return new ArrayList<T>(minArrayCapacity);
    }

    public static final <K,V> HashMap<K,V> newHashMap()
    {
        return new HashMap<K,V>();
    }
    
    public static final <K,V> HashMap<K,V> newHashMap(int minMapCapacity)
    {
        return new HashMap<K,V>(minMapCapacity);
    }    
}

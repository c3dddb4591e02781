/*
 * Maps keys to classes for later lookup: getClassBy returns null for an unknown key, registering a
 * key again replaces its class, and getAll hands out a copy of the map.
 */
package com.evbetia.player.util;

import java.util.HashMap;
import java.util.Map;

public class ClassFactory<K,T>
{
    protected Map<K, Class<? extends T>> classMap = new HashMap<>();
    public Class<? extends T> getClassBy(K key)
    {
        return classMap.get(key);
    }

    public void registerClass(K key, Class<? extends T> clazz)
    {
        classMap.put(key, clazz);
    }

    public void registerRawClass(K key, Class<?> clazz)
    {
        //noinspection unchecked
        classMap.put(key, (Class<? extends T>) clazz);
    }
    
    public Map<K, Class<? extends T>> getAll()
    {
        return new HashMap<>(classMap);
    }
}

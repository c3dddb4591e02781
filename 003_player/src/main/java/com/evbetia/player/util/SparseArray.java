package com.evbetia.player.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps int keys to values; put replaces the value of an existing key, get answers null for a
 * missing one.
 */
public class SparseArray<E>
{
    private final Map<Integer, E> values = new HashMap<Integer, E>();

    public void put(int key, E value)
    {
        values.put(key, value);
    }

    public E get(int key)
    {
        return values.get(key);
    }
}

package com.evbetia.player.util;

/**
 * Two values held together, read through the public fields.
 */
public class Pair<F, S>
{
    public final F first;
    public final S second;

    public Pair(F first, S second)
    {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> create(A first, B second)
    {
        return new Pair<A, B>(first, second);
    }
}

/*
 * Declares one no-argument clean() operation for implementers to define.
 */
package com.evbetia.player.util;

public interface Cleanable
{
    void clean();
}

/*
 * Combines Runnable and Cleanable so one object supplies both run() and clean().
 */
package com.evbetia.player.util;

public interface CleanableRunnable extends Runnable, Cleanable
{
}

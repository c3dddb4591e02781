/*
 * Lists the four directions a widget can refer to.
 */
package com.evbetia.player.model.widget.base;

public enum DirectionType
{
    UP, DOWN, LEFT, RIGHT
}

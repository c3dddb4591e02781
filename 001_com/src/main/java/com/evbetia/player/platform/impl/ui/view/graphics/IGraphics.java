package com.evbetia.player.platform.impl.ui.view.graphics;

/**
 * Базовый интерфейс для отрисовки шейпов в jfx
 *
 */
public interface IGraphics {
}

/*
 * Lets a model receive render settings: a target model, a renderer type, a base address and a
 * token.
 */
package com.evbetia.player.model.widget.base;

public interface IRenderTargetModel
{
    public void setRenderData(Object targetModel, String rendererType, String baseUrl, String secretToken);
}

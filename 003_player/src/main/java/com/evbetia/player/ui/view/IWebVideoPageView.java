/*
 * Web page view subtype with no members of its own.
 */
package com.evbetia.player.ui.view;

public interface IWebVideoPageView extends IWebPageView {

}

/*
 * Tweet value type that adds nothing to its SocialMedia superclass.
 */
package com.evbetia.player.model.widget.twitter;

import com.evbetia.player.model.widget.base.SocialMedia;

public class TwitterEntry extends SocialMedia {
}

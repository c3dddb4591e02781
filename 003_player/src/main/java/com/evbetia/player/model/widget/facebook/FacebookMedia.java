/*
 * A Facebook photo entry that adds nothing to SocialMedia beyond declaring ISocialData.
 */
package com.evbetia.player.model.widget.facebook;

import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMedia;

public class FacebookMedia extends SocialMedia implements ISocialData {
}

/*
 * Instagram media entry: SocialMedia typed as ISocialData, filled by parsePhotoEntry.
 */
package com.evbetia.player.model.widget.instagram;

import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMedia;

public class InstagramMedia extends SocialMedia implements ISocialData {

}

/*
 * Serialized Instagram account credentials, holding an expiry in epoch seconds that is checked
 * against the current time in whole seconds.
 */
package com.evbetia.player.model.widget.instagram;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

public class InstagramTokenData extends ModelData {
	
	@Expose
	public String userName;

	@Expose
	public String userId;

	@Expose
	public String token = "";

	@Expose
	public Long expireTime;

	@Expose
	public String appId;

	public boolean isExpired() {
		return expiresIn(0);
	}
	
	public boolean expiresIn(long milliseconds) {
		// Milliseconds are truncated to seconds, so expireTime one second ahead with
		// expiresIn(1500) gives now < now, which is false.
		return expireTime - milliseconds/1000 < System.currentTimeMillis() /1000;
	}
	
	public boolean expiresInDays(long days) {
		return expiresIn(24 * 3600 * 1000 * days);
	}

	public boolean isValid() {
		// Expiry is checked last, after all the null checks.
		return userName!= null && userId != null && token != null && appId != null && !isExpired(); 
	}

	public String getUrlToken() {
		return "&access_token=" + token;
	}

}

/*
 * Gson-exposed Facebook login token with expiry checks. expireTime is in seconds, and a null
 * expiry counts as expired.
 */
package com.evbetia.player.model.widget.facebook;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

public class FacebookTokenData extends ModelData {

	@Expose
	public String userName;

	@Expose
	public String userId;

	@Expose
	public String token;

	@Expose
	public Long expireTime;

	@Expose
	public String appId;

	public FacebookTokenData() {
		this.token = "";
	}

	public boolean isExpired() {
		return expiresIn(0);
	}

	public boolean expiresIn(long milliseconds) {
		if (expireTime == null) {
			return true;
		}
		// Shifts the expiry earlier by the given milliseconds, converted to seconds. For example,
		// if expireTime is now+3600, expiresIn(7,200,000) compares now-3600 with now and returns
		// true.
		return expireTime - milliseconds / 1000 < System.currentTimeMillis() / 1000;
	}

	public boolean expiresInDays(long days) {
		return expiresIn(1000 * 60 * 60 * 24 * days);
	}

	public boolean isValid() {
		return userName != null && userId != null && token != null && appId != null && !isExpired();
	}

	public String getUrlToken() {
		return "&access_token=" + token;
	}
}

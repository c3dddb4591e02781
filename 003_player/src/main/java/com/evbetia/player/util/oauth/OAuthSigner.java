package com.evbetia.player.util.oauth;

import com.evbetia.player.util.Strings;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA1 signer of OAuth 1.0 (RFC 5849, 3.4.2). The key is the encoded client secret and the
 * encoded token secret joined by '&'; the caller fills both secrets.
 */
public class OAuthSigner {

	public static final String SIGNATURE_METHOD = "HMAC-SHA1";

	private static final String HMAC_SHA1 = "HmacSHA1";

	/**
	 * Client (consumer) secret.
	 */
	protected String cs;

	/**
	 * Token secret.
	 */
	protected String ts;

	public String getSignatureMethod() {
		return SIGNATURE_METHOD;
	}

	/**
	 * Returns the base64 signature of the signature base string.
	 */
	public String computeSignature(String signatureBaseString) throws Exception {
		String key = OAuthBuilder.percentEncode(cs) + '&' + OAuthBuilder.percentEncode(ts);
		Mac mac = Mac.getInstance(HMAC_SHA1);
		mac.init(new SecretKeySpec(key.getBytes(Strings.UTF8), HMAC_SHA1));
		return Strings.base64(mac.doFinal(signatureBaseString.getBytes(Strings.UTF8)));
	}
}

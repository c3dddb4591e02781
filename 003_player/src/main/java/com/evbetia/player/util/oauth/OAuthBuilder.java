package com.evbetia.player.util.oauth;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.HttpUtil;
import com.evbetia.player.util.Strings;

import java.net.URL;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the OAuth 1.0 Authorization header (RFC 5849) of a GET request: the oauth_* protocol
 * parameters and the signature over the request's URL and query parameters.
 */
public class OAuthBuilder {

	private static final String HTTP_METHOD = "GET";

	private static final SecureRandom random = new SecureRandom();

	private IAppContext appContext;

	/**
	 * Client (consumer) key.
	 */
	public CharSequence ck;

	/**
	 * Client data that comes with the token; it is not part of the header.
	 */
	public CharSequence cd;

	/**
	 * Token.
	 */
	public String tk;

	public String version;

	public OAuthSigner signer;

	public OAuthBuilder(IAppContext appContext) {
		this.appContext = appContext;
	}

	/**
	 * Percent-encoding of RFC 5849, 3.6: everything but A-Z, a-z, 0-9, '-', '.', '_' and '~' is
	 * escaped as UTF-8, so a space becomes "%20".
	 */
	public static String percentEncode(String value) {
		if (value == null) {
			return "";
		}
		return Strings.encodeUrl(value).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	public String buildAuthorizationHeader(String url) throws Exception {
		HttpUtil.UrlData urlData = HttpUtil.parseUrl(url, true);

		Map<String, String> oauthParams = new TreeMap<String, String>();
		oauthParams.put("oauth_consumer_key", ck.toString());
		oauthParams.put("oauth_nonce", Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime()));
		oauthParams.put("oauth_signature_method", signer.getSignatureMethod());
		oauthParams.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
		oauthParams.put("oauth_token", tk);
		oauthParams.put("oauth_version", version);

		// Request and protocol parameters, encoded, then sorted by name (3.4.1.3.2); names are
		// unique, as the query parser keeps one value per name.
		Map<String, String> encodedParams = new TreeMap<String, String>();
		for (Map.Entry<String, Object> entry : urlData.queryParameters.entrySet()) {
			encodedParams.put(percentEncode(entry.getKey()), percentEncode(String.valueOf(entry.getValue())));
		}
		for (Map.Entry<String, String> entry : oauthParams.entrySet()) {
			encodedParams.put(percentEncode(entry.getKey()), percentEncode(entry.getValue()));
		}
		StringBuilder normalizedParams = new StringBuilder();
		for (Map.Entry<String, String> entry : encodedParams.entrySet()) {
			if (normalizedParams.length() > 0) {
				normalizedParams.append('&');
			}
			normalizedParams.append(entry.getKey()).append('=').append(entry.getValue());
		}

		String baseString = HTTP_METHOD + '&' + percentEncode(getBaseStringUri(urlData.url)) + '&'
				+ percentEncode(normalizedParams.toString());
		oauthParams.put("oauth_signature", signer.computeSignature(baseString));

		StringBuilder header = new StringBuilder("OAuth ");
		boolean first = true;
		for (Map.Entry<String, String> entry : oauthParams.entrySet()) {
			if (!first) {
				header.append(", ");
			}
			first = false;
			header.append(percentEncode(entry.getKey())).append("=\"").append(percentEncode(entry.getValue())).append('"');
		}
		return header.toString();
	}

	/**
	 * Scheme and host in lower case, the port only when it is not the scheme's default, then the
	 * path (3.4.1.2).
	 */
	private static String getBaseStringUri(URL url) {
		String scheme = url.getProtocol().toLowerCase(Locale.ENGLISH);
		StringBuilder uri = new StringBuilder(scheme).append("://").append(url.getHost().toLowerCase(Locale.ENGLISH));
		int port = url.getPort();
		if (port != -1 && port != url.getDefaultPort()) {
			uri.append(':').append(port);
		}
		uri.append(url.getPath());
		return uri.toString();
	}
}

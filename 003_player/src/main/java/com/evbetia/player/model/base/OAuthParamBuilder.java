/*
 * Builds an OAuth Authorization header from an encoded token string. At construction, each
 * configured key selects a binary config entry; the entry is decrypted with a key derived from the
 * environment seed and stored by its first two characters. When building a header, the token's
 * last two characters find that entry, optionally check it against an MD5 allow-list, then unpack
 * the token into access key, access secret and extra data. These parts are handed to OAuthBuilder
 * and OAuthSigner.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.SparseArray;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.oauth.OAuthBuilder;
import com.evbetia.player.util.oauth.OAuthSigner;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

public class OAuthParamBuilder {

	public static final String WWW_AUTH_RESP = "Authorization";

	private IAppContext appContext;

	int[] keys;

	/**
	 * A null valKeys turns off the MD5 check in getTkData. All entries are decrypted right here,
	 * so a bad config fails construction.
	 */
	public OAuthParamBuilder(IAppContext appContext, int[] keys, String[] valKeys) {
		this.appContext = appContext;
		this.keys = keys;
		if (valKeys != null) {
			valcid = new HashSet<String>(Arrays.asList(valKeys));
		}
		initSeed();
	}

	/**
	 * Packs the last two characters into one int, for example 'a' (97) and 'b' (98) give 97 |
	 * 98<<16 = 6422625. This matches addCidPx, which packs an entry's first two characters the
	 * same way.
	 */
	private final int cidIdx(String id) {
		return (id.charAt(id.length() - 2)) | (id.charAt(id.length() - 1) << 16);
	}

	SparseArray<CidData> cids = new SparseArray<CidData>();

	private void addCidPx(String cid) {
		cids.put(((cid.charAt(0)) | (cid.charAt(1) << 16)), new CidData(cid));
	}

	private void initSeed() {
		// The extracted field is one-based, so a key of 0x03000000 selects config entry 2.
		for (int key : keys) {
			// env index is taken from bits 24-27 of the key
			addCidPx(appContext.getConfBin((key >> 24 & 0x0f) - 1));
		}
	}

	Set<String> valcid = null;

	private TkData getTkData(String oauth) {
		CidData cidData = cids.get(cidIdx(oauth));
		if (cidData == null) {
			throw new RuntimeException("no cid data");
		}
		// The allow-list is checked on every call, against the hex MD5 of the three decrypted
		// parts joined in order.
		if (valcid != null) {
			String key = cidData.ck + cidData.sk + cidData.cl;
			//check for md5 of key content
			if (!valcid.contains(DigestUtils.md5Hex(key))) {
				throw new RuntimeException("cid data mismatch");
			}
		}
		TkData tkData = new TkData();
		tkData.ck.append(cidData.ck);
		tkData.sk.append(cidData.sk);
		//decode oauth data
		String tokenData = Strings.cdecode(cidData.cl, oauth.substring(0, oauth.length() - 2))
			.toString();
		//process oauth token
		//extract token stuff and split tokens
		int tkIdx = tokenData.indexOf('_');
		String at = tokenData.substring(tkIdx + 1, tokenData.length() - 2);
		String alenStr = tokenData.substring(tokenData.length() - 2);
		int alen = Integer.parseInt(alenStr, 16);
		tkData.ak.append(at.substring(0, alen));
		tkData.as.append(at.substring(alen));
		tkData.cd.append(tokenData.substring(0, tkIdx - 2));
		return tkData;
	}

	private final class TkData {
		StringBuilder ak = new StringBuilder();
		StringBuilder as = new StringBuilder();
		StringBuilder ck = new StringBuilder();
		StringBuilder sk = new StringBuilder();
		StringBuilder cd = new StringBuilder();

	}

	private final class CidData {

		String ck;
		String sk;
		String cl;

		/**
		 * The first three characters of the entry feed the key derivation, and the rest is base64
		 * ciphertext. Any failure is rethrown unchecked.
		 */
		public CidData(String key) {
			try {
				//1) create data encoding key
				//env seed
				int[] env = appContext.getEnvSeed();
				// cipher scheme name
				final String sch = new String(new byte[]{68, 69, 83});
				byte[] bkey = new byte[env.length + 3];
				for (int i = 0; i < env.length; i++) {
					bkey[i] = (byte) env[i];
				}
				//append cid chars
				bkey[env.length + 0] = (byte) key.charAt(0);
				bkey[env.length + 1] = (byte) key.charAt(1);
				bkey[env.length + 2] = (byte) key.charAt(2);
				// MD5 yields 16 bytes, and the key spec reads only the first 8 of them.
				bkey = MessageDigest.getInstance("MD5").digest(bkey);
				//decode oauth creds
				//use MD5(key)
				DESKeySpec keySpec = new DESKeySpec(bkey);
				SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(sch);
				SecretKey skey = keyFactory.generateSecret(keySpec);
				Cipher cipher = Cipher.getInstance(sch);
				cipher.init(Cipher.DECRYPT_MODE, skey);
				byte[] decoded = Strings.base64Decode(key.substring(3));
				key = new String(cipher.doFinal(decoded));
				// The plaintext must be at least 75 characters long: 25 for ck, 50 for sk, and the
				// remainder for cl.
				ck = key.substring(0, 25);
				sk = key.substring(25, 75);
				cl = key.substring(75);
			} catch (Throwable ex) {
				throw new RuntimeException("unexpected error", ex);
			}
		}
	}


	public String buildOAuthHeader(final String url, String oauthToken) throws Exception {
		TkData token = getTkData(oauthToken);
		OAuthBuilder authBuilder = new OAuthBuilder(appContext);
		authBuilder.tk = token.ak.toString();
		authBuilder.cd = token.cd;
		authBuilder.version = "1.0";
		final String sk = token.sk.toString();
		authBuilder.ck = token.ck;
		// The instance initializer fills the signer's fields from final locals captured when the
		// signer is created.
		OAuthSigner signer = new OAuthSigner() {
			{
				cs = sk;
				ts = token.as.toString();
			}
		};
		authBuilder.signer = signer;
		return authBuilder.buildAuthorizationHeader(url);
	}

}

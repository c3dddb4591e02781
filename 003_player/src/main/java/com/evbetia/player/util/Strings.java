/*
 * Groups string helpers: URL and Base64 encoding, dotted IP formatting from an int, MD5 hex, and
 * decryption of an AES/CBC string that carries its own IV. It also registers a decode-only charset
 * in a static map under three name spellings, looked up through isExtraCharsetSupported and
 * getExtraCharset.
 */
package com.evbetia.player.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.NotImplementedException;

public class Strings {
	public static final Charset UTF8 = Charset.forName("UTF-8");
	public static final String UTF8_NAME = "UTF-8";
    public static final String MD5 = "MD5";
	public static final String AES = "AES";
	public static final String DES = "DES";


	/**
	 * Uses form encoding, so a space becomes "+".
	 */
	public static String encodeUrl(String url) {
		try {
			return URLEncoder.encode(url, UTF8_NAME);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static String base64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Uses the standard alphabet; invalid input throws IllegalArgumentException.
	 */
	public static byte[] base64Decode(String data) {
		return Base64.getDecoder().decode(data);
	}

	public static boolean isExtraCharsetSupported(String charset) {
		return extraCharsets.containsKey(charset);
	}


	/**
	 * The lookup is exact and case-sensitive, so only the three registered spellings match.
	 */
	public static Charset getExtraCharset(String charsetName) throws UnsupportedCharsetException {
		Charset charset = extraCharsets.get(charsetName);
		if (charset == null) {
			throw new UnsupportedCharsetException("character set " + charsetName + " is not supported");
		}

		return charset;
	}
	
	// additional unsupported charsets
	private static Map<String, Charset> extraCharsets = CollectionsUtil.newHashMap();

	static {
		// Static initializers run in textual order, so extraCharsets already exists when this
		// block fills it. The charset only decodes; asking for an encoder throws.
		Charset windowsHebrew = new Charset("WINDOWS-1255", new  String[] {"WINDOWS1255","WINDOWS_1255" }) {
			@Override
			public CharsetEncoder newEncoder() {
				throw new NotImplementedException("no encoder supported for " + this.name());
			}

			@Override
			public CharsetDecoder newDecoder() {
				// Average and maximum of 1.0 chars per byte: each input byte yields exactly one
				// char.
				CharsetDecoder decoder = new CharsetDecoder(this, 1.0f, 1.0f) {
					@Override
					protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
						while ((in.remaining() > 0) && (out.remaining() > 0)) {
							byte charByteVal = in.get();
							int charByte = charByteVal & 0xFF;

							char resultChar = 0;

							// Bytes below 192 keep their value as the char; bytes 251 and up, like
							// 217 to 223, match no branch and emit char 0.
							if (charByte < 192) {
								resultChar = (char) charByte;
							} else if (charByte < 251 && (charByte > 223 || charByte < 217)) { // hebrew range, 217-223 decode to 0
								if (charByte >= 212 && charByte <= 216) {
									resultChar = (char)(charByte + 28);
								} else {
									resultChar = (char)((charByte & 0xFF) - 16);
								}
								// place hebrew range
								resultChar |= 0x0500;
							}

							out.append(resultChar);
						}

						// UNDERFLOW tells the caller all input was consumed; OVERFLOW asks for
						// more output space before decoding resumes.
						return (in.remaining() == 0) ? CoderResult.UNDERFLOW
								: CoderResult.OVERFLOW;
					}
				};

				return decoder;
			}

			@Override
			public boolean contains(Charset charset) {
				// Only a charset with the identical name counts as contained.
				return charset.name().equals(this.name());
			}
		};

		extraCharsets.put("WINDOWS-1255", windowsHebrew);
		extraCharsets.put("WINDOWS1255", windowsHebrew);
		extraCharsets.put("WINDOWS_1255", windowsHebrew);

	}
	
	public static String intToIpString(int i) {

	    return ( i >> 24 & 0xFF) + "." +
	                   ( i >> 16 & 0xFF) + "." +
	                   ( i >>  8 & 0xFF) + "." +
	                   ( i       & 0xFF);
	}

	private final static String AES_CHIFER = "AES/CBC/PKCS5Padding";

	public static CharSequence cdecode(final String key, final String encdata) {
		try {
			// format: base64(iv) + "_" + base64(encrypted data)
			String[] encdataParams = encdata.split("_");

			if(encdataParams.length < 2) throw new Exception("invalid data");

			byte[] iv = base64Decode(encdataParams[0]);
            IvParameterSpec ivs = new IvParameterSpec(iv);

			String data = encdataParams[1];

			// The MD5 digest is 16 bytes, turning any key string into an AES-128 key.
			byte[] ck = DigestUtils.md5(key);

			SecretKeySpec spec = new SecretKeySpec(ck, AES);

			Cipher cps = Cipher.getInstance(AES_CHIFER);
			cps.init(Cipher.DECRYPT_MODE, spec, ivs);

			byte[] decData = cps.doFinal(base64Decode(data));
			return new String(decData, UTF8);

		} catch (Exception e) {
			// Any failure, from a bad format to a wrong key or padding error, surfaces as an
			// unchecked RuntimeException.
			throw new RuntimeException(e);
		}
	}

	public static String md5(String s){
		// getBytes uses the platform default charset, so the digest of non-ASCII text can differ
		// between systems.
		return  DigestUtils.md5Hex(s.getBytes());
	}
}

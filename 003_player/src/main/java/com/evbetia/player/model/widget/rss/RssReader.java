/*
 * Parses an RSS or Atom byte stream into an RssFeed. read sets up a SAX parser with external
 * entities and external DTD loading turned off where the parser supports that. It then sniffs the
 * encoding from the XML declaration, picks a charset and feeds a decoding reader to an RssHandler.
 * The stream must support mark and reset, since the sniffing reads ahead and rewinds. read closes
 * the stream in every case.
 */
package com.evbetia.player.model.widget.rss;

import com.evbetia.player.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RssReader {

	private static final char XML_START = '<';
	private static final char XML_END = '>';
	private static final char XML_DEF = '?';

	public RssReader() {
	}

	public static RssFeed read(InputStream inputStream, int maxElements, RssDateParser dateParser) throws SAXException, IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
			disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
			disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			RssHandler handler = new RssHandler(maxElements, dateParser);

			try {
				String encodingCharsetName = preloadEncodingCharset(inputStream);
				
				// Without a declared encoding, the XML default UTF-8 is used; declared names are
				// uppercased before lookup.
				if (encodingCharsetName != null) {
					encodingCharsetName = encodingCharsetName.toUpperCase(Locale.ROOT);
				} else {
					encodingCharsetName = "UTF-8";
				}
				
				Charset charset = null;
				if (Charset.isSupported(encodingCharsetName)) {
					try {
						charset = Charset.forName(encodingCharsetName);
					} catch (Exception e) {
					}
				}
				// Charsets the JDK lacks are looked up through Strings, and the platform default
				// is the last fallback.
				if (charset == null && Strings.isExtraCharsetSupported(encodingCharsetName)) {
					try {
						charset = Strings.getExtraCharset(encodingCharsetName);
					} catch (Exception e) {
					}
				}
				if (charset == null) {
					charset = Charset.defaultCharset();
				}
				
				InputSource input = new InputSource(new BufferedReader(new InputStreamReader(inputStream, charset)));

				reader.setContentHandler(handler);

				try {
					// Hitting the item limit ends parsing early but still returns the items read
					// so far.
					reader.parse(input);
				} catch (RssParseEndException ex) {
					// all OK
				}
			} finally {
				inputStream.close();
			}

			return handler.getResult();
		} catch (ParserConfigurationException e) {
			// Configuration failures come out as a SAXException with no message.
			throw new SAXException();
		}
	}

	// turns off a parser feature where the parser supports it
	private static void disableFeature(SAXParserFactory factory, String feature) {
		try {
			factory.setFeature(feature, false);
		} catch (Exception e) {
		}
	}

	private static String preloadEncodingCharset(InputStream in) throws IOException {
		// The mark limit of 255 covers the at most 64 bytes read below, so reset can rewind to the
		// start.
		in.mark(255);

		byte[] data = new byte[64];
		int bufPos = 0;
		int rd = 0;
		// Reads until 64 bytes are buffered or the stream ends.
		for (; bufPos < data.length && (rd = in.read(data, bufPos, data.length - bufPos)) > 0; bufPos += rd) {
		}

		int startPos = 0;
		int endPos = 0;

		for (; startPos < bufPos - 4 && Character.isWhitespace((char) data[startPos]); startPos++)
			;
		// Bytes are cast straight to chars, so the declaration is found only in ASCII-compatible
		// encodings; a declaration beyond the first 64 bytes is missed and null is returned.
		for (; startPos < bufPos - 4 && (data[startPos] != XML_START || data[startPos + 1] != XML_DEF); startPos++)
			;
		for (endPos = startPos + 1; endPos < bufPos - 4 && (data[endPos] != XML_DEF || data[endPos + 1] != XML_END); endPos++)
			;

		String encoding = null;
		if (startPos < bufPos - 4) {
			String xmlDef = new String(data, startPos, endPos - startPos);

			startPos = xmlDef.indexOf("encoding=");

			if (startPos >= 0 && startPos < xmlDef.length() - 4) {
				startPos += 9;
				char openChar = xmlDef.charAt(startPos);

				if (openChar == '\'' || openChar == '"') {
					startPos++;
				}
				// Takes identifier characters and hyphens, so for encoding="ISO-8859-1" the quote
				// is skipped and ISO-8859-1 is returned; a form with spaces around the equals sign
				// is not matched.
				for (endPos = startPos; endPos < xmlDef.length() - 1 && (Character.isJavaIdentifierPart(xmlDef.charAt(endPos)) || xmlDef.charAt(endPos) == '-'); endPos++)
					;

				encoding = xmlDef.substring(startPos, endPos);
			}
		}
		in.reset();
		return encoding;
	}
}

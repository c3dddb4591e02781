package com.evbetia.player.app.event.camera.trumedia;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX reader that follows
 * PROM/Ad/Presence|Viewers/General/Detailed/Males|Females/Children|Adults|Seniors and fills
 * result. result is created once per instance and never reset, so each instance serves a single
 * parse.
 */
public class TruMediaParser {

	/**
	 * The factory and parser are created lazily on the first parse and then reused by every
	 * instance.
	 */
	private static SAXParserFactory saxParserFactory = null;
	private static SAXParser saxParser = null;

	private Result result = new Result();

	public TruMediaCameraStatus parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {

		if (saxParserFactory == null) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// camera responses are untrusted; do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParserFactory = factory;
		}

		if (saxParser == null)
			saxParser = saxParserFactory.newSAXParser();

		XMLReader xmlReader = saxParser.getXMLReader();

		// Each handler installs a child handler when a known element starts. SubHandler puts the
		// parent back when its own end tag arrives, so nesting is tracked without an explicit
		// stack.
		DefaultHandler handler = new RootHandler(xmlReader);

		saxParser.parse(in, handler);

		// Any count whose element never appeared is left at zero.
		return new TruMediaCameraStatus(result);
	}

	private class RootHandler extends DefaultHandler {

		XMLReader xmlReader = null;

		RootHandler(XMLReader xmlReader) {
			this.xmlReader = xmlReader;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			// PROM passes through untouched. Every other top-level element except Ad is skipped
			// together with its subtree.
			if (qName.equals("Ad")) {
				xmlReader.setContentHandler(new AdHandler(xmlReader, "Ad", this));
			} else if (qName.equals("PROM")) {
				// no operation
			} else {
				xmlReader.setContentHandler(new IgnoreHandler(xmlReader, qName, this));
			}
		}

	}

	private class AdHandler extends SubHandler {

		AdHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler) {
			super(xmlReader, endTag, parentHandler);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {

			if (qName.equals("Presence")) {
				// Presence and Viewers use the same handler chain and differ only in which
				// PartialCameraResult they write to.
				xmlReader.setContentHandler(new PartialCameraResultHandler(xmlReader, "Presence", this, result.presense));
			} else if (qName.equals("Viewers")) {
				xmlReader.setContentHandler(new PartialCameraResultHandler(xmlReader, "Viewers", this, result.viewers));
			} else {
				xmlReader.setContentHandler(new IgnoreHandler(xmlReader, qName, this));
			}
		}

	}

	private class PartialCameraResultHandler extends SubHandler {

		PartialCameraResult partialCameraResult = null;

		PartialCameraResultHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler, PartialCameraResult partialCameraResult) {
			super(xmlReader, endTag, parentHandler);
			this.partialCameraResult = partialCameraResult;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			if (qName.equals("General")) {
				xmlReader.setContentHandler(new GeneralHandler(xmlReader, "General", this, partialCameraResult));
			} else {
				xmlReader.setContentHandler(new IgnoreHandler(xmlReader, qName, this));
			}
		}

	}

	private class GeneralHandler extends SubHandler {

		PartialCameraResult partialCameraResult = null;

		GeneralHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler, PartialCameraResult partialCameraResult) {
			super(xmlReader, endTag, parentHandler);
			this.partialCameraResult = partialCameraResult;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			if (qName.equals("Detailed")) {
				xmlReader.setContentHandler(new DetailedHandler(xmlReader, "Detailed", this, partialCameraResult));
			} else {
				xmlReader.setContentHandler(new IgnoreHandler(xmlReader, qName, this));
			}
		}

	}

	private class DetailedHandler extends SubHandler {

		PartialCameraResult partialCameraResult = null;

		DetailedHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler, PartialCameraResult partialCameraResult) {
			super(xmlReader, endTag, parentHandler);
			this.partialCameraResult = partialCameraResult;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			if (qName.equals("Males")) {
				xmlReader.setContentHandler(new MaleFemaleHandler(xmlReader, "Males", this, partialCameraResult.males));
			} else if (qName.equals("Females")) {
				xmlReader.setContentHandler(new MaleFemaleHandler(xmlReader, "Females", this, partialCameraResult.females));
			}
		}
	}

	/**
	 * The flags record which age element is open, so the collected text goes to the right count.
	 * Text outside all three elements is dropped.
	 */
	private class MaleFemaleHandler extends SubHandler {

		boolean children = false;
		boolean adults = false;
		boolean seniors = false;

		StringBuilder text = new StringBuilder();

		SexResult sexResult = null;

		MaleFemaleHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler, SexResult sexResult) {
			super(xmlReader, endTag, parentHandler);
			this.sexResult = sexResult;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			if (qName.equals("Children"))
				children = true;
			else if (qName.equals("Adults"))
				adults = true;
			else if (qName.equals("Seniors"))
				seniors = true;
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// super runs first so that the closing Males or Females tag hands control back to
			// DetailedHandler.
			super.endElement(uri, localName, qName);

			if (text.length() > 0) {
				int value = Integer.parseInt(text.toString());
				text.setLength(0);
				if (children)
					this.sexResult.children = value;
				else if (adults)
					this.sexResult.adults = value;
				else if (seniors)
					this.sexResult.seniors = value;
			}

			if (qName.equals("Children"))
				children = false;
			else if (qName.equals("Adults"))
				adults = false;
			else if (qName.equals("Seniors"))
				seniors = false;

		}

		@Override
		public void characters(char ch[], int start, int length) throws SAXException {
			// The text is collected and, when the element ends, goes to Integer.parseInt without
			// trimming. Surrounding whitespace or non-numeric text throws NumberFormatException,
			// which aborts the parse.
			if (children || adults || seniors)
				text.append(ch, start, length);
		}

	}

	private class IgnoreHandler extends SubHandler {

		IgnoreHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler) {
			super(xmlReader, endTag, parentHandler);
		}

	}

	/**
	 * Base class for nested handlers. It ignores content by default and, when its own end tag
	 * closes, restores the parent handler.
	 */
	private class SubHandler extends DefaultHandler {

		private final String endTag;
		private final DefaultHandler parentHandler;

		protected final XMLReader xmlReader;

		SubHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler) {
			this.endTag = endTag;
			this.parentHandler = parentHandler;
			this.xmlReader = xmlReader;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
		}

		@Override
		public void characters(char ch[], int start, int length) throws SAXException {
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Matching uses qName only.
			if (qName.equals(endTag)) {
				xmlReader.setContentHandler(parentHandler);
			}
		}

	}

	protected class SexResult {
		public int children = 0;
		public int adults = 0;
		public int seniors = 0;
	}

	protected class Males extends SexResult {

	}

	protected class Females extends SexResult {

	}

	protected class PartialCameraResult {
		public Males males = null;
		public Females females = null;

		PartialCameraResult() {
			this.males = new Males();
			this.females = new Females();
		}
	}

	protected class Presence extends PartialCameraResult {

	}

	protected class Viewers extends PartialCameraResult {

	}

	protected class Result {
		public Presence presense = null;
		public Viewers viewers = null;

		Result() {
			this.presense = new Presence();
			this.viewers = new Viewers();
		}
	}
}

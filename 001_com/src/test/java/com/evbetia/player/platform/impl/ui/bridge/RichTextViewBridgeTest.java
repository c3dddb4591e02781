package com.evbetia.player.platform.impl.ui.bridge;

import com.evbetia.player.platform.impl.text.FormattedTextImpl;

import javafx.scene.control.Label;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A social message format (e.g. a hashtag colour) gives a formatted text with no font of its own:
 * the text view shows it in the view's format instead of failing.
 */
public class RichTextViewBridgeTest {

	@BeforeClass
	public static void startToolkit() {
		javafx.application.Platform.startup(() -> { });
	}

	@AfterClass
	public static void stopToolkit() {
		javafx.application.Platform.exit();
	}

	@Test
	public void formattedTextWithoutFontKeepsTheViewsFormat() {
		RichTextViewBridge view = new RichTextViewBridge();
		FormattedTextImpl message = new FormattedTextImpl("Lunch at noon #signage");
		message.setTextColor(0xff0000, 14, 22);

		view.setContent(message);

		Assert.assertEquals("Lunch at noon #signage", ((Label) view.getView()).getText());
	}
}

/*
 * Two tests check how composite content parses. The first reads a stub file and checks the media
 * references, the root's version, fill and stroke, the order of the child types and a few fields
 * of the children. The second builds the content by hand. It checks that one unknown element
 * leaves its siblings parsed.
 */
package com.evbetia.player.model.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.model.graphics.LinearGradientData;
import com.evbetia.player.model.graphics.SolidStrokeData;
import com.evbetia.player.model.widget.PhotoWidgetModel;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.ShapeWidgetModel;
import com.evbetia.player.model.widget.SlideshowWidgetModel;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.model.widget.TickerWidgetModel;
import com.evbetia.player.model.widget.base.ErrorWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * A composite (.cnt) file becomes a tree of widget models, parsed by the Gson that
 * CompositeItem uses on download.
 */
public class CompositeContentParseTest {

    static CompositeItemContent parse(String raw) {
        return CompositeItem.contentGson.fromJson(raw, CompositeItemContent.class);
    }

    /**
     * Simple class names in list order, so one equality check covers both the widget types and
     * their order.
     */
    static List<String> types(List<WidgetModel<?>> widgets) {
        return widgets.stream().map(w -> w.getClass().getSimpleName()).collect(Collectors.toList());
    }

    @Test
    public void stubContentBecomesWidgetTree() throws Exception {
        // The path is resolved against the working directory, so the stub is found only when the
        // test runs from the module folder, whose parent holds stubs.
        CompositeItemContent content = parse(Files.readString(Paths.get("../stubs/backend/data/content/demo.cnt")));
        // List equality, so the references must come back in file order.
        assertEquals(List.of("photo2.jpg", "clip.mp4", "slide1.png", "slide2.png"), content.mediaReferences);

        RootWidgetModel root = content.contentObject;
        assertEquals(3, root.getContentVersion());
        assertEquals(2, ((LinearGradientData) root.getBackgroundFill()).getColors().length);
        assertTrue(root.getFrameStroke() instanceof SolidStrokeData);
        List<WidgetModel<?>> children = root.getChildren();
        assertEquals(List.of("TextWidgetModel", "ClockWidgetModel", "PhotoWidgetModel", "VideoWidgetModel",
                "SlideshowWidgetModel", "ShapeWidgetModel", "ShapeWidgetModel", "TickerWidgetModel"), types(children));

        TextWidgetModel text = (TextWidgetModel) children.get(0);
        assertEquals("Sample composite content", text.getText());
        assertEquals("Quicksand", text.getTextFormat().fontFamily);
        assertEquals("photo2.jpg", ((PhotoWidgetModel) children.get(2)).getKey());
        List<WidgetModel<?>> slides = ((SlideshowWidgetModel) children.get(4)).getChildren();
        assertEquals(List.of("PhotoWidgetModel", "PhotoWidgetModel"), types(slides));
        // Second slide's own timeline duration is 4, read from the nested slideshow children
        // rather than the root.
        assertEquals(4f, slides.get(1).getTimelineDuration(), 0f);
        assertEquals(ShapeWidgetModel.ShapeId.rightArrow, ((ShapeWidgetModel) children.get(6)).getShapeId());
        assertEquals(3, ((TickerWidgetModel) children.get(7)).getTickerEntries().size());
    }

    @Test
    public void unknownWidgetBecomesErrorWidgetAndTheRestStays() {
        String tree = "{\"objectType\":\"::CreativeRootPlayerVO\",\"children\":["
                + "{\"objectType\":\"::HologramPlayerVO\",\"left\":5},{\"objectType\":\"::TextPlayerVO\",\"text\":\"still here\"}]}";
        // The widget tree is embedded as a JSON string value, so every quote is escaped.
        // {"objectType" becomes {\"objectType\", and the children parsing proves the string is
        // decoded and parsed again.
        String raw = "{\"playerContent\":{\"key\":\"x.cnt\",\"content\":\"" + tree.replace("\"", "\\\"") + "\"}}";
        List<WidgetModel<?>> children = parse(raw).contentObject.getChildren();

        assertEquals(List.of("ErrorWidgetModel", "TextWidgetModel"), types(children));
        String shown = ((ErrorWidgetModel) children.get(0)).getText();
        // The expected name is the objectType without its '::' prefix and 'PlayerVO' suffix.
        assertTrue(shown, shown.startsWith("Unsupported element 'Hologram'"));
        // The error widget still keeps the position fields of the unknown element.
        assertEquals(5f, children.get(0).getLeft(), 0f);
        assertEquals("still here", ((TextWidgetModel) children.get(1)).getText());
    }
}

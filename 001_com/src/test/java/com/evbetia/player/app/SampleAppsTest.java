/*
 * Runs three sample programs on real JavaFX stages and checks what each one shows or prints. Work
 * runs on the FX thread through onFx, and waiting uses await; both come from
 * PlayerViewerPlaybackTest. Each test writes the files its sample reads under the relative C:
 * folder, and the @After step removes that folder.
 */
package com.evbetia.player.app;

import static com.evbetia.player.app.view.PlayerViewerPlaybackTest.await;
import static com.evbetia.player.app.view.PlayerViewerPlaybackTest.onFx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sample programs' start() on a stage of the test display. Their "C:/..." paths are
 * relative on Linux, here to the module folder, where each test puts the file it needs.
 */
public class SampleAppsTest {

    @BeforeClass
    public static void startFx() {
        // Platform.startup throws if the toolkit is already running in this JVM, so it runs once
        // for the whole class.
        Platform.startup(() -> { });
    }

    @After
    public void removeTheFiles() {
        // Removes the whole C: tree, with every file and folder the tests made, and stays quiet if
        // it is absent.
        FileUtils.deleteQuietly(new File("C:"));
    }

    /**
     * Gives the texts of the pane's direct Label children in child order; other nodes and nested
     * labels are skipped.
     */
    static List<String> labels(Pane root) {
        return root.getChildren().stream().filter(Label.class::isInstance).map(node -> ((Label) node).getText()).collect(Collectors.toList());
    }

    @Test
    public void fontTestAppShowsItsTwoLines() throws Exception {
        assertEquals(List.of("Lorem ipsum dolor sit amet", "Lorem ipsum dolor sit amet"), onFx(() -> {
            Stage stage = new Stage();
            new FontTestApp().start(stage);
            // The stage is closed before the root is read, but it keeps its scene, so the labels
            // can still be inspected.
            stage.close();
            return labels((Pane) stage.getScene().getRoot());
        }));
    }

    @Test
    public void videoTestAppShowsItsRedLabelOnABrokenVideoAndNothingWithoutOne() throws Exception {
        VideoTestApp missing = new VideoTestApp();
        onFx(() -> {
            missing.start(new Stage());
            return null;
        });
        // With no video file present, the app creates no media player and adds nothing to its
        // root.
        assertNull(missing.mediaPlayer);
        assertTrue(missing.root.getChildren().isEmpty());

        VideoTestApp broken = new VideoTestApp();
        // Twenty thousand zero bytes at the path the app plays: the file exists but can't be
        // decoded.
        FileUtils.writeByteArrayToFile(new File("C:/Sample Media/videos/badvideo/Terraboost_Directions.mp4"), new byte[20_000]);
        onFx(() -> {
            broken.start(new Stage());
            return null;
        });
        // The media error arrives asynchronously, so the labels are polled on the FX thread for up
        // to 10 s.
        await(() -> !onFx(() -> labels(broken.root)).isEmpty(), 10_000, "the error label");
        Label error = onFx(() -> (Label) broken.root.getChildren().get(broken.root.getChildren().size() - 1));
        assertTrue(error.getText(), error.getText().startsWith("Video error: video error MEDIA_"));
        assertEquals(Color.RED, error.getTextFill());
    }

    @Test
    public void swingFontTestAppShowsItsTextAndPrintsFrameStatisticsEverySecond() throws Exception {
        FileUtils.touch(new File("C:/temp/comic.ttf"));
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard out goes to an autoflushing buffer so the printed statistics can be searched;
        // the finally restores the console even if start or stop throws.
        System.setOut(new PrintStream(printed, true));
        SwingFontTestApp app = new SwingFontTestApp();
        try {
            onFx(() -> {
                app.start(new Stage());
                return null;
            });
            // 2.5 s leaves time for at least two of the once-a-second statistics lines that the
            // last assertion requires.
            Thread.sleep(2_500);
            app.stop();
        } finally {
            System.setOut(console);
        }
        VBox texts = (VBox) app.root.getChildren().get(0);
        assertEquals(List.of("Test test 12123412s asdf as"), labels(texts));
        List<String> statistics = printed.toString().lines().filter(line -> line.contains(" fps:")).collect(Collectors.toList());
        assertTrue(printed.toString(), statistics.size() >= 2 && statistics.get(0).contains(" cnt:"));
    }
}

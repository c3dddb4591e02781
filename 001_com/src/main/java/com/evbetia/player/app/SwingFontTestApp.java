/*
 * Builds a 1280x720 JavaFX window that shows one sample line rendered several ways: as a JavaFX
 * Label, as a JavaFX Text styled italic with LCD smoothing, and as Swing JLabels painted into
 * BufferedImages and turned into JavaFX ImageViews inside gradient panes. Each Swing-to-image
 * conversion is timed, and its milliseconds are printed. The last image sits in a yellow pane.
 * Unless useAnimation is switched on, an AnimationTimer moves that image right on every pulse and
 * prints frame-time statistics from a TimeStatCounter. A double primary click anywhere toggles
 * full screen.
 */
package com.evbetia.player.app;

import com.evbetia.player.platform.impl.ui.bridge.PaneViewBridge;
import com.evbetia.player.util.TimeStatCounter;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import javafx.animation.AnimationTimer;
import javafx.animation.Interpolator;
import javafx.animation.TranslateTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.swing.JLabel;

public class SwingFontTestApp extends Application {
    MediaPlayer mediaPlayer;
    /**
     * Scene root shared by start and the double-click filter, which reads the window back from it.
     */
    StackPane root = new StackPane();
    volatile boolean stopped = false;

    public void start(Stage primaryStage) throws Exception {
        System.setProperty("prism.text", "t2k");
        Scene scene = new Scene(root, 1280, 720, true, SceneAntialiasing.BALANCED);
        primaryStage.setTitle("Swing Font Test");
        primaryStage.setScene(scene);

        File fontFile = new File("C:/temp/comic.ttf");
        // Opening the file only checks that it can be read, and the stream closes at once. If it
        // can't be opened, start ends with a RuntimeException before any node is built. The fonts
        // below are looked up by family name.
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(fontFile))) {
        } catch (Exception ex) {
            throw new RuntimeException("font load has failed", ex);
        }

        VBox vbox = new VBox();
        vbox.setAlignment(Pos.CENTER);

        Font tfont = Font.font("Comic Sans MS", 18);
        Label label = new Label();
        label.setText("Test test 12123412s asdf as");
        label.setFont(tfont);
        label.setTextFill(Color.rgb(0, 0, 0));
        vbox.getChildren().add(label);

        Text text = new Text();
        text.setText("Test test 12123412s asdf as");
        text.setStyle("-fx-font: 18px 'Comic Sans MS';" +
                "-fx-font-style: italic;");
        vbox.getChildren().add(text);
        text.setSmooth(true);
        // Only the Text node asks for LCD sub-pixel smoothing; the Label keeps its default
        // smoothing.
        text.setFontSmoothingType(FontSmoothingType.LCD);

        root.getChildren().add(vbox);


        // === AWT rendering START

        PaneViewBridge rootBridge = new PaneViewBridge(root);

        final StackPane swingParentNode1 = new StackPane();
        // The gradient runs horizontally (0,0 to 1,0, proportional) from light blue to white
        // behind the transparent ARGB image placed in this pane.
        swingParentNode1.setBackground(new Background(new BackgroundFill(
                new LinearGradient(0,0,1,0,true, CycleMethod.NO_CYCLE, Arrays.asList(
                        new Stop(0, javafx.scene.paint.Color.LIGHTBLUE),
                        new Stop(1, javafx.scene.paint.Color.WHITE)
                )),
                (javafx.scene.layout.CornerRadii) null, null)));
        // Capping the pane at 250x100 keeps the VBox from stretching it to full width, and matches
        // the 250-wide buffers below.
        swingParentNode1.setMaxSize(250, 100);
        vbox.getChildren().add(swingParentNode1);

        final StackPane swingParentNode2 = new StackPane();
        swingParentNode2.setBackground(new Background(new BackgroundFill(
                new LinearGradient(0,0,1,0,true, CycleMethod.NO_CYCLE, Arrays.asList(
                new Stop(0, javafx.scene.paint.Color.LIGHTYELLOW),
                new Stop(1, javafx.scene.paint.Color.WHITE)
                )),
                (javafx.scene.layout.CornerRadii) null, null)));
        swingParentNode2.setMaxSize(250, 100);
        PaneViewBridge parent1Bridge = new PaneViewBridge(swingParentNode2);
        // Clipping is requested through the bridge for the pane that holds the image the timer
        // moves.
        parent1Bridge.setClipChildren(true);
        vbox.getChildren().add(swingParentNode2);

        // Selects which mover runs for image2: the TranslateTransition when true, the
        // AnimationTimer when false.
        boolean useAnimation = false;

        {
            // preload the AWT/Swing and FX image classes before rendering
            BufferedImage.class.getClassLoader();
            Graphics.class.getClassLoader();
            JLabel.class.getClassLoader();
            WritableImage.class.getClassLoader();
            ImageView.class.getClassLoader();
            SwingFXUtils.class.getClassLoader();
        }

        // AWT counterpart of the 18-point JavaFX fonts, shared by all three JLabels.
        java.awt.Font jFont = new java.awt.Font( "Comic Sans MS", java.awt.Font.PLAIN  , 18);
        long start;

        // awt image

        start = System.nanoTime();
        final JLabel sourceAwtComp = new JLabel("");
        sourceAwtComp.setFont(jFont);
        sourceAwtComp.setBackground(java.awt.Color.WHITE);
        sourceAwtComp.setForeground(java.awt.Color.BLACK);
        sourceAwtComp.setOpaque(false);
        // paint is called with no parent container or layout, so this size is the only area the
        // label lays its text out in. The box is 150 wide, narrower than the 250-wide buffer.
        sourceAwtComp.setSize(150,100);

        BufferedImage buffer = new BufferedImage(250, 100,
                BufferedImage.TYPE_INT_ARGB);
        Graphics g = buffer.getGraphics();

        // Red squares mark the image corners. The second fillRect starts at (240,90), and the
        // 250x100 image clips its oversized extent to a 10x10 square.
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 10, 10);
        g.fillRect(240, 90, 250, 100);


        // Because the label is not opaque, no background is filled, and pixels outside the glyphs
        // stay transparent in the ARGB buffer.
        sourceAwtComp.paint(g);
        g.dispose();

        // With null as the target, toFXImage creates a new WritableImage the size of the buffer.
        WritableImage imageBuf = SwingFXUtils.toFXImage(buffer, null);
        ImageView image = new ImageView(imageBuf);
        // Dividing elapsed nanoseconds by 1,000,000 gives whole milliseconds; for example,
        // 2,500,000 ns prints 2.
        System.out.println("write buf took " + ((System.nanoTime() - start) / 1000000L));

        // awt component

        start = System.nanoTime();
        final JLabel sourceAwtComp2 = new JLabel("Test test 12123412s asdf as");
        sourceAwtComp2.setFont(jFont);
        sourceAwtComp2.setForeground(java.awt.Color.BLACK);
        sourceAwtComp2.setOpaque(false);
        sourceAwtComp2.setSize(150,100);

        BufferedImage buffer2 = new BufferedImage(250, 100,
                BufferedImage.TYPE_INT_ARGB);
        Graphics g2 = buffer2.getGraphics();

        g2.setColor(java.awt.Color.RED);
        g2.fillRect(0, 0, 10, 10);
        g2.fillRect(240, 90, 250, 100);

        sourceAwtComp2.paint(g2);
        g2.dispose();

        WritableImage imageBuf1 = SwingFXUtils.toFXImage(buffer2, null);
        ImageView image1 = new ImageView(imageBuf1);
        // This image goes into the light-blue pane and stays still.
        swingParentNode1.getChildren().add(image1);
        System.out.println("write buf took " + ((System.nanoTime() - start) / 1000000L));

        start = System.nanoTime();
        final JLabel sourceAwtComp1 = new JLabel("Test test 12123412s asdf as");
        sourceAwtComp1.setFont(jFont);
        sourceAwtComp1.setForeground(java.awt.Color.BLACK);
        sourceAwtComp1.setOpaque(false);
        // This label gets a larger 180x120 layout box in a 250x140 buffer, which is taller than
        // the pane's 100-pixel maximum.
        sourceAwtComp1.setSize(180,120);

        BufferedImage buffer1 = new BufferedImage(250, 140,
                BufferedImage.TYPE_INT_ARGB);
        Graphics g1 = buffer1.getGraphics();

        g1.setColor(java.awt.Color.RED);
        g1.fillRect(0, 0, 10, 10);
        // The bottom-right marker moves down to (240,130) to match the 140-pixel height.
        g1.fillRect(240, 130, 250, 140);

        sourceAwtComp1.paint(g1);
        g1.dispose();

        WritableImage imageBuf2 = SwingFXUtils.toFXImage(buffer1, null);
        ImageView image2 = new ImageView(imageBuf2);
        swingParentNode2.getChildren().add(image2);
        image2.setSmooth(true);
        System.out.println("write buf took "+((System.nanoTime()-start)/1000000L));

        // Caching with the SPEED hint lets the moving image be drawn from a cached bitmap while
        // its translation changes.
        image2.setCache(true);
        image2.setCacheHint(CacheHint.SPEED);


        if (useAnimation) {
            // Moves image2 from x=250 to x=-250 in 3333 ms at constant speed, repeated
            // Integer.MAX_VALUE times.
            TranslateTransition translateTransition =
                    new TranslateTransition(Duration.millis(3333));
            translateTransition.setFromX(250);
            translateTransition.setToX(-250);
            translateTransition.setCycleCount(Integer.MAX_VALUE);
            translateTransition.setNode(image2);
            translateTransition.setInterpolator(Interpolator.LINEAR);
            translateTransition.play();
        }

        // Queued to run after start. It widens the stage by 2 pixels, then restores the original
        // width 100 ms later through rootBridge.postDelayed, so the scene is resized twice.
        Platform.runLater(()->{
            double width = primaryStage.getWidth();
            primaryStage.setWidth(width + 2);
            rootBridge.postDelayed(()->{
                primaryStage.setWidth(width);
            }, 100);
        });

        if (!useAnimation)
            new AnimationTimer() {
                // Each interval runs from start() at the end of one pulse to end() in the next.
                TimeStatCounter fpsCounter = new TimeStatCounter();
                long last = 0;

                @Override
                public void handle(long now) {
                    // last stays 0 until the first pulse has run, so the first call only starts
                    // the counter. Each later call closes the interval opened by the pulse before
                    // it.
                    if (last > 0) {


                        // Moves 3 pixels per pulse; at 60 pulses a second that is about 180 pixels
                        // a second.
                        image2.setTranslateX(image2.getTranslateX() + 3);
                        // Past 240, the image jumps to minus its own width and comes back in from
                        // the left. For example, a 250-wide image at 243 goes to -250.
                        if (image2.getTranslateX() > 240) {
                            image2.setTranslateX(-image2.getBoundsInLocal().getWidth());
                        }

                        fpsCounter.end();
                        TimeStatCounter.TimeStatsData drawStats = fpsCounter.getStats();
                        // Statistics are printed only once the counter reports at least one
                        // interval.
                        if (drawStats != null && drawStats.count > 0) {
                            StringBuilder out = new StringBuilder();
                            out.setLength(0);
                            out.append(" avg:");
                            out.append(drawStats.getAvgMs());
                            out.append(" max:");
                            out.append(drawStats.getMaxMs());
                            out.append(" ");
                            out.append(drawStats.getMax1Ms());
                            out.append(" ");
                            out.append(drawStats.getMax2Ms());
                            out.append(" min:");
                            out.append(drawStats.getMinMs());
                            out.append(" ");
                            out.append(drawStats.getMin1Ms());
                            out.append(" ");
                            out.append(drawStats.getMin2Ms());
                            out.append(" fps:");
                            out.append(drawStats.getTPS());
                            out.append(" cnt:");
                            out.append(drawStats.getCount());
                            out.append(" prd:");
                            out.append(drawStats.getDurationMs());
                            out.append(" mfps:");
                            // One billion is divided by the average, longest and shortest
                            // interval. The longest interval gives the lowest rate, so the last
                            // pair reads low..high.
                            out.append(TimeStatCounter.msDecimalFormat.format(1_000_000_000f / drawStats.getAvg()));
                            out.append(" ");
                            out.append(TimeStatCounter.msDecimalFormat.format(1_000_000_000L / drawStats.getMax()));
                            out.append("..");
                            out.append(TimeStatCounter.msDecimalFormat.format(1_000_000_000L / drawStats.getMin()));
                            System.out.println(out);
                        }
                    }
                    fpsCounter.start();
                    last = now;
                }
            }.start();

        // === AWT rendering END

        root.setBackground(new Background(new BackgroundFill(
                javafx.scene.paint.Color.WHITE,
                (javafx.scene.layout.CornerRadii) null, null)));

        // A filter on the root sees clicks before any child node does.
        root.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                if(event.getClickCount() == 2){
                    System.out.println("Double clicked");
                    // Consuming the second click keeps it from reaching the nodes below the root.
                    event.consume();
                    Stage stage = (Stage) root.getScene().getWindow();
                    stage.setFullScreen(!stage.isFullScreen());
                }
            }
        });
        primaryStage.show();
    }

    @Override
    public void stop() throws Exception {
        stopped = true;
    }

    public static void main(String[] args) {
        // launch creates an instance of this class and calls start on the JavaFX application
        // thread.
        launch(args);
    }

}

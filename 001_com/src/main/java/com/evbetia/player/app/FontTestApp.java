/*
 * Shows the same white 36-point Arial text twice, centred in a VBox on a dark blue 1280x720 scene.
 * The first copy is drawn at opacity 0.99 and the second at 1.0, so the two renderings can be
 * compared side by side. Stopping the app only raises the stopped flag.
 */
package com.evbetia.player.app;

import javafx.application.Application;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.VBox;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class FontTestApp extends Application {
    MediaPlayer mediaPlayer;

    @Override
    public void start(Stage primaryStage) throws Exception {
        final VBox root = new VBox();
        root.setAlignment(Pos.CENTER);
        final Scene scene = new Scene(root, 1280, 720, true, SceneAntialiasing.BALANCED);

        root.setBackground(new Background(new BackgroundFill( Color.rgb(0,0,136), null, null)));

        final String text = "Lorem ipsum dolor sit amet";

        final Label label1 = new Label();
        label1.setFont(new Font("Arial", 36));
        label1.setText(text);
        label1.setTextFill(Color.WHITE);
        // This opacity of 0.99 instead of 1.0 is the only difference from label2, so any visible
        // change between the two lines comes from how opacity is handled.
        label1.setOpacity(0.99);
        root.getChildren().add(label1);

        final Label label2 = new Label();
        label2.setFont(new Font("Arial", 36));
        label2.setText(text);
        label2.setTextFill(Color.WHITE);
        label2.setOpacity(1.0);
        root.getChildren().add(label2);

        primaryStage.setScene(scene);
        primaryStage.show();
    }

    /**
     * Volatile so that a write made during stop is visible to any other thread that reads the
     * flag.
     */
    volatile boolean stopped = false;
    @Override
    public void stop() throws Exception {
        stopped = true;
    }

    public static void main(String[] args) {
        launch(args);
    }
}

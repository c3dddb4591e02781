/*
 * Opens a single 852x480 window filled with a yellow StackPane and nothing else, and does no
 * cleanup on stop.
 */
package com.evbetia.player.app;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class EmptySampleApp extends Application {
    @Override
    public void start(Stage primaryStage) throws Exception {
        System.out.println("==== starting =====");

        final StackPane root = new StackPane();
        root.setBackground(new Background(new BackgroundFill(Color.YELLOW, null, null)));

        // The true argument requests a depth buffer, and BALANCED antialiasing applies to any 3D
        // content in the scene.
        final Scene scene = new Scene(root, 852, 480, true, SceneAntialiasing.BALANCED);

        primaryStage.setTitle("Empty App");
        primaryStage.setScene(scene);

        // NO_MATCH means that no key combination leaves full-screen mode.
        primaryStage.setFullScreenExitKeyCombination(KeyCombination.NO_MATCH);

        primaryStage.show();
    }

    @Override
    public void stop() throws Exception {
    }

    public static void main(String[] args) {
        launch(args);
    }
}

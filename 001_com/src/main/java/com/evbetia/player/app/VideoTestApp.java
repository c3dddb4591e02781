/*
 * Opens a 1280x720 window and plays one fixed local MP4 file in a MediaView, looping at low volume
 * and turned a quarter turn. Player state changes are printed to the console. A halt or error
 * calls onVideoError, which reads the player's MediaException and puts a red message label over
 * the video. A double primary click toggles full screen.
 */
package com.evbetia.player.app;

import java.io.File;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.StackPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class VideoTestApp extends Application {
    MediaPlayer mediaPlayer;
    StackPane root = new StackPane();

    public void start(Stage primaryStage) throws Exception {
        Scene scene = new Scene(root, 1280, 720);
        // The window is placed at x=2500 before it is shown.
        primaryStage.setX(2500);
        primaryStage.setTitle("VideoTest");
        primaryStage.setScene(scene);
        primaryStage.show();

        File mediaFile = new File("C:/Sample Media/videos/badvideo/Terraboost_Directions.mp4");

        final Media media;
        try {
            // If the media or its player cannot be created, the error is printed and start
            // returns, leaving the window shown but empty.
            media = new Media(mediaFile.toURI().toString());
            mediaPlayer = new MediaPlayer(media);
        } catch (Exception ex) {
            String errorText = "video media error " + ex.getMessage();
            System.err.println("media error: " + errorText);
            ex.printStackTrace();
            return;
        }
        MediaView view = new MediaView();
        // Playback repeats Integer.MAX_VALUE times at 20% volume.
        mediaPlayer.setCycleCount(Integer.MAX_VALUE);
        mediaPlayer.setVolume(0.2);

        mediaPlayer.setOnReady(() -> System.out.println("video ready"));
        mediaPlayer.setOnHalted(() -> onVideoError());
        // Error events reuse the halted handler, so both paths end in onVideoError.
        mediaPlayer.setOnError(mediaPlayer.getOnHalted());
        mediaPlayer.setOnPlaying(() -> System.out.println("mediaPlayer OnPlaying"));
        mediaPlayer.setOnStopped(() -> System.out.println("mediaPlayer setOnStopped"));
        mediaPlayer.setAutoPlay(true);

        view.setMediaPlayer(mediaPlayer);
        // The fit bounds are swapped because setRotate(90) turns the view. In a 1280x720 root, the
        // view fits a 720x1280 box, which after rotation covers 1280x720.
        view.fitWidthProperty().bind(root.heightProperty());
        view.fitHeightProperty().bind(root.widthProperty());
        root.getChildren().add(view);

        System.out.println("video initialized");
        root.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                if(event.getClickCount() == 2){
                    System.out.println("Double clicked");
                    event.consume();
                    Stage stage = (Stage) root.getScene().getWindow();
                    stage.setFullScreen(!stage.isFullScreen());
                }
            }
        });
        view.setRotate(90);

    }

    /**
     * Runs on halt or error. A null player error gives the text "unknown error".
     */
    private void onVideoError() {

        String errorText;

        MediaException mediaException = mediaPlayer.getError();
        if (mediaException != null)
            errorText = "video error " + mediaException.getType() + " " + mediaException.getMessage();
        else
            errorText = "unknown error ";

        System.err.println("mediaPlayer OnError: " + errorText);
        if (mediaException != null)
            mediaException.printStackTrace();

        final Label errorNode = new Label();
        errorNode.setTextFill(Color.RED);
        // In the StackPane the label is stacked above the MediaView and centered. Each call adds
        // another label.
        root.getChildren().add(errorNode);
        errorNode.setAlignment(Pos.CENTER);
        errorNode.setText("Video error: " + errorText);
        errorNode.setFont(new Font(36));
        errorNode.setWrapText(true);
        errorNode.setBackground(new Background(new BackgroundFill(Color.SILVER, new CornerRadii(4.0), new Insets(4))));
    }

}

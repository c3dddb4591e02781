/*
 * Controls the entry screen, where the screen key and start options are chosen. FXMLLoader injects
 * the controls and calls initialize, which ties the play button to the key field. The owner must
 * then call init with the app context before any handler fires, since the change handlers write
 * through that context into the shared store. Pressing play saves the key and runs the play-start
 * callback; the settings button runs its own callback, and either callback may be left null.
 */
package com.evbetia.player.app.view;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IJavaAppContext;
import com.evbetia.player.app.store.SharedStore;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;

public class EntryScreenController {

    IAppContext appContext;

    Runnable playStartHandler;

    Runnable showSettingsHandler;

    @FXML
    private TextField keyTextInput;

    @FXML
    private Button playButton;

    @FXML
    private CheckBox fullScreenCheckBox;

    @FXML
    private CheckBox playOnOpenCheckBox;

    @FXML
    private Label statusMessageLabel;

    @FXML
    private Label instanceIdLabel;

    /**
     * Fills the checkboxes and key field from the shared store, then wires up key filtering, focus
     * and text selection.
     */
    public void init(IJavaAppContext appContext) {
        this.appContext = appContext;
        SharedStore sharedStore = appContext.getSharedStore();
        playOnOpenCheckBox.setSelected(sharedStore.isAutoStart());
        fullScreenCheckBox.setSelected(sharedStore.isStartFullScreen());
        keyTextInput.setText(appContext.getSharedStore().getScreenKey());

        // only letters, digits and '-' may be typed unless a modifier key is held
        keyTextInput.addEventFilter(KeyEvent.KEY_TYPED, keyEvent -> {

            String chStr = keyEvent.getCharacter();
            // An empty or multi-character event is treated as a space, which fails the test and is
            // dropped. For example, typing '_' is consumed while 'a', '7' and '-' pass. With Ctrl
            // or Alt held nothing is filtered, so shortcuts such as paste still work.
            char ch = chStr.length() == 1 ? chStr.charAt(0) : ' ';

            if (!keyEvent.isControlDown() && !keyEvent.isAltDown() && !Character.isLetterOrDigit(ch) && ch != '-') {
                keyEvent.consume();
            }

        });

        keyTextInput.textProperty().addListener((observable, oldValue, newValue) -> {
        });

        // Focus is requested on a later pulse, once the scene is set up. Whenever the field gains
        // focus, its text is selected, also deferred, so typing replaces the whole key.
        Platform.runLater(() -> keyTextInput.requestFocus());
        keyTextInput.selectAll();
        keyTextInput.focusedProperty().addListener((control, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> keyTextInput.selectAll());
            }
        });
        String instanceId = appContext.getInstanceId();
        // The instance label is optional in the layout and is filled in only for instances not
        // named "default".
        if (!"default".equals(instanceId) && instanceIdLabel != null) {
            instanceIdLabel.setText(new StringBuilder("Instance: '").append(instanceId).append("'").toString());
        }
    }

    @FXML
    void initialize() {
        assert fullScreenCheckBox != null : "fx:id=\"fullScreenCheckBox\" was not injected: check your FXML file 'EntryScreenView.fxml'.";
        assert playOnOpenCheckBox != null : "fx:id=\"playOnOpenCheckBox\" was not injected: check your FXML file 'EntryScreenView.fxml'.";
        assert keyTextInput != null : "fx:id=\"keyTextInput\" was not injected: check your FXML file 'EntryScreenView.fxml'.";
        assert playButton != null : "fx:id=\"playButton\" was not injected: check your FXML file 'EntryScreenView.fxml'.";

        // Play stays disabled while the key field is empty.
        playButton.disableProperty().bind(keyTextInput.textProperty().isEmpty());
    }

    @FXML
    void playOnOpenChanged(ActionEvent event) {
        // Each toggle is written to the shared store at once, with no separate save step.
        appContext.getSharedStore().setAutoStart(playOnOpenCheckBox.isSelected());
    }

    @FXML
    void fullScreenChanged(ActionEvent event) {
        appContext.getSharedStore().setStartFullScreen(fullScreenCheckBox.isSelected());
    }

    @FXML
    void onShowSettings(ActionEvent event) {
        if (showSettingsHandler != null) {
            showSettingsHandler.run();
        }
    }

    @FXML
    void onPlayScreen(ActionEvent event) {
        // The key is stored before the play-start callback runs, so the callback reads the value
        // just entered.
        Platform.runLater(() -> {
            appContext.getSharedStore().setScreenKey(keyTextInput.getText());
            if (playStartHandler != null) {
                playStartHandler.run();
            }
        });
    }

    @FXML
    void onValidateScreen(ActionEvent event) {
    }

    public Runnable getPlayStartHandler() {
        return playStartHandler;
    }

    public void setPlayStartHandler(Runnable playStartHandler) {
        this.playStartHandler = playStartHandler;
    }

    public Runnable getShowSettingsHandler() {
        return showSettingsHandler;
    }

    public void setShowSettingsHandler(Runnable showSettingsHandler) {
        this.showSettingsHandler = showSettingsHandler;
    }
}

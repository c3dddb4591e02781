package com.evbetia.player.app.view;

import javafx.fxml.FXML;

/**
 * Controller for the footer FXML. It holds no state or handlers.
 */
public class FooterController {

    @FXML // This method is called by the FXMLLoader when initialization is complete
    public void initialize() {
    }
}

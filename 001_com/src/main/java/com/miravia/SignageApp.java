/*
 * Entry point that hands its command-line arguments straight to the player's SignageApp main.
 */
package com.miravia;

public class SignageApp {

    public static void main(String[] args) throws Exception {
        com.evbetia.player.app.SignageApp.main(args);
    }

}

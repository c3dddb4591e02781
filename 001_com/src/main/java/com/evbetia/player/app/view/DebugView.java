/*
 * Shows a text overlay of playback statistics and player settings that rewrites itself once a
 * second. Callers push counters in through the two setters. startUpdate runs update, which reads
 * the app context's shared store and player status, renders the text, records the count and time,
 * then posts itself again after 1000 ms. The loop has no stop inside this class.
 */
package com.evbetia.player.app.view;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.platform.impl.ui.bridge.VBoxViewBridge;
import com.evbetia.player.platform.impl.ui.view.ContainerView;
import com.evbetia.player.ui.view.IBoxView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import org.apache.commons.lang3.StringUtils;

public class DebugView extends ContainerView {
    Text statusText;

    VBox container = new VBox();

    int creativeCount;

    int playlistRoundCount;

    /**
     * Zero until the first update finishes; while it is zero, update keeps the elapsed time at 0,
     * so no rate is shown on the first pass.
     */
    long lastUpdateTime;

    /**
     * Creative count seen by the previous update, used to work out the rate over the last
     * interval.
     */
    int lastCreativeCount;

    public DebugView() {
        super("DebugView");

        containerBridge.setRoundedBackgroundColor(0xA0000000, 8);
        containerBridge.setPadding(8, 8, 8, 8);

        IBoxView textContainer = new VBoxViewBridge(container);
        containerBridge.addView(textContainer);
        textContainer.setDimensions(-1, -1);
        textContainer.setMargins(8, 8, 8, 8);
        statusText = new Text();
        statusText.setFill(Color.WHITE);
        container.getChildren().add(statusText);
    }

    public void setCreativesPlayedCount(int count) {
        creativeCount = count;
    }

    public void setPlaylistRoundsPlayedCount(int count) {
        playlistRoundCount = count;
    }

    public void startUpdate() {
        update();
    }

    /**
     * Rebuilds the whole text on each pass, so store and status values are read fresh every second
     * rather than cached.
     */
    protected void update() {
        IAppContext appContext = AppContext.getInstance();
        SharedStore sharedStore = appContext.getSharedStore();
        StringBuilder statusTextStr = new StringBuilder();
        statusTextStr.append("Played ").append(playlistRoundCount).append(" rounds, ");
        statusTextStr.append(creativeCount).append(" creatives");

        long delta = 0;
        if (lastUpdateTime != 0) {
            delta = System.currentTimeMillis() - lastUpdateTime;
        }

        // A rate appears only when more than two creatives played since the last pass, the
        // previous pass had counted some, and time has passed. For example, going from 10 to 14
        // creatives in 1000 ms gives 4*1000/1000 = 4/sec and 4*60000/1000 = 240/min; integer
        // division drops any fraction.
        if (creativeCount - lastCreativeCount > 2 && lastCreativeCount > 0 && delta > 0) {
            statusTextStr.append(" (");
            statusTextStr.append((creativeCount - lastCreativeCount) * 1000 / delta).append("/sec");
            statusTextStr.append(' ');
            statusTextStr.append((creativeCount - lastCreativeCount) * 1000 * 60 / delta).append("/min");
            statusTextStr.append(")");
        }
        statusTextStr.append("\n");

        // Player status appends its own lines to the same builder, between the counters and the
        // restart settings.
        appContext.getPlayerStatus().printStatus(statusTextStr);

        statusTextStr.append("\n");
        statusTextStr.append("Keep alive: ").append(sharedStore.isRestartKeepAlive() ? "ON" : "OFF");
        statusTextStr.append("\n");
        statusTextStr.append("Restart schedule: ");
        if (sharedStore.isRestartScheduleEnabled()) {
            // The next restart time is printed in the default locale and time zone.
            DateFormat format = new SimpleDateFormat("d MMM yyyy HH:mm:ss", Locale.getDefault());
            statusTextStr.append(format.format(sharedStore.getNextRestartScheduleTime().getTime()));
        } else {
            statusTextStr.append("OFF");
        }
        statusTextStr.append("\n");

        String rotatorStatus = appContext.getPlayerStatus().getRotatorStatus();

        // With no rotator status, three line breaks are appended in its place.
        if (!StringUtils.isEmpty(rotatorStatus)) {
            statusTextStr.append(rotatorStatus);
            statusTextStr.append("\n");
        } else {
            statusTextStr.append("\n");
            statusTextStr.append("\n");
            statusTextStr.append("\n");
        }

        statusText.setText(statusTextStr.toString());

        // Recorded after the text is set, so the next pass measures the rate over the gap between
        // the two passes.
        lastUpdateTime = System.currentTimeMillis();
        lastCreativeCount = creativeCount;

        containerBridge.postDelayed(() -> update(), 1000);
    }
}

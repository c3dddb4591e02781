/*
 * Because the default profile's lock is held before launch, the auto instance id must take the
 * next profile, player0, and the tests read that profile's files back. fx() queues work with
 * Platform.runLater and waits up to 10 s for its result. assertSaved polls player.properties
 * because the program saves settings in the background. The tests share one running program, so
 * state left by one test is seen by the next.
 */
package com.evbetia.player.app;

import com.evbetia.player.app.conf.JavaPlayerInfo;
import com.evbetia.player.app.conf.PersistentStore;
import com.evbetia.player.app.conf.preference.PreferenceCategory;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.util.InterprocessFileLock;
import com.evbetia.util.OsUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the program once, as "--instanceId=auto --fullscr=1 --screenKey=cmd-key", with its home in a temp folder
 * whose default profile is held, and works its screens on the FX thread.
 */
public class SignageAppTest {
	static File home;
	static InterprocessFileLock defaultProfile;
	static Thread launcher;
	/**
	 * Written by the launcher thread and read by the waiting test thread, hence volatile.
	 */
	static volatile Throwable launchError;

	@BeforeClass
	public static void launch() throws Exception {
		home = Files.createTempDirectory("signage-home").toFile();
		// Set before launch so every path the program builds from user.home lands in the temp
		// folder.
		System.setProperty("user.home", home.getPath());
		File defaultDir = new File(home, ".signage/default");
		defaultDir.mkdirs();
		defaultProfile = new InterprocessFileLock(new File(defaultDir, ".lock"));
		// Timeout 0 tries once; while this lock is held, the auto instance id can't use the
		// default profile.
		defaultProfile.lockWrite(0);

		launcher = new Thread(() -> {
			try {
				// Application.launch blocks until the platform exits, so it gets its own daemon
				// thread; whatever it throws is kept for the wait loop.
				Application.launch(SignageApp.class, "--instanceId=auto", "--fullscr=1", "--screenKey=cmd-key");
			} catch (Throwable ex) {
				launchError = ex;
			}
		}, "launcher");
		launcher.setDaemon(true);
		launcher.start();
		long deadline = System.currentTimeMillis() + 30000;
		// Polls every 100 ms, for up to 30 s, until the instance exists and its entry screen has a
		// parent; a launch failure ends the wait at once with that cause.
		while (SignageApp.instance == null || !fx(() -> app().entryScreenView != null && app().entryScreenView.getParent() != null)) {
			if (launchError != null)
				throw new AssertionError("program did not start", launchError);
			Assert.assertTrue("entry screen not shown", System.currentTimeMillis() < deadline);
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void exit() throws Exception {
		if (SignageApp.instance != null) {
			// Platform.exit lets Application.launch return, so the launcher can be joined, for at
			// most 10 s.
			Platform.exit();
			launcher.join(10000);
		}
		defaultProfile.close();
		try (Stream<Path> files = Files.walk(home.toPath())) {
			// Reverse path order deletes children before their folders, since File.delete fails on
			// a non-empty folder.
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	@Test(timeout = 20000)
	public void commandLineTakesNextFreeProfileAndFullScreen() throws Exception {
		Assert.assertEquals("player0", app().appContext.getInstanceId());
		Assert.assertEquals("Instance: 'player0'", fx(() -> ((Labeled) app().entryScreenView.lookup("#instanceIdLabel")).getText()));
		Assert.assertTrue(fx(() -> app().primaryStage.isFullScreen()));
		// the key given on the command line is the one played, over the stored one
		app().appContext.getSharedStore().setScreenKey("stored");
		Assert.assertEquals("cmd-key", app().appContext.getSharedStore().getScreenKey());
		// a second start on this id finds its profile lock busy
		try (InterprocessFileLock second = new InterprocessFileLock(new File(home, ".signage/player0/.lock"))) {
			second.lockWrite(0);
			Assert.fail("profile of the running program not locked");
		} catch (IOException expected) {
		}
	}

	@Test(timeout = 20000)
	public void entryScreenTakesKeyCharactersAndSavesCheckboxes() throws Exception {
		Parent entry = app().entryScreenView;
		TextField key = (TextField) entry.lookup("#keyTextInput");
		Button play = (Button) entry.lookup("#playButton");
		// Emptying the field first makes the play button disabled whatever earlier tests typed.
		fx(() -> key.clear());
		Assert.assertTrue(fx(() -> play.isDisabled()));
		fx(() -> {
			for (String ch : new String[] {"a", "!", "7", " ", "-", "Z", "_"}) {
				// The field keeps letters, digits and '-' and drops the rest, so a ! 7 space - Z _
				// gives a7-Z.
				key.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, ch, "", KeyCode.UNDEFINED, false, false, false, false));
			}
		});
		Assert.assertEquals("a7-Z", fx(() -> key.getText()));
		Assert.assertFalse(fx(() -> play.isDisabled()));

		// Each fire toggles its box, and the new value is written to player.properties in the
		// background.
		fx(() -> ((CheckBox) entry.lookup("#playOnOpenCheckBox")).fire());
		fx(() -> ((CheckBox) entry.lookup("#fullScreenCheckBox")).fire());
		assertSaved(SharedStore.PREF_START_AT_BOOT, true);
		assertSaved(SharedStore.PREF_START_FULL_SCREEN, true);
	}

	@Test(timeout = 20000)
	public void settingsSwitchShowsAndSavesItsValueAndBackReturns() throws Exception {
		fx(() -> button(app().entryScreenView, "Settings").fire());
		Parent settings = fx(() -> {
			// The settings view replaces the entry view as the root's first child; applyCss brings
			// its nodes up to date before the lookups.
			Parent view = (Parent) app().root.getChildren().get(0);
			view.applyCss();
			return view;
		});
		@SuppressWarnings("unchecked")
		ListView<PreferenceCategory> categories = (ListView<PreferenceCategory>) settings.lookup("#categoryListView");
		// the screen selects its first category shortly after opening
		while (fx(() -> categories.getSelectionModel().getSelectedIndex()) != 0)
			Thread.sleep(20);
		CheckBox notifications = fx(() -> {
			for (PreferenceCategory category : categories.getItems()) {
				if ("display".equals(category.getKey()))
					categories.getSelectionModel().select(category);
			}
			settings.applyCss();
			// The switch is found by its label text and taken as the first child of that label's
			// parent.
			for (Node label : settings.lookupAll(".label")) {
				if ("Display Notifications".equals(((Labeled) label).getText()))
					return (CheckBox) label.getParent().getChildrenUnmodifiable().get(0);
			}
			throw new AssertionError("no Display Notifications switch");
		});
		SharedStore store = app().appContext.getSharedStore();
		Assert.assertTrue(fx(() -> notifications.isSelected()));
		Assert.assertTrue(store.isNotifyOn());

		// Each fire changes the store value at once, while the file write is awaited by polling.
		fx(() -> notifications.fire());
		Assert.assertFalse(store.isNotifyOn());
		assertSaved(SharedStore.PREF_DISPLAY_NOTIFICATIONS, false);
		fx(() -> notifications.fire());
		Assert.assertTrue(store.isNotifyOn());
		// a name as the Name editor saves it comes back from the file as typed
		app().appContext.getPlayerInfo().setPlayerName("Café Nord \\ 2");
		assertSaved(JavaPlayerInfo.PREF_PLAYER_NAME, "Café Nord \\ 2");

		fx(() -> button(settings, "Back").fire());
		// Back puts the very same entry view instance back, not a new one.
		Assert.assertSame(app().entryScreenView, fx(() -> app().root.getChildren().get(0)));
	}

	@Test(timeout = 20000)
	public void dailyRestartTakesNextTimeTwoMinutesAheadAndStopsOffWindows() throws Exception {
		SharedStore store = app().appContext.getSharedStore();
		// One time 1 minute ahead, which is inside the two-minute margin, and one 10 minutes
		// ahead, which is the one taken today.
		Calendar soon = Calendar.getInstance();
		soon.add(Calendar.MINUTE, 1);
		Calendar later = Calendar.getInstance();
		later.add(Calendar.MINUTE, 10);
		store.getEnvConf().getPreferences().putStringSet(SharedStore.PREF_RESTART_SCHEDULE_TIMES,
				new LinkedHashSet<>(Arrays.asList(time(soon), time(later))));
		// Date plus HH:mm is compared so that seconds, which differ between these calendars and
		// the computed time, play no part.
		Assert.assertEquals(day(later) + time(later), day(store.getNextRestartScheduleTime()) + time(store.getNextRestartScheduleTime()));

		// within two minutes: the same time the next day
		store.getEnvConf().getPreferences().putStringSet(SharedStore.PREF_RESTART_SCHEDULE_TIMES, Collections.singleton(time(soon)));
		soon.add(Calendar.DATE, 1);
		Assert.assertEquals(day(soon) + time(soon), day(store.getNextRestartScheduleTime()) + time(store.getNextRestartScheduleTime()));

		Assume.assumeFalse(OsUtil.isWindows());
		// The assumption skips this check on Windows; elsewhere restartApplication(true) must
		// return false.
		Assert.assertFalse(SignageApp.restartApplication(true));
	}

	/** Off Windows the relaunch can't begin: the finish handlers let the playlist go on. */
	@Test(timeout = 20000)
	public void restartThatCannotBeginLeavesPlaybackGoingOn() {
		Assume.assumeFalse(OsUtil.isWindows());
		PlayerRestarter restarter = new PlayerRestarter(app().appContext);
		restarter.isRestartSchedule = true;
		Assert.assertTrue(restarter.onPlaylistFinish(null));
		restarter.isRestartSchedule = true;
		restarter.isRestartOnItem = true;
		Assert.assertTrue(restarter.onPlaylistItemFinish(null));
	}

	static SignageApp app() {
		return SignageApp.instance;
	}

	/** Waits for the background save to put the value in player.properties, as the next start reads it. */
	static void assertSaved(String key, Object value) throws InterruptedException {
		File file = new File(home, "SignageFX/player0/conf/player.properties");
		long deadline = System.currentTimeMillis() + 5000;
		// A new PersistentStore rereads the file on each round, and values are compared as text,
		// so true matches "true".
		while (!String.valueOf(value).equals(new PersistentStore(app().appContext, file, true).getString(key, null))) {
			Assert.assertTrue(key + " not saved as " + value, System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}

	static Button button(Parent parent, String text) {
		// Matches the exact text among nodes that have the button style class; fails the test when
		// none matches.
		for (Node node : parent.lookupAll(".button")) {
			if (text.equals(((Button) node).getText()))
				return (Button) node;
		}
		throw new AssertionError("no button " + text);
	}

	static String time(Calendar c) {
		return new SimpleDateFormat("HH:mm").format(c.getTime());
	}

	static String day(Calendar c) {
		return new SimpleDateFormat("yyyy-MM-dd ").format(c.getTime());
	}

	interface FxAction {
		void run() throws Exception;
	}

	/**
	 * Wraps a void action as a Callable returning null, so both forms share the one FX path.
	 */
	static void fx(FxAction action) throws Exception {
		fx(() -> {
			action.run();
			return null;
		});
	}

	static <T> T fx(Callable<T> task) throws Exception {
		FutureTask<T> future = new FutureTask<>(task);
		// get waits up to 10 s and throws TimeoutException, or ExecutionException wrapping what
		// the task threw.
		Platform.runLater(future);
		return future.get(10, TimeUnit.SECONDS);
	}
}

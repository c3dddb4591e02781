/*
 * Runs a JavaFX signage player window that shows an entry screen, a settings screen or a running
 * player inside one root pane. start sizes and shows the stage, then defers startApplication to a
 * later pulse, which builds the app context and either shows the entry screen or starts the player
 * at once. Screens swap through setContent, removeContent and the stop/start player pair, and
 * failures are drawn over the root by showError. restartApplication relaunches the process on
 * Windows with extra arguments and then exits.
 */
package com.evbetia.player.app;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.AppInvokeParams;
import com.evbetia.player.app.conf.IJavaAppContext;
import com.evbetia.player.app.conf.JavaAppContext;
import com.evbetia.player.app.conf.exception.BadParameterError;
import com.evbetia.player.app.conf.exception.InstanceLockError;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.app.view.EntryScreenController;
import com.evbetia.player.app.view.PlayerViewer;
import com.evbetia.player.app.view.SettingsController;
import com.evbetia.player.platform.PlatformImpl;
import com.evbetia.player.platform.util.JfxViewUtil;
import com.evbetia.player.platform.util.win.WinUtil;
import com.evbetia.util.OsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import org.apache.commons.lang.StringUtils;

public class SignageApp extends Application {
	/**
	 * Set in start; restartApplication reads it to see whether the current stage is full screen
	 * and to shut services down.
	 */
	static SignageApp instance;
	IJavaAppContext appContext;
	AppInvokeParams  appInvokeParams;
	Throwable initError;
	Stage primaryStage;
	/**
	 * Null whenever no player is running; startPlayer checks this to avoid creating a second
	 * viewer.
	 */
	static PlayerViewer playerViewer;
	Pane root;
	Scene scene;
	Pane entryScreenView;
	EntryScreenController entryScreen;
	PlayerRestarter restarter;
	@Override	
	public void start(Stage primaryStage) throws Exception {
		instance = this;
		this.primaryStage = primaryStage; 
		PlatformImpl.class.getName();		
		System.out.println("==== starting =====");	
		
		root = new Pane();
		
		double width  = 854;
		double height = 480; 
		scene = new Scene(root, width, height, false, SceneAntialiasing.DISABLED);
		
		primaryStage.setWidth(854);
		primaryStage.setHeight(512);
		primaryStage.setTitle("Signage");
		primaryStage.show();
		// Any background set on the root is cleared again. Setting null a second time is no
		// change, so this does not loop.
		root.backgroundProperty().addListener((obs) -> {
			if(obs != null)
				root.setBackground(null);
		});
		
		scene.getStylesheets().add(getClass().getResource("/fxml/application.css").toExternalForm());
		if(OsUtil.isWindows())
			scene.getStylesheets().add(getClass().getResource("/fxml/application-win.css").toExternalForm());
		
		primaryStage.setScene(scene);	
		primaryStage.setFullScreenExitKeyCombination(KeyCombination.NO_MATCH);
		try {	
			
			// Parameter parsing sits inside the try so that a BadParameterError is shown as a
			// parameter error instead of failing start.
			appInvokeParams = new AppInvokeParams(getParameters().getNamed());
			if(appInvokeParams.isFullScreen())
				primaryStage.setFullScreen(true);


			// Deferring the rest lets start return and the stage paint first. Exceptions from
			// startApplication are caught there, not by the handlers below.
			Platform.runLater(() -> startApplication());

		} catch (BadParameterError paramex) {
			showError(root, "Parameter Error", paramex.getMessage(),null, false);
			return;
		} catch(Throwable ex) {			
			showError(root, "Initialization error", "Initialization error", ex, false);
			return;
		}
		
	}

	private void startApplication() {
		try {
			if(OsUtil.isWindows())
				System.loadLibrary("nvfx");

			// A recorded earlier failure is rethrown so the generic handler below reports it.
			if(initError != null) {
				throw initError;
			}

			// An empty instance id becomes "default". Only other ids change the title, so "lobby"
			// gives "Signage:lobby".
			if(StringUtils.isEmpty(appInvokeParams.getInstanceId())) {
				appInvokeParams.setInstanceId("default");
			}											

			appContext = JavaAppContext.initFromApp(appInvokeParams);
			String instanceId = appContext.getInstanceId();	
			if(!"default".equals(instanceId)) {
				primaryStage.setTitle(new StringBuilder("Signage:").append(instanceId).toString());
			}
			restarter = new PlayerRestarter(appContext);

			// Without auto start or fast start, the entry screen appears right away and screen
			// services start in a later pulse, with errors shown as an overlay. Otherwise services
			// start synchronously before the player, so their errors reach the catch blocks below.
			if(!appContext.getSharedStore().isAutoStart(false) && !appContext.isFastStart()) {
				Platform.runLater(() -> {
					try {
						appContext.initScreenServices();
					} catch(Throwable ex) {
						showError(root, "Error initializing screen services", ex.getMessage(), null, false);				
					}
				});
				showEntryScreen();
			} else {
				appContext.initScreenServices();
				startPlayer();
			}
		} catch (BadParameterError paramex) {
			showError(root, "Parameter Error", paramex.getMessage(),null, false);
			return;
		} catch(InstanceLockError ex) {
			ex.printStackTrace();
			// The message substitutes the current instance id and the literal parameter names
			// instanceId, auto and lockTimeout into the text.
			showError(root, "Already Started", String.format(
					"Player instance '%s' is already running.\n\n"
			  + "To run multiple player instances add command line parameter" + " --%s=someid with an id different for each new instance.\n\n"
			  + "Run with --%s=%s to automatically assign an available id. \n\n"
			  + "To wait for previous instance shutdown use --%s=timeout (not used for %s=%s)\n\n"
			  + "Note each player instance will use its own settings and cache directory per instance id.", 
			  		appInvokeParams.getInstanceId(), 
			  		"instanceId", 
			  		"instanceId", "auto",
			  		"lockTimeout",
			  		"instanceId", "auto"),
					null, false);
			
			return;
		}  catch(Throwable ex) {			
			showError(root, "Initialization error", "Initialization error", ex, false);
			return;
		}
	}
	@Override 
	public void stop() throws Exception {
		if(appContext != null)
			appContext.getLogger().info(this, "stopping player app...");
		else
			System.out.println("==== finished (application was not initialized) ===== ");
		if(playerViewer != null) {
			// Passing false stops the player without rebuilding the entry screen during shutdown.
			stopPlayer(false);
		}
		
		root = null;
		// Marking the state stopped and shutting services down need a context, so they are skipped
		// when initialization never got that far.
		if(appContext != null) {
			appContext.getPlayerStatus().setPlayState(PlayerStatus.PlayState.stopped);
			appContext.shutdownAllServices();
			super.stop();
			appContext.getLogger().info(this, "==== finished =====");
		}

		// Direct3D video (D3DInitView) is left out of the build, so no native video needs cleanup here.
	}
	
	/**
	 * Unbinds and removes the old children, then binds the new content's preferred size to the
	 * root so the content follows window resizes.
	 */
	private void setContent(Region content) {
		removeContent();
		root.getChildren().add(content);
		JfxViewUtil.bindPrefSize(root, content);		
	}
	
	private void removeContent() {
		for(Node node : root.getChildren()) {
			if(node instanceof Region)
				JfxViewUtil.unbindPrefSize((Region)node);			
		}		
		root.getChildren().clear();		
	}
	
	private void showEntryScreen() {		
		// Acts only when the entry view has not been built or is detached, so a repeat call while
		// it is showing does nothing.
		if(entryScreenView == null || entryScreenView.getParent() == null) {
			stopPlayer();
			root.getChildren().clear();
			// The FXML view is loaded once and reused, but its controller is re-initialized with
			// the context each time it is shown.
			if(entryScreenView == null) {
				try {
					FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/EntryScreenView.fxml"));					
					entryScreenView = new StackPane();
					loader.setRoot(entryScreenView);
					loader.load();
					entryScreen = (EntryScreenController)loader.getController();
					entryScreen.setPlayStartHandler(() -> startPlayer());
					entryScreen.setShowSettingsHandler(() -> showSettingsScreen());
				} catch(Throwable ex) {			
					showError(root, "Entry Screen Error", "error creating entry screen", ex, false);
					return;
				}
			}			
			entryScreen.init(appContext);
			setContent(entryScreenView);			
		}
	}
	
	/**
	 * Unlike the entry screen, a new settings view and controller are loaded on every visit; the
	 * back handler returns to the entry screen.
	 */
	private void showSettingsScreen() {
		stopPlayer();
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/SettingsView.fxml"));
			StackPane settingsView = new StackPane();
			loader.setRoot(settingsView);
			loader.load();
			SettingsController settings = (SettingsController)loader.getController();
			settings.setNavigateBackHandler(() -> showEntryScreen());
			settings.init(appContext);
			setContent(settingsView);
		} catch(Throwable ex) {			
			showError(root, "Settings Error", "error creating settings screen", ex, false);
			return;
		}
	}
	
		
	
	private void startPlayer() {
		
		if(playerViewer == null) {
			try {
				removeContent();
				playerViewer = new PlayerViewer(appContext);
				root.getChildren().add(playerViewer); 
				int initialWidth;				
				int initialHeight;				
				// In full screen the size is read from the stage after switching. Otherwise it
				// comes from the scene less 4 pixels of width, so an 854x480 scene gives 850x480.
				if(appContext.getSharedStore().isStartFullScreen()) {
					Stage stage = ((Stage)scene.getWindow());
					stage.setFullScreen(true);
					initialWidth = (int)stage.getWidth();
					initialHeight = (int)stage.getHeight();
				} else {
					initialWidth = (int)(scene.getWidth() - 4);
					initialHeight = (int)scene.getHeight();
				}
				// When the player stops, the entry screen returns unless restart-on-exit is set,
				// in which case the window is closed.
				playerViewer.setStopListener(() -> {
					if(!appContext.isRestartOnExit()) {
						showEntryScreen();
					} else {
						primaryStage.close();
					}
				});
				playerViewer.start(initialWidth, initialHeight);
										
				// The restarter is started with the same viewer that stopPlayer later stops it
				// for.
				restarter.start(playerViewer);
			 } catch(Throwable ex) {		
				showError(root, "Player Error", "Error creating player", ex, true);
				return;
			} 
		}
	}
	

	
	private void stopPlayer() {
		stopPlayer(true);
	}
	
	private void stopPlayer(boolean showEntryScreen) {
		// The restarter is stopped even when no player is running.
		restarter.stop();
		if(playerViewer != null) {
			playerViewer.stop();
			playerViewer = null;
			// The viewer is the only child here, so clearing the root detaches it before the entry
			// screen may be shown.
			root.getChildren().clear();	
			playerViewer = null;
			if(showEntryScreen)
				showEntryScreen();			
		}		
	}
	
	/**
	 * Writes the message and any stack trace to stderr and shows the same text in a 400x300 box
	 * laid over the parent. The close button exists only when allowClose is true; it removes the
	 * box and returns to the entry screen.
	 */
	private void showError(Pane parent,String title, String message, Throwable ex, boolean allowClose) {
		StringWriter exWriter = new StringWriter();
		exWriter.write(message);
		exWriter.write("\n");
		if(ex != null) {
			ex.printStackTrace(new PrintWriter(exWriter));
		}
		String errorText = exWriter.toString();
		System.err.println(errorText);
		VBox errorBox = new VBox();
		errorBox.setPrefSize(400, 300);
		errorBox.setMaxSize(400, 300);
		
		HBox header = new HBox();
		header.setAlignment(Pos.CENTER_LEFT);
		if(allowClose) {
			Button closeBtn = new Button("X");
			closeBtn.setOnAction((event_) -> {
				if(errorBox.getParent() != null)	
					((Pane)errorBox.getParent()).getChildren().remove(errorBox);
				showEntryScreen();				
			});
			closeBtn.setOpacity(0.5);
			closeBtn.setCursor(Cursor.HAND);
			closeBtn.setStyle("-fx-focus-color: transparent;");
			header.getChildren().add(closeBtn);
		}
		final Label titleLabel = new Label(title);
		if(appContext != null && appContext.getEnvConf().isDebug()) {

			// In debug mode the cause chain is walked, and the title is marked once any
			// AssertionError is found in it.
			for(Throwable item = ex; item != null && item.getCause() != item; item = item.getCause()) {
				if(item instanceof AssertionError) {
					titleLabel.setText(title + " - (assertion error, debug builds only)");
					break; 
				}				
			}
		}
		titleLabel.setFont(new Font("Arial", 14));		
		titleLabel.setTextFill(Color.RED);
		titleLabel.setMaxWidth(Double.MAX_VALUE);
		header.getChildren().add(titleLabel);		
		HBox.setHgrow(titleLabel, Priority.ALWAYS);
		
		errorBox.getChildren().add(header);
		header.setPadding(new Insets(12, 4, 6, 4));
		header.setStyle("-fx-background-color:  linear-gradient(#f8f8f8 0%, #c3c7c3 25%, #e7e8e7 75%)");
		
		TextArea errorLabel = new TextArea();
		errorLabel.setPrefSize(400, 300);
		errorLabel.setStyle("-fx-text-fill:red");
		errorLabel.setWrapText(true);
		errorLabel.setEditable(false);
		errorLabel.setText(errorText);
		
		
		errorBox.getChildren().add(errorLabel);
		StackPane.setAlignment(errorBox, Pos.CENTER);
		// Centers the box by binding: a parent 854 wide gives layoutX (854 - 400) / 2 = 227.
		errorBox.layoutXProperty().bind(parent.widthProperty().subtract(errorBox.prefWidthProperty()).divide(2));
		errorBox.layoutYProperty().bind(parent.heightProperty().subtract(errorBox.prefHeightProperty()).divide(2));
		parent.getChildren().add(errorBox);	
	}
	
	private static void initAppInstance(String args[]) {
	}
	
	/**
	 * Builds a regex alternation, so ("a", "b") gives (--a=[^\s]*)|(--b=[^\s]*). The trailing bar
	 * is trimmed, and no names give an empty string.
	 */
	private static String getNamedParamFilter(String ...paramNames) {
		StringBuilder result = new StringBuilder();
		for(String paramName : paramNames) {
			result.append("(--").append(paramName).append("=[^\\s]*)|");
		}
		
		if(result.length() > 0)
			result.setLength(result.length() - 1);
		
		return result.toString();
	}
	
	/**
	 * Synchronized, so concurrent callers relaunch one at a time. Only Windows is handled;
	 * elsewhere it logs and returns false, and it also returns false when the process command line
	 * cannot be read.
	 */
	public synchronized static boolean restartApplication(boolean graceful) {
		if(!OsUtil.isWindows()) {
			AppContext.logger().error(SignageApp.class, "restartApplication is not implemented for " + OsUtil.getOsFamily());
			return false;
		}
		String commandLine = WinUtil.getProcessCommandLine();		
						
		if(commandLine == null || commandLine.isEmpty())
			return false;
		
		//remove lockTimeout, faststart and fullscr if added before:
		commandLine = commandLine.replaceAll(getNamedParamFilter("lockTimeout", "faststart", "fullscr"), "").trim();
		// Earlier copies of these arguments are stripped so that repeated restarts do not
		// accumulate them. The new process gets a 10000 lock timeout, fast start, and full screen
		// only if this window currently is.
		StringBuilder invokeCmd = new StringBuilder(commandLine);
		invokeCmd.append(" --").append("lockTimeout").append("=10000");
		invokeCmd.append(" --").append("faststart").append("=1");
		if(instance != null && instance.primaryStage != null && instance.primaryStage.isFullScreen())
			invokeCmd.append(" --").append("fullscr").append("=1");
		// A forced restart waits 2 seconds before launching. A graceful one launches first, then
		// shuts services down and waits 1 second.
		if(!graceful) {
			try {
				Thread.sleep(2000);
			} catch(Exception ignore) {
			}
		}

		WinUtil.exec(invokeCmd.toString());
		if(graceful) {
			instance.appContext.shutdownAllServices();
			try {
				Thread.sleep(1000);
			} catch(Exception ignore) {
			}
		}
				
		// The process exits with code -8 here, so the return below is not reached.
		System.exit(-8);
		
		return true;
	}
	
	public static void main(String args[]) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, MalformedURLException, IOException {
		initAppInstance(args);
		// launch starts the JavaFX runtime, which creates this class and calls start on the FX
		// application thread.
		launch(args);
	}
}

/*
 * Shows model-loading progress in a white StackPane whose content is loaded from an FXML file. The
 * constructor finds the labels, bars and row boxes by id and blanks them. setLoadingList then
 * recomputes the completed/total counter and fills at most two progress rows from the entries
 * still loading. Removal fades the view out over 100 ms before it is detached.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.update.SharedUpdateHandlerDelegate;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IModelLoadingView;
import com.evbetia.player.util.CollectionsUtil;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

public class ModelLoadingViewBridge extends PaneViewBridge implements IContainerView, IModelLoadingView {

	Label loadCountLabel;

	public ModelLoadingViewBridge() throws IOException{
		super(new StackPane());
		setDimensions(-1, -1);
		// The path is resolved from the classpath root, and an IOException from the load is passed
		// on to the caller.
		StackPane loadingView = FXMLLoader.load(getClass().getResource("/fxml/ModelLoadingView.fxml"));
		PaneViewBridge bridge = new PaneViewBridge(loadingView);
		bridge.setDimensions(-1, -1);

		// The loaded layout must be attached before the lookups below, because lookup searches
		// only this pane's subtree. setAll makes the layout the pane's only child.
		containerView.getChildren().setAll(loadingView);

		setBackgroundColor(0xFFFFFFFF);

		loadCountLabel = lookupNode("#loadCountLabel");
		loadCountLabel.setText("");

		progressBox1 = lookupNode("#progressBox1");
		// An unmanaged, invisible row takes no layout space until setLoadingList has an active
		// entry for it.
		progressBox1.setManaged(false);
		progressBox1.setVisible(false);
		progressLabel1 = lookupNode("#progressLabel1");
		progressLabel1.setText("");
		progress1 = lookupNode("#progress1");
		progress1.setProgress(0);
		progressPercentLabel1 = lookupNode("#progressPercentLabel1");
		progressPercentLabel1.setText("");
		
		progressBox2 = lookupNode("#progressBox2");
		progressBox2.setManaged(false);
		progressBox2.setVisible(false);
		progressLabel2 = lookupNode("#progressLabel2");
		progressLabel2.setText("");
		progress2 = lookupNode("#progress2");
		progress2.setProgress(0);
		progressPercentLabel2 = lookupNode("#progressPercentLabel2");
		progressPercentLabel2.setText("");
	}

	@SuppressWarnings("unchecked")
	private <T> T lookupNode(String nodeId) throws InvalidObjectException {
		try {
			T result = (T) containerView.lookup(nodeId);
			if (result == null) {
				throw new InvalidObjectException("fxml node '" + nodeId + "' not found");
			}
			return result;
		} catch(ClassCastException ex) {
			throw new InvalidObjectException("fxml node '" + nodeId + "' is not of supposed type: " + ex);
		}
	}

	Label progressLabel1;
	Pane progressBox1;
	ProgressBar progress1;
	Label progressPercentLabel1;
	Label progressLabel2;
	Pane progressBox2;
	ProgressBar progress2;
	Label progressPercentLabel2;
	@Override
	public void setLoadingList(List<ModelLoadInfo> loadingList) {
		int count = 0;

		List<ModelLoadInfo> activeElements = CollectionsUtil.newArrayList();
		Set<String> sharedItems = new HashSet<>();
		// loadCount starts at the number of entries and drops by one for each repeated shared id.
		// For example, five entries where three share one id give a total of 3.
		int loadCount = loadingList.size();
		for (ModelLoadInfo loadInfo : loadingList) {

			// Entries whose setter handler is a SharedUpdateHandlerDelegate are deduplicated by
			// shared id. Only the first entry for each id is counted or shown, whatever the status
			// of the later ones.
			if (loadInfo.getElement().getSetterHandler() instanceof SharedUpdateHandlerDelegate) {
				SharedUpdateHandlerDelegate <?> sharedHandler = (SharedUpdateHandlerDelegate<?>) loadInfo.getElement().getSetterHandler();
				if (sharedItems.contains(sharedHandler.getSharedId())) {
					// items sharing one handler are counted only once
					loadCount--;
					continue;
				} else {
					sharedItems.add(sharedHandler.getSharedId());
				}
			}
			
			if (ModelLoadInfo.ModelLoadStatus.LOADING.equals(loadInfo.getStatus())) {	
				activeElements.add(loadInfo);
			} else if (ModelLoadInfo.ModelLoadStatus.COMPLETE.equals(loadInfo.getStatus())) {
				count++;
			}
		}

		// When there is nothing to count, the label is blanked instead of showing "0 / 0".
		if (loadCount > 0) {
			loadCountLabel.setText(count + " / " + loadCount);				
		} else {
			loadCountLabel.setText("");
		}

		// These parallel arrays pair the two FXML rows by index, so row i shows the i-th loading
		// entry. A third loading entry or any later one is not shown.
		Label[] itemLabel = new Label[]{progressLabel1, progressLabel2};
		Label[] progressLabel = new Label[]{progressPercentLabel1, progressPercentLabel2};
		ProgressBar[] progressBar = new ProgressBar[]{progress1, progress2};
		Pane[] progressBox = new Pane[]{progressBox1, progressBox2};

		for (int i = 0; i < itemLabel.length; i++) {
			Label labelText = itemLabel[i];
			Label progressText = progressLabel[i];
			ProgressBar bar = progressBar[i];
			Pane box = progressBox[i];
			if (i < activeElements.size()) {
				ModelLoadInfo loadInfo = activeElements.get(i);
				labelText.setText(loadInfo.getLabel());
				progressText.setText(loadInfo.getProgressLabel());
				int progress = loadInfo.getProgress();
				int total = loadInfo.getTotal();
				// total is an int, so this test passes only for total of 1 or more. Otherwise -1
				// puts the bar in indeterminate mode. For example, progress 3 of total 4 sets the
				// bar to 0.75.
				if (total > 0.001) {
					bar.setProgress((double) progress / (double) total);
				} else {
					bar.setProgress(-1.0);
				}

				box.setManaged(true);
				box.setVisible(true);
			} else {
				box.setManaged(false);
				box.setVisible(false);
			}
		}

	}

	/**
	 * Set on the first removal, so repeated calls during the fade don't start another transition.
	 */
	boolean isRemoved = false;
	@Override
	public void removeFromParent() {
		// Only a view that has a parent is faded. The real detach, super.removeFromParent, runs in
		// the finish handler once opacity has reached 0.
		if (!isRemoved && view.getParent() != null) {
			isRemoved = true;
			FadeTransition transition = new FadeTransition(Duration.millis(100), view);
			transition.setFromValue(1.0);
			transition.setToValue(0.0);
			transition.setInterpolator(Interpolator.EASE_IN);
			transition.setOnFinished((ActionEvent event) -> {
				ModelLoadingViewBridge.super.removeFromParent();
			});
			transition.play();
		}
	}

}

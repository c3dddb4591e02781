/*
 * Drives the settings screen: a list of preference categories, and a pane that holds one editor
 * view per preference of the chosen category. FXML injects the three controls and calls
 * initialize. After that, init must be called with the app context to fill the list, install the
 * icon cells and wire up selection. Each selection rebuilds the pane through onCategorySelected,
 * which asks every preference of the category to create its editor with the stored context. The
 * back action only runs a handler that the owner sets through setNavigateBackHandler.
 */
package com.evbetia.player.app.view;

import com.evbetia.player.app.conf.AppPreferences;
import com.evbetia.player.app.conf.IJavaAppContext;
import com.evbetia.player.app.conf.preference.Preference;
import com.evbetia.player.app.conf.preference.PreferenceCategory;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.platform.util.ObservableListView;
import com.evbetia.player.ui.view.IView;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Callback;

public class SettingsController {
    @FXML
    private Label settingsPaneTitle;
    @FXML
    private ListView<PreferenceCategory> categoryListView;
	@FXML
    private VBox settingsPane;

    /**
     * Does nothing while no handler is set, so the back button can be pressed before the owner
     * wires it.
     */
    @FXML
    void onNavigateBack(ActionEvent event) {
    	if (this.navigateBackHandler != null) {
    		navigateBackHandler.run();    		
    	}
    }

    Runnable navigateBackHandler;
	IJavaAppContext appContext;
	AppPreferences preferences;

    /**
     * FXMLLoader calls this after injection; the asserts only run when the JVM has assertions
     * enabled, and they catch fx:id values that no longer match these fields.
     */
    @FXML
    public void initialize() {
        assert settingsPaneTitle != null;
        assert categoryListView != null;
        assert settingsPane != null;
    }
    
    public void init(IJavaAppContext appContext) {
    	this.appContext = appContext;
    	AppPreferences preferences = new AppPreferences(appContext);
        
    	ObservableList<PreferenceCategory> preferenceCategory = new ObservableListView<>(preferences.getCategories());
    	categoryListView.setItems(preferenceCategory);
    	
    	// Each cell gets the list itself, so it can ask which item is selected when it decides
    	// whether to show an icon.
    	categoryListView.setCellFactory(
    			new Callback<ListView<PreferenceCategory>, ListCell<PreferenceCategory>>() {
			
			@Override
			public ListCell<PreferenceCategory> call(ListView<PreferenceCategory> param) {
				return new CategoryListCell(param);
			}
		});
    	
    	// select the first category once the list has been laid out
    	ViewBridge listBridge = new ViewBridge(categoryListView);
    	listBridge.postDelayed(() -> {
    		categoryListView.getSelectionModel().select(0);
    	} , 32);
    	
    	// An InvalidationListener fires again only after the property has been read, and the
    	// handler reads the selected item each time, so later changes keep reporting. The delayed
    	// select(0) is scheduled above, and it must run after this registration for the first
    	// category's editors to appear.
    	categoryListView.getSelectionModel().selectedItemProperty().addListener((InvalidationListener) category -> {
            onCategorySelected(categoryListView.getSelectionModel().getSelectedItem());
        });
    }

	private void onCategorySelected(PreferenceCategory category) {
		settingsPaneTitle.setText(category.getLabel());
		List<Node> settingViewList = settingsPane.getChildren();
		settingViewList.clear();
		for (Preference<?> preference : category.getPreferences()) {
			
			IView editView = preference.createEditor(appContext);
				
			// Every editor must be a ViewBridge or this cast throws ClassCastException; its
			// underlying node is what goes into the pane.
			settingViewList.add(((ViewBridge)editView).getView());
		}
	}
    
    /**
     * Shows a category label and, while the row is unselected, an icon from
     * asset/settings/<icon>.png; if loading fails, the error is printed and a dark grey circle of
     * radius 11 is shown instead.
     */
    static class CategoryListCell extends ListCell<PreferenceCategory>{
    	ListView<PreferenceCategory> list;
    	ImageView iconView = new ImageView();
    	String icon;
    	PreferenceCategory item;
    	
    	public CategoryListCell(ListView<PreferenceCategory> list) {
    		this.list = list;
    		getStyleClass().add("category-list-cell");
    	}
    	
    	@Override
    	public void updateSelected(boolean selected) {

			if (iconView != null) {
				if (selected) {
					// Brightness 1 with hue, saturation and contrast at 0 fully brightens the icon
					// to mark the selected row.
					iconView.setEffect(new ColorAdjust(0, 0, 1, 0.0));
				} else {
					iconView.setEffect(null);
				}
			}
    		super.updateSelected(selected);
    	}
		
		@Override
		public void updateItem(PreferenceCategory item, boolean empty) {
			super.updateItem(item, empty);
			if (item != null && !empty) {
				setText(item.getLabel());
				// The selected row gets no graphic; an unselected row builds a new ImageView on
				// each update, and that new instance is the one updateSelected later adjusts.
				if (list.getSelectionModel().getSelectedItem() != item) {
					System.out.println("----------update item " + item.getLabel());
					icon = "asset/settings/" + item.getIcon() + ".png";
					try {
						iconView = new ImageView(icon);
						iconView.setCache(true);
						setGraphic(iconView);						
					} catch(Exception ex) {
						new Exception("error loading image " + icon, ex).printStackTrace();
						Circle fallbackIcon = new Circle(11);
						fallbackIcon.setFill(Color.DARKGRAY);
						setGraphic(fallbackIcon);
					}
				} else {
					setGraphic(null);
				}
			} else {
				setText("");
				setGraphic(null);
			}
		}
	}

	public Runnable getNavigateBackHandler() {
		return navigateBackHandler;
	}

	public void setNavigateBackHandler(Runnable navigateBackHandler) {
		this.navigateBackHandler = navigateBackHandler;
	}

}

/*
 * Base for every typed preference: it holds the key, label and description, observable value and
 * default properties, editable and enabled flags, an optional validator and a layout width, and
 * creates its editor by passing itself to its edit factory.
 */
package com.evbetia.player.app.conf.preference;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.ui.view.IView;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public class Preference<T> {
	protected String  label;
	protected String description;
	protected String preferenceKey;

	/**
	 * Both flags start true; value and defaultValue start null until set.
	 */
	protected final SimpleBooleanProperty isEditable = new SimpleBooleanProperty(true);
	protected SimpleBooleanProperty isEnabled = new SimpleBooleanProperty(true);
	protected IPreferenceEditFactory<T> editFactory;
	IPreferenceEditFactory.IPreferenceValidator<T> validator;
	protected final SimpleObjectProperty<T> value = new SimpleObjectProperty();
	protected final SimpleObjectProperty<T> defaultValue = new SimpleObjectProperty();

	/**
	 * Width hints: 0 and the default width of 0 match WIDTH_FILL_SOMETIMES, while the two extremes
	 * of double mark the always and auto cases.
	 */
	public static final double WIDTH_FILL_ALWAYS = Double.MAX_VALUE;
	public static final double WIDTH_FILL_SOMETIMES = 0;
	public static final double WIDTH_FILL_AUTO = -Double.MAX_VALUE;

	double width = 0;
	
	public Preference( PreferenceCategory category, String preferenceKey,
			String label, String description, IPreferenceEditFactory<T> editFactory
	) {
		// Fields are set by the delegated constructor before registration, so the category sees a
		// fully initialised key and label.
		this(preferenceKey, label, description, editFactory);
		if (category != null) category.putPreference(this);
	}

	public Preference( String preferenceKey,
					   String label, String description, IPreferenceEditFactory<T> editFactory
	) {
		this.label= label;
		this.description = description;
		this.preferenceKey = preferenceKey;
		this.editFactory = editFactory;
	}

	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPreferenceKey() {
		return preferenceKey;
	}

	public void setPreferenceKey(String preferenceKey) {
		this.preferenceKey = preferenceKey;
	}
	
	public SimpleObjectProperty<T> value() {
		return value;
	}

	public SimpleObjectProperty<T> defaultValue() {
		return defaultValue;
	}

	public SimpleBooleanProperty isEditable() {
		return isEditable;
	}

	/**
	 * Once bound, the JavaFX property rejects direct set calls until it is unbound.
	 */
	public Preference<T> bindEditable(ObservableValue<Boolean> value) {
		isEditable().bind(value);
		return this;
	}

	public SimpleBooleanProperty isEnabled() {
		return isEnabled;
	}

	public Preference<T> bindEnabled(ObservableValue<Boolean> value) {
		isEnabled().bind(value);
		return this;
	}

	public IPreferenceEditFactory.IPreferenceValidator<T> getValidator() {
		return validator;
	}

	public void setValidator(IPreferenceEditFactory.IPreferenceValidator<T> validator) {
		this.validator = validator;
	}

	public IPreferenceEditFactory<T> getEditFactory() {
		return editFactory;
	}

	public void setEditFactory(IPreferenceEditFactory<T> editFactory) {
		this.editFactory = editFactory;
	}

	/**
	 * Delegates to the current factory with this preference, so setEditFactory changes only
	 * editors created afterwards.
	 */
	public IView createEditor(IAppContext applicationContext) {
		return editFactory.createField(this, applicationContext);
	}

	public double getWidth() {
		return width;
	}

	/**
	 * Returns this so width can be chained onto construction.
	 */
	public Preference<T> setWidth(double width) {
		this.width = width;
		return this;
	}
}

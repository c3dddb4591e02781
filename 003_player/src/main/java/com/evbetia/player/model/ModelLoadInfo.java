/*
 * Snapshots an element's loading state at construction into a label, a status, progress counters
 * and a display text, none of which change afterwards. The constructor checks completion before
 * error, and for an element still loading it lets updateProgress build the text, which may also
 * change the status to QUEUED.
 */
package com.evbetia.player.model;

import com.evbetia.player.model.base.ModelElement;

import java.util.Locale;

public class ModelLoadInfo {
	public enum ModelLoadStatus {
		ERROR, LOADING, QUEUED, COMPLETE;
		
		public String getLabel() {
			// Turns the constant into capitalized display text; for example, QUEUED becomes
			// "Queued".
			return name().charAt(0) + name().substring(1).toLowerCase(Locale.ROOT);
		}
	};

	String label;
	
	int progress = 0;
	int total = -1;
	String progressLabel;
	ModelLoadStatus status;
	
	ModelElement<?> element;

	public ModelLoadInfo(ModelElement<?> element) {
		this.element = element;
		
		label = element.getDisplayName();

		if (element.isLoadComplete()) {
			status = ModelLoadStatus.COMPLETE;
			progressLabel = "Finished";
		} else if (element.hasError()) {
			status = ModelLoadStatus.ERROR;
			progressLabel = ModelLoadStatus.ERROR.getLabel();
		} else {
			status = ModelLoadStatus.LOADING;
			updateProgress();
		}
		progress = element.getLoadProgress();
		total = element.getLoadSize(); 
	}
	
	private void updateProgress() {
		float loadProgress = element.getLoadProgress();
		
		// A negative progress means loading has not started, so the element is reported as queued
		// instead of loading.
		if (loadProgress >= 0) {
			String loadUnit = "";
			
			int dataSize = element.getLoadSize();
			// With a known size the text is a percentage, so 50 of 200 gives 25.0%; otherwise the
			// raw count is scaled, so 3145728 gives 3.0Mb, and counts up to 1024 stay without a
			// unit.
			if (dataSize > 0) {
				loadUnit = "%";
				loadProgress = loadProgress * 100 / dataSize;
			} else if (loadProgress > 1024) {
				if (loadProgress > 1024 * 1024) {
					loadUnit = "Mb";
					loadProgress =  loadProgress / 1024 / 1024;
				} else {
					loadUnit = "Kb";
					loadProgress = loadProgress / 1024;
				}
			}
	
			progressLabel = String.format("%.1f", loadProgress) + loadUnit;	
		} else {
			progressLabel = ModelLoadStatus.QUEUED.getLabel();
			status = ModelLoadStatus.QUEUED;
		}
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	public int getProgress() {
		return progress;
	}
	
	public int getTotal() {
		return total;
	}

	public String getProgressLabel() {
		return progressLabel;
	}
	
	public ModelLoadStatus getStatus() {
		return status;
	}
	
	public ModelElement<?> getElement() {
		return element;
	}
	
	@Override
	public boolean equals(Object o) {
		ModelLoadInfo oi;
		if (o != null && this.getClass().equals(o.getClass())) {
			oi = (ModelLoadInfo)o;
			// Equality compares only progress, total and status; the label, text and element are
			// ignored.
			return progress == oi.progress && total == oi.total && status.equals(oi.status);
		}
	
		return false;
	}
	
	@Override
	public String toString() {
		return "ModelLoadInfo(label=" + getLabel() +" progress=" + getProgressLabel() +")";

	}

}

package com.evbetia.player.app.event.camera.trumedia;

/**
 * A flat snapshot of twelve counts: presence and viewers, each split by age group and sex. Any
 * count missing from the camera XML stays zero.
 */
public class TruMediaCameraStatus {
	
	public int presenceChildMales = 0;
	public int presenceChildFemales = 0;

	public int presenceAdultMales = 0;
	public int presenceAdultFemales = 0;
	
	public int presenceSeniorMales = 0;
	public int presenceSeniorFemales = 0;
	
	public int viewersChildMales = 0;
	public int viewersChildFemales = 0;
	
	public int viewersAdultMales = 0;
	public int viewersAdultFemales = 0;
	
	public int viewersSeniorMales = 0;
	public int viewersSeniorFemales = 0;
	
	TruMediaCameraStatus() {}
	
	/**
	 * Copies the counts from a parsed Result. Result and PartialCameraResult create their nested
	 * objects in their constructors, so none of these paths is null.
	 */
	TruMediaCameraStatus(TruMediaParser.Result result) {
		
		this.presenceChildMales = result.presense.males.children;
		this.presenceChildFemales = result.presense.females.children;
		
		this.presenceAdultMales = result.presense.males.adults;
		this.presenceAdultFemales = result.presense.females.adults;
		
		this.presenceSeniorMales = result.presense.males.seniors;
		this.presenceSeniorFemales = result.presense.females.seniors;
		
		this.viewersChildMales = result.viewers.males.children;
		this.viewersChildFemales = result.viewers.females.children;
		
		this.viewersAdultMales = result.viewers.males.adults;
		this.viewersAdultFemales = result.viewers.females.adults;
		
		this.viewersSeniorMales = result.viewers.males.seniors;
		this.viewersSeniorFemales =result.viewers.females.seniors;
		
	}

	@Override
	public String toString() {
		return "TruMediaCameraStatus [presenceChildMales=" + presenceChildMales + ", presenceChildFemales="
				+ presenceChildFemales + ", presenceAdultMales=" + presenceAdultMales + ", presenceAdultFemales="
				+ presenceAdultFemales + ", presenceSeniorMales=" + presenceSeniorMales + ", presenceSeniorFemales="
				+ presenceSeniorFemales + ", viewersChildMales=" + viewersChildMales + ", viewersChildFemales="
				+ viewersChildFemales + ", viewersAdultMales=" + viewersAdultMales + ", viewersAdultFemales="
				+ viewersAdultFemales + ", viewersSeniorMales=" + viewersSeniorMales + ", viewersSeniorFemales="
				+ viewersSeniorFemales + "]";
	}

	/**
	 * hashCode and equals both cover all twelve counts. Snapshots with identical numbers are
	 * equal, so a new count field must be added to both methods.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + presenceAdultFemales;
		result = prime * result + presenceAdultMales;
		result = prime * result + presenceChildFemales;
		result = prime * result + presenceChildMales;
		result = prime * result + presenceSeniorFemales;
		result = prime * result + presenceSeniorMales;
		result = prime * result + viewersAdultFemales;
		result = prime * result + viewersAdultMales;
		result = prime * result + viewersChildFemales;
		result = prime * result + viewersChildMales;
		result = prime * result + viewersSeniorFemales;
		result = prime * result + viewersSeniorMales;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TruMediaCameraStatus other = (TruMediaCameraStatus) obj;
		if (presenceAdultFemales != other.presenceAdultFemales)
			return false;
		if (presenceAdultMales != other.presenceAdultMales)
			return false;
		if (presenceChildFemales != other.presenceChildFemales)
			return false;
		if (presenceChildMales != other.presenceChildMales)
			return false;
		if (presenceSeniorFemales != other.presenceSeniorFemales)
			return false;
		if (presenceSeniorMales != other.presenceSeniorMales)
			return false;
		if (viewersAdultFemales != other.viewersAdultFemales)
			return false;
		if (viewersAdultMales != other.viewersAdultMales)
			return false;
		if (viewersChildFemales != other.viewersChildFemales)
			return false;
		if (viewersChildMales != other.viewersChildMales)
			return false;
		if (viewersSeniorFemales != other.viewersSeniorFemales)
			return false;
		if (viewersSeniorMales != other.viewersSeniorMales)
			return false;
		return true;
	}
	
	/**
	 * True only when the sum of all twelve counts is above zero. An all-zero snapshot, which is
	 * what an XML without counts produces, gives false.
	 */
	public boolean hasAudience() {

		return (
				presenceAdultFemales + 
				presenceAdultMales +
				presenceChildFemales +
				presenceChildMales +
				presenceSeniorFemales +
				presenceSeniorMales +
				viewersAdultFemales +
				viewersAdultMales +
				viewersChildFemales +
				viewersChildMales +
				viewersSeniorFemales +
				viewersSeniorMales										
				) > 0;
	}
	
}

/*
 * Serializable record of which congress is current: its id, the Congress object, a dedicated flag
 * and whether the download statistic was sent.
 */
package app.prefs;

import java.io.Serializable;

import data.congress.Congress;

public class CongressSelection implements Serializable {
	
	/**
	 * Kept separately from congress, so it can be set while congress is null, as when the stored
	 * id has no loaded entry.
	 */
	private int congressId;
	private Congress congress;
	private boolean dedicated;
	/**
	 * Defaults to false for new objects, whereas PreferencesStore.getCurrentCongress reads a
	 * missing stored flag as true.
	 */
	private boolean downloadStatSent = false;
	
	public CongressSelection() {
		super();
	}
	
	/**
	 * The two-argument form leaves dedicated at false.
	 */
	public CongressSelection(int congressId, Congress congress) {
		super();
		this.congressId = congressId;
		this.congress = congress;
	}
	
	public CongressSelection(int congressId, Congress congress, boolean dedicated) {
		super();
		this.congressId = congressId;
		this.congress = congress;
		this.dedicated = dedicated;
	}


	public int getCongressId() {
		return congressId;
	}

	public Congress getCongress() {
		return congress;
	}

	/** Same as {@link #getCongress()}. */
	public Congress getDetails() {
		return congress;
	}

	/** Same as {@link #getCongress()}. */
	public Congress getCongressData() {
		return congress;
	}

	public boolean isDedicated() {
		return dedicated;
	}
	
	public boolean isDownloadStatSent() {
		return downloadStatSent;
	}
	
	public void setCongressId(int congressId) {
		this.congressId = congressId;
	}

	public void setCongress(Congress congress) {
		this.congress = congress;
	}

	public void setDedicated(boolean dedicated) {
		this.dedicated = dedicated;
	}
	
	public void setDownloadStatSent(boolean downloadStatSent) {
		this.downloadStatSent = downloadStatSent;
	}

}

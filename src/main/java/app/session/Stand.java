/*
 * Holds one stand's id, name, stand number and image location, and a planned flag that is not set
 * by the constructor.
 */
package app.session;

public class Stand {
	private int id;
	private String name;
	private String standNo;
	private String imageLocation;
	/**
	 * Boxed, so it reads as null until the loaders call setPlanned with true or false.
	 */
	private Boolean planned;
	
	/**
	 * Constructor
	 */
	public Stand(int id, String name, String imageLocation, String standNo) {
		this.id = id;
		this.name = name;
		this.standNo = standNo;
		this.imageLocation = imageLocation;
	}
	
	public String getImageLocation() {
		return imageLocation;
	}
	public String getName() {
		return name;
	}
	public int getId() {
		return id;
	}
	public String getStandNo() {
		return standNo;
	}

	public Boolean getPlanned() {
		return planned;
	}

	public void setPlanned(Boolean planned) {
		this.planned = planned;
	}
	
	

}

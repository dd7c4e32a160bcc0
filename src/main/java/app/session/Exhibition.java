/*
 * Holds an exhibition's id and name; its stand list stays null until setStands is called, and that
 * call may pass null.
 */
package app.session;

import java.util.ArrayList;

public class Exhibition {
	private int id;
	private String name;
	private ArrayList<Stand> stands;
	
	public Exhibition(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ArrayList<Stand> getStands() {
		return stands;
	}

	public void setStands(ArrayList<Stand> stands) {
		this.stands = stands;
	}

	
}

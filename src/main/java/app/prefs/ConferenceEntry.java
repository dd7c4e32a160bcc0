/*
 * Pairs a conference id with its name and orders entries by ascending id; comparing with anything
 * but a ConferenceEntry throws ClassCastException.
 */
package app.prefs;

public class ConferenceEntry implements Comparable<Object>{
	
	private int id;
	private String name;

	@Override
	public int compareTo(Object arg0) {
		return new Integer(id).compareTo(((ConferenceEntry)arg0).getId() );
		
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

}

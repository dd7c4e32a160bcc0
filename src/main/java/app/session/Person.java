/*
 * Holds a person's given and family name, plus an id that is set only by the three-argument
 * constructor and stays zero otherwise.
 */
package app.session;

public class Person {
	private String name;
	private String familyName;
	private int id;
	
	/**
	 * Constructor
	 */
	public Person(String name, String familyName) {
		this.name = name;
		this.familyName = familyName;
	}
	
	/**
	 * Constructor
	 */
	public Person(int id, String name, String familyName) {
		this.name = name;
		this.familyName = familyName;
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	public String getFamilyName() {
		return familyName;
	}
	public String getName() {
		return name;
	}
	

}

/*
 * Holds one conference item's identifiers, texts and its lists of Person and Track objects, and
 * orders items by their sort key. The three field-by-field constructors store their arguments as
 * given, keeping the caller's list references. The copy constructor instead builds new lists of
 * new Person and Track objects. The getters return the stored lists themselves, so changes made
 * through them show in this object.
 */
package app.conference;

import java.util.ArrayList;

import app.agenda.Track;
import app.session.Person;

public class ConferenceSummary implements Comparable<ConferenceSummary> {
	
	private int id;
	private String label;
	private String name;
	private String code;
	private String description;
	private ArrayList<Person> sessions;
	private ArrayList<Track> partners;
	/**
	 * Sole ordering key for compareTo; it must be non-null on both sides when items are compared.
	 */
	private String sortKey;
	private int versionNumber;
	private String externalId;
	private String token;
	private String category;
	private String detail;

	public ConferenceSummary(int id, int versionNumber, String label, String description,
			String sortKey, String code, String name,
			ArrayList<Person> sessions, ArrayList<Track> partners) {
		
		this.id = id;
		this.versionNumber = versionNumber;
		this.label = label;
		this.description = description;
		this.sortKey = sortKey;
		this.code = code;
		this.name = name;
		
		this.sessions = sessions;
		this.partners = partners;
		
	}
	
	/**
	 * Compares sort keys with String.compareTo, which orders by UTF-16 code units and is
	 * case-sensitive, so "Zeta" sorts before "alpha".
	 */
	@Override
	public int compareTo(ConferenceSummary o) {
		return this.sortKey.compareTo(o.sortKey);
	}
	
	/**
	 * Copy constructor: scalar fields are shared as is, and each list is rebuilt element by
	 * element, so later edits to the copy's lists leave the source lists untouched; a null list
	 * stays null. Each copied Person keeps only its id, name and family name, and each Track only
	 * its position and text.
	 */
	public ConferenceSummary(ConferenceSummary cs) {
		this.id = cs.id;
		this.versionNumber = cs.versionNumber;
		this.label = cs.label;
		this.description = cs.description;
		this.sortKey = cs.sortKey;
		this.code = cs.code;
		this.name = cs.name;
		
		if( cs.sessions != null ){
			this.sessions = new ArrayList<Person>(cs.sessions.size());
			for( Person p : cs.sessions ){
				Person p2 = new Person( p.getId(), p.getName(), p.getFamilyName() );
				this.sessions.add(p2);
			}
		}
		if( cs.partners != null ){
			this.partners = new ArrayList<Track>(cs.partners.size());
			for( Track t : cs.partners ){
				Track t2 = new Track( t.getPosition(), t.getText() );
				this.partners.add(t2);
			}
		}
		// externalId and token are taken over when set; otherwise they keep their default null.
		if( cs.externalId != null ) this.externalId = cs.externalId;
		if( cs.token != null ) this.token = cs.token;
	}
	
	public ConferenceSummary(int id, int versionNumber, String label, String description,
			String sortKey, String code, String name,
			ArrayList<Person> sessions, ArrayList<Track> partners,
			String externalId, String token) {
		
		this.id = id;
		this.versionNumber = versionNumber;
		this.label = label;
		this.description = description;
		this.sortKey = sortKey;
		this.code = code;
		this.name = name;
		
		this.sessions = sessions;
		this.partners = partners;
		this.externalId = externalId;
		this.token = token;
	}
	
	public ConferenceSummary(int id, int versionNumber, String label, String description,
			String sortKey, String code, String name,
			ArrayList<Person> sessions, ArrayList<Track> partners,
			String externalId, String token, String category, String detail) {
		
		this.id = id;
		this.versionNumber = versionNumber;
		this.label = label;
		this.description = description;
		this.sortKey = sortKey;
		this.code = code;
		this.name = name;
		
		this.sessions = sessions;
		this.partners = partners;
		this.externalId = externalId;
		this.token = token;
		this.category = category;
		this.detail = detail;
	}

	public String getCode() {
		return code;
	}
	
	public String getToken() {
		return token;
	}

	public int getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public ArrayList<Person> getSessions() {
		return sessions;
	}

	public String getName() {
		return name;
	}

	public String getSortKey() {
		return sortKey;
	}

	public String getExternalId() {
		return externalId;
	}
	
	public ArrayList<Track> getPartners() {
		return partners;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSessions(ArrayList<Person> sessions) {
		this.sessions = sessions;
	}

	public void setPartners(ArrayList<Track> partners) {
		this.partners = partners;
	}

}

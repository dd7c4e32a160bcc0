/*
 * Extends the conference item with an integer rank and a session name, passed through its
 * constructors alongside the inherited fields.
 */
package app.conference;

import java.util.ArrayList;

import app.agenda.Track;
import app.session.Person;

public class RankedSession extends ConferenceSummary {

	private int rank;
	private String sessionName;
	/**
	 * Starts true for every new instance, including copies made by the copy constructor.
	 */
	private boolean visible = true;
	
	public RankedSession(int rank, int id, int versionNumber, String label,
			String description, String sortKey, String code, String name,
			ArrayList<Person> sessions, ArrayList<Track> partners, String sessionName) {
		super(id, versionNumber, label, description, sortKey, code,
				name, sessions, partners);
		
		this.rank = rank;
		this.sessionName = sessionName;
	}
	
	public RankedSession(int rank, int id, int versionNumber, String label,
			String description, String sortKey, String code, String name,
			ArrayList<Person> sessions, ArrayList<Track> partners, String sessionName,
			String externalId, String token) {
		
		super(id, versionNumber, label, description, sortKey, code,
				name, sessions, partners, externalId, token);
		
		this.rank = rank;
		this.sessionName = sessionName;
	}
	
	/**
	 * Builds on the parent copy constructor, so the Person and Track lists are rebuilt, then
	 * carries over rank and session name.
	 */
	public RankedSession(RankedSession rs) {
		super(rs);
		this.rank = rs.rank;
		this.sessionName = rs.sessionName;
	}

	public int getRank() {
		return rank;
	}

	public String getSessionName() {
		return sessionName;
	}
	
}

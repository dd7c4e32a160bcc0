/*
 * Wraps a Meeting and its code as a conference item whose numeric ids are -1; the title goes into
 * the inherited code slot, so getCode returns it.
 */
package app.conference;

import pl.bramevex.myconf.gson.model.b2match.Meeting;

public class MeetingConference extends ConferenceSummary {
	
	private String meetingCode;
	private Meeting meeting;

	public MeetingConference(String sortKey, String title, String meetingCode, Meeting meeting) {
		super(-1, -1, null, null, sortKey, title, null, null, null, null, null);
		this.meetingCode = meetingCode;
		this.meeting = meeting;
	}
	
	public Meeting getMeeting() {
		return meeting;
	}
	
	public String getMeetingCode() {
		return meetingCode;
	}
	
}

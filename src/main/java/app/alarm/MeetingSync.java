/*
 * Pulls a user's meeting list as JSON from the URL stored in the selected congress's settings,
 * mirrors it into a chosen device calendar, and saves the raw response. syncAccount fetches and
 * parses the response, and syncMeetings walks its session groups, sessions and meetings. Each
 * meeting is updated or inserted depending on whether PreferencesStore holds a calendar event id
 * for it. Events whose meeting ids no longer appear in the response are then deleted, so one call
 * leaves the calendar matching the server's list.
 */
package app.alarm;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.gson.model.b2match.B2MatchResponse;
import pl.bramevex.myconf.gson.model.b2match.Meeting;
import pl.bramevex.myconf.gson.model.b2match.Session;
import pl.bramevex.myconf.gson.model.b2match.SessionGroup;

import data.congress.Congress;
import app.network.NetworkUtils;
import app.prefs.CongressSelection;
import app.prefs.PreferencesStore;

class MeetingSync {

	/**
	 * Shared by every parseTime call, which resets its time zone each time. The 'Z' is matched as
	 * a literal character, not as an offset.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

	public MeetingSync() {
	}

	/**
	 * Skips a meeting whose zone or start could not be read; a missing end only drops the event's
	 * end time. The new event id is stored under the meeting id, so later syncs update the event
	 * instead of inserting a new one.
	 */
	private void insertMeeting(Context context, int calendarId, Meeting meeting, String sessionTitle, String timezone, String prefsName) {
		if( timezone != null ) {
			Long startTime = parseTime(meeting.getBegin(), timezone);
			Long endTime = parseTime(meeting.getEnd(), timezone);
			if( startTime == null ) {
				return;
			}

			String title = context.getString(R.string.meeting_with_) + meeting.getPartner().getName();

			StringBuffer descriptionBuf = new StringBuffer();
			descriptionBuf.append(sessionTitle).append("\n");
			descriptionBuf.append(meeting.getPartner().getName()).append(" (").append(meeting.getPartner().getOrganisation()).append(")").append("\n");
			descriptionBuf.append(meeting.getType()).append("\n\n").append(context.getString(R.string.from_b2match));

			// Location and table are joined with no separator, and a null part becomes empty.
			String location = ( meeting.getLocation() != null ? meeting.getLocation() : "" ) + ( meeting.getTable() != null ? meeting.getTable() : "");
			// The times are already absolute milliseconds, so the event is tagged UTC whatever
			// zone the text was in.
			Long meetingId = CalendarHelper.insertEvent(context, calendarId, startTime, endTime, title, location, descriptionBuf.toString(),"UTC");
			if( meetingId != null ) {
				PreferencesStore.saveMeetingEpoch(context, prefsName, meeting.getId(), meetingId );
			}
		}
	}

	// Parses the part of the input up to and including 'Z' in the given time zone
	private Long parseTime(String input, String timezone) {
		Long ret = null;

		try {
			// An input without 'Z' gives indexOf -1, so the substring is empty and the parse fails
			// into a null return; a null input fails the same way.
			String dateS = input.substring(0, input.indexOf('Z') + 1);
			dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
			Date date = dateFormat.parse(dateS);
			ret = date.getTime();
		}
		catch( Exception ex ) {
		}

		return ret;
	}

	private String fetchResponse(Context context, String userId, CongressSelection config) {
		String ret = null;

		Congress selectedCongress = config.getCongress();
		if( (selectedCongress.getSettings() != null) && (selectedCongress.getSettings().containsKey("b2match_url")) ) {
			String url = selectedCongress.getSettings().get("b2match_url") + userId;
			ret = NetworkUtils.getString(url,null);
		}

		return ret;
	}

	private void syncMeetings(Context context, int calendarId, String prefsName, B2MatchResponse b2matchData) {
		if( b2matchData == null ) {
			return;
		}

		HashMap<String,Object> receivedMeetings = new HashMap<String,Object>();

		Map<String, SessionGroup> groups = b2matchData.getSession_groups();
		if( groups != null ) {
			for (String key : groups.keySet()) {
				SessionGroup sessionGroup = groups.get(key);
				Session[] sessions = sessionGroup.getSessions();
				if (sessions != null) {
					for (Session session : sessions) {
						Meeting[] meetings = session.getMeetings();
						if (meetings != null) {
							for (Meeting meeting : meetings) {
								// The zone is the text between the first 'Z' and the first space
								// of the begin time. If that lookup fails the zone stays null, and
								// the meeting is then neither inserted nor updated but is still
								// counted as received below.
								String timezone = null;
								try {
									String startTime = meeting.getBegin();
									timezone = startTime.substring(startTime.indexOf('Z') + 1, startTime.indexOf(' '));
								} catch( Exception ex ) {
								}
								// A value of -1 is treated as no stored event for this meeting.
								long meetingEpoch = PreferencesStore.getMeetingEpoch(context, prefsName, meeting.getId());

								if (meetingEpoch != -1) {
									updateMeeting(context,meetingEpoch,meeting,session.getTitle(),timezone);
								}
								else {
									insertMeeting(context, calendarId, meeting, session.getTitle(), timezone, prefsName);
								}

								receivedMeetings.put(meeting.getId(), null);
							}
						}
					}
				}
			}
		}

		// Each stored meeting that is absent from this response has its calendar event deleted and
		// its mapping dropped. The mappings are removed only after the scan is done.
		Map<String,Long> knownMeetings = PreferencesStore.getMeetingsMap(context, prefsName);

		ArrayList<String> deleted = new ArrayList<String>();

		if( knownMeetings != null ) {
			for( String meetingId : knownMeetings.keySet() ) {
				if( !receivedMeetings.containsKey(meetingId) ) {
					CalendarHelper.deleteEvent(context,knownMeetings.get(meetingId));
					deleted.add(meetingId);
				}
			}

			for( String removedId : deleted ) {
				PreferencesStore.removeMeetingEntry(context,prefsName,removedId);
			}
		}
	}

	private void updateMeeting( Context context, long eventId, Meeting meeting, String sessionTitle, String timezone ) {
		if( timezone != null ) {
			Long startTime = parseTime(meeting.getBegin(), timezone);
			Long endTime = parseTime(meeting.getEnd(), timezone);
			if( startTime == null || endTime == null ) {
				return;
			}

			String title = context.getString(R.string.meeting_with_) + meeting.getPartner().getName();

			StringBuffer descriptionBuf = new StringBuffer();
			descriptionBuf.append(sessionTitle).append("\n");
			descriptionBuf.append(meeting.getPartner().getName()).append(" (").append(meeting.getPartner().getOrganisation()).append(")").append("\n");
			descriptionBuf.append(meeting.getType()).append("\n\n").append(context.getString(R.string.from_b2match));

			String location = ( meeting.getLocation() != null ? meeting.getLocation() : "" ) + ( meeting.getTable() != null ? meeting.getTable() : "");
			CalendarHelper.updateEvent(context, eventId, startTime, endTime, title, location, descriptionBuf.toString(),"UTC");
		}
	}

	/**
	 * Does nothing without a user id or when the fetch yields null. The response is saved even
	 * when calendar sync is off or the calendar id is missing, but a non-numeric calendar id
	 * throws out of this method before the save.
	 */
	public void syncAccount(Context context, String prefsName, String userId, Boolean syncEnabled, String userCalId, CongressSelection config) {
		if( userId == null ) {
			return;
		}

		String serverResp = fetchResponse(context,userId,config);

		if( serverResp != null ) {
			B2MatchResponse b2matchData = new com.google.gson.Gson().fromJson(serverResp,B2MatchResponse.class);

			if ((syncEnabled != null) && (syncEnabled == true) && (userCalId != null)) {
				syncMeetings(context,Integer.parseInt(userCalId),prefsName,b2matchData);
			}

			B2MatchStorage.getInstance().write(context,prefsName,serverResp);
		}
	}
}

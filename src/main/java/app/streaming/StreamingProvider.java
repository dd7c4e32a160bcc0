/*
 * Reads live-stream links from the database and turns them into StreamInfo lists, split into a
 * session group (type 0) and an event group (type 1). getSessionStreams and getEventStreams list
 * every stream, getStreamGroups wraps their non-empty results in StreamGroup objects, and
 * searchStreams builds filtered SQL that queryStreams runs. Both listing methods probe for
 * optional start_time_utc columns and read those times when the caller asks for them. Speakers
 * come from AgendaDataProvider, with one lookup per row.
 */
package app.streaming;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import pl.bramevex.euromit2023.R;

import app.agenda.AgendaDataProvider;
import app.common.AppLog;
import app.links.LinkName;
import app.links.LinkUrl;
import app.session.Person;

public class StreamingProvider {

    /**
     * Runs a complete SQL string with no bind arguments and maps each row to a StreamInfo. The
     * caller must select link, link name, link URL, id, title, start, end and description as
     * columns 0 to 7. An empty result yields null rather than an empty list.
     */
    public static ArrayList<StreamInfo> queryStreams(Context context, String query, SQLiteDatabase db, int type){
        ArrayList<StreamInfo> streams = new ArrayList<>();

        Cursor cursor = db.rawQuery(query, null);

        if(cursor.getCount() == 0){
            cursor.close();
            streams = null;
        }

        if(cursor.getCount() != 0) {
            cursor.moveToFirst();
            int id;
            List<Person> speakers;
            do {
                if (cursor.isAfterLast())
                    break;
                // Column 3 is the session ID when type is 0 and the event ID for any other type,
                // which decides the speaker lookup below.
                id = cursor.getInt(3);
                if(type == 0) {
                    speakers = AgendaDataProvider.getSessionSpeakers(context, id, db);
                }else{
                    speakers = AgendaDataProvider.getEventDetailsFull(context,id,db).getSpeakers();
                }


                streams.add(new StreamInfo(cursor.getString(0), LinkName.parse(cursor.getString(1)), LinkUrl.parse(cursor.getString(2)),cursor.getInt(3),cursor.getString(4),cursor.getString(5), cursor.getString(6),cursor.getString(7),speakers));
            } while (cursor.moveToNext());
        }
        AppLog.verbose("StreamingActivityProvider","Got "+(streams != null?streams.size():0)+" streams ");
        cursor.close();
        return streams;
    }

    /**
     * Lists every event stream, one StreamInfo per joined row, ordered by event start time then
     * title. Because track is an inner join, events whose session has no track are left out, and
     * an event whose session is on several tracks appears once per track. Returns null when no
     * rows match.
     */
    public static ArrayList<StreamInfo> getEventStreams(Context context, SQLiteDatabase db, boolean timeToFormat){
        ArrayList<StreamInfo> streams = new ArrayList<>();
        String str;

        String timingLine = "";
        String timingCondition = "";
        boolean exists = AgendaDataProvider.columnExists(context, db, "event", "start_time_utc" );
        if(exists) {
            timingLine = ", e.start_time_utc";
            timingCondition = ", e.end_time_utc ";
        }
        // Columns 0 to 7 are link, link name, link URL, event ID, title, start, end and track
        // description. When event has start_time_utc, the UTC start and end follow at indexes 8
        // and 9.
        str = "select v.videolink, l.name, l.link, ev.event_id, e.title, e.start_time, e.end_time, t.description "+timingLine+timingCondition+
                        "from event_videostream ev join videostream v on ev.videostream_id = v.id " +
                        "join linkinfo l on v.linkinfo_id = l.id " +
                        "join event e on ev.event_id = e.id " +
                        "join tsession ts on ts.id = e.session_id " +
                        "join session_track st on st.session_id = ts.id "+
                        "join track t on t.id = st.track_id "+
                        "order by e.start_time, e.title";

        AppLog.verbose("StreamingActivityProvider", "QUERY 1 = " + str);
        Cursor cursor = db.rawQuery(str,null);
        if(cursor.getCount() == 0){
            cursor.close();
            return null;
        }
        if(cursor.getCount()>=1) {
            cursor.moveToFirst();
            int eventId;
            List<Person> speakers;
            do {
                if (cursor.isAfterLast())
                    break;

                String streamLink = cursor.getString(0);
                LinkUrl linkUrl = LinkUrl.parse(cursor.getString(2));
                LinkName linkName = LinkName.parse(cursor.getString(1));
                eventId = cursor.getInt(3);
                String title = cursor.getString(4);
                String startTime = "";
                String endTime = "";
                // With timeToFormat set, times come from the UTC columns when they exist, that is
                // when the start_time_utc check above succeeded.
                if(timeToFormat && exists) {
                    startTime = cursor.getString(8);
                    endTime = cursor.getString(9);
                }else {
                    startTime = cursor.getString(5);
                    endTime = cursor.getString(6);
                }
                String description = cursor.getString(7);

                // The speakers come from a full event-details lookup per row, so N rows cost N
                // extra queries.
                speakers = AgendaDataProvider.getEventDetailsFull(context, eventId, db).getSpeakers();

                streams.add(new StreamInfo(streamLink, linkName, linkUrl, eventId, title, startTime, endTime, description, speakers));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return streams;
    }
    /**
     * Lists every session stream ordered by start time then name. Place, session_track and track
     * are left joins, so a session without a place or track still appears with a null place or
     * description, and a session on several tracks appears once per track. Returns null when no
     * rows match.
     */
    public static ArrayList<StreamInfo> getSessionStreams(Context context, SQLiteDatabase db, boolean timeToFormat){
        ArrayList<StreamInfo> streams = new ArrayList<>();
        String timingLine = "";
        String timingCondition = "";
        boolean exists = AgendaDataProvider.columnExists(context, db, "tsession", "start_time_utc" );
        if(exists) {
            timingLine = ", ts.start_time_utc ";
            timingCondition = ", ts.end_time_utc ";
        }
        // Column 8 is the place name. When tsession has start_time_utc, the UTC times follow at 9
        // and 10 and are read only if timeToFormat is also true.
        String str = "select v.videolink, l.name, l.link, sv.session_id, ts.name, ts.start_time, ts.end_time, t.description, p.name "+timingLine+timingCondition+
                "from videostream v " +
                "join session_videostream sv on v.id = sv.videostream_id " +
                "join linkinfo l on l.id = v.linkinfo_id " +
                "join tsession ts on ts.id = sv.session_id " +
                "left join place p on (ts.place_id = p.id)" +
                "left join session_track st on st.session_id = ts.id "+
                "left join track t on st.track_id = t.id "+
                "order by ts.start_time, ts.name" ;

        Cursor cursor = db.rawQuery(str,null);
        if(cursor.getCount() == 0){
            cursor.close();
            return null;
        }
        if(cursor.getCount() != 0) {
            cursor.moveToFirst();
            int sessionId;
            List<Person> speakers;
            do {
                if (cursor.isAfterLast())
                    break;


                String streamLink = cursor.getString(0);
                LinkUrl linkUrl = LinkUrl.parse(cursor.getString(2));
                LinkName linkName = LinkName.parse(cursor.getString(1));
                sessionId = cursor.getInt(3);
                String title = cursor.getString(4);
                String place = cursor.getString(8);
                String startTime = "";
                String endTime = "";
                if(timeToFormat && exists) {
                    startTime = cursor.getString(9);
                    endTime = cursor.getString(10);
                }else {
                    startTime = cursor.getString(5);
                    endTime = cursor.getString(6);
                }
                String description = cursor.getString(7);

                speakers = AgendaDataProvider.getSessionSpeakers(context, sessionId, db);
                streams.add(new StreamInfo(streamLink, linkName, linkUrl, sessionId, title, startTime, endTime, description, speakers, place));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return streams;
    }

    /**
     * Wraps the two listings into headed groups. The session group (type 0, titled from a string
     * resource) comes first, then the event group (type 1). A null or empty listing adds no group,
     * so the result may be empty but is never null. For example, no session streams and three
     * event streams give a single type 1 group holding those three.
     */
    public static ArrayList<StreamGroup> getStreamGroups(Context context, SQLiteDatabase db, boolean timeToFormat) {
        ArrayList<StreamGroup> streamGroups = new ArrayList<>();
        ArrayList<StreamInfo> sessionStreams = new ArrayList<>();
        ArrayList<StreamInfo> eventStreams  = new ArrayList<>();

        sessionStreams = StreamingProvider.getSessionStreams(context, db, timeToFormat);
        eventStreams = StreamingProvider.getEventStreams(context, db, timeToFormat);


        if(sessionStreams != null && sessionStreams.size() != 0){
            streamGroups.add(new StreamGroup(0,context.getResources().getString(R.string.livestreams_presence_session)));
            AppLog.verbose("StreamingActivityProvider","Got "+sessionStreams.size()+" streams of sessions");
        }

        if(eventStreams != null && eventStreams.size() != 0){
            streamGroups.add(new StreamGroup(1,context.getResources().getString(R.string.livestreams_presence_event)));
            AppLog.verbose("StreamingActivityProvider","Got "+eventStreams.size()+" streams of events");
        }

        // Lists are attached by group type rather than by position.
        for (StreamGroup group: streamGroups) {
            if(group.getType() == 0){
                group.setStreams(sessionStreams);
            }else {
                group.setStreams(eventStreams);
            }
        }

        return streamGroups;
    }

    /**
     * True when the videostream table has at least one row, whether or not any session or event
     * links to it.
     */
    public static boolean hasStreams(Context context, SQLiteDatabase db) {
        String str = "select id from videostream ";
        Boolean result = false;

        AppLog.verbose("StreamingActivityProvider","QUERY = "+str);
        Cursor cursor = db.rawQuery(str,null);
        if(cursor.getCount() > 0)
            result = true;
        AppLog.verbose("StreamingActivityProvider","Got streams "+result.toString());
        cursor.close();
        return result;
    }

    // Doubles single quotes so that user input stays inside the SQL string literal
    private static String escapeQuotes(String value) {
        // For example, O'Neil becomes O''Neil; null is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Filters streams by title and by person. The unfiltered listings only decide which groups
     * exist; each existing group is then filled by a LIKE query run through queryStreams, which
     * leaves that group's streams null when nothing matches. Group titles here are fixed English
     * strings, not resources.
     */
    public static ArrayList<StreamGroup> searchStreams(Context context, String titleQuery, String personQuery, SQLiteDatabase db, boolean timeToFormat, long eventID) {
        ArrayList<StreamGroup> streamsGroups = new ArrayList<>();
        titleQuery = escapeQuotes(titleQuery);
        personQuery = escapeQuotes(personQuery);

        String timingLineSession = "";
        String timingCondSession="";
        boolean exists = AgendaDataProvider.columnExists(context, db, "tsession", "start_time_utc" );
        // The chosen start and end columns sit at positions 5 and 6 of the search select, where
        // queryStreams reads the times. Each fragment ends in a comma and space so it also fits
        // before the title in the order by clause.
        if(exists && timeToFormat) {
            timingLineSession = "ts.start_time_utc, ";
            timingCondSession = "ts.end_time_utc, ";
        }else{
            timingLineSession = "ts.start_time, ";
            timingCondSession = "ts.end_time, ";
        }

        String timingLineEvent = "";
        String timingCondEvent = "";
        boolean existsES = AgendaDataProvider.columnExists(context, db, "event", "start_time_utc" );
        if(existsES && timeToFormat) {
            timingLineEvent = "e.start_time_utc, ";
            timingCondEvent = "e.end_time_utc,  ";
        }else{
            timingLineEvent = "e.start_time, ";
            timingCondEvent = "e.end_time, ";
        }

        ArrayList<StreamInfo> sessionStreams = getSessionStreams(context, db, timeToFormat);
        ArrayList<StreamInfo> esessionStreams = getEventStreams(context, db, timeToFormat);

        if(sessionStreams != null && sessionStreams.size() != 0){
            streamsGroups.add(new StreamGroup(0,"Streams of sessions"));
            // A session matches when any linked person's name, family name or name and family name
            // joined by a space contains personQuery. For example, 'Ann Lee' matches name Ann with
            // family name Lee only through that joined form. An empty personQuery gives '%%',
            // which matches every session with at least one person.
            String personClause = "OR ts.id in (select sp.session_id from session_person sp join "+
                    "contactinfo c on (sp.person_id = c.id) where c.name LIKE '%"+personQuery+"%' "+
                    "or c.familyname LIKE '%"+personQuery+"%' or (COALESCE(c.name,'')||' '||COALESCE(c.familyname,'')) " +
                    "LIKE '%"+personQuery+"%')";

            String querySession = "select v.videolink, l.name, l.link, sv.session_id, ts.name, "+
                    ""+timingLineSession+timingCondSession+" t.description from videostream v "+
                    "join session_videostream sv on (v.id = sv.videostream_id) "+
                    "join linkinfo l on (l.id = v.linkinfo_id) "+
                    "join tsession ts on (sv.session_id = ts.id) "+
                    "left join session_track st on (ts.id = st.session_id) "+
                    "left join track t on (st.track_id = t.id) "+
                    "where ts.name LIKE '%"+titleQuery+"%' "+personClause+" order by "+timingLineSession+" ts.name";
            // The session group is always at index 0 when present, because it is added before the
            // event group.
            ArrayList<StreamInfo> streams= StreamingProvider.queryStreams(context, querySession, db, 0);
            ((StreamGroup) streamsGroups.get(0)).setStreams(streams);
        }

        if(esessionStreams != null && esessionStreams.size() != 0){
            streamsGroups.add(new StreamGroup(1, "Streams of presentations"));
            String personClause = "OR e.id in (select ep.event_id from event_person ep join "+
                    "contactinfo c on (ep.person_id = c.id) where c.name LIKE '%"+personQuery+"%' "+
                    "or c.familyname LIKE '%"+personQuery+"%' or "+
                    "(COALESCE(c.name,'')||' '||COALESCE(c.familyname,'')) LIKE '%"+personQuery+"%')";
            // As in getEventStreams, the track joins are inner joins, so events in sessions
            // without a track are never found.
            String queryEvent = "select v.videolink, l.name, l.link, ev.event_id, e.title, "+
                    ""+timingLineEvent+timingCondEvent+" t.description from videostream v "+
                    "join event_videostream ev on (v.id = ev.videostream_id) "+
                    "join linkinfo l on (l.id = v.linkinfo_id) "+
                    "join event e on (ev.event_id = e.id) "+
                    "join tsession ts on (ts.id = e.session_id) "+
                    "join session_track st on (ts.id = st.session_id) "+
                    "join track t on (st.track_id = t.id) "+
                    "where e.title LIKE '%"+titleQuery+"%' "+personClause+" order by "+timingLineEvent+" e.title";

            // The event group is the last one added, at index 0 or 1 depending on whether a
            // session group exists.
            ArrayList<StreamInfo> streams= StreamingProvider.queryStreams(context, queryEvent, db, 1);
            ((StreamGroup) streamsGroups.get(streamsGroups.size() - 1)).setStreams(streams);

            AppLog.verbose("StreamingActivityProvider", "QUERY = " + streamsGroups.get(streamsGroups.size() - 1));
        }

        AppLog.verbose("StreamingActivityProvider","QUERY = "+streamsGroups);


        return streamsGroups;
    }


}

/*
 * Keeps a personal planner for a congress: chosen session, event and exhibition ids are stored in
 * SharedPreferences files named by an id plus a kind suffix, and the class turns those ids into
 * SQL "in" lists to read matching rows from the SQLite database passed in. getPlannerItems builds
 * one day's list in stages: it queries planned sessions, then planned events (falling back to
 * their session's times), then fills speakers, tracks and conference names per item, then appends
 * B2Match meetings parsed from stored JSON, and finally sorts everything together. getSessionDays,
 * getEventDays and getB2MatchDays supply the dates that have planned content. A separate group of
 * methods reads, clears or prunes the planner_event, planner_session and planner_stand tables when
 * they exist. Every method is static, and the class has no fields besides its log tag, so all
 * state lives in the preference files and the database.
 */
package app.planner;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.agenda.AgendaDataProvider;
import app.agenda.Track;
import app.alarm.B2MatchStorage;
import app.common.AppLog;
import app.conference.ConferenceSummary;
import app.conference.MeetingConference;
import app.conference.PlaceLookup;
import app.conference.RankedSession;
import data.congress.Congress;
import app.prefs.CongressSelection;
import app.prefs.ConferenceEntry;
import app.prefs.PreferencesStore;
import app.session.Person;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import pl.bramevex.myconf.gson.model.b2match.B2MatchResponse;
import pl.bramevex.myconf.gson.model.b2match.Meeting;
import pl.bramevex.myconf.gson.model.b2match.Session;
import pl.bramevex.myconf.gson.model.b2match.SessionGroup;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

/**
 * Planned item ids are stored in regular SharedPrefs files, one file per congress id
 * and item kind (events, sessions, exhibitions).
 */
public class PlannerActivityProvider {

    /**
     * Log tag passed to every AppLog call in this class.
     */
    private static final String TAG = "PlannerActivityProvider";

    /**
     * Each kind and id gets its own preference file; for example, id 12 gives "12_event_planner".
     * Reading or clearing one kind therefore never touches another.
     */
    private static String eventPrefsName(int congressId) {
        return congressId + "_event_planner";
    }

    private static String sessionPrefsName(int congressId) {
        return congressId + "_session_planner";
    }


    private static String exhibitionPrefsName(int congressId) {
        return congressId + "_exhibition_planner";
    }

    /**
     * An event counts as planned when its decimal id exists as a key; the stored value is not
     * read.
     */
    private static boolean hasEventPrefs(int congressId, int eventId, Context context) {
        SharedPreferences sp = context.getSharedPreferences(eventPrefsName(congressId), Context.MODE_PRIVATE);
        return sp.contains(String.valueOf(eventId));
    }

    /**
     * Same key test as hasEventPrefs, against the session preference file.
     */
    private static boolean hasSessionPrefs(int congressId, int sessionId, Context context) {
        SharedPreferences sp = context.getSharedPreferences(sessionPrefsName(congressId), Context.MODE_PRIVATE);
        return sp.contains(String.valueOf(sessionId));
    }


    /**
     * Returns every planned item for one day, where dateCurrentlyChecked is a yyyy-MM-dd string
     * compared with SQLite date() values. When showAltTimes is set, timezone is an hour offset
     * added to the UTC columns. The list mixes ConferenceSummary, RankedSession and
     * MeetingConference objects, ordered by their natural ordering.
     */
    public static ArrayList<ConferenceSummary> getPlannerItems(Context context, int congressId, int conferenceId, String dateCurrentlyChecked,
                                                               SQLiteDatabase db, CongressSelection congressSelection, final long timezone, final Boolean showAltTimes) {

        ArrayList<ConferenceSummary> ri = new ArrayList<ConferenceSummary>();

        String[] arg = new String[]{String.valueOf(congressId)};

        // toSqlList turns a null or empty id array into "()". SQLite accepts an empty list, so
        // with nothing planned the query matches no rows instead of failing.
        String plannerSessionIds = toSqlList(getSessionPrefIds(conferenceId, context));
        String plannerEventIds = toSqlList(getEventPrefIds(conferenceId, context));

        // These checks choose between two query shapes. A database without the UTC columns gets
        // the plain shape, which selects local times only.
        boolean utcTimesVerfied = AgendaDataProvider.columnExists(context,db,"tsession","start_time_utc");
        boolean eventUtcTimesVerfied = AgendaDataProvider.columnExists(context,db,"event","start_time_utc");

        String startTime = "start_time";
        String endTime = "end_time";
        // Builds SQLite date-function arguments, a column plus a modifier. With timezone 2,
        // startTime becomes start_time_utc, '2 hours', so date(s.start_time_utc, '2 hours') shifts
        // UTC into the wanted zone. The event query below uses these strings too.
        if (showAltTimes) {
            startTime = "start_time_utc"+", '"+timezone+" hours'";
            endTime = "end_time_utc"+", '"+timezone+" hours'";
        }
        String queryPart;
        // A session matches when the checked date falls between its start and end dates inclusive,
        // so a multi-day session shows on each of its days. The shifted UTC times are used only
        // when alternative times are requested and the column exists; otherwise local start_time
        // is used for both matching and sorting.
        if(showAltTimes && utcTimesVerfied) {
            queryPart = "between date(s." + startTime+ ") and date(s." + endTime + ") and c.congress_id = ? order by datetime(s.start_time_utc, '"+timezone+" hours')";
        } else {
            queryPart = "between date(s.start_time) and date(s.end_time) and c.congress_id = ? order by s.start_time";
        }

        //Query sessions
        String query;

        if(utcTimesVerfied) {

            // Column order matters to the loop below: id, name, local start and end, raw UTC start
            // and end, then the UTC start and end shifted by timezone hours at indexes 6 and 7.
            query = "select distinct s.id, s.name, s.start_time, s.end_time, s.start_time_utc, s.end_time_utc, datetime(s.start_time_utc, '" + timezone + " hours'), " +
                    "datetime(s.end_time_utc, '" + timezone + " hours') " +
                    "from tsession s " +
                    "join agenda a on (s.id = a.session_id) " +
                    "join conference c on (c.id = a.conference_id) " +
                    "where s.id in " + plannerSessionIds + " " +
                    "and strftime('%Y-%m-%d', '" + dateCurrentlyChecked + "') " + queryPart;
        } else {
            query = "select distinct s.id, s.name, s.start_time, s.end_time " +
                    "from tsession s "+
                    "join agenda a on (s.id = a.session_id) "+
                    "join conference c on (c.id = a.conference_id) "+
                    "where s.id in " + plannerSessionIds + " " +
                    "and strftime('%Y-%m-%d', '" + dateCurrentlyChecked + "') " + queryPart;
        }


        AppLog.verbose(TAG, "QUERY = "  + query);

        // The only bound argument is the congress id for c.congress_id = ?. The id list and the
        // date are written into the SQL text itself.
        Cursor queryA = db.rawQuery(
                query,
        arg);
        if(queryA.getCount()==0) queryA.close();
        // Walks rows from the first until moveToNext reports no further row.
        if (queryA.getCount() != 0) {
            queryA.moveToFirst();
            if(utcTimesVerfied) {
                for (; !queryA.isAfterLast(); ) {
                    // Each planned session becomes a ConferenceSummary with -1 in the second slot
                    // and a null description, which the conference-name pass later may set. The
                    // place is looked up by session id, and the empty Person and Track lists are
                    // filled in the second pass.
                    ri.add(new ConferenceSummary(queryA.getInt(0), -1, queryA.getString(1), null, queryA.getString(2), queryA.getString(3),
                            PlaceLookup.findPlaceName(context, queryA.getInt(0), db), new ArrayList<Person>(), new ArrayList<Track>(), queryA.getString(4), queryA.getString(5), queryA.getString(6),queryA.getString(7)));
                    if (!queryA.moveToNext())
                        break;
                }
            } else {
                for (; !queryA.isAfterLast(); ) {
                    ri.add(new ConferenceSummary(queryA.getInt(0), -1, queryA.getString(1), null, queryA.getString(2), queryA.getString(3),
                            PlaceLookup.findPlaceName(context, queryA.getInt(0), db), new ArrayList<Person>(), new ArrayList<Track>()));
                    if (!queryA.moveToNext())
                        break;
                }
            }
        }
        // Counts only sessions at this point; events are added next.
        AppLog.verbose(TAG, "Got " + ri.size() + " current sessions ");

        queryA.close(); //close cursor corresponding to query ^^ and fire another one:

        //Query events

        String queryB;

        // An event may lack its own times, so four OR branches cover each case. With both missing,
        // the session's range is used. With both present, the event's range is used. With only an
        // end, the range runs from the session start to the event end; with only a start, from the
        // event start to the session end. For example, an event with no start, ending on day 3 of
        // a session that begins on day 1, shows on days 1 to 3.
        if(eventUtcTimesVerfied) {
            // Columns read below: 0 event id, 1 session id, 2 title, 3-4 event local times, 5-6
            // session local times, 7 session name, 8-9 event UTC times, 10-11 session UTC times.
            // The first OR branch tests the shifted UTC columns; the others use startTime and
            // endTime, which are local columns unless alternative times were requested.
            queryB = "select distinct e.id, s.id, e.title, e.start_time, e.end_time, s.start_time, s.end_time, s.name, e.start_time_utc, e.end_time_utc, s.start_time_utc, s.end_time_utc, datetime(e.start_time_utc, '"+timezone+" hours'), " +
                    "datetime(e.end_time_utc,  '"+timezone+" hours'), datetime(s.start_time_utc, '"+timezone+" hours'), datetime(s.end_time_utc, '"+timezone+" hours') " +
                    "from event e " +
                    "join tsession s on (e.session_id = s.id) " +
                    "join agenda a on (s.id = a.session_id) " +
                    "join conference c on (c.id = a.conference_id) " +
                    "where e.id in " + plannerEventIds + " "
                    +"and ( " +
                    "(datetime(e.start_time_utc, '"+timezone+" hours') is null " +
                    "and datetime(e.end_time_utc, '"+timezone+" hours') is null " +
                    "and strftime('%Y-%m-%d', '" + dateCurrentlyChecked + "') between date(s."+startTime+")  and date(s."+endTime+") " +
                    ") or " +
                    "(datetime(e."+startTime+") is not null " +
                    "and datetime(e."+endTime+") is not null " +
                    "and strftime('%Y-%m-%d', '" + dateCurrentlyChecked + "') between date(e."+startTime+")  and date(e."+endTime+") " +
                    ") or " +
                    "(datetime(e."+startTime+") is null " +
                    "and datetime(e."+endTime+") is not null " +
                    "and strftime('%Y-%m-%d', '" + dateCurrentlyChecked + "') between date(s."+startTime+")  and date(e."+endTime+") " +
                    ") or " +
                    "(datetime(e."+startTime+") is not null " +
                    "and datetime(e."+endTime+") is null " +
                    "and strftime('%Y-%m-%d', '" + dateCurrentlyChecked + "') between date(e."+startTime+")  and date(s."+endTime+") " +
                    ") ) " +
                    "and c.congress_id = ? " +
                    "order by datetime(e."+startTime+"), datetime(s."+startTime+")";

        } else {

            queryB = "select distinct e.id, s.id, e.title, e.start_time, e.end_time, s.start_time, s.end_time, s.name " +
                    "from event e " +
                    "join tsession s on (e.session_id = s.id) " +
                    "join agenda a on (s.id = a.session_id) " +
                    "join conference c on (c.id = a.conference_id) " +
                    "where e.id in " + plannerEventIds + " "
                    + "and ( " +
                    "(e.start_time is null " +
                    "and e.end_time is null " +
                    "and strftime('%Y-%m-%d', '" + dateCurrentlyChecked + "') between date(s.start_time)  and date(s.end_time) " +
                    ") or " +
                    "(e.start_time is not null " +
                    "and e.end_time is not null " +
                    "and strftime('%Y-%m-%d', '" + dateCurrentlyChecked + "') between date(e.start_time)  and date(e.end_time) " +
                    ") or " +
                    "(e.start_time is null " +
                    "and e.end_time is not null " +
                    "and strftime('%Y-%m-%d', '" + dateCurrentlyChecked + "') between date(s.start_time)  and date(e.end_time) " +
                    ") or " +
                    "(e.start_time is not null " +
                    "and e.end_time is null " +
                    "and strftime('%Y-%m-%d', '" + dateCurrentlyChecked + "') between date(e.start_time)  and date(s.end_time) " +
                    ") ) " +
                    "and c.congress_id = ? " +
                    "order by e.start_time, s.start_time";

        }


        // Binds the same congress id argument as the session query.
        Cursor queryC = db.rawQuery(
                queryB,
        arg);

        if(queryC.getCount()==0) queryC.close();
        if (queryC.getCount() != 0) {
            queryC.moveToFirst();
            if(eventUtcTimesVerfied) {
                for (; !queryC.isAfterLast(); ) {
                    String evStart = queryC.getString(3);
                    String evEnd = queryC.getString(4);
                    String sessStart = queryC.getString(5);
                    String sessEnd = queryC.getString(6);
                    String sessStartUTC = queryC.getString(10);
                    String sessEndUTC = queryC.getString(11);
                    String evStartUTC = queryC.getString(8);
                    String evEndUTC = queryC.getString(9);
                    // Substitutes the session's time wherever the event's own is null, matching
                    // the SQL branches, so each event carries a start and end whenever its session
                    // has them.
                    String evStartTime = (evStart == null ? sessStart : evStart);
                    String evEndTime = (evEnd == null ? sessEnd : evEnd);
                    String evStartUtcTime = (evStartUTC == null ? sessStartUTC : evStartUTC);
                    String evEndUtcTime = (evEndUTC == null ? sessEndUTC : evEndUTC);
                    // RankedSession receives both the event id and the session id. The place is
                    // looked up by session id (index 1), and the session name comes from index 7.
                    ri.add(new RankedSession(queryC.getInt(0), queryC.getInt(1), -1, queryC.getString(2), null, evStartTime, evEndTime,
                            PlaceLookup.findPlaceName(context, queryC.getInt(1), db), new ArrayList<Person>(), new ArrayList<Track>(), queryC.getString(7), evStartUtcTime, evEndUtcTime));
                    if (!queryC.moveToNext())
                        break;
                }
            } else {
                for (; !queryC.isAfterLast(); ) {
                    String evStart = queryC.getString(3);
                    String evEnd = queryC.getString(4);
                    String sessStart = queryC.getString(5);
                    String sessEnd = queryC.getString(6);
                    String evStartTime = (evStart == null ? sessStart : evStart);
                    String evEndTime = (evEnd == null ? sessEnd : evEnd);
                    // Same fallback as the UTC branch, but without UTC values, using the shorter
                    // RankedSession constructor.
                    ri.add(new RankedSession(queryC.getInt(0), queryC.getInt(1), -1, queryC.getString(2), null, evStartTime, evEndTime,
                            PlaceLookup.findPlaceName(context, queryC.getInt(1), db), new ArrayList<Person>(), new ArrayList<Track>(), queryC.getString(7)));
                    if (!queryC.moveToNext())
                        break;
                }
            }
        }

        queryC.close();

        //Get speakers, tracks and conference names for items from both queries
        for(ConferenceSummary cs : ri) {

            // From here on, each item's getId() is bound as the session_id for the speaker, track
            // and conference-name queries. B2Match meetings are appended after this loop, so they
            // get none of this data.
            String[] arg2 = new String[]{String.valueOf(cs.getId())};


            // Speakers are taken from contactinfo through person and session_person, as given name
            // plus family name.
            String query2 = "select ci.name, ci.familyname " +
                    "from contactinfo ci " +
                    "join person p " +
                    "on (ci.id = p.contactinfo_id) " +
                    "join session_person sp " +
                    "on (sp.person_id = p.id) " +
                    "where sp.session_id = ? ";

            AppLog.verbose(TAG, "QUERY 2 = "  + query2);

            Cursor querySP = db.rawQuery(
                    query2,
            arg2);

            if(querySP.getCount()==0)
            {
                querySP.close();
                //There is no speakers for given session. Let's assign null
                cs.setSessions(null);
            }

            if(querySP.getCount()!=0) {
                querySP.moveToFirst();
                for (; !querySP.isAfterLast(); ) {
                    // Speakers are appended to the list returned by getSessions, one Person per
                    // row.
                    cs.getSessions().add(new Person(querySP.getString(0), querySP.getString(1)));
                    if(!querySP.moveToNext())
                        break;
                }
            }
            querySP.close();



            // Tracks are linked through session_track and appended to the list returned by
            // getPartners as id plus description.
            String query3  = "select t.id, t.description " +
                    "from track t " +
                    "join session_track st " +
                    "on (t.id = st.track_id) " +
                    "where st.session_id = ? ";

            AppLog.verbose(TAG, "QUERY 3 = "  + query3);

            Cursor querySP1 = db.rawQuery(
                    query3,
            arg2);

            if(querySP1.getCount()==0)
            {
                querySP1.close();
                //There are no tracks for given session. Let's assign null
                cs.setPartners(null);
            }

            if(querySP1.getCount()!=0)
            {
                querySP1.moveToFirst();

                for(; !querySP1.isAfterLast(); )
                {
                    cs.getPartners().add(new Track(querySP1.getInt(0), querySP1.getString(1)));
                    if(!querySP1.moveToNext()) break;
                }
            }
            querySP1.close();

            //get conference names
            String query4  = "select ce.name " +
                    "from conference c " +
                    "left outer join cedescription ce " +
                    "on (c.cedescription_id = ce.id) " +
                    "join agenda a " +
                    "on (c.id = a.conference_id) " +
                    "where a.session_id = ? ";

            // Collects the name of every conference whose agenda lists the session. The left outer
            // join keeps conferences that have no cedescription row.
            AppLog.verbose(TAG, "QUERY 4 = "  + query4);

            Cursor queryCN1 = db.rawQuery(
                    query4,
            arg2);


            if(queryCN1.getCount()!=0) {
                String descr = "";
                queryCN1.moveToFirst();
                for (; !queryCN1.isAfterLast(); ) {
                     // Each name is followed by ", ", so the trailing separator has to be cut
                     // below.
                     descr += queryCN1.getString(0)+", ";
                    if (!queryCN1.moveToNext())
                        break;
                }

                // Drops the final ", ". For example, names A and B build "A, B, " (length 6), and
                // substring(0, 4) gives "A, B". With no rows, the existing description is left
                // unchanged.
                if(descr!=null&&descr.length()>2) cs.setDescription(descr.substring(0,descr.length()-2));

            }
            queryCN1.close();





        }

        //Add B2Match (non conference meetings)
        try {
            // Meetings are added only when the congress parameter b2match is exactly "true" and
            // PreferencesStore.isDontAsk holds for the congress name. The JSON is read from
            // B2MatchStorage under that name.
            Congress selectedCongress = congressSelection.getCongress();
            if (selectedCongress.getParameters() != null && selectedCongress.getParameters().containsKey("b2match") && selectedCongress.getParameters().get("b2match").equals("true") && PreferencesStore.isDontAsk(context, selectedCongress.getName())) {
                String event = selectedCongress.getName();
                String jsonData = B2MatchStorage.getInstance().read(context, event);
                Reader stream = new StringReader(jsonData);
                JsonReader reader = new JsonReader(stream);
                reader.setLenient(true);  //tolerate malformed b2match JSON
                // Gson maps the stored JSON onto B2MatchResponse; the session groups are a map
                // whose keys are not used.
                B2MatchResponse resp = new Gson().fromJson(reader, B2MatchResponse.class);
                Map<String, SessionGroup> map = resp.getSession_groups();
                if (map != null) {
                    for (String key : map.keySet()) {
                        SessionGroup sg = map.get(key);
                        Session[] sessions = sg.getSessions();
                        if (sessions != null) {
                            for (Session s : sessions) {
                                Meeting[] meetings = s.getMeetings();
                                if (meetings != null) {
                                    for (Meeting m : meetings) {
                                        String s1 = m.getBegin();
                                        // Keeps only meetings whose begin starts with the checked
                                        // date, so dateCurrentlyChecked must use the same
                                        // yyyy-MM-dd form as the begin prefix.
                                        if (s1 != null && s1.length() >= 10 && s1.substring(0, 10).equals(dateCurrentlyChecked)) {
                                            // Takes the first 19 characters and replaces the first
                                            // "T" with a space, turning yyyy-MM-ddThh:mm:ss into
                                            // the yyyy-MM-dd hh:mm:ss form used by the database
                                            // rows. A string shorter than 19 characters throws
                                            // here, the catch below ends the B2Match step, and
                                            // meetings already added stay in the list.
                                            String start = s1.substring(0, 19).replaceFirst("T", " ");
                                            String end = m.getEnd();
                                            if (end != null && end.length() > 0) {
                                                end = end.substring(0, 19).replaceFirst("T", " ");
                                            } else {
                                                // An empty end string is stored as null, just like a
                                                // missing one.
                                                end = null;
                                            }
                                            ri.add(new MeetingConference(start, end, s.getTitle(), m));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            //do nothing - don't break rest of code
        }

        // Sorting relies on the items' Comparable ordering, which interleaves sessions, events and
        // meetings into one timeline.
        Collections.sort(ri);

        return ri;
    }


    /**
     * Returns the distinct start dates of planned sessions in ascending order, or null when there
     * are none. Only the start date is used, so a multi-day session adds just its first day.
     */
    public static ArrayList<String> getSessionDays(Context context,int congressId, int conferenceId, SQLiteDatabase db, final long timezone, final Boolean showAltTimes){
        ArrayList<String> days = new ArrayList<String>();
        final String[] arg =  new String[]{String.valueOf(congressId)};

        boolean isSessionUtcDate = AgendaDataProvider.columnExists(context,db,"tsession", "start_time_utc");
        String query;

        String plannerSessionIds = toSqlList(getSessionPrefIds(conferenceId, context));

        // The UTC form applies timezone through a minutes modifier. It is used only when
        // alternative times are requested and the UTC column exists.
        if(isSessionUtcDate && showAltTimes) {
            query = "select distinct date(s.start_time_utc, '"+timezone+" minutes') as date from tsession s join agenda a on (a.session_id = s.id)" +
                    " join conference c on (c.id = a.conference_id)" +
                    "  where s.id in " + plannerSessionIds + " and congress_id = ? order by date asc ";

        } else {
            query = "select distinct date(s.start_time) as date from tsession s join agenda a on (a.session_id = s.id) " +
                    "join conference c on (c.id = a.conference_id) " +
                    " where s.id in " + plannerSessionIds +  " and congress_id = ? order by date asc ";
        }

        AppLog.verbose(TAG, "QUERY 1 = "  + query);
        Cursor queryA = db.rawQuery(
                query,
                arg);

        // Callers must handle null here, not an empty list.
        if (queryA.getCount() == 0) {
            queryA.close();
            return null;
        }
        if (queryA.getCount() != 0) {
            queryA.moveToFirst();
            for (; !queryA.isAfterLast(); ) {
                days.add(queryA.getString(0));
                if (!queryA.moveToNext())
                    break;
            }
        }

        AppLog.verbose(TAG, "Got " + days.size() + " unique days of scheduled sessions " + congressId);

        queryA.close();

        return days;

    }

    /**
     * Returns the distinct dates of planned events, sorted ascending, using the session's date for
     * events without one. Returns null when the query yields no rows.
     */
    public static ArrayList<String> getEventDays(Context context, int congressId, int conferenceId, SQLiteDatabase db, final long timezone, final Boolean showAltTimes){

        ArrayList<String> days = new ArrayList<String>();
        final  String[] arg =  new String[] {String.valueOf(congressId)};

        boolean isEventUtcDate = AgendaDataProvider.columnExists(context,db,"event", "start_time_utc");
        String query;
        String plannerEventIds = toSqlList(getEventPrefIds(conferenceId, context));

        if(isEventUtcDate && showAltTimes) {
            // Each row carries both the event date and its session date, so the loop can fall back
            // to the session date.
            query = "select distinct date(e.start_time_utc, '"+timezone+" minutes') as date, date(ts.start_time_utc, '"+timezone+" minutes') as session_date from event e join tsession ts on (ts.id = e.session_id)" +
                    " join agenda a on (a.session_id = ts.id) join conference c on (c.id = a.conference_id)" +
                    " where e.id in " + plannerEventIds + " and congress_id = ? order by date asc ";
        } else {
            query = "select distinct date(e.start_time) as date, date(ts.start_time) as session_date from event e join tsession ts on (ts.id = e.session_id)" +
                    " join agenda a on (a.session_id = ts.id) join conference c on (c.id = a.conference_id)" +
                    " where e.id in " + plannerEventIds +  " and congress_id = ? order by date asc ";
        }

        AppLog.verbose(TAG, "QUERY 1 = "  + query);
        Cursor queryB = db.rawQuery(
                query,
                arg);

        if (queryB.getCount() == 0) {
            queryB.close();
            return null;

        }

        if (queryB.getCount() != 0) {
            queryB.moveToFirst();
            for (; !queryB.isAfterLast(); ) {
                //when the event has no date, the session date is used
                String eventDate = queryB.getString(0);
                // The session date goes through the same duplicate check and sort; a row with
                // neither date adds nothing.
                if(eventDate == null) {
                    eventDate = queryB.getString(1);
                }
                // binarySearch needs a sorted list and returns a negative value when the date is
                // absent. Re-sorting after each add keeps the next search valid. For example, with
                // [a, c], b gives -2, is added, and the list sorts to [a, b, c].
                if (eventDate != null && Collections.binarySearch(days, eventDate)<=(-1)) {
                    days.add(eventDate);
                    Collections.sort(days);
                }

                if (!queryB.moveToNext())
                    break;
            }
        }

        AppLog.verbose(TAG, "Got " + days.size() + " unique days of scheduled events " + conferenceId);

        queryB.close();

        return days;
    }

    /**
     * Returns local start, local end, UTC start and UTC end for one session, or null if no row
     * matches the id. The two UTC slots stay null when the column is absent.
     */
    public static String[] getSessionTimes(Context context, int sessionId, SQLiteDatabase db){
        String[] times = new String[4];
        final String arg[] = new String[]{String.valueOf(sessionId)};

        String startTimeUTC = "";
        String endTimeUTC = "";

        boolean columnExist = false;

        columnExist =  AgendaDataProvider.hasStartTimeUtc(context, db, "tsession");

        if(columnExist) {
            // The leading commas and trailing space splice into the select. With the column, the
            // query reads "select start_time, end_time , start_time_utc, end_time_utc from
            // tsession where id = ?".
            startTimeUTC = ", start_time_utc";
            endTimeUTC = ", end_time_utc ";
        }

        String query = "select start_time, end_time "+startTimeUTC+""+endTimeUTC+"from tsession where id = ?";

        AppLog.verbose(TAG, "QUERY = "  + query);
        Cursor queryC = db.rawQuery(
                query,
                arg);

        if(queryC.getCount()==0)
        {
            queryC.close();
            return null;
        }

        if(queryC.getCount()!=0) {
            queryC.moveToFirst();
            // If several rows match, the last row's values remain in the array.
            for (; !queryC.isAfterLast(); ) {
                times[0] = queryC.getString(0);
                times[1] = queryC.getString(1);
                if(columnExist) {
                    times[2] = queryC.getString(2);
                    times[3] = queryC.getString(3);
                }
                if(!queryC.moveToNext()) break;
            }
        }
        queryC.close();
        return times;
    }


    /**
     * Formats ids as a parenthesised SQL list: {3, 7, 9} gives "(3,7,9)", and null or empty gives
     * "()". A null element is written as the text null.
     */
    private static String toSqlList(Integer[] ids) {
        //(1,2,3,4)
        StringBuilder sb = new StringBuilder();
        sb.append("(");

        try {
            if ( ids != null && ids.length>0) {
                for (int i = 0; i < ids.length; i++) {
                sb.append(ids[i]);
                if (i != ids.length - 1) {
                    sb.append(",");
                }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        sb.append(")");
        return sb.toString();
    }

    /**
     * The key is the decimal id and the value is the same int. The id getters read values and copy
     * them into Integer[], so any non-Integer value in this file would throw ArrayStoreException
     * there. Returns commit's result.
     */
    public static boolean saveExhibitionPref(int congressId, int exhibitionId, Context context){
        SharedPreferences exhibitionsPlannerSharedPrefs = context.getSharedPreferences(exhibitionPrefsName(congressId), Context.MODE_PRIVATE);
        SharedPreferences.Editor  edit = exhibitionsPlannerSharedPrefs.edit();
        edit.putInt(String.valueOf(exhibitionId), exhibitionId);
        return edit.commit();
    }

    /**
     * commit writes synchronously. Its result is not checked, and this method returns true.
     */
    public static boolean saveEventPref(int congressId, int eventId, Context context){
        SharedPreferences eventsPlannerSharedPrefs = context.getSharedPreferences(eventPrefsName(congressId), Context.MODE_PRIVATE);
        SharedPreferences.Editor  edit = eventsPlannerSharedPrefs.edit();
        edit.putInt(String.valueOf(eventId), eventId);
        edit.commit();
        return true;
    }

    /**
     * Same storage scheme as saveEventPref, in the session file; returns true whatever commit
     * reports.
     */
    public static boolean saveSessionPref(int congressId, int sessionId, Context context){
            SharedPreferences sessionsPlannerSharedPrefs = context.getSharedPreferences(sessionPrefsName(congressId), Context.MODE_PRIVATE);
        SharedPreferences.Editor  edit = sessionsPlannerSharedPrefs.edit();
        edit.putInt(String.valueOf(sessionId), sessionId);
        edit.commit();
        return true;
    }

    /**
     * Looks the name up in sqlite_master. A null cursor or no rows gives false.
     */
    public static boolean tableExists(String name, Context ctx, SQLiteDatabase db) {
        Cursor c = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(name)});
        if(c!=null) {
            if(c.getCount()>0) {
                c.close();
                return true;
            }
            c.close();
        }
        return false;
    }

    /**
     * Returns the first conference, among the given entries, whose agenda contains the tsession
     * whose id equals eventId, or -1 if there is none. An empty entry list yields "in ()", which
     * matches nothing, so the result is -1.
     */
    public static int findConferenceId(Context ctx, int eventId, ArrayList<ConferenceEntry> conferenceEntries, SQLiteDatabase db) {
        final String[] arg = new String[]{String.valueOf(eventId)};
        String conferenceIds = "";
        for(int i=0; i<conferenceEntries.size(); i++) {
            conferenceIds += String.valueOf(conferenceEntries.get(i).getId());
            if(i!=conferenceEntries.size()-1) conferenceIds += ", ";
        }
        // Entry ids are joined with ", " into the SQL text; only the session id is bound.
        String query = "select c.id from tsession s join agenda a on (a.session_id = s.id) join conference c on (c.id = a.conference_id) where c.id in ("+conferenceIds+") and s.id = ?";
        AppLog.verbose(TAG, "QUERY = "  + query);

        Cursor cursor = db.rawQuery(
                query,
                arg);

        if(cursor.getCount()==0)
        {
            cursor.close();
            return -1;
        }
        cursor.moveToFirst();
        int confId = cursor.getInt(0);
        cursor.close();
        return confId;
    }

    /**
     * Deletes every row when the table exists; SQL errors are logged and swallowed.
     */
    public static void clearPlannerEvents(Context ctx, SQLiteDatabase db) {
        if(!tableExists("planner_event", ctx, db)) return;
        try {
            db.execSQL("delete from planner_event");
        } catch (android.database.SQLException ex) {
            AppLog.verbose(TAG, "" +
                    "Something wrong with the sql statement. Delete operation has been not executed");
        }
    }

    /**
     * Same pattern as clearPlannerEvents, for planner_session.
     */
    public static void clearPlannerSessions(Context ctx, SQLiteDatabase db) {
        if(!tableExists("planner_session", ctx, db)) return;
        try {
            db.execSQL("delete from planner_session");
        } catch (android.database.SQLException ex) {
            AppLog.verbose(TAG, "" +
                    "Something wrong with the sql statement. Delete operation has been not executed");
        }
    }

    /**
     * Same pattern as clearPlannerEvents, for planner_stand.
     */
    public static void clearPlannerStands(Context ctx, SQLiteDatabase db) {
        if(!tableExists("planner_stand", ctx, db)) return;
        try {
            db.execSQL("delete from planner_stand");
        } catch (android.database.SQLException ex) {
            AppLog.verbose(TAG, "" +
                    "Something wrong with the sql statement. Delete operation has been not executed");
        }
    }

    /**
     * Removing a key that is not present changes nothing, and the method still returns true.
     */
    public static boolean removeEventPref(int congressId, int eventId, Context context){
        SharedPreferences eventsPlannerSharedPrefs = context.getSharedPreferences(eventPrefsName(congressId), Context.MODE_PRIVATE);
        SharedPreferences.Editor  edit = eventsPlannerSharedPrefs.edit();
        edit.remove(String.valueOf(eventId));
        edit.commit();
        return true;
    }

    /**
     * Same as removeEventPref, for the session file.
     */
    public static boolean removeSessionPref(int congressId, int sessionId, Context context){
        SharedPreferences sessionsPlannerSharedPrefs = context.getSharedPreferences(sessionPrefsName(congressId), Context.MODE_PRIVATE);
        SharedPreferences.Editor  edit = sessionsPlannerSharedPrefs.edit();
        edit.remove(String.valueOf(sessionId));
        edit.commit();
        return true;
    }

    /**
     * Unlike the event and session variants, returns commit's actual result.
     */
    public static boolean removeExhibitionPref(int congressId, int exhibitionId, Context context){
        SharedPreferences ssharedPrefs = context.getSharedPreferences(exhibitionPrefsName(congressId), Context.MODE_PRIVATE);
        SharedPreferences.Editor  e = ssharedPrefs.edit();
        e.remove(String.valueOf(exhibitionId));
        return e.commit();
    }

    /**
     * Removes planner_event rows whose event no longer exists and returns the number deleted. Any
     * exception, such as a missing table, gives 0.
     */
    public static int deleteOrphanEvents(Context context, SQLiteDatabase db) {
        int eventsDeleted = 0;
        try {
            eventsDeleted = db.delete("planner_event", "event_id not in (select id from event)", null);
        } catch (Exception e) {
            AppLog.debug(TAG, "Deleting events, SQL error. Exc.msg:"+e.getMessage());
            return 0;
        }
        AppLog.verbose(TAG, "Events has been deleted, number of deleted events: "+eventsDeleted);
        return eventsDeleted;
    }

    /**
     * Same as deleteOrphanEvents, for planner_session against tsession ids.
     */
    public static int deleteOrphanSessions(Context context, SQLiteDatabase db) {
        int sessionsDeleted = 0;
        try {
            sessionsDeleted = db.delete("planner_session", "session_id not in (select id from tsession)", null);
        } catch (Exception e) {
            AppLog.debug(TAG, "Deleting sessions, SQL error. Exc.msg:"+e.getMessage());
            return 0;
        }
        AppLog.verbose(TAG, "Sessions has been deleted, number of deleted session: "+sessionsDeleted);
        return sessionsDeleted;
    }

    /**
     * Returns null both when the table is missing and when it is empty; otherwise returns ids in
     * cursor order.
     */
    public static List<Integer> getPlannerEventIds(Context context, SQLiteDatabase db) {
        if(!tableExists("planner_event", context, db)) return null;
        List<Integer> eventIds = null;
        Cursor cursor = db.rawQuery("select event_id from planner_event", null);
        if(cursor.getCount()>0) {
            eventIds = new ArrayList<>();
            cursor.moveToFirst();
            for(; !cursor.isAfterLast();) {
                eventIds.add(cursor.getInt(0));
                if(!cursor.moveToNext()) {
                    break;
                }}
            cursor.close();
            return eventIds;
        }
        cursor.close();
        return eventIds;
    }

    /**
     * Reads ids from the preference values, not the keys. Map iteration order is not defined, so
     * the array order is arbitrary. Returns null when the file is empty.
     */
    public static Integer[] getEventPrefIds(int congressId, Context context) {
        SharedPreferences eventsPlannerSharedPrefs = context.getSharedPreferences(eventPrefsName(congressId) , Context.MODE_PRIVATE);
        Map<String, ?> allEntries = eventsPlannerSharedPrefs.getAll();
        Integer[] keyValues = null;

        if(allEntries!=null&&!allEntries.isEmpty()) {
            keyValues = allEntries.values().toArray(new Integer[allEntries.size()]);
        }
        return keyValues;
    }

    /**
     * Same contract as getPlannerEventIds, for planner_session.
     */
    public static List<Integer> getPlannerSessionIds(Context context, SQLiteDatabase db) {
        if(!tableExists("planner_session", context, db)) return null;
        List<Integer> sessionIds = null;
        Cursor cursor = db.rawQuery("select session_id from planner_session",null);
        if(cursor.getCount()>0) {
            sessionIds = new ArrayList<>();
            cursor.moveToFirst();
            for(; !cursor.isAfterLast();) {
                sessionIds.add(cursor.getInt(0));
                if(!cursor.moveToNext()) {
                    break;
                }}
            cursor.close();
            return sessionIds;
        }
        cursor.close();
        return sessionIds;
    }

    /**
     * Same contract as getEventPrefIds, for the session file.
     */
    public static Integer[] getSessionPrefIds(int congressId, Context context) {
        SharedPreferences sessionsPlannerSharedPrefs = context.getSharedPreferences(sessionPrefsName(congressId), Context.MODE_PRIVATE);
        Map<String, ?> allEntries = sessionsPlannerSharedPrefs.getAll();
        Integer[] keyValues = null;

        if(allEntries!=null&&!allEntries.isEmpty()) {
            keyValues = allEntries.values().toArray(new Integer[allEntries.size()]);
        }
        return keyValues;
    }

    /**
     * Same contract as getPlannerEventIds, for planner_stand.
     */
    public static List<Integer> getPlannerStandIds(Context context, SQLiteDatabase db) {
        if(!tableExists("planner_stand", context, db)) return null;
        List<Integer> standIds = null;
        Cursor cursor = db.rawQuery("select stand_id from planner_stand",null);
        if(cursor.getCount()>0) {
            standIds = new ArrayList<>();
            cursor.moveToFirst();
            for(; !cursor.isAfterLast();) {
                standIds.add(cursor.getInt(0));
                if(!cursor.moveToNext()) {
                    break;
                }}
            cursor.close();
            return standIds;
        }
        cursor.close();
        return standIds;
    }

    /**
     * Same contract as getEventPrefIds, for the exhibition file.
     */
    public static Integer[] getExhibitionPrefIds(int congressId, Context context) {
        SharedPreferences exhibitionsPlannerSharedPrefs = context.getSharedPreferences(exhibitionPrefsName(congressId), Context.MODE_PRIVATE);
        Map<String, ?> allEntries = exhibitionsPlannerSharedPrefs.getAll();
        Integer[] keyValues = null;

        if(allEntries!=null&&!allEntries.isEmpty()) {
            keyValues = allEntries.values().toArray(new Integer[allEntries.size()]);
        }
        return keyValues;
    }

    //this method returns sets of currently planned exhibition ids for given congress id
    public static HashSet<Integer> getExhibitionPrefSet(int congressId, Context context) {
        // Unlike getExhibitionPrefIds, this returns an empty set rather than null when nothing is
        // planned; values are unboxed into the set.
        HashSet<Integer> egsibitionSet = new HashSet<>();
        SharedPreferences exhibitionsPlannerSharedPrefs = context.getSharedPreferences(exhibitionPrefsName(congressId), Context.MODE_PRIVATE);
        Map<String, ?> allEntries = exhibitionsPlannerSharedPrefs.getAll();
        Integer[] keyValues = null;

        if(allEntries!=null&&!allEntries.isEmpty()) {
            keyValues = allEntries.values().toArray(new Integer[allEntries.size()]);
        }

        if(keyValues==null) return egsibitionSet;

        for(int id: keyValues) egsibitionSet.add(id);
        return egsibitionSet;
    }

    /**
     * Returns the sorted, distinct meeting dates from the stored B2Match JSON. Returns null when
     * B2Match is off, when reading or parsing throws, or when the response has no session groups.
     */
    public static ArrayList<String> getB2MatchDays(Context ctx, int congressId, CongressSelection congressSelection) {
        ArrayList<String> days = null;
        Map<String, SessionGroup> map = null;
        try {
            Congress selectedCongress = congressSelection.getCongress();
            if (selectedCongress.getParameters() != null
                    && selectedCongress.getParameters().containsKey("b2match")
                    && selectedCongress.getParameters().get("b2match").equals("true")
                    && PreferencesStore.isDontAsk(ctx, selectedCongress.getName())) {
                String event = selectedCongress.getName();
                String jsonData = B2MatchStorage.getInstance().read(ctx, event);
                Reader stream = new StringReader(jsonData);
                JsonReader reader = new JsonReader(stream);
                reader.setLenient(true);  //tolerate malformed b2match JSON
                B2MatchResponse resp = new Gson().fromJson(reader, B2MatchResponse.class);
                map =  resp.getSession_groups();
            } else {
                return days;
            }
        } catch (Exception e) {
            return days;
        }
        if(map == null) return days;
        days = new ArrayList<>();

        try {
            // Accepts only a four-digit, two-digit, two-digit pattern in the first 10 characters
            // of begin, so other begin formats add no day.
            Pattern pattern = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
            for(String key: map.keySet()) {
                SessionGroup sg = map.get(key);
                Session[] sessions = sg.getSessions();
                if(sessions!=null) {
                    for (Session s : sessions) {
                        Meeting[] meetings = s.getMeetings();
                        if (meetings != null) {
                            for (Meeting m: meetings) {
                                String s1 = m.getBegin();
                                if(s1!=null&&s1.length()>=10) {
                                    String date = s1.substring(0, 10);
                                    if (pattern.matcher(date).matches()) {
                                        // Uses the same search, add and re-sort steps as
                                        // getEventDays to keep the list sorted and free of
                                        // duplicates.
                                        if (Collections.binarySearch(days, date) <= (-1)) {
                                            days.add(date);
                                            Collections.sort(days);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // If scanning throws partway, the days collected so far are returned.
        return days;
    }

    /**
     * The public argument order (context, id, congress) differs from the private helper's
     * (congress, id, context).
     */
    public static boolean isEventPlanned(Context context, int currentEventId, int congressId) {
        return hasEventPrefs(congressId, currentEventId, context);
    }

    /**
     * Same delegation as isEventPlanned, for the session file.
     */
    public static boolean isSessionPlanned(Context context, int currentSessionId, int congressId) {
        return hasSessionPrefs(congressId, currentSessionId, context);
    }
}

/*
 * Runs free-text searches over a local SQLite conference database and turns the matching rows into
 * speaker, talk and session model objects. Each method wraps the search term in % wildcards and
 * matches it with LIKE against one lower-cased, accent-folded string built from several text
 * columns, then walks the cursor to build its results. searchEvents and searchSessions keep only
 * rows of the given congress id and return one page set by limit and offset. They then run three
 * more queries per result to fill in people, tracks and a joined description. Optional UTC time
 * columns are selected only when the schema has them, which shifts later column indexes, and every
 * list is sorted before it is returned.
 */
package app.query;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.conference.ConferenceSummary;
import app.conference.PlaceLookup;
import app.conference.RankedSession;

import app.agenda.AgendaDataProvider;
import app.agenda.Track;

import app.common.AppLog;

import app.session.Person;

import app.speaker.Speaker;
import app.speaker.SpeakerQueries;

import java.util.ArrayList;
import java.util.Collections;

import pl.bramevex.euromit2023.R;

public class SearchProvider {
    /**
     * Merges two sources: people linked to an event or a session, matched on name, family name and
     * phone, and, when the attendees table exists, attendees matched on name, affiliation and bio.
     * The combined list is returned sorted by Speaker.LastNameComparator.
     */
    public static ArrayList<Speaker> searchPeople(final Context context, final SQLiteDatabase db, final String search){
        ArrayList<Speaker> ret = new ArrayList<Speaker>();
        // Example: a term of anna becomes %anna%, so LIKE matches it anywhere in colstosearch; the
        // same args array is bound again for the attendee query.
        final String search_for = new StringBuilder().append('%').append(search).append('%').toString();
        final String[] args = {search_for};
        // the nested replace() calls strip diacritics so the LIKE match ignores accents
        String query = "select p.contactinfo_id,  i.image_location, ci.name, ci.familyname, ci.phone, ci.link, pr.id, pr.description, sp.session_id, " +
                "(COALESCE(ci.name,'')||' '||COALESCE(ci.familyname, '')||' '||COALESCE(ci.phone, '')) as colstosearch, ci.email from contactinfo ci join person p on (ci.id = p.contactinfo_id) " +
                "left outer join event_person ep on (ep.person_id = p.id) left outer join personrole pr on (pr.id = ep.personrole_id) left outer join image_data i " +
                "on (p.photo_id = i.id) left outer join session_person sp on (p.id = sp.person_id) " +
                "where (ep.event_id is not null or sp.session_id is not null) and " +
                "replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(lower(colstosearch), '\u017a','z'), '\u017c','z'), '\u0142','l'), '\u0144','n'), '\u00f3','o'), '\u0119','e'), '\u0107','c'), '\u0105','a'), '\u015b','s'), '\u00e1','a'), '\u00e3','a'), '\u00e2','a'), '\u00e9','e'), '\u00ea','e'), '\u00ed','i'),'\u00f3','o') ,'\u00f5','o') ,'\u00f4','o'),'\u00fa','u'), '\u00e7','c'), '\u00f6','o'), '\u00e4','a'), '\u00fc','u')" +
                " LIKE ? order by " +
                "ci.familyname asc";
        // Only the SQL text is logged; the bound search term does not appear in it.
        AppLog.v("SearchActivityProvider", "QUERY = "+query);
        Cursor c = db.rawQuery(query, args);
        if(c.getCount() <= 0){
            c.close();
        }
        // The outer joins to event_person, personrole and session_person give one row per role or
        // session, so one person can span several rows that are merged below.
        if(c.getCount()!=0) {
            c.moveToFirst();
            while(!c.isAfterLast()){
                String firstName = "";
                String lastName = "";
                // A null name or family name becomes an empty string, and non-null values are
                // trimmed.
                if(c.getString(2)!=null)
                    firstName = c.getString(2).trim();
                if(c.getString(3)!=null)
                    lastName = c.getString(3).trim();
                // Column 4 is ci.phone, and it is passed to the Speaker in the bio position.
                String bio = c.getString(4);
                String email = c.getString(10);
                if(bio!=null&&bio.length()>0){
                    // Only the text before the first "<br />" is kept, so "Line one<br />Line two"
                    // becomes "Line one".
                    int index = bio.indexOf("<br />");
                    if(index > -1){
                        bio = bio.substring(0,index);
                    }
                }
                // The person id comes from column 0, the image location from column 1 and ci.link
                // from column 5; the last argument is null here, while attendees fill it with
                // their own id.
                Speaker speaker = new Speaker(c.getInt(0), firstName, lastName, c.getString(1), email,
                        bio, c.getString(5), null);
                // ret is kept ordered by PersonIdComparator so that binarySearch can find a
                // speaker built from an earlier row; a miss returns -(insertion point)-1, so pos
                // -3 turns into insertion index 2.
                int pos = Collections.binarySearch(ret, speaker, new Speaker.PersonIdComparator());
                boolean sort = false;
                if ( pos < 0 ) {
                    pos = Math.abs(pos+1);
                    sort = true;
                }else{
                    // On a hit the stored object is used, so the roles from this row are added to
                    // the existing speaker rather than to a duplicate.
                    speaker = ret.get(pos);
                }
                // Role id 1 adds the author label and 2 adds the speaker label; any other id adds
                // pr.description when it is not null, and a null role id adds nothing.
                if(!c.isNull(6)){
                    if(c.getInt(6) == 1)
                        speaker.addRole(context.getResources().getString(R.string.event_description_label_author));
                    else if(c.getInt(6) == 2)
                        speaker.addRole(context.getResources().getString(R.string.event_description_label_speaker));
                    else{
                        if(!c.isNull(7))
                            speaker.addRole(c.getString(7));
                    }
                }
                // Each row whose session_person join found a session adds the "Chair" role for
                // that row.
                if(!c.isNull(8))
                    speaker.addRole("Chair");
                // Only new speakers are inserted, at the index binarySearch reported, which keeps
                // ret in id order for the next lookup.
                if(sort)
                    ret.add(pos, speaker);
                c.moveToNext();
            }
        }
        AppLog.v("SearchActivityProvider", "Got "+ret.size()+" people ");
        c.close();
        // The attendees table is optional, so its existence is checked before it is queried.
        if(SpeakerQueries.tableExists("attendees", db)){
            query = "select a.first_name, a.last_name, a.email, a.bio, a.affiliation, a.id, a.image_link, " +
                    "(COALESCE(a.first_name,'')||' '||COALESCE(a.last_name, '')||' '||COALESCE(a.affiliation, '')||' '||COALESCE(a.bio, '')) as colstosearch " +
                    "from attendees a where " +
                    "replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(lower(colstosearch), '\u017a','z'), '\u017c','z'), '\u0142','l'), '\u0144','n'), '\u00f3','o'), '\u0119','e'), '\u0107','c'), '\u0105','a'), '\u015b','s'), '\u00e1','a'), '\u00e3','a'), '\u00e2','a'), '\u00e9','e'), '\u00ea','e'), '\u00ed','i'),'\u00f3','o') ,'\u00f5','o') ,'\u00f4','o'),'\u00fa','u'), '\u00e7','c'), '\u00f6','o'), '\u00e4','a'), '\u00fc','u')" +
                    " LIKE ? order by " +
                    "a.last_name asc";
            AppLog.v("SearchActivityProvider", "QUERY = "+query);
            c = db.rawQuery(query, args);
            if(c.getCount() <= 0){
                c.close();
            }
            if(c.getCount()>0) {
                c.moveToFirst();
                while(!c.isAfterLast()){
                    String email = c.getString(2);
                    String firstName = c.getString(0);
                    String lastName = c.getString(1);
                    String bio = c.getString(3);
                    String bio2 = c.getString(4);
                    // The numeric attendee id is turned into a string for the last constructor
                    // argument, while the person id slot gets 0.
                    String id=String.valueOf(c.getInt(5));
                    String imgLink = c.getString(6);
                    // The affiliation comes first, then a blank line, then the bio; affiliation
                    // "Uni X" and bio "Works on Y" give "Uni X\n\nWorks on Y", and a null bio
                    // leaves just the affiliation.
                    if(bio!=null){
                        bio = bio2 + "\n\n" + bio;
                    }else
                        bio = bio2;
                    Speaker speaker = new Speaker(0, firstName, lastName, null, email,
                            bio, imgLink, id);
                    // Attendees are appended without any duplicate check against the people found
                    // above; the final sort puts them in place.
                    ret.add(speaker);
                    c.moveToNext();
                }
            }
            // The cursor may already have been closed in the empty-result branch, so it is closed
            // here only if it is still open.
            if(!c.isClosed()) c.close();
        }
        // One last-name sort interleaves both sources, so the id order used during merging is not
        // kept.
        Collections.sort(ret, new Speaker.LastNameComparator());
        return ret;
    }

    /**
     * Finds events of one congress whose title or abstract matches, reading limit rows from
     * offset. Each result is a RankedSession holding the event and session ids, the title, local
     * and UTC times, the place name and the session name. People, tracks and conference names are
     * then filled in, and the list is sorted by its natural order.
     */
    public static ArrayList<RankedSession> searchEvents(final Context context, final int conferenceId, final String search, final int offset, final int limit, final SQLiteDatabase db){
        ArrayList<RankedSession> ret = new ArrayList<RankedSession>();
        final String search_for = new StringBuilder().append('%').append(search).append('%').toString();
        final String conferenceIdPar = String.valueOf(conferenceId);
        // The order of args follows the placeholders: the LIKE pattern first, then congress_id.
        // args2 has a single slot that is overwritten for each follow-up query.
        final String[] args = {search_for,conferenceIdPar};
        final String[] args2 = {conferenceIdPar};
        String additionalArgName = "";
        String additionalArgValue = "";
        // Each fragment starts with a comma so it splices into the select list. With no UTC
        // columns colstosearch sits at index 8. With one pair that pair sits at 8 and 9, and with
        // both pairs the event pair sits at 10 and 11.
        if(AgendaDataProvider.columnExists(context, db, "tsession", "start_time_utc")){
            additionalArgName = ", s.start_time_utc";
            additionalArgValue = ", s.end_time_utc ";
        }
        String additionalArgName2 = "";
        String additionalArgValue2 = "";
        if(AgendaDataProvider.columnExists(context, db, "event", "start_time_utc")){
            additionalArgName2 = ", e.start_time_utc";
            additionalArgValue2 = ", e.end_time_utc ";
        }
        // limit and offset are joined into the SQL as ints, while the term and the congress id are
        // bound; distinct merges rows repeated when a session is on several agendas of the same
        // congress.
        final String query = "select distinct e.id, s.id, e.title, e.start_time, e.end_time, s.start_time, s.end_time, s.name"+additionalArgName+additionalArgValue+additionalArgName2+additionalArgValue2+", " +
                "(COALESCE(e.title,'') || \" \" || COALESCE(e.abstract, '')) as colstosearch " +
                "from event e join tsession s on (e.session_id = s.id) join agenda a on (s.id = a.session_id) join conference c on (c.id = a.conference_id) " +
                "where " +
                "replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(lower(colstosearch), '\u017a','z'), '\u017c','z'), '\u0142','l'), '\u0144','n'), '\u00f3','o'), '\u0119','e'), '\u0107','c'), '\u0105','a'), '\u015b','s'), '\u00e1','a'), '\u00e3','a'), '\u00e2','a'), '\u00e9','e'), '\u00ea','e'), '\u00ed','i'),'\u00f3','o') ,'\u00f5','o') ,'\u00f4','o'),'\u00fa','u'), '\u00e7','c'), '\u00f6','o'), '\u00e4','a'), '\u00fc','u')" +
                " LIKE ? and c.congress_id = ? " +
                "order by e.start_time, s.start_time, s.name, sort_index" +
                " asc limit "+limit+" offset "+offset;
        AppLog.v("SearchActivityProvider", "QUERY = "+query);
        Cursor c = db.rawQuery(query, args);
        if(c.getCount() == 0){
            c.close();
        }

        if(c.getCount()!=0) {
            c.moveToFirst();
            // This branch is taken when event or session UTC columns exist; an event without UTC
            // columns of its own takes its session's UTC times.
            if(!additionalArgName2.equals("") || !additionalArgName.equals("")){
                while(!c.isAfterLast()){
                    String e_start = c.getString(3);
                    String e_end = c.getString(4);
                    String s_start = c.getString(5);
                    String s_end = c.getString(6);
                    // Indexes 8 and 9 hold the session UTC pair when both pairs exist, and the
                    // only selected pair otherwise.
                    String start = c.getString(8);
                    String end = c.getString(9);
                    String start3 = null;
                    String end3 = null;
                    // with both UTC column pairs selected, the event pair follows the session pair
                    if(!additionalArgName.equals("") && !additionalArgName2.equals("")){
                        start3 = c.getString(10);
                        end3 = c.getString(11);
                    }
                    // Start and end are replaced separately, so an event with only a UTC start
                    // keeps its session's UTC end.
                    if(start3!=null)
                        start=start3;
                    if(end3!=null)
                        end = end3;
                    // Local times fall back the same way: a null event start or end takes the
                    // session's local value.
                    if(e_start==null) e_start = s_start;
                    if(e_end==null) e_end = s_end;
                    // The place is looked up by the session id in column 1, which costs one extra
                    // query per row; -1 and null fill the third and fifth arguments.
                    RankedSession session = new RankedSession(c.getInt(0), c.getInt(1), -1, c.getString(2), null, e_start, e_end,
                            PlaceLookup.findPlaceName(context, c.getInt(1), db), new ArrayList<Person>(), new ArrayList<Track>(), c.getString(7),
                            start, end);
                    ret.add(session);
                    c.moveToNext();
                }
            }else{
                // Without any UTC columns the shorter constructor is used.
                while(!c.isAfterLast()){
                    String e_start = c.getString(3);
                    String e_end = c.getString(4);
                    String s_start = c.getString(5);
                    String s_end = c.getString(6);
                    if(e_start==null) e_start = s_start;
                    if(e_end==null) e_end = s_end;
                    // Same mapping as above, but using the constructor without the UTC start and
                    // end arguments.
                    RankedSession session = new RankedSession(c.getInt(0), c.getInt(1), -1, c.getString(2), null, e_start, e_end,
                            PlaceLookup.findPlaceName(context, c.getInt(1), db), new ArrayList<Person>(), new ArrayList<Track>(), c.getString(7));
                    ret.add(session);
                    c.moveToNext();
                }
            }
        }
        c.close();
        // Each result costs three more queries, one each for people, tracks and conference names,
        // so a page of 20 runs 60 queries.
        for(RankedSession session : ret){
            // The value of getId() is bound as session_id in all three follow-up queries.
            final String id = String.valueOf(session.getId());
            args2[0] = id;
            String query2 = "select ci.name, ci.familyname from contactinfo ci join person p on (ci.id = p.contactinfo_id) " +
                    "join session_person sp on (sp.person_id = p.id) where sp.session_id = ? ";
            AppLog.v("SearchActivityProvider", "QUERY 2 = "+query2);
            c = db.rawQuery(query2, args2);
            // With no people the list is replaced by null, so readers of getSessions() must handle
            // null as well as a filled list.
            if(c.getCount() == 0){
                c.close();
                session.setSessions(null);
            }
            if(c.getCount()!=0) {
                c.moveToFirst();
                while(!c.isAfterLast()){
                    // Names are added to the empty list the constructor was given.
                    session.getSessions().add(new Person(c.getString(0), c.getString(1)));
                    c.moveToNext();
                }
            }
            c.close();

            query2 = "select t.id, t.description from track t join session_track st on (t.id = st.track_id) "+
                    "where st.session_id = ? ";
            AppLog.v("SearchActivityProvider", "QUERY 3 = "+query2);
            c = db.rawQuery(query2, args2);
            // With no tracks, setPartners(null) likewise replaces the empty list with null.
            if(c.getCount() == 0){
                c.close();
                session.setPartners(null);
            }
            if(c.getCount()!=0) {
                c.moveToFirst();
                while(!c.isAfterLast()){
                    session.getPartners().add(new Track(c.getInt(0), c.getString(1)));
                    c.moveToNext();
                }
            }
            c.close();
            // Collects the names of every conference whose agenda holds this session; the left
            // outer join keeps conferences that have no cedescription row.
            query2 = "select ce.name from conference c left outer join cedescription ce on (c.cedescription_id = ce.id) join agenda a on (c.id = a.conference_id) " +
                    "where a.session_id = ? ";
            AppLog.v("SearchActivityProvider", "QUERY 4 = "+query2);
            c = db.rawQuery(query2, args2);
            if(c.getCount()!=0) {
                c.moveToFirst();
                String description = "";
                while(!c.isAfterLast()){
                    // Example: the names Cardiology and Surgery build "Cardiology, Surgery, ", and
                    // the last two characters are cut to give "Cardiology, Surgery".
                    description = description + c.getString(0)+", ";
                    c.moveToNext();
                }
                // The description is set only when at least one name was read; with no rows the
                // session keeps its earlier description.
                if (description!=null&&description.length()>2) session.setDescription(description.substring(0,description.length()-2));
            }
            c.close();
        }
        // Page bounds come from the SQL order, so this sort only reorders results within the page
        // already read.
        Collections.sort(ret);
        return ret;
    }

    /**
     * Finds sessions of one congress whose name, description, abstract or place name matches, one
     * page at a time, and builds ConferenceSummary objects. These are filled with people, tracks
     * and conference names just as in searchEvents, then sorted.
     */
    public static ArrayList<ConferenceSummary> searchSessions(final Context context, final int conferenceId, final String search, final int offset,
                                                              final int limit, final SQLiteDatabase db){
        ArrayList<ConferenceSummary> ret = new ArrayList<ConferenceSummary>();
        final String search_for = new StringBuilder().append('%').append(search).append('%').toString();
        final String conferenceIdPar = String.valueOf(conferenceId);
        final String[] args = {search_for,conferenceIdPar};
        final String[] args2 = {conferenceIdPar};
        // Only the session UTC pair is checked here; when present it sits at indexes 4 and 5,
        // otherwise index 4 is colstosearch and goes unused.
        String additionalArgName = "";
        String additionalArgValue = "";
        if(AgendaDataProvider.columnExists(context, db, "tsession", "start_time_utc")){
            additionalArgName = ", s.start_time_utc";
            additionalArgValue = ", s.end_time_utc ";
        }
        // In SQLite a || with NULL gives NULL, so each COALESCE keeps one missing field, such as a
        // session with no place, from blanking the whole string and hiding the row.
        String query = "select distinct s.id, s.name, s.start_time, s.end_time "+additionalArgName+additionalArgValue+", " +
                "(COALESCE(s.name,'') || \" \" || COALESCE(s.description, '') || \" \" || COALESCE(s.abstract, '') || \" \" || COALESCE(p.name, '')) as colstosearch " +
                "from tsession s join agenda a on (s.id = a.session_id) left outer join place p on (p.id = s.place_id) "+
                "join conference c on (c.id = a.conference_id) where " +
                "replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(lower(colstosearch), '\u017a','z'), '\u017c','z'), '\u0142','l'), '\u0144','n'), '\u00f3','o'), '\u0119','e'), '\u0107','c'), '\u0105','a'), '\u015b','s'), '\u00e1','a'), '\u00e3','a'), '\u00e2','a'), '\u00e9','e'), '\u00ea','e'), '\u00ed','i'),'\u00f3','o') ,'\u00f5','o') ,'\u00f4','o'),'\u00fa','u'), '\u00e7','c'), '\u00f6','o'), '\u00e4','a'), '\u00fc','u')" +
                " LIKE ? and c.congress_id = ? " +
                "order by s.start_time limit "+limit+" offset "+offset;
        AppLog.v("SearchActivityProvider", "QUERY = "+query);
        Cursor c = db.rawQuery(query, args);
        if(c.getCount() == 0){
            c.close();
        }
        if(c.getCount()!=0) {

            c.moveToFirst();
            if(!additionalArgName.equals("")){
                while(!c.isAfterLast()){
                    // The place is looked up by the session id in column 0.
                    ConferenceSummary session = new ConferenceSummary(c.getInt(0), -1, c.getString(1), null, c.getString(2), c.getString(3),
                            PlaceLookup.findPlaceName(context, c.getInt(0), db), new ArrayList<Person>(), new ArrayList<Track>(),
                            c.getString(4), c.getString(5));
                    ret.add(session);
                    c.moveToNext();
                }
            }else{
                while(!c.isAfterLast()){
                    // Same mapping as the branch above, using the constructor without the UTC
                    // start and end arguments.
                    ConferenceSummary session = new ConferenceSummary(c.getInt(0), -1, c.getString(1), null, c.getString(2), c.getString(3),
                            PlaceLookup.findPlaceName(context, c.getInt(0), db), new ArrayList<Person>(), new ArrayList<Track>());
                    ret.add(session);
                    c.moveToNext();
                }
            }
        }
        AppLog.v("SearchActivityProvider", "Got "+ret.size()+" current sessions ");
        c.close();
        // Each session gets the same three follow-up queries as in searchEvents, with args2
        // rebound to its id every time.
        for(ConferenceSummary session : ret){
            final String id = String.valueOf(session.getId());
            args2[0] = id;
            String query2 = "select ci.name, ci.familyname from contactinfo ci join person p on (ci.id = p.contactinfo_id) " +
                    "join session_person sp on (sp.person_id = p.id) where sp.session_id = ? ";
            AppLog.v("SearchActivityProvider", "QUERY 2 = "+query2);
            c = db.rawQuery(query2, args2);
            // With no people the list is set to null rather than left empty.
            if(c.getCount() == 0){
                c.close();
                session.setSessions(null);
            }
            if(c.getCount()!=0) {
                c.moveToFirst();
                while(!c.isAfterLast()){
                    session.getSessions().add(new Person(c.getString(0), c.getString(1)));
                    c.moveToNext();
                }
            }
            c.close();

            query2 = "select t.id, t.description from track t join session_track st on (t.id = st.track_id) "+
                    "where st.session_id = ? ";
            AppLog.v("SearchActivityProvider", "QUERY 3 = "+query2);
            c = db.rawQuery(query2, args2);
            // With no tracks, setPartners(null) replaces the empty list.
            if(c.getCount() == 0){
                c.close();
                session.setPartners(null);
            }
            if(c.getCount()!=0) {
                c.moveToFirst();
                while(!c.isAfterLast()){
                    session.getPartners().add(new Track(c.getInt(0), c.getString(1)));
                    c.moveToNext();
                }
            }
            c.close();
            query2 = "select ce.name from conference c left outer join cedescription ce on (c.cedescription_id = ce.id) join agenda a on (c.id = a.conference_id) " +
                    "where a.session_id = ? ";
            AppLog.v("SearchActivityProvider", "QUERY 4 = "+query2);
            c = db.rawQuery(query2, args2);
            if(c.getCount()!=0) {
                c.moveToFirst();
                String description = "";
                while(!c.isAfterLast()){
                    description = description + c.getString(0)+", ";
                    c.moveToNext();
                }
                // Cuts the trailing ", " from the joined conference names before storing them as
                // the description.
                if (description!=null&&description.length()>2) session.setDescription(description.substring(0,description.length()-2));
            }
            c.close();
        }
        // Sorts by ConferenceSummary's natural order, which may differ from the SQL order by
        // s.start_time.
        Collections.sort(ret);
        return ret;
    }

}

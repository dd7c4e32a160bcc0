/*
 * Reads people from the congress SQLite database. Speakers come from the contact, person, role,
 * image and session tables, and attendees from an optional attendees table; single people can be
 * looked up by email, attendee id or contact id. getSpeakers is the main path: it merges repeated
 * join rows into one Speaker per contact id, then adds attendees whose email no speaker already
 * has, if the attendees table exists. Every query closes its cursor before returning.
 */
package app.speaker;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.bramevex.euromit2023.R;

import app.common.AppLog;

public class SpeakerQueries {

    /**
     * True when sqlite_master lists any schema object whose table name equals the given one.
     */
    public static boolean tableExists(String tableName, SQLiteDatabase db) {

        final String DB_QUERY = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor cursor = db.rawQuery(DB_QUERY, new String[] { String.valueOf(tableName) });

        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Returns the first attendee row with exactly this email, or null. Person id is 0 and image
     * location is null. Affiliation and bio are merged into the bio text: affiliation "Uni" and
     * bio "Notes" give "Uni\n\nNotes", and a null bio leaves just "Uni".
     */
    public static Person getAttendeeByEmail(String email, SQLiteDatabase db) {
        Person ret = null;
        final String DB_QUERY = "select a.first_name, a.last_name, a.email, a.bio, a.affiliation, a.image_link, a.id from attendees a where a.email = ?";
        String[] params = new String[1];
        params[0] = email;

        AppLog.verbose("SpeakersActivityProvider","QUERY = " + DB_QUERY);
        Cursor cursor = db.rawQuery(DB_QUERY, params);

        if(cursor.getCount()>0) {

            cursor.moveToFirst();
            String fname = cursor.getString(0);
            String lname = cursor.getString(1);
            String bio = cursor.getString(3);
            String affiliation = cursor.getString(4);
            String imageLink = cursor.getString(5);
            String attendeeId = String.valueOf(cursor.getInt(6));

            if( bio != null ) {
                bio = affiliation + "\n\n" + bio;
            }
            else {
                bio = affiliation;
            }

            ret = new Person(0, fname, lname, null, email, bio, imageLink,attendeeId);

        }

        cursor.close();

        return ret;
    }

    /**
     * Works like getAttendeeByEmail but is keyed on the id, which is reused as given instead of
     * being read back from column 6.
     */
    public static Person getAttendeeById(String attendeeId, SQLiteDatabase db) {
        Person ret = null;
        final String DB_QUERY = "select a.first_name, a.last_name, a.email, a.bio, a.affiliation, a.image_link, a.id from attendees a where a.id = ?";
        String[] params = new String[1];
        params[0] = attendeeId;

        AppLog.verbose("SpeakersActivityProvider","QUERY = " + DB_QUERY);
        Cursor cursor = db.rawQuery(DB_QUERY, params);

        if(cursor.getCount()>0) {

            cursor.moveToFirst();
            String fname = cursor.getString(0);
            String lname = cursor.getString(1);
            String email = cursor.getString(2);
            String bio = cursor.getString(3);
            String affiliation = cursor.getString(4);
            String imageLink = cursor.getString(5);
            if( bio != null ) {
                bio = affiliation + "\n\n" + bio;
            }
            else {
                bio = affiliation;
            }

            ret = new Person(0, fname, lname, null, email, bio, imageLink, attendeeId);

        }

        cursor.close();

        return ret;
    }

    /**
     * Returns every attendee that has both an email and a last name, in query order. It returns
     * null when the table is empty or every row was skipped, because the list is only created on
     * the first kept row.
     */
    private static List<Speaker> getAllAttendees(SQLiteDatabase db) {
        String[] recArray = new String[0];

        List<Speaker> people = null;

        final String DB_QUERY = "select a.first_name, a.last_name, a.email, a.bio, a.affiliation, a.image_link, a.id from attendees a";
        AppLog.verbose("SpeakersActivityProvider","QUERY = " + DB_QUERY);
        Cursor cursor = db.rawQuery(DB_QUERY,recArray);

        if( cursor.getCount() == 0 ) {
            cursor.close();
            return null;
        }

        if(cursor.getCount()!=0){
            cursor.moveToFirst();
            AppLog.verbose("SpeakersActivityProvider", "Got " +
                cursor.getCount() + " attendees");

            while(!cursor.isAfterLast()){

                String candidate = cursor.getString(2);
                String fname = cursor.getString(0);
                String lname = cursor.getString(1);

                // Rows lacking an email or a last name are skipped. moveToNext must run before
                // continue, or the loop would read the same row again.
                if( candidate == null || lname == null ) {
                    cursor.moveToNext();
                    continue;
                }

                String bio = cursor.getString(3);
                String affiliation = cursor.getString(4);
                if( bio != null ) {
                    bio = affiliation + "\n\n" + bio;
                }
                else {
                    bio = affiliation;
                }

                String imageLink = cursor.getString(5);
                String attendeeId = String.valueOf(cursor.getInt(6));

                Speaker addMe = new Speaker(0, fname, lname, null, candidate, bio, imageLink,attendeeId);

                if(people==null)
                    people = new ArrayList<Speaker>();

                people.add(addMe);
                if( !cursor.moveToNext() ) {
                    break;
                }
            }
        }

        cursor.close();

        return people;
    }

    /**
     * Returns speakers and merged attendees in email order. It returns null when the speaker join
     * yields no rows, and attendees are then not consulted. Each person appears once per contact
     * id, even though the join returns a row for every event role and session link.
     */
    public static ArrayList<Speaker> getSpeakers(Context context, SQLiteDatabase db) {

        ArrayList<Speaker> people = new ArrayList<Speaker>();

        String[] recArray = new String[0];

        // Rows need an event link or a session link. The family-name ordering does not carry over,
        // because the list is kept sorted by contact id while rows are merged.
        final String DB_QUERY = "select p.contactinfo_id,  i.image_location, ci.name, ci.familyname, ci.phone, ci.link, pr.id, pr.description, sp.session_id, ci.email from " +
                "contactinfo ci " +
                "join person p on (ci.id = p.contactinfo_id) " +
                "left outer join event_person ep on (ep.person_id = p.id) " +
                "left outer join personrole pr on (pr.id = ep.personrole_id) " +
                "left outer join image_data i on (p.photo_id = i.id) " +
                "left outer join session_person sp on (p.id = sp.person_id) " +
                "where ep.event_id is not null or sp.session_id is not null order by ci.familyname asc";
        AppLog.verbose("SpeakersActivityProvider","QUERY = " + DB_QUERY);
        Cursor cursor = db.rawQuery(DB_QUERY,recArray);

        if( cursor.getCount() == 0 ) {
            cursor.close();
            return null;
        }

        if(cursor.getCount()!=0){
            cursor.moveToFirst();

            while(!cursor.isAfterLast()){

                // Names are trimmed and nulls become empty strings, so speakers from this query
                // always have non-null names.
                String fname = cursor.getString(2) == null ? "" : cursor.getString(2).trim();
                String lname = cursor.getString(3) == null ? "" : cursor.getString(3).trim();
                String email = cursor.getString(9);
                String affiliation = cursor.getString(4);

                // Column 4 (ci.phone) is used as the affiliation, cut at the first "<br />" so
                // only the text before it remains.
                if( affiliation != null && affiliation.length() > 0 ) {
                    int brpos = affiliation.indexOf("<br />");
                    if( brpos > -1 ) {
                        affiliation = affiliation.substring(0,brpos);
                    }
                }

                Speaker newSpeaker = new Speaker(cursor.getInt(0), fname, lname, cursor.getString(1), email, affiliation, cursor.getString(5),null);
                // The list stays sorted by contact id, so a binary search finds an earlier row for
                // the same person. A miss returns -(insertion point) - 1; for example, -3 becomes
                // -2 and then 2, the slot that keeps the order. A hit swaps in the stored speaker
                // so that this row's roles go to it.
                int idx = Collections.binarySearch(people, newSpeaker, new Speaker.PersonIdComparator());
                boolean insert = false;

                if(idx < 0) {
                    idx++;
                    idx = Math.abs(idx);
                    insert = true;
                }
                else {
                    newSpeaker = people.get(idx);
                }

                // Role ids 1 and 2 map to localized author and speaker labels; any other role uses
                // its description when present.
                if( !cursor.isNull(6) ) {
                    if( cursor.getInt(6) == 1 ) {
                        newSpeaker.addRole(context.getResources().getString(R.string.event_description_label_author));
                    }
                    else if( cursor.getInt(6) == 2 ) {
                        newSpeaker.addRole(context.getResources().getString(R.string.event_description_label_speaker));
                    }
                    else if( !cursor.isNull(7) ) {
                        newSpeaker.addRole(cursor.getString(7));
                    }
                }

                // A session link on the row marks the person as a chair.
                if( !cursor.isNull(8) ) {
                    newSpeaker.addRole("Chair");
                }

                if(insert) {
                    people.add(idx, newSpeaker);
                }
                if( !cursor.moveToNext() ) {
                    break;
                }
            }
        }
        AppLog.verbose("SpeakersActivityProvider", "Got " + people.size()
                + " people ");

        cursor.close();

        // Both lists are sorted by email, case-insensitive with nulls first, so each attendee can
        // be found by binary search. An attendee whose email a speaker already has is left out.
        // Others go in at the insertion point, which keeps the list sorted for the next search;
        // for example, a result of -1 inserts at index 0.
        if( tableExists("attendees",db) ) {
            List<Speaker> attendees = getAllAttendees(db);
            if( attendees != null ) {
                Collections.sort(attendees, new Speaker.EmailComparator());
                Collections.sort(people,new Speaker.EmailComparator());
                for( Speaker attendee : attendees ) {
                    if( attendee.getEmail() == null ) {
                        people.add(attendee);
                        Collections.sort(people,new Speaker.EmailComparator());
                    }
                    else {
                        int idx = Collections.binarySearch(people, attendee, new Speaker.EmailComparator());
                        if ( idx < 0 ) {
                            int insertAt = Math.abs(idx) - 1;
                            people.add(insertAt,attendee);
                        }
                    }
                }
            }
        }

        return people;
    }

    /**
     * Looks a person up by contact id, the same value getSpeakers stores as person id. Column 5
     * (ci.phone) is passed as bio and column 6 (ci.link) as image link, and the attendee id stays
     * null.
     */
    public static Person getPersonById(int id, SQLiteDatabase db) {
        Person ret = null;
        final String DB_QUERY = "select p.contactinfo_id,  i.image_location, ci.name, ci.familyname, ci.email, ci.phone, ci.link from " +
                "person p " +
                "left outer join contactinfo ci on (p.contactinfo_id = ci.id) " +
                "left outer join image_data i on (p.photo_id = i.id) " +
                "where ci.id = ?";
        String[] params = new String[1];
        params[0] = String.valueOf(id);

        AppLog.verbose("SpeakersActivityProvider","QUERY = " + DB_QUERY);
        Cursor cursor = db.rawQuery(DB_QUERY, params);

        if(cursor.getCount()>0) {

            cursor.moveToFirst();
            String fname = cursor.getString(2);
            String lname = cursor.getString(3);
            String email = cursor.getString(4);
            String bio = cursor.getString(5);
            String imageLink = cursor.getString(6);

            ret = new Person(cursor.getInt(0), fname, lname, cursor.getString(1), email, bio, imageLink, null);

        }

        cursor.close();

        return ret;
    }

    /**
     * True when the cross join of congress and person yields a row. That needs a congress with
     * this id and at least one person row; the person rows are not filtered by congress.
     */
    public static boolean hasPeople(Context context, int congressId, SQLiteDatabase db) {
        Boolean ret = false;

        String[] params = new String[1];
        params[0] = String.valueOf(congressId);

        final String DB_QUERY = "select p.* from congress c, person p where c.id = ?";
        AppLog.verbose("SpeakersActivityProvider","QUERY = " + DB_QUERY);
        Cursor cursor = db.rawQuery(DB_QUERY,params);

        if( cursor.getCount() > 0 ) {
            ret = true;
        }

        AppLog.verbose("SpeakersActivityProvider", "Got people " + ret.toString());

        cursor.close();

        return ret;

    }

}

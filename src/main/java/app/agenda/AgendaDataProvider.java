package app.agenda;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.common.AppLog;
import app.contact.ContactInfo;
import app.links.LinkName;
import app.links.LinkUrl;
import app.prefs.ConferenceEntry;
import app.session.Person;
import app.streaming.StreamInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stateless collection of static query helpers; nothing is cached between calls, so each method
 * rereads the schema and data it needs.
 */
public class AgendaDataProvider {


    public static boolean columnExists(Context context, SQLiteDatabase db, String tableName, String column){
        // The table name is placed into the statement text, not bound as a parameter, so it must
        // be a plain table name.
        String query = "pragma table_info(" + tableName + ")";

        AppLog.verbose("AgendaActivityProvider", "QUERY 1 = " + query);
        try{
            Cursor cursor = db.rawQuery(query, null);
            // A table that does not exist yields zero rows from table_info, so the result is false
            // and no exception is raised.
            if(cursor.getCount() == 0){
                cursor.close();
                return false;
            }

            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                // column 1 of table_info is the column name
                String name = cursor.getString(1);
                // The name match ignores case, so asking for "START_TIME_UTC" finds a column
                // declared as start_time_utc.
                if(name.equalsIgnoreCase(column) == true) {
                    AppLog.verbose("AgendaActivityProvider", "Column " + column + " exists in the table " + tableName);
                    // The cursor is closed on the early return as well, because the shared close
                    // at the end of the loop is not reached from here.
                    if(cursor.isClosed() == false) cursor.close();
                    return true;
                }

                if(cursor.moveToNext() == false) break;
            }

            if(cursor.isClosed() == false) cursor.close();
            return false;
        }catch (Exception ex){
            return false;
        }

    }

    /**
     * Loads the persons linked to a session through session_person. It returns null when there are
     * none, otherwise a list with one Person per row, built from the contact id, name and family
     * name.
     */
    public static List<Person> getSessionSpeakers(Context context, int sessionId, SQLiteDatabase db){
        List<Person> returnList = null;
        String query;
        String selectionArgs[];

        //Get Speaker Information
        query = "select ci.id, ci.name, ci.familyname from contactinfo ci join person p on (ci.id = p.contactinfo_id) join session_person sp on (sp.person_id = p.id) where sp.session_id = ?";
        selectionArgs = new String[] {	String.valueOf(sessionId)	};
        AppLog.verbose("AgendaActivityProvider", "QUERY 1 = " + query);
        Cursor cursor = db.rawQuery(query, selectionArgs);
        // No rows means null, not an empty list; callers must check for null before iterating.
        if(cursor.getCount() == 0){
            cursor.close();
            return null;
        }

        if(cursor.getCount() != 0){
            //create a Person for the sessionSpeaker
            returnList = new ArrayList<Person>();
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                // Column 0 is the contactinfo id, not the person id, because the query selects
                // ci.id.
                returnList.add(new Person(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));

                if(cursor.moveToNext() == false) break;
            }
        }
        cursor.close();
        return returnList;
    }


    /**
     * Builds the descriptive details of one conference. It reads the cedescription row that the
     * conference points to, its optional logo image path, its start and end dates, its description
     * and its institution contacts.
     */
    public static ConferenceInfo getConferenceDetails(Context context, int conferenceId, int congressId, SQLiteDatabase db){
        ConferenceInfo details;

        //Get Conference Details
        //gets the details for the conference
        String query = "select ce.id, ce.longname, i.image_location, ce.start_date, ce.end_date, ce.description from cedescription ce left outer join image_data i on (ce.logo_id = i.id) where ce.id in (select cedescription_id from conference where id = ?) ";
        // Only the conference id is bound. The inner select maps that id to its cedescription_id,
        // so the description is found through the conference row.
        String selectionArgs[] = new String[] {	String.valueOf(conferenceId)	};
        AppLog.verbose("AgendaActivityProvider", "QUERY = " + query);
        Cursor cursor = db.rawQuery(query, selectionArgs);
        // A conference without a matching description row returns null before any contacts are
        // queried.
        if(cursor.getCount() == 0){
            cursor.close();
            return null;
        }
        // Only the first row is read; the left outer join means image_location (column 2) is null
        // when there is no logo or no matching image row.
        cursor.moveToFirst();
        // Columns 1 to 5 go to the constructor. The contact list comes from a separate query, run
        // before the cursor is closed, and may itself be null.
        details = new ConferenceInfo(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
                cursor.getString(5), getInstitutionContacts(context, conferenceId, db));
        cursor.close();

        return details;
    }

    /**
     * Collects the contacts of every institution attached to the conference's description. The
     * query runs through cedescription_institution and institution to contactinfo, and each row
     * becomes one ContactInfo with name, family name, email, phone and link.
     */
    private static ArrayList<ContactInfo> getInstitutionContacts(Context context, int conferenceId, SQLiteDatabase db){
        ArrayList<ContactInfo> returnList = new ArrayList<ContactInfo>();
        ContactInfo tmpContactInfo;
        String query;
        String selectionArgs[];

        //Get Institution Contact Information
        query = "select ci.name, ci.familyname, ci.email, ci.phone, ci.link from cedescription ce join cedescription_institution cei on (ce.id = cei.cedescription_id) join institution i on (i.id = cei.institution_id) join contactinfo ci on (i.contactinfo_id = ci.id) where ce.id in (select cedescription_id from conference where id = ?)";
        selectionArgs = new String[] {	String.valueOf(conferenceId)	};
        AppLog.verbose("AgendaActivityProvider", "QUERY = " + query);
        Cursor cursor = db.rawQuery(query, selectionArgs);
        // Returns null, not the pre-allocated empty list, when no institution contacts exist.
        if(cursor.getCount() == 0){
            cursor.close();
            return null;
        }else if(cursor.getCount() != 0){
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                // Column order here must match the select list: name, familyname, email, phone,
                // link.
                tmpContactInfo = new ContactInfo(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3), cursor.getString(4));
                returnList.add(tmpContactInfo);

                if(cursor.moveToNext() == false) break;
            }
        }
        AppLog.verbose("AgendaActivityProvider", "Got " + returnList.size() + " contacts");
        cursor.close();

        return returnList;
    }


    /**
     * Returns the allowed conferences of a congress whose sessions cover the given day. First it
     * lists the allowed conferences, then for each one it queries the earliest and latest session
     * day and keeps the conference if the day lies in that range. It returns null if no allowed
     * conference belongs to the congress, and an empty list if some do but none spans the day.
     */
    public static ArrayList<Conference> getConferencesAtDate(Context context, int congressId, String date, ArrayList<ConferenceEntry> allowedConferences, SQLiteDatabase db, long timeZoneOffsetValue, Boolean useTimeZone){
        ArrayList<Conference> returnList = new ArrayList<Conference>();
        String query;
        String selectionArgs[];
        //select the conferences for the provided congress Id
        Date conferenceStart, conferenceStop, dateObject;
        // The pattern matches the yyyy-MM-dd text that SQLite's date() produces, so both query
        // results and the caller's date parse the same way.
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
        // The schema check runs once, before the loop, and then applies to every conference's date
        // query.
        boolean hasTimeZone = hasStartTimeUtc(context, db, "tsession");
        
        //build a comma-separated list of the allowed conference ids
        String allowedConferencesStr = "";
        // Joins the allowed ids with ", ", so ids 3, 7 and 9 become "3, 7, 9". The separator is
        // skipped after the last element, and an empty list leaves nothing between the
        // parentheses.
        for(int a = 0; a < allowedConferences.size(); a ++){
            allowedConferencesStr += String.valueOf(allowedConferences.get(a).getId());

            if(a != allowedConferences.size() - 1){
                allowedConferencesStr += ", ";
            }
        }

        // The id list is written into the SQL text while congress_id is bound. Columns are conf.id
        // and ce.name, and the left join leaves the name null when there is no description.
        query = "select conf.id, ce.name from conference conf left outer join cedescription ce on (conf.cedescription_id = ce.id) where congress_id = ? and conf.id in ( " + allowedConferencesStr + " )";
        selectionArgs = new String[] {	String.valueOf(congressId)	};
        AppLog.verbose("AgendaActivityProvider", "QUERY 1 = " + query);
        Cursor cursor = db.rawQuery(query, selectionArgs);
        // Null signals that no allowed conference of this congress was found at all.
        if(cursor.getCount() == 0){
            cursor.close();
            return null;
        }

        if(cursor.getCount() != 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                //we found the conference in the specified congress and now we need to calculate its start and stop dates
                if(hasTimeZone && useTimeZone) {
                    // Each UTC time is shifted by the offset before the day is taken. With
                    // timeZoneOffsetValue 2, the modifier reads '2 hours', so a session that
                    // starts at 23:00 UTC counts on the following day.
                    query = "select date(min(datetime(s.start_time_utc, '" + timeZoneOffsetValue + " hours'))), date(max(datetime(s.end_time_utc, '" + timeZoneOffsetValue + " hours'))) from tsession s join agenda a on (s.id = a.session_id) where a.conference_id = ?";
                } else {
                    // Without UTC columns, or when the caller disables time zones, the stored
                    // local start and end times are used unchanged.
                    query = "select date(min(s.start_time)), date(max(s.end_time)) from tsession s join agenda a on (s.id = a.session_id) where a.conference_id = ?";
                }

                AppLog.verbose("AgendaActivityProvider", "QUERY 2 = " + query);
                // The conference id from the outer cursor is bound here, and a second cursor is
                // used so the outer iteration position is kept.
                Cursor cursor2 = db.rawQuery(query, new String[]{String.valueOf(cursor.getInt(0))});
                // An aggregate query returns one row even with no matching sessions; in that case
                // both values are null.
                if (cursor2.getCount() != 0) {
                    cursor2.moveToFirst();
                    try {
                        // If parsing fails, for example on null aggregates, the exception is
                        // caught below and only this conference is left out.
                        conferenceStart = simpleDate.parse(cursor2.getString(0));
                        conferenceStop = simpleDate.parse(cursor2.getString(1));
                        dateObject = simpleDate.parse(date);
                        // Both bounds are inclusive, so a day equal to the first or last session
                        // day matches. A day one day after the latest session day is excluded.
                        if (conferenceStart.compareTo(dateObject) <= 0 && conferenceStop.compareTo(dateObject) >= 0) {
                            returnList.add(new Conference(cursor.getInt(0), cursor.getString(1)));
                        }
                    } catch (Exception ex) {
                        // The error is printed and the loop goes on with the next conference.
                        ex.printStackTrace();
                    }
                }
                cursor2.close();
                if (cursor.moveToNext() == false) break;
            }
        }
        AppLog.verbose("AgendaActivityProvider", "Got " + returnList.size() + " conferences at " + date + " and congress: " + congressId);
        cursor.close();
        return returnList;
    }


    /**
     * Lists the distinct days, as date strings in ascending order, on which sessions of the
     * allowed conferences of a congress start. It returns null when no such session exists.
     */
    public static ArrayList<String> getCongressDays(Context context, int congressId, ArrayList<ConferenceEntry> allowedConferences, SQLiteDatabase db, long timeZoneOffsetValue, Boolean useTimeZone){
        ArrayList<String> returnList = new ArrayList<String>();
        String query;
        String selectionArgs[];
        selectionArgs = new String[] {	String.valueOf(congressId) };
        String allowedConferencesStr = "";
        // Builds the same comma-separated id list as in getConferencesAtDate, placed inside the
        // SQL text.
        for(int a = 0; a < allowedConferences.size(); a ++){
            allowedConferencesStr += String.valueOf(allowedConferences.get(a).getId());

            if(a != allowedConferences.size() - 1){
                allowedConferencesStr += ", ";
            }
        }
        // The shifted UTC variant is used only when the column exists and the caller asks for it;
        // otherwise local start times are used.
        if(hasStartTimeUtc(context, db, "tsession") && useTimeZone) {
            // The UTC start time is shifted with a '<offset> minutes' modifier before the day is
            // taken, so each session falls into exactly one day by its start time only.
            query = "select distinct date(s.start_time_utc, '" + timeZoneOffsetValue + " minutes') as date from tsession s join agenda a on (s.id = a.session_id) where conference_id in (select id from conference where congress_id = ? and id in (" + allowedConferencesStr + ")) order by date asc ";
        }else {
            query = "select distinct date(s.start_time) as date from tsession s join agenda a on (s.id = a.session_id) where conference_id in (select id from conference where congress_id = ? and id in (" + allowedConferencesStr + ")) order by date asc ";
        }
        AppLog.verbose("AgendaActivityProvider", "QUERY 1 = " + query);
        Cursor cursor = db.rawQuery(query, selectionArgs);
        // Null, not an empty list, when the congress has no matching sessions.
        if(cursor.getCount() == 0){
            cursor.close();
            return null;
        }

        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // The values are SQLite date() strings in yyyy-MM-dd form, already sorted by the
                // query.
                returnList.add(cursor.getString(0));
                if (cursor.moveToNext() == false) break;
            }
        }
        AppLog.verbose("AgendaActivityProvider", "Got " + returnList.size() + " unique days of congress " + congressId);
        cursor.close();
        return returnList;
    }

    /**
     * Loads an event with its role 2 and role 1 person names plus its own times, title and
     * abstract. Three queries run in order, and their person lists go into the Event constructor.
     * It returns null when the event row itself is missing, even if persons were found.
     */
    public static Event getEventDetailsBasic(Context context, int eventId, SQLiteDatabase db){
        String query;
        String selectionArgs[];
        Person tmpPerson = null;
        List<Person> eventSpeakers = new ArrayList<Person>();
        List<Person> eventAuthors = new ArrayList<Person>();
        Cursor cursor = null;

        //Get speakers for the event
        query = "select name, familyname from contactinfo where id in ( select contactinfo_id from person where id in (select ep.person_id from event_person ep where event_id = ? and personrole_id = 2 ))";
        // Persons are selected by event id and personrole_id 2 through nested subqueries on person
        // and contactinfo.
        selectionArgs = new String[] {	String.valueOf(eventId)	};
        AppLog.verbose("AgendaActivityProvider", "QUERY 1 = " + query);
        cursor = db.rawQuery(query, selectionArgs);
        // An empty result sets the list to null, so the Event receives null rather than an empty
        // list.
        if(cursor.getCount() == 0){
            eventSpeakers = null;
        }else{
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                // Only name and family name are read here, so these Person objects carry no
                // contact id.
                tmpPerson = new Person(cursor.getString(0), cursor.getString(1));
                eventSpeakers.add(tmpPerson);
                if(cursor.moveToNext() == false) break;
            }
        }
        cursor.close();
        if(eventSpeakers != null)
            AppLog.verbose("AgendaActivityProvider", "Got " + eventSpeakers.size() + " authors of event " + eventId);
        else AppLog.verbose("AgendaActivityProvider", "eventSpeakers == null");

        //Get authors for the event (role 1)
        query = "select name, familyname from contactinfo where id in ( select contactinfo_id from person where id in (select ep.person_id from event_person ep where event_id = ? and personrole_id = 1 ))";
        selectionArgs = new String[] {	String.valueOf(eventId)	};
        AppLog.verbose("AgendaActivityProvider", "QUERY 1 = " + query);
        cursor = db.rawQuery(query, selectionArgs);
        // Same pattern for personrole_id 1: null when empty, otherwise one Person per contact row.
        if(cursor.getCount() == 0){
            eventAuthors = null;
        }else{
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                tmpPerson = new Person(cursor.getString(0), cursor.getString(1));
                eventAuthors.add(tmpPerson);

                if(cursor.moveToNext() == false) break;
            }
        }
        cursor.close();
        if(eventAuthors != null) AppLog.verbose("AgendaActivityProvider", "Got " + eventAuthors.size() + " authors of event " + eventId);
        else AppLog.verbose("AgendaActivityProvider", "eventAuthors == null");

        //Get the event's own details
        Event returnEvent;
        // The select list grows conditionally, so column indices 4 and 5 exist only when the UTC
        // columns are appended.
        query = "select start_time, end_time, title, abstract";
        // Schema of the event table is checked, which is separate from the tsession check used by
        // the session methods.
        boolean hasTimeZone = hasStartTimeUtc(context, db, "event");
        if(hasTimeZone) {
            query += ", " + "start_time_utc" + ", " + "end_time_utc ";
        }

        query += " from event where id = ?";

        selectionArgs = new String[] {	String.valueOf(eventId)	};
        AppLog.verbose("AgendaActivityProvider", "QUERY 3 = " + query);
        cursor = db.rawQuery(query, selectionArgs);

        // A missing event row returns null, and the person lists gathered above are discarded.
        if(cursor.getCount() == 0){
            cursor.close();
            return null;
        }else{
            cursor.moveToFirst();
            // Picks the constructor that matches the select list: the UTC variant reads columns 4
            // and 5, which are absent in the other query.
            if(hasTimeZone) {
                returnEvent = new Event(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), eventSpeakers, eventAuthors, cursor.getString(4), cursor.getString(5));
            } else {
                returnEvent = new Event(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), eventSpeakers, eventAuthors);
            }
            cursor.close();
            return returnEvent;
        }
    }


    /**
     * Loads a full event. It gathers role 2 and role 1 persons, then every other role (id above 2)
     * with its persons, then document links, and finally the event row with its session id and
     * whether a video stream is linked. Each collection is null when empty, and the method returns
     * null if the event row is missing.
     */
    public static Event getEventDetailsFull(Context context, int eventId, SQLiteDatabase db) {
        String query;
        String selectionArgs[];
        PersonRole tmpPersonRole;
        RoleSpeakers tmpRoleSpeakers;
        Person tmpPerson;
        Document tmpDocument;
        List<Person> eventSpeakers = new ArrayList<Person>();
        List<Person> eventAuthors = new ArrayList<Person>();
        ArrayList<PersonRole> eventOtherPersonroles = new ArrayList<PersonRole>();
        ArrayList<RoleSpeakers> eventPersons = new ArrayList<RoleSpeakers>();
        ArrayList<Document> eventDocumentLinks = new ArrayList<Document>();
        Cursor cursor = null;

        // When event_person has sort_index, persons are returned in that order; otherwise the
        // order is whatever the nested subqueries give.
        boolean hasSortIndex = columnExists(context, db, "event_person", "sort_index");

        //Get Speakers of the event
        if (hasSortIndex) {
            // Joined form ordered by sort_index. DISTINCT removes duplicate contact rows for the
            // same person and role.
            query = "select distinct ci.id, ci.name, ci.familyname from contactinfo ci join person p on (ci.id = p.contactinfo_id) join event_person epp on (epp.person_id = p.id) where event_id = ? and personrole_id = 2 order by epp.sort_index asc";
        } else {
            // Fallback without ordering; the IN subqueries yield each contact at most once.
            query = "select id, name, familyname from contactinfo where id in ( select contactinfo_id from person where id in (select ep.person_id from event_person ep where event_id = ? and personrole_id = 2 ))";
        }
        selectionArgs = new String[] {String.valueOf(eventId)};
        AppLog.verbose("AgendaActivityProvider", "QUERY 1 = " + query);
        cursor = db.rawQuery(query, selectionArgs);
        // No rows makes the list null rather than empty, which the Event constructor then
        // receives.
        if (cursor.getCount() == 0) {
            eventSpeakers = null;
        } else {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Unlike getEventDetailsBasic, the contact id from column 0 is kept in each
                // Person.
                tmpPerson = new Person(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
                eventSpeakers.add(tmpPerson);
                if (cursor.moveToNext() == false) break;
            }
        }
        cursor.close();
        if (eventSpeakers != null) {
            AppLog.verbose("AgendaActivityProvider", "Got " + eventSpeakers.size() + " authors of event " + eventId);
        }
        else AppLog.verbose("AgendaActivityProvider", "eventSpeakers == null");

        //Get authors for the event (role 1)
        if (hasSortIndex) {
            query = "select distinct ci.id, ci.name, ci.familyname from contactinfo ci join person p on (ci.id = p.contactinfo_id) join event_person epp on (epp.person_id = p.id) where event_id = ? and personrole_id = 1 order by epp.sort_index asc";
        } else {
            query = "select id, name, familyname from contactinfo where id in ( select contactinfo_id from person where id in (select ep.person_id from event_person ep where event_id = ? and personrole_id = 1 ))";
        }
        selectionArgs = new String[] {String.valueOf(eventId)};
        AppLog.verbose("AgendaActivityProvider", "QUERY 1 = " + query);
        cursor = db.rawQuery(query, selectionArgs);
        if (cursor.getCount() == 0) {
            eventAuthors = null;
        } else {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                tmpPerson = new Person(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
                eventAuthors.add(tmpPerson);
                if (cursor.moveToNext() == false) break;
            }
        }
        cursor.close();
        if (eventAuthors != null) AppLog.verbose("AgendaActivityProvider", "Got " + eventAuthors.size() + " authors of event " + eventId);
        else AppLog.verbose("AgendaActivityProvider", "eventAuthors == null");

        //Get other person roles of the event
        query = "select distinct id, description from personrole pr where id in (select ep.personrole_id from event_person ep where event_id = ? and personrole_id > 2 )";
        selectionArgs = new String[] {	String.valueOf(eventId)	};
        AppLog.verbose("AgendaActivityProvider", "QUERY 1 = " + query);
        cursor = db.rawQuery(query, selectionArgs);
        // With no roles above id 2, both the role list and the grouped person list become null,
        // which also skips the per-role loop below.
        if (cursor.getCount() == 0) {
            eventPersons = null;
            eventOtherPersonroles = null;
        } else {
            cursor.moveToFirst();
            // Each distinct role above id 2 that has at least one event_person row for this event
            // is recorded with its id and description.
            while (!cursor.isAfterLast()) {
                tmpPersonRole = new PersonRole(cursor.getInt(0), cursor.getString(1));
                eventOtherPersonroles.add(tmpPersonRole);
                if (cursor.moveToNext() == false) break;
            }
        }
        cursor.close();
        if (eventOtherPersonroles != null) {
            AppLog.verbose("AgendaActivityProvider", "Got " + eventOtherPersonroles.size() + " other personroles of event " + eventId);
        }
        else AppLog.verbose("AgendaActivityProvider", "eventOtherPersonroles == null");

        // Runs one query per role to collect that role's persons and group them into a
        // RoleSpeakers entry.
        if (eventOtherPersonroles != null) {
            for (int a = 0; a < eventOtherPersonroles.size(); a++) {
                // Two parameters are bound in order: the event id, then the role id, matching the
                // two placeholders in the query.
                selectionArgs = new String[]{String.valueOf(eventId), String.valueOf(eventOtherPersonroles.get(a).getPersonRoleId())};
                query = "select id, name, familyname from contactinfo where id in ( select contactinfo_id from person where id in (select ep.person_id from event_person ep where event_id = ? and personrole_id = ? ))";
                AppLog.verbose("AgendaActivityProvider", "QUERY 1 = " + query);
                cursor = db.rawQuery(query, selectionArgs);
                ArrayList<Person> tmpPersonList = new ArrayList<Person>();
                // A role whose persons have no matching contact rows adds no RoleSpeakers entry,
                // so eventPersons can hold fewer entries than eventOtherPersonroles.
                if (cursor.getCount() == 0) {
                    tmpPersonList = null;
                } else {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        tmpPerson = new Person(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
                        tmpPersonList.add(tmpPerson);
                        if (cursor.moveToNext() == false) break;
                    }
                    // The entry copies the role's id and description and takes the list of persons
                    // found for it.
                    tmpRoleSpeakers = new RoleSpeakers(eventOtherPersonroles.get(a).getPersonRoleId(), eventOtherPersonroles.get(a).getDescription(), tmpPersonList);
                    eventPersons.add(tmpRoleSpeakers);
                }
                cursor.close();
                if (tmpPersonList != null) {
                    AppLog.verbose("AgendaActivityProvider", "Got " + tmpPersonList.size() + " eventPersons of event " + eventId);
                } else {
                    AppLog.verbose("AgendaActivityProvider", "eventPersons == null");
                }
            }
        }
        cursor.close();

        //Get all document links for the event
        query = "select name, link from document where event_id = ? ";
        selectionArgs = new String[] {	String.valueOf(eventId)	};
        AppLog.verbose("AgendaActivityProvider", "QUERY 1 = " + query);
        cursor = db.rawQuery(query, selectionArgs);
        // Events without documents pass null as their document list.
        if (cursor.getCount() == 0) {
            eventDocumentLinks = null;
        }else{
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                tmpDocument = new Document(cursor.getString(0), cursor.getString(1));
                eventDocumentLinks.add(tmpDocument);
                if (cursor.moveToNext() == false) break;
            }
        }
        cursor.close();
        if(eventDocumentLinks != null) AppLog.verbose("AgendaActivityProvider", "Got " + eventDocumentLinks.size() + " documents of event " + eventId);
        else AppLog.verbose("AgendaActivityProvider", "eventDocumentLinks == null");

        //Get the event's own details, its session and whether it has a stream
        Event returnEvent;
        // Column 4 is e.session_id and column 5 is the linked videostream id, if any; the optional
        // UTC columns follow at 6 and 7.
        query = "select e.start_time, e.end_time, e.title, e.abstract, e.session_id, ev.videostream_id ";
        boolean hasTimeZone = hasStartTimeUtc(context, db, "event");
        if(hasTimeZone) {
            query += ", " + "e.start_time_utc" + ", " + "e.end_time_utc ";
        }

        // The left join keeps events without a stream; if several streams are linked, only the
        // first returned row is read below.
        query += "from event e left join event_videostream ev on e.id = ev.event_id where e.id = ?";

        selectionArgs = new String[] {	String.valueOf(eventId)	};
        AppLog.verbose("AgendaActivityProvider", "QUERY 3 = " + query);
        cursor = db.rawQuery(query, selectionArgs);

        if(cursor.getCount() == 0){
            cursor.close();
            return null;
        }else{
            cursor.moveToFirst();
            // The constructor is chosen to match the select list, because columns 6 and 7 exist
            // only in the UTC variant.
            if(hasTimeZone) {
                returnEvent = new Event(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3), eventSpeakers, eventAuthors, eventPersons, eventDocumentLinks,
                        cursor.getString(6), cursor.getString(7));
            } else {
                returnEvent = new Event(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3), eventSpeakers, eventAuthors, eventPersons, eventDocumentLinks);
            }

            // The session id from column 4 is passed to setNote as text.
            returnEvent.setNote(cursor.getString(4));

            // A null videostream id means the left join found no stream; any non-null id marks the
            // event as pinned.
            if(cursor.getString(5) == null){
                AppLog.verbose("AgendaActivityProvider", "No streams available for event");
            } else {
                returnEvent.setPinned(true);
            }

            cursor.close();
            return returnEvent;
        }
    }

    /**
     * Returns the first video stream linked to an event: its video link plus a parsed link name
     * and URL from linkinfo. It returns null when no stream is linked.
     */
    public static StreamInfo getEventVideoStream(Context context, int eventId, SQLiteDatabase db){
        StreamInfo streamInfo = null;
        String query;
        String selectionArgs[];

        //Get Event Video Stream Details
        query = "select v.videolink, l.name, l.link from videostream v join event_videostream ev join linkinfo l where v.id = ev.videostream_id and l.id = v.linkinfo_id and ev.event_id = ? LIMIT 1";
        // The joins have no ON clauses; the WHERE conditions tie videostream, event_videostream
        // and linkinfo together, and LIMIT 1 caps the result at one row.
        selectionArgs = new String[] {	String.valueOf(eventId)	};
        AppLog.verbose("AgendaActivityProvider", "QUERY 1 = " + query);
        Cursor cursor = db.rawQuery(query, selectionArgs);
        if(cursor.getCount() == 0){
            cursor.close();
            return null;
        }

        // Because of LIMIT 1 the count is 0 or 1, so this loop body runs at most once.
        if(cursor.getCount() == 1){
            String tmpUrl;
            LinkName linkName;
            LinkUrl linkUrl;

            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                tmpUrl = cursor.getString(0);
                // Column 2 is the link URL and column 1 its name; both go through their parse
                // factories before the StreamInfo is built.
                linkUrl = LinkUrl.parse(cursor.getString(2));
                linkName = LinkName.parse(cursor.getString(1));

                streamInfo = new StreamInfo(tmpUrl, linkName, linkUrl);
                if(cursor.moveToNext() == false) break;
            }
        }
        cursor.close();

        return streamInfo;
    }

    /**
     * Lists the events of a session in sort_index order. Each event gets its id, times, title,
     * sort index, rating and, when the event table has them, UTC times, plus an empty person list.
     * It returns null when the session has no events.
     */
    public static ArrayList<SessionEvent> getSessionEvents(Context context, int sessionId, SQLiteDatabase db){
        SessionEvent tmpSessionEvent;
        ArrayList<SessionEvent> sessionEvents = new ArrayList<SessionEvent>();

        //Get Events Brief
        String query = "select id, start_time, end_time, title, sort_index, rating ";
        boolean hasTimeZone = hasStartTimeUtc(context, db, "event");
        // The UTC columns are appended only if present, so they become indices 6 and 7.
        if(hasTimeZone){
            query += ", " + "start_time_utc" + ", " + "end_time_utc ";
        }

        // Ordering uses sort_index ascending, so the list follows the agenda order stored for the
        // session.
        query += "from event where session_id = ? order by sort_index asc";

        String[] selectionArgs = new String[] {	String.valueOf(sessionId)	};
        AppLog.verbose("AgendaActivityProvider", "QUERY 1 = " + query);
        Cursor cursor = db.rawQuery(query, selectionArgs);

        // Null, not an empty list, when the session has no events.
        if(cursor.getCount() == 0){
            cursor.close();
            return null;
        }

        if(cursor.getCount() != 0){
            cursor.moveToFirst();

            // The branch is chosen once, outside the loop, so every row uses the constructor that
            // matches the select list.
            if(hasTimeZone){
                while(!cursor.isAfterLast()){
                    // Rating is read as a float from column 5, and each event gets its own new
                    // empty person list.
                    tmpSessionEvent = new SessionEvent(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), new ArrayList<Person>(), cursor.getInt(4), cursor.getFloat(5), cursor.getString(6), cursor.getString(7));
                    sessionEvents.add(tmpSessionEvent);
                    if(cursor.moveToNext() == false) break;
                }
            }else {
                while (!cursor.isAfterLast()) {
                    tmpSessionEvent = new SessionEvent(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), new ArrayList<Person>(), cursor.getInt(4), cursor.getFloat(5));
                    sessionEvents.add(tmpSessionEvent);
                    if (cursor.moveToNext() == false) break;
                }
            }
        }
        AppLog.verbose("AgendaActivityProvider", "Got " + sessionEvents.size() + " events of session: " + sessionId);
        cursor.close();

        return sessionEvents;
    }

    /**
     * Lists the events in which a contact holds personrole_id 1, ordered by start time. Each Event
     * carries only id, times and title, with null person lists. It returns null when there are
     * none.
     */
    public static ArrayList<Event> getAuthorEvents(Context context, int contactInfoId, SQLiteDatabase db){
        ArrayList<Event> authorEvents = new ArrayList<Event>();

        //Get Events Brief
        String query = "select distinct e.id, e.start_time, e.end_time, e.title from event e join event_person ep on (e.id = ep.event_id) join person p on (p.id = ep.person_id) where ep.personrole_id = 1 and p.contactinfo_id = ? order by e.start_time";

        String[] selectionArgs = new String[] {	String.valueOf(contactInfoId)	};
        Cursor cursor = db.rawQuery(query, selectionArgs);

        // DISTINCT keeps an event once even when the contact is linked to it through several
        // person rows.
        if(cursor.getCount() != 0){
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                // The integer id is read with getString, so the Event receives it as text.
                Event authorEvent = new Event(cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        null,
                        null,
                        null);
                authorEvents.add(authorEvent);
                if(cursor.moveToNext() == false) break;
            }
        }else {
            // No rows leaves null as the result after the cursor is closed.
            cursor.close();
            authorEvents = null;
        }

        cursor.close();
        return authorEvents;
    }

    /**
     * Lists the events in which a contact holds personrole_id 4, in start-time order, built the
     * same way as getAuthorEvents. It returns null when there are none.
     */
    public static ArrayList<Event> getSecondaryRoleEvents(Context context, int contactInfoId, SQLiteDatabase db){
        ArrayList<Event> chairmanEvents = new ArrayList<Event>();

        //Get Events Brief
        String query = "select distinct e.id, e.start_time, e.end_time, e.title from event e join event_person ep on (e.id = ep.event_id) join person p on (p.id = ep.person_id) where ep.personrole_id = 4 and p.contactinfo_id = ? order by e.start_time";

        String[] selectionArgs = new String[] {	String.valueOf(contactInfoId)	};
        Cursor cursor = db.rawQuery(query, selectionArgs);

        if(cursor.getCount() != 0){
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                Event authorEvent = new Event(cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        null,
                        null,
                        null);
                chairmanEvents.add(authorEvent);
                if(cursor.moveToNext() == false) break;
            }
        }else {
            cursor.close();
            chairmanEvents = null;
        }
        
        cursor.close();
        return chairmanEvents;
    }

    /**
     * Lists every event the contact is linked to in any role, in start-time order, with brief
     * Event objects as in the role-specific methods. It returns null when there are none.
     */
    public static ArrayList<Event> getAllContactEvents(Context context, int contactInfoId, SQLiteDatabase db){
        ArrayList<Event> contactEvents = new ArrayList<Event>();

        //Get Events Brief
        String query = "select distinct e.id, e.start_time, e.end_time, e.title from event e join event_person ep on (e.id = ep.event_id) join person p on (p.id = ep.person_id) where p.contactinfo_id = ? order by e.start_time";

        // No role filter is applied, so DISTINCT is what stops an event with the contact in two
        // roles from appearing twice.
        String[] selectionArgs = new String[] {	String.valueOf(contactInfoId)	};
        Cursor cursor = db.rawQuery(query, selectionArgs);

        if(cursor.getCount() != 0){
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                Event event = new Event(cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        null,
                        null,
                        null);
                contactEvents.add(event);
                if(cursor.moveToNext() == false) break;
            }
        }else {
            cursor.close();
            contactEvents = null;
        }

        cursor.close();
        return contactEvents;
    }


    /**
     * Lists the sessions a contact is linked to through session_person, sorted by session name.
     * Each entry holds only the session id and name, with the remaining fields null. It returns
     * null when there are none.
     */
    public static ArrayList<SessionBrief> getContactSessions(Context context, int currentContactId, SQLiteDatabase db){
        ArrayList<SessionBrief> contactSessions = new ArrayList<SessionBrief>();

        //Get Sessions Brief
        String query = "select s.id, s.name from tsession s join session_person sp on (s.id = sp.session_id) join person p on (sp.person_id = p.id) where p.contactinfo_id = ? order by s.name";

        String[] selectionArgs = new String[] {	String.valueOf(currentContactId)	};
        Cursor cursor = db.rawQuery(query, selectionArgs);

        if(cursor.getCount() != 0){
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                // Only id and name are known from this query; the seven other SessionBrief
                // arguments are passed as null.
                SessionBrief session = new SessionBrief(cursor.getInt(0), cursor.getString(1),
                        null, null, null, null, null, null, null);
                contactSessions.add(session);
                if(cursor.moveToNext() == false) break;
            }
        }else {
            cursor.close();
            contactSessions = null;
        }

        cursor.close();
        return contactSessions;
    }

    /**
     * Lists the events in which a contact holds personrole_id 2, ordered by start time, with brief
     * Event objects. It returns null when there are none.
     */
    public static ArrayList<Event> getSpeakerEvents(Context context, int contactInfoId, SQLiteDatabase db){
        ArrayList<Event> speakerEvents = new ArrayList<Event>();

        //Get Events Brief
        String query = "select distinct e.id, e.start_time, e.end_time, e.title from event e join event_person ep on (e.id = ep.event_id) join person p on (p.id = ep.person_id) where ep.personrole_id = 2 and p.contactinfo_id = ? order by e.start_time";

        String[] selectionArgs = new String[] {	String.valueOf(contactInfoId)	};
        Cursor cursor = db.rawQuery(query, selectionArgs);

        if(cursor.getCount() != 0){
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                Event speakerEvent = new Event(cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        null,
                        null,
                        null);
                speakerEvents.add(speakerEvent);
                if(cursor.moveToNext() == false) break;
            }
        }else {
            cursor.close();
            speakerEvents = null;
        }

        cursor.close();
        return speakerEvents;
    }

    /**
     * Loads one session's name, abstract, description, map image path, region coordinates, times
     * and place name, plus UTC times when the tsession table has them. It returns null when the
     * session id does not exist.
     */
    public static SessionDetails getSessionDetails(Context context, int sessionId, SQLiteDatabase db){
        SessionDetails sessionDetails;
        String query;
        String selectionArgs[];

        //Get Session Details

        query = "select s.name, s.abstract, s.description, i.image_location, r.coordinates, s.start_time, s.end_time, p.name ";
        boolean hasTimeZone = hasStartTimeUtc(context, db, "tsession");
        if(hasTimeZone){
            query += ", " + "s.start_time_utc" + ", " + "s.end_time_utc ";
        }

        // Every join is a left outer join, so a session without place, region, map or image still
        // returns a row, with nulls in columns 3, 4 and 7 as appropriate.
        query += "from tsession s left outer join place p on (s.place_id = p.id) left outer join region r on (p.region_id = r.id) left outer join map m on (r.map_id = m.id) left outer join image_data i on (m.image_data_id = i.id) where s.id = ? ";

        selectionArgs = new String[] { String.valueOf(sessionId) };
        AppLog.verbose("AgendaActivityProvider", "QUERY = " + query);
        Cursor cursor = db.rawQuery(query, selectionArgs);
        if(cursor.getCount() == 0){
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        // The ten-argument constructor is used only when columns 8 and 9 were selected.
        if(hasTimeZone){
            sessionDetails = new SessionDetails(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9));
        }else {
            sessionDetails = new SessionDetails(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7));
        }
        cursor.close();

        return sessionDetails;
    }


    /**
     * Returns the first video stream linked to a session, with video link, parsed link name and
     * URL, or null when none is linked. It mirrors getEventVideoStream but uses
     * session_videostream.
     */
    public static StreamInfo getSessionVideoStream(Context context, int sessionId, SQLiteDatabase db){
        StreamInfo streamInfo = null;
        String query;
        String selectionArgs[];

        //Get Session Video Stream Details
        query = "select v.videolink, l.name, l.link from videostream v join session_videostream sv join linkinfo l where v.id = sv.videostream_id and v.linkinfo_id = l.id and sv.session_id = ? LIMIT 1";
        selectionArgs = new String[] {	String.valueOf(sessionId)	};
        AppLog.verbose("AgendaActivityProvider", "QUERY 1 = " + query);
        Cursor cursor = db.rawQuery(query, selectionArgs);
        if(cursor.getCount() == 0){
            cursor.close();
            return null;
        }

        if(cursor.getCount() == 1){
            String tmpUrl;
            LinkName linkName;
            LinkUrl linkUrl;

            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                tmpUrl = cursor.getString(0);
                linkUrl = LinkUrl.parse(cursor.getString(2));
                linkName = LinkName.parse(cursor.getString(1));
                streamInfo = new StreamInfo(tmpUrl, linkName, linkUrl);
                if(cursor.moveToNext() == false) break;
            }
        }
        cursor.close();

        return streamInfo;
    }

    /**
     * Lists the sessions of one conference in a congress that span the given day, ordered by time,
     * name and track. It then fills each session's person and track lists with two further queries
     * per session. It returns null when no session matches the day.
     */
    public static ArrayList<SessionInfo> getConferenceSessions(Context context, int conferenceId, String date, int congressId, SQLiteDatabase db,
                                                               long timeZoneOffsetValue, Boolean useTimeZone){
        ArrayList<SessionInfo> sessionsOfConference = new ArrayList<SessionInfo>();
        String query, query2;
        String selectionArgs[];
        // This schema check decides which columns are selected; useTimeZone decides separately
        // whether the day test and ordering use shifted UTC times.
        boolean hasTimeZone = hasStartTimeUtc(context, db, "tsession");

        //Get All the Sessions for the specified day and conference
        selectionArgs = new String[] { String.valueOf(congressId) };

        String dateClauseSuffix;
        // useTimeZone is evaluated first and unboxed, so a null Boolean throws here instead of
        // falling back.
        if(useTimeZone && hasTimeZone) {
            // Begins with "')" to close the date literal opened in the main query. The session's
            // shifted start and end days must enclose the given day, and rows are ordered by
            // shifted start, shifted end, lowercase name and track id. With offset 2, each
            // modifier reads '2 hours'.
            dateClauseSuffix = "') between date(s.start_time_utc, '" + timeZoneOffsetValue + " hours') and date(s.end_time_utc, '" + timeZoneOffsetValue + " hours') order by datetime(s.start_time_utc, '" + timeZoneOffsetValue + " hours'), datetime(s.end_time_utc, '" + timeZoneOffsetValue + " hours'), lower(s.name), st.track_id";
        }else{
            // Same day test and ordering, but on the stored local start and end times without any
            // shift.
            dateClauseSuffix = "') between date(s.start_time) and date(s.end_time) order by s.start_time, s.end_time, lower(s.name), st.track_id";
        }



        // the date is placed inside a quoted SQL literal, so single quotes are escaped
        if(hasTimeZone){
            // Selects local times, place name, session name and video stream id, then raw UTC
            // times and their offset-shifted forms as columns 6 to 9. The conference id is an int
            // written into the text, and only the congress id is bound.
            query2 = "SELECT distinct s.id, s.start_time, s.end_time, p.name, s.name, sv.videostream_id, s.start_time_utc, s.end_time_utc, datetime(s.start_time_utc, '" + timeZoneOffsetValue + " hours'), datetime(s.end_time_utc, '" + timeZoneOffsetValue + " hours') "
                    + "from tsession s left outer join place p on (s.place_id = p.id) left outer join session_track st on (s.id=st.session_id) left join session_videostream sv on (s.id = sv.session_id) "
                    + "where s.id in (select a.session_id from conference c join agenda a on (c.id = a.conference_id) where c.id = " + conferenceId
                    + " and c.congress_id = ?) and strftime('%Y-%m-%d', '"
                    + String.valueOf(date).replace("'", "''") + dateClauseSuffix;
        }else{
            // Without UTC columns only indices 0 to 5 exist. The track join here serves the ORDER
            // BY, because no track column is selected and DISTINCT folds the per-track rows.
            query2 = "SELECT distinct s.id, s.start_time, s.end_time, p.name, s.name, sv.videostream_id "
                    + "from tsession s left outer join place p on (s.place_id = p.id) left outer join session_track st on (s.id=st.session_id) left join session_videostream sv on (s.id = sv.session_id) "
                    + "where s.id in (select a.session_id from conference c join agenda a on (c.id = a.conference_id) where c.id = " + conferenceId
                    + " and c.congress_id = ?) and strftime('%Y-%m-%d', '"
                    + String.valueOf(date).replace("'", "''") + dateClauseSuffix;
        }

        AppLog.verbose("AgendaActivityProvider", "QUERY 1 = " + query2);
        Cursor cursor = db.rawQuery(query2, selectionArgs);
        // Null signals that the conference has no session on that day.
        if(cursor.getCount() == 0){
            cursor.close();
            return null;
        }

        if(cursor.getCount() != 0){
            cursor.moveToFirst();

            SessionInfo tmpSessionInfo;
            String stream;

            // The constructor is chosen once to match whether columns 6 to 9 were selected.
            if(hasTimeZone){
                //create a SessionInfo including its UTC and offset times
                while (!cursor.isAfterLast()) {
                    tmpSessionInfo = new SessionInfo(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                            new ArrayList<Person>(), cursor.getString(3), new ArrayList<Track>(), cursor.getString(4),
                            cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9));
                    stream = cursor.getString(5);
                    if (stream == null) {
                        AppLog.verbose("AgendaActivityProvider", "There is no stream available for session");
                    }else {
                        // Any non-null videostream id from the left join marks the session as
                        // archived.
                        tmpSessionInfo.setArchived(true);
                    }
                    sessionsOfConference.add(tmpSessionInfo);

                    if (cursor.moveToNext() == false) break;
                }
            }else {
                //create a SessionInfo with local times only
                while (!cursor.isAfterLast()) {
                    // Local-only constructor; both variants start the session with fresh empty
                    // person and track lists, which are filled in below.
                    tmpSessionInfo = new SessionInfo(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                            new ArrayList<Person>(), cursor.getString(3), new ArrayList<Track>(), cursor.getString(4));
                    stream = cursor.getString(5);
                    if (stream == null) {
                        AppLog.verbose("AgendaActivityProvider", "There is no stream available for session");
                    }else {
                        tmpSessionInfo.setArchived(true);
                    }
                    sessionsOfConference.add(tmpSessionInfo);

                    if (cursor.moveToNext() == false) break;
                }
            }
        }
        AppLog.verbose("AgendaActivityProvider", "Got " + sessionsOfConference.size() + " sessions");
        cursor.close();

        //Get all the Persons for each Session (sessionSpeakers)
        for(SessionInfo sessionInfo : sessionsOfConference){
            // Runs after the main cursor is closed, once per session, so a day with n sessions
            // issues 2n further queries.
            query = "select ci.id, ci.name, ci.familyname from contactinfo ci join person p on (ci.id = p.contactinfo_id) join session_person sp on (sp.person_id = p.id) where sp.session_id = ? ";

            selectionArgs = new String[] { String.valueOf(sessionInfo.getId()) };
            AppLog.verbose("AgendaActivityProvider", "QUERY 2 = " + query);
            cursor = db.rawQuery(query, selectionArgs);
            if(cursor.getCount() == 0){
                cursor.close();
                sessionInfo.setAttachments(null);
            }
            if(cursor.getCount() != 0){
                cursor.moveToFirst();
                //add a Person for each speaker row
                while(!cursor.isAfterLast()){
                    // Speakers are appended to the list that getChairs returns, with each Person
                    // holding the contact id, name and family name.
                    sessionInfo.getChairs().add(new Person(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
                    if(cursor.moveToNext() == false) break;
                }
            }
            cursor.close();


            //Get all the Tracks for each Session (sessionTracks)
            query = "select t.id, t.description from track t join session_track st on (t.id = st.track_id) where st.session_id = ? ";

            selectionArgs = new String[] { String.valueOf(sessionInfo.getId()) };
            AppLog.verbose("AgendaActivityProvider", "QUERY 2 = " + query);
            cursor = db.rawQuery(query, selectionArgs);
            if(cursor.getCount() == 0){
                cursor.close();
                sessionInfo.setPages(null);
            }
            if(cursor.getCount() != 0){
                cursor.moveToFirst();
                //create a Track for each database row
                while(!cursor.isAfterLast()){
                    // Tracks are appended to the list that getTracks returns, in the order the
                    // track query yields them.
                    sessionInfo.getTracks().add(new Track(cursor.getInt(0), cursor.getString(1)));
                    if(cursor.moveToNext() == false) break;
                }
            }
            cursor.close();
        }
        cursor.close();
        return sessionsOfConference;
    }


    /**
     * Tells whether the given table has a start_time_utc column. The session and event methods use
     * this to decide whether UTC times are selected and which constructors apply.
     */
    public static boolean hasStartTimeUtc(Context context, SQLiteDatabase db, String table){
        return columnExists(context, db, table, "start_time_utc");
    }



    /**
     * Derives an offset from the first tsession row as the difference, in seconds, between its UTC
     * and local start times. It returns 0 when the column is missing, the table is empty or the
     * query fails.
     */
    public static long getTimeZoneOffset(Context context, SQLiteDatabase db){
        String query;
        double tmpTimeZoneOffsetValue;
        long timeZoneOffsetValue;

        boolean hasTimeZone = hasStartTimeUtc(context, db, "tsession");
        if(hasTimeZone) {
            try {
                // strftime('%s', ...) turns each time into Unix seconds. For example, a UTC start
                // one hour after the local start gives 3600.
                query = "SELECT strftime('%s',start_time_utc) - strftime('%s',start_time) from tsession limit 1";
                Cursor cursor = db.rawQuery(query, null);
                // An empty tsession table yields no offset, and 0 is returned.
                if (cursor.getCount() == 0) {
                    cursor.close();
                    return 0;
                }

                cursor.moveToFirst();
                tmpTimeZoneOffsetValue = cursor.getDouble(0);
                // The cast truncates any fractional part; whole-second differences pass through
                // unchanged.
                timeZoneOffsetValue = (long) tmpTimeZoneOffsetValue;
                cursor.close();
                return timeZoneOffsetValue;
            } catch (Exception ex) {

            }
        }

        // Reached when the UTC column is absent or an exception was swallowed above, so callers
        // cannot tell those cases from a true zero offset.
        return 0;
    }
}

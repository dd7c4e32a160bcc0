/*
 * Loads the data shown for one congress ID: its conferences, its contact person, its info entries,
 * and the header details that bundle them together. Each method runs one parameterised raw query,
 * walks the cursor and closes it before returning. getCongressDetails reads the congress row and
 * then calls getContact and getInfos, each of which opens its own cursor while the outer one is
 * still open. When a query finds no rows, the method returns null rather than an empty list.
 */
package app.congress;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.agenda.Conference;

import app.common.AppLog;
import app.contact.ContactInfo;

public class CongressQueries {
    /**
     * Lists a congress's conferences as (id, long name) pairs. The inner join on agenda keeps only
     * conferences with at least one agenda row, and distinct collapses the duplicates that several
     * agenda rows would produce.
     */
    public static ArrayList<Conference> getConferences(Context context,int congressID,SQLiteDatabase database){
        ArrayList<Conference> conferences = new ArrayList<>();
        String[] params = {String.valueOf(congressID)};

        String sql = "select distinct cd.longname, c.id from cedescription cd join conference c on (cd.id = c.cedescription_id) " +
                "join agenda a on (c.id = a.conference_id) where c.congress_id = ?";
        AppLog.verbose("CongressAcrivityProvider","QUERY = "+sql);
        Cursor cursor = database.rawQuery(sql,params);

        if(cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            conferences.add(new Conference(cursor.getInt(1),cursor.getString(0)));
            if(!cursor.moveToNext())
                break;
        }
        cursor.close();
        return conferences;
    }

    private static ContactInfo getContact(Context context,int congressID,SQLiteDatabase database){
        String[] params = {String.valueOf(congressID)};

        // Only the first matching row is used; the subquery picks the contact row that the
        // congress's contactinfo_id points to.
        String sql = "select name, familyname, email, phone, link from contactinfo where id in (select contactinfo_id from congress where id = ?)";
        AppLog.verbose("CongressAcrivityProvider","QUERY = "+sql);
        Cursor cursor = database.rawQuery(sql,params);
        if(cursor.getCount() == 0)
        {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        ContactInfo contactInfo = new ContactInfo(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getString(4));
        cursor.close();
        return contactInfo;

    }

    private static ArrayList<InfoEntry> getInfos(Context context,int congressID,SQLiteDatabase database){
        ArrayList<InfoEntry> infos = new ArrayList<>();
        String[] params = {String.valueOf(congressID)};

        // The information table is aliased info, so the info.* columns come from it. With the left
        // join, an info row without information yields null name, description and link. Only info
        // types whose other column equals 2 are kept.
        String sql = "select info.name, info.description, info.link, it.description from info i join infotype it on (i.infotype_id = it.id) left outer join information info on (i.information_id = info.id) join congress_info ci on (i.id = ci.info_id) where ci.congress_id = ? AND it.other = 2";
        AppLog.verbose("CongressAcrivityProvider","QUERY = "+sql);
        Cursor cursor = database.rawQuery(sql, params);

        if(cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            // Column 3, the info type description, becomes the entry's type and is passed first to
            // match the InfoEntry constructor order.
            infos.add(new InfoEntry(cursor.getString(3),cursor.getString(0),cursor.getString(1),cursor.getString(2)));
            if(!cursor.moveToNext())
                break;
        }

        cursor.close();
        return infos;
    }

    public static CongressDetails getCongressDetails(Context context, int congressID, SQLiteDatabase database){
        String[] params = {String.valueOf(congressID)};

        String sql = "select c.name, c.start_time, c.end_time, i.image_location from congress c left outer join image_data i on (c.logo_id = i.id) where c.id = ?";
        AppLog.verbose("CongressAcrivityProvider","QUERY = "+sql);
        Cursor cursor = database.rawQuery(sql,params);
        if(cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();

        CongressDetails congressDetails = new CongressDetails(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),CongressQueries.getContact(context,congressID,database),CongressQueries.getInfos(context,congressID,database));
        cursor.close();
        return congressDetails;
    }


}

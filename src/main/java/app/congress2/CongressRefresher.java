/*
 * Copies a congress's conference list from its local database into preferences as sorted entries.
 * Both public methods first record the congress as loaded, then open the database under the
 * per-congress read lock, and query conferences by local id. They close the database and release
 * the lock in a finally block, and finally store the sorted list under the congress id.
 * clearAndRefresh also refreshes the congress images while the lock is held. An exception from the
 * database steps propagates after cleanup, and in that case nothing is stored.
 */
package app.congress2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.agenda.Conference;
import app.congress.CongressQueries;
import database.AppDatabase;
import data.congress.Congress;
import app.prefs.ConferenceEntry;
import app.prefs.PreferencesStore;

public class CongressRefresher {
    private Context context;

    public CongressRefresher(Context context) {
        this.context = context;
    }

    /**
     * Maps each conference's code to the entry id and its label to the entry name. A null or empty
     * list returns without saving, so the previously stored list stays in place.
     */
    private void storeSorted(ArrayList<Conference> conferences, int congressId) {
        if (conferences != null) {
            if (conferences.size() > 0) {
                ArrayList<ConferenceEntry> entries = new ArrayList<ConferenceEntry>();
                for (int i = 0; i < conferences.size(); i++) {
                    ConferenceEntry conferenceEntry = new ConferenceEntry();
                    conferenceEntry.setId(conferences.get(i).getCode());
                    conferenceEntry.setName(conferences.get(i).getLabel());
                    entries.add(conferenceEntry);
                }
                // A null comparator sorts by natural ordering, so ConferenceEntry must implement
                // Comparable; otherwise this throws ClassCastException.
                Collections.sort(entries, null);
                PreferencesStore.saveUserConferences(context, entries, congressId);
            }
        }
    }

    public void refresh(Congress congress) {

        String congressName = congress.getName();

        // Marks the congress loaded with its JSON before reading, so the record exists even if
        // the database read fails.
        PreferencesStore.addLoadedCongress(context, congress, congress.getJson().toString());

        ReentrantReadWriteLock.ReadLock rLock = LockRegistry.getLock(congressName).readLock();

        // Read lock lets concurrent readers proceed while excluding writers of the same congress
        // database; it is released even if a step below throws.
        rLock.lock();

        AppDatabase appDB = null;
        // Assigned only inside the try; if the query throws, the exception leaves the method after
        // the finally block and storeSorted is never reached.
        ArrayList<Conference> conferences;
        try {
            appDB = AppDatabase.open(context, congressName);
            SQLiteDatabase db = appDB.getDatabase();


            conferences = CongressQueries.getConferences(context, congress.getLocalId(), db);
        } finally {
            if (appDB != null) {
                appDB.close();
            }

            rLock.unlock();
        }

        // Stored outside the lock and keyed by getId, whereas the query above used getLocalId.
        storeSorted(conferences, congress.getId());
    }

    public void clearAndRefresh(Congress congress) {

        String congressName = congress.getName();

        PreferencesStore.addLoadedCongress(context, congress, congress.getJson().toString());

        ReentrantReadWriteLock.ReadLock rLock = LockRegistry.getLock(congressName).readLock();

        rLock.lock();

        AppDatabase appDB = null;
        ArrayList<Conference> conferences;
        try {
            appDB = AppDatabase.open(context, congressName);
            SQLiteDatabase db = appDB.getDatabase();

            ImageUpdater updater = new ImageUpdater(congressName + "_images", context, db);
            // Images are refreshed under the read lock before the conference query, so a failure
            // here also prevents the conference list from being stored.
            updater.refreshImages();


            conferences = CongressQueries.getConferences(context, congress.getLocalId(), db);
        } finally {
            if (appDB != null) {
                appDB.close();
            }

            rLock.unlock();
        }

        storeSorted(conferences, congress.getId());
    }
}

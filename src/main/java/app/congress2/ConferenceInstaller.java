/*
 * Refreshes a congress database's images and stores the current congress's conferences, sorted, as
 * the user's conference list in preferences. The database work runs under the shared read lock for
 * the congress code, which DbUpdateTask takes as a write lock while it swaps the database file.
 * The lock and database handle are released in a finally block before the preferences write. Any
 * exception is logged and swallowed, and the method reports only whether the image refresh
 * finished.
 */
package app.congress2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.agenda.Conference;
import app.common.AppLog;
import app.congress.CongressQueries;
import database.AppDatabase;
import app.prefs.ConferenceEntry;
import app.prefs.PreferencesStore;

class ConferenceInstaller {
    private String congressId;
    private Context mContext;

    public ConferenceInstaller(String congressId, Context context) {
        this.congressId = congressId;
        this.mContext = context;
    }

    /**
     * Builds one ConferenceEntry per conference, with the code as id and the label as name. The
     * null comparator makes Collections.sort use ConferenceEntry's natural ordering. The list is
     * saved together with the selected conference id. A null or empty list saves nothing, so
     * earlier stored conferences are kept.
     */
    private void sortAndSave(ArrayList<Conference> allCongresses, int selectedConference) {
        if (allCongresses != null && allCongresses.size() > 0) {
            ArrayList<ConferenceEntry> shownConferenceEntries = new ArrayList<>();
            for (int i = 0; i < allCongresses.size(); i++) {
                ConferenceEntry entry = new ConferenceEntry();
                entry.setId(allCongresses.get(i).getCode());
                entry.setName(allCongresses.get(i).getLabel());
                shownConferenceEntries.add(entry);
            }
            Collections.sort(shownConferenceEntries, null);
            PreferencesStore.saveUserConferences(this.mContext, shownConferenceEntries, selectedConference);
        }
    }

    /**
     * Returns true as soon as the image refresh completes. It stays true even if reading or saving
     * the conferences fails afterwards.
     */
    boolean install() {
        boolean installed = false;
        try {
            // The key is the congress code, the same key DbUpdateTask locks for writing, so the
            // database file cannot be replaced while it is open here.
            ReentrantReadWriteLock.ReadLock readLock = LockRegistry.getLock(this.congressId).readLock();
            readLock.lock();
            AppDatabase appDatabase = null;
            int selectedConference;
            ArrayList<Conference> allCongresses;
            try {
                appDatabase = AppDatabase.getInstance(this.mContext, this.congressId);
                SQLiteDatabase congressDb = appDatabase.openDatabase();
                new ImageUpdater(this.congressId + "_images", this.mContext, congressDb).refreshImages();
                installed = true;
                int fk_congress = PreferencesStore.getCurrentCongress(this.mContext).getCongress().getLocalId();
                selectedConference = PreferencesStore.getCurrentCongress(this.mContext).getCongressId();
                allCongresses = CongressQueries.getConferences(this.mContext, fk_congress, congressDb);
            } finally {
                // The release and unlock here run even if anything above throws.
                if (appDatabase != null) {
                    appDatabase.release();
                }
                readLock.unlock();
            }
            // Runs after the unlock because it only touches preferences, not the database.
            sortAndSave(allCongresses, selectedConference);
        } catch (Exception e) {
            AppLog.debug("MakeChangesOnDBAT", e.getMessage() != null ? e.getMessage() : "Something went wrong with installImagesAndSetConferences");
        }
        return installed;
    }
}

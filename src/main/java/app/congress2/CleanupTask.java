/*
 * Removes everything stored locally for one congress, on a background thread, and then posts a
 * CongressChangedEvent on the main thread. While the congress database is open under the
 * per-congress read lock, it deletes the image directory and the preference files for message ids,
 * the Twitter account and each Twitter tag, and it unsubscribes from the congress messaging topic.
 * Only after the database is closed and the lock released does it delete the database and drop the
 * stored version, conference list and loaded-congress record. Any exception ends the cleanup at
 * that step without reporting, and the event is still posted.
 */
package app.congress2;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.common.AppLog;
import app.common.AppStateHolder;
import database.AppDatabase;
import data.congress.Congress;
import data.congress.CongressChangedEvent;
import app.prefs.PreferencesStore;
import app.twitter.TwitterProvider;

public class CleanupTask extends AsyncTask<Void, Void, Void> {

    private Congress congress;

    private Context context;

    public CleanupTask(Congress congress, Context context) {
        this.congress = congress;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {

            // Same lock key as CongressRefresher, the congress name, so this cleanup is excluded
            // from any writer holding the write lock for that congress's database.
            ReentrantReadWriteLock.ReadLock rLock = LockRegistry.getLock(congress.getName()).readLock();

            rLock.lock();

            AppDatabase appDB = null;
            try {
            appDB = AppDatabase.open(context, congress.getName());
            SQLiteDatabase db = appDB.getDatabase();

            // The image directory name is the congress name plus "_images"; for a congress named
            // "euro" that is "euro_images".
            ImageUpdater imageUpdater = new ImageUpdater(congress.getName() + "_images", context, db);
            imageUpdater.deleteImageDir();

            // remove message id preferences

            String sharedPrefsDir = context.getFilesDir().getParent() + "/shared_prefs";
            // Keyed by getId, while the Twitter preference names below use getLocalId; for id "17"
            // the file is shared_prefs/MSGID17.xml under the app data directory.
            String mid_pref_path = sharedPrefsDir + "/MSGID" + congress.getId() + ".xml";

            File mid_pref_file = new File(mid_pref_path);

            if (mid_pref_file.exists()) {
                // A failed delete is only logged at verbose level and cleanup continues.
                if(!mid_pref_file.delete()) {
                    AppLog.verbose(CleanupTask.class.getSimpleName(), mid_pref_path + " failed to remove");
                } 
            }

            TwitterProvider twitterProvider = TwitterProvider.getInstance();

            int congressId = congress.getLocalId();

            String twitterName = twitterProvider.getCongressTwitterName(context, congressId, db);

            if (twitterName != null) {
                // For local id 5 and Twitter name "conf" the preference name is "5_conf_TWM".
                String twitterPrefsName = congressId + "_" + twitterName + "_TWM";

                // Clearing and committing through SharedPreferences also empties the instance
                // Android caches in memory; deleting only the XML file below would leave that
                // cached copy holding the old values.
                SharedPreferences.Editor tPrefsEditor = context.getSharedPreferences(twitterPrefsName, Context.MODE_PRIVATE).edit();
                tPrefsEditor.clear();
                tPrefsEditor.commit();

                String twitterPrefsPath = context.getFilesDir().getParent() + "/shared_prefs/" + twitterPrefsName + ".xml";
                File tPrefsFile = new File(twitterPrefsPath);
                // The delete result is not checked; a file that stays behind has already been
                // emptied by the commit above.
                tPrefsFile.delete();
            }


            List<String> twitterTagNames = twitterProvider.getTagDescriptions(context, congressId, db);

            if (twitterTagNames != null) {
                for (String twitterTagName : twitterTagNames) {
                    if (twitterTagName != null) {
                        // Tag preferences use the "_HTWM" suffix, and null tag names are skipped
                        // rather than producing a name containing "null".
                        String twitterTagPrefsName = congressId + "_" + twitterTagName + "_HTWM";
                        SharedPreferences.Editor twitterTagPrefsEditor = context.getSharedPreferences(twitterTagPrefsName, Context.MODE_PRIVATE).edit();
                        twitterTagPrefsEditor.clear();
                        twitterTagPrefsEditor.commit();

                        String twitterTagPrefsPath = context.getFilesDir().getParent() + "/shared_prefs/" + twitterTagPrefsName + ".xml";
                        File twitterTagPrefsFile = new File(twitterTagPrefsPath);
                        twitterTagPrefsFile.delete();
                    }
                }
            }

            String topic = "C4ME" + congress.getId();

            // The returned task is not awaited, so the unsubscribe finishes or fails independently
            // of the rest of the cleanup.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);

            } finally {
                // The database is closed before the lock is released, so no open handle remains
                // when a writer gets the lock.
                if (appDB != null) {
                    appDB.close();
                }

                rLock.unlock();
            }

            // Runs after the lock is released and only if every step above completed without
            // throwing.
            AppDatabase.deleteDatabase(context, congress.getName());

            PreferencesStore.removeCurrentVersion(context, congress.getName());
            PreferencesStore.clearUserConferences(context, congress.getId());

            PreferencesStore.removeLoadedCongress(context, congress);

        } catch (Exception x) {
            // failures during cleanup are ignored
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the main thread after doInBackground returns, including when cleanup stopped
        // early because an exception was swallowed.
        AppStateHolder.getInstance().post(new CongressChangedEvent(congress.getId(), 1, 0));
    }
}

/*
 * Runs a meeting sync off the main thread, at most once per ten minutes for one congress
 * preference set. The user id, sync flag and calendar id it passes on are read from that set.
 */
package app.alarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.Date;

import app.prefs.CongressSelection;
import app.prefs.PreferencesStore;

public class SyncTask extends AsyncTask<Void, Void, Void> {

    private CongressSelection config;
    private Context context;
    private String prefsName;

    public SyncTask(CongressSelection config, String prefsName, Context context) {
        this.config = config;
        this.prefsName = prefsName;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            if ((context != null) && (prefsName != null)) {

                SharedPreferences prefs = PreferencesStore.getCongressPrefs(context, prefsName);

                Date today = new Date();
                // Milliseconds since the last saved sync. For example, a sync stored five minutes
                // ago gives 300000, which is under the 600000 limit, so nothing runs.
                long lastSync = today.getTime() - PreferencesStore.getCongressEpoch(context, prefsName);

                if (lastSync > (60 * 10 * 1000)) {
                    MeetingSync merger = new MeetingSync();
                    merger.syncAccount(context,prefsName,
                            prefs.getString("user_id", null),
                            prefs.getBoolean("sync", false),
                            prefs.getString("user_cal_id", null),
                            config);
                    // Saved only after syncAccount returns normally, so a thrown failure lets the
                    // next run retry without waiting ten minutes.
                    PreferencesStore.saveCongressEpoch(context, prefsName, new Date().getTime());
                }
            }
        } catch (Exception exc) {
        }

        return null;
    }
}

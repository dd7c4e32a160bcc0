/*
 * doInBackground posts each JSON string through send, and any string that fails is stored as
 * pending under the congress. StatsUploadTask reuses send to retry those. The result is true only
 * if every string went through.
 */
package stats;

import android.content.Context;
import android.os.AsyncTask;

import app.network.NetworkUtils;
import app.prefs.PreferencesStore;
import okhttp3.Response;
import pl.bramevex.euromit2023.R;

/**
 * Sends one download statistic (DownloadStatsEntry JSON) to the master servers. A statistic that
 * no server takes is kept in the pending downloads, one per congress, for StatsUploadTask.
 */
public class StatsSendTask extends AsyncTask<String, Void, Boolean> {

    static final String STATS_PATH = "/availableCon2/resources/stats/download";

    private final Context context;
    private final int congressId;

    public StatsSendTask(Context context, int congressId) {
        // The application context outlives the calling component, so the background work keeps no
        // activity alive.
        this.context = context.getApplicationContext();
        this.congressId = congressId;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Starts true, so an empty params array counts as sent.
        boolean sent = true;
        for (String json : params) {
            if (!send(context, json)) {
                // A failed statistic is stored under the congress id as the key.
                PreferencesStore.savePendingDownloadIfAbsent(context, String.valueOf(congressId), json);
                sent = false;
            }
        }
        return sent;
    }

    /**
     * Posts the JSON to the first master server that takes it; true when one answered 2xx.
     */
    static boolean send(Context context, String json) {
        String[] servers = context.getResources().getStringArray(R.array.master_servers);
        // Null means that no server answered at all.
        Response response = NetworkUtils.postJsonToAny(STATS_PATH, servers, null, json);
        if (response == null) {
            return false;
        }
        boolean ok = response.isSuccessful();
        // Only the status is needed, so the response is closed here to release its connection.
        response.close();
        return ok;
    }
}

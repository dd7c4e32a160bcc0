/*
 * Runs two passes on a background thread. First it retries every pending download statistic
 * through StatsSendTask.send and removes each one that succeeds. Then it posts one usage record
 * per enabled congress name. When a post fails, the epoch is left as it was, so the next record's
 * since value still covers the period that was not reported.
 */
package stats;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import app.network.NetworkUtils;
import app.prefs.PreferencesStore;
import okhttp3.Response;
import pl.bramevex.euromit2023.R;

/**
 * Uploads what the statistics keep for later: the pending download statistics, and for each
 * congress name given whose statistics are enabled, a usage record (its stats uuid and the time of
 * the previous upload), after which the congress's stats epoch moves to now.
 */
public class StatsUploadTask extends AsyncTask<String, Void, Void> {

    private static final String USAGE_PATH = "/availableCon2/resources/stats/usage";

    private final Context context;

    public StatsUploadTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(String... congressNames) {
        // A failed retry stays stored for the next run.
        for (Map.Entry<String, String> pending : PreferencesStore.getPendingDownloads(context).entrySet()) {
            if (StatsSendTask.send(context, pending.getValue())) {
                PreferencesStore.removePendingDownload(context, pending.getKey());
            }
        }
        for (String name : congressNames) {
            // Null names are skipped, so a caller may pass a name that could be missing.
            if (name == null || !PreferencesStore.isStatsEnabled(context, name)) {
                continue;
            }
            // Read once, so the record's timestamp and the epoch saved after success are the same
            // value.
            long now = System.currentTimeMillis();
            try {
                JSONObject usage = new JSONObject();
                usage.put("congress", name);
                usage.put("uuid", PreferencesStore.getOrCreateStatsUuid(context, name));
                usage.put("since", PreferencesStore.getStatsEpoch(context, name));
                usage.put("timestamp", now);
                String[] servers = context.getResources().getStringArray(R.array.master_servers);
                Response response = NetworkUtils.postJsonToAny(USAGE_PATH, servers, null, usage.toString());
                // Null means every server failed, and the epoch stays unchanged.
                if (response != null) {
                    if (response.isSuccessful()) {
                        PreferencesStore.saveStatsEpoch(context, name, now);
                    }
                    // Closed whether or not the post succeeded.
                    response.close();
                }
            } catch (JSONException e) {
                // a JSONObject of strings and numbers always builds
            }
        }
        return null;
    }
}

/*
 * Posts one planner statistic in the background. Callers build the query with buildStatsQuery and
 * run the task with the congress name and that query. doInBackground appends the query to the
 * planner path and posts it through NetworkUtils.postToAny with the master server list, sending
 * the congress name as the "congress" field.
 */
package app.stats;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Collections;

import app.network.NetworkUtils;
import pl.bramevex.euromit2023.R;

/**
 * Sends one My agenda statistic (a session or presentation added to or removed from the planner)
 * to the master servers.
 */
public class SessionStatsTask extends AsyncTask<String, Void, Void> {

    private static final String PLANNER_PATH = "/availableCon2/resources/stats/planner";

    private final Context context;

    public SessionStatsTask(Context context) {
        // Only the application context is kept, so a running task holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The query of one statistic: the congress's stats id, the item id, its type ("ses" or "eve"),
     * the action (1 added, 2 removed) and the congress's stats uuid.
     */
    public static String buildStatsQuery(int statsId, int itemId, String type, int action, String uuid) {
        // For example, buildStatsQuery(7, 42, "ses", 1, "abc") gives
        // "congressId=7&id=42&type=ses&action=1&uuid=abc". The values are joined exactly as given.
        return "congressId=" + statsId + "&id=" + itemId + "&type=" + type + "&action=" + action + "&uuid=" + uuid;
    }

    /**
     * params[0] is the congress name, params[1] the query of {@link #buildStatsQuery}.
     */
    @Override
    protected Void doInBackground(String... params) {
        String[] servers = context.getResources().getStringArray(R.array.master_servers);
        NetworkUtils.postToAny(PLANNER_PATH + "?" + params[1], servers, Collections.singletonMap("congress", params[0]));
        return null;
    }
}

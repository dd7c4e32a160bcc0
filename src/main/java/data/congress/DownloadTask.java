/*
 * Runs a congress download off the main thread and reports the outcome. doInBackground expects the
 * Congress and a Boolean update flag, then refreshes the stored data, or clears it and refreshes
 * it, through CongressRefresher, catching any failure into a DownloadResult. onPostExecute hands
 * that result to onDownloadFinished, which posts a CongressChangedEvent. On success it also sends
 * a download statistics entry, tags Crashlytics with the congress id and may open the congress and
 * a statistics notice.
 */
package data.congress;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import agenda.CongressListFragment;
import app.common.AppStateHolder;
import app.congress2.CongressRefresher;
import app.prefs.CongressSelection;
import stats.StatsSendTask;
import pl.bramevex.myconf.activities.StatsInfoDialog;
import pl.bramevex.myconf.gson.model.stats.DownloadStatsEntry;

public class DownloadTask extends AsyncTask<Object, Void, DownloadTask.DownloadResult> {

    private Context context;

    public DownloadTask(Context context) {
        this.context = context;
    }

    @Override
    protected DownloadResult doInBackground(Object... params) {
        // DownloadResult is an inner class, so it is created through this task instance. Every
        // exception, including a wrong argument type or a null flag, ends up in error, so
        // onPostExecute always receives a result.
        DownloadResult result = this.new DownloadResult();
        try {
            result.congress = (Congress) params[0];
            boolean underUpdate = (Boolean) params[1];
            if(underUpdate){
                new CongressRefresher(context).refresh((Congress)params[0]);
            } else {
                new CongressRefresher(context).clearAndRefresh((Congress)params[0]);
            }
        } catch (Exception e) {
            result.error = e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(DownloadResult result){
        onDownloadFinished(this.context, result.error, result.congress, true);
    }

    public static void onDownloadFinished(Context context, Exception error,
                                           Congress congress, boolean showStatsDialog) {
        // Success and failure post the same event type for the congress id with different values;
        // a failure does no statistics, Crashlytics or dialog work.
        if (error == null) {
            AppStateHolder.getInstance().post(new CongressChangedEvent(congress.getId(),
                    3, 100));
            CongressSelection selection = new CongressSelection();
            selection.setCongressId(congress.getId());
            selection.setCongress(congress);
            DownloadStatsEntry entry = new DownloadStatsEntry.StatsBuilder(context, selection)
                    .action("download")
                    .congress(selection.getCongressId())
                    .server("unknown")
                    .build();

            StatsSendTask statsSendTask = new StatsSendTask(context, entry.getCongress());
            statsSendTask.execute(
                    new Gson().toJson(entry));

            // Crashlytics reports then record the congress that was last downloaded successfully.
            FirebaseCrashlytics.getInstance().setCustomKey(
                    "last_downloaded_congress", selection.getCongressId());

            if (showStatsDialog) {
                showStatsDialogIfEnabled(selection, context);
            }
        } else {
            AppStateHolder.getInstance().post(new CongressChangedEvent(congress.getId(),
                    1, 0));
        }
    }

    public static void showStatsDialogIfEnabled(CongressSelection selection, Context context){
        // Opens the congress only when it is the one currently selected in CongressListFragment; a
        // null selection does nothing.
        if (CongressListFragment.selectedId != null) {
            if (selection.getCongressId() == CongressListFragment.selectedId) {
                CongressListFragment.subscribeAndOpen(selection, context);

                try {
                    Congress congress = selection.getCongress();
                    // The notice appears only when the parameter map exists and "stats" equals
                    // "on". NEW_TASK is set because the context is any Context, not necessarily an
                    // Activity. Any exception here is swallowed, so it never reaches the caller.
                    if (congress.getParameters() != null && congress.getParameters().containsKey("stats")
                            && congress.getParameters().get("stats").equals("on")) {
                        Intent intent = new Intent(context, StatsInfoDialog.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }


    /**
     * Carries the Congress and the exception, which is null on success, from the worker thread to
     * onPostExecute.
     */
    class DownloadResult {
        public Congress congress;
        public Exception error;
    }
}

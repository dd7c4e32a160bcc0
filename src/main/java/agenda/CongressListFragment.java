/*
 * Loads congress list items in pages of ten from a server path, or all at once from locally stored
 * congresses when the source is a separate channel. The results go into a list and an id-to-index
 * map that an externally set adapter reads. LoadTask fetches on a background thread, merges on the
 * UI thread, reports to the target fragment through ListCallbacks and posts a MetadataUpdateEvent
 * to other instances. Download, failure and removal states travel over the Otto bus as
 * CongressChangedEvent, which this fragment both posts and handles. startLoading sets the source
 * that reload, the event handlers and LoadTask all reuse.
 */
package agenda;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.DelB2MatchQuestionDialog;
import pl.bramevex.myconf.activities.NewAppVerQuestionDialog;

import agenda.CongressesFragment.CongressItem;
import agenda.CongressesFragment.OnCongressesListener;
import app.alarm.B2MatchStorage;
import app.common.AppInfo;
import app.common.AppLog;
import app.common.AppStateHolder;
import app.common.MainActivity;
import data.congress.Congress;
import data.congress.CongressLoader;
import data.congress.CongressChangedEvent;
import data.congress.DownloadTask;
import data.congress.CongressRefreshEvent;
import congress.MetadataUpdateEvent;
import app.congress2.CleanupTask;
import app.congress2.CongressDbUpdater;
import app.congress2.DbUpdateTask;
import app.congress2.UpdateException;
import app.network.NetworkUtils;
import app.prefs.CongressSelection;
import app.prefs.PreferencesStore;

import stats.StatsUploadTask;

/**
 * Fragmentem zawierający listę kongresów do wyboru.
 */
public class CongressListFragment extends Fragment implements DbUpdateTask.OnFinishListener, DbUpdateTask.OnProgressListener{

    private Bus eventBus = AppStateHolder.getInstance();
    /**
     * Set by startLoading; isSeparateChannel chooses offline loading versus paged server loading,
     * and getTitle supplies the server path prefix.
     */
    private congress.CongressItem source;
    /**
     * Holds the app version name from onCreate; openCongress compares it with a congress's
     * required version.
     */
    private String deviceId;

    /**
     * Descending-by-name order used for the binary-search inserts in loadOfflineCongresses.
     */
    private NameComparator comparator = new NameComparator();
    /**
     * Null until the first successful load, then extended page by page in onPostExecute; the
     * adapter reads it through getItems.
     */
    ArrayList<CongressItem> items;
    /**
     * Maps a congress key to its index in items; removeCongress renumbers it so both stay aligned.
     */
    private HashMap<Integer, Integer> positionById;
    boolean loaded = false;
    /**
     * True once a page came back with fewer than ten items or the offline load finished; reload
     * then does nothing.
     */
    boolean allLoaded = false;
    /**
     * True from onPreExecute until onPostExecute, read through isLoading.
     */
    boolean loading = false;
    /**
     * Index of the next server page to request; advanced only after a successful merge and reset
     * to zero by startLoading.
     */
    private int page = 0;

    /**
     * Static, so shared by every instance; openCongress sets it and subscribeAndOpen clears it.
     */
    public static Integer selectedId = null;

    private LoadTask loadTask;
    private RecyclerView.Adapter adapter;
    private ListCallbacks callbacks;

    /**
     * Expects a JSON object whose "tCongresses" array holds one object per congress; any missing
     * required key or unparsable date throws and aborts the whole parse.
     */
    private ArrayList<Congress> parseCongresses(String congHelper, Context context,  boolean saveItems) throws ParseException, JSONException {
        ArrayList<Congress> result = new ArrayList<Congress>();
        Congress newC = null;
        // The Z pattern letter requires a numeric zone offset such as +0100 after the seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        JSONObject jsonObject = new JSONObject(congHelper);
        JSONArray jsonArray = jsonObject.getJSONArray("tCongresses");
        for (int i=0;i<jsonArray.length();i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            // When "ver" has entries, only the first entry's "version" is kept as the congress's
            // version.
            if (item.has("ver") && item.getJSONArray("ver").length() > 0) {
                 newC = new Congress(sdf.parse(item.getString("startDate")),
                        sdf.parse(item.getString("endDate")),
                        item.getString("path"),
                        item.getInt("id"),
                        item.getInt("localId"),
                        item.getString("name"),
                        item.getString("longname"),
                        item.getString("place"),
                        item.getJSONArray("ver").getJSONObject(0).getString("version"));
            }
            else {
                 newC = new Congress(sdf.parse(item.getString("startDate")),
                        sdf.parse(item.getString("endDate")),
                        item.getString("path"),
                        item.getInt("id"),
                        item.getInt("localId"),
                        item.getString("name"),
                        item.getString("longname"),
                        item.getString("place"));
            }
            // Keeps the raw JSON on the congress so it can be stored again later.
            newC.setJson(item);
            // Each "and_p" entry becomes one parameter, keyV to valV; a repeated keyV keeps the
            // last value.
            if (item.has("and_p") && item.getJSONArray("and_p").length() > 0) {
                JSONArray parr = item.getJSONArray("and_p");
                HashMap<String, String> params = new HashMap<String, String>(parr.length());
                for (int k=0;k<parr.length();k++) {
                    JSONObject p = parr.getJSONObject(k);
                    params.put(p.getString("keyV"), p.getString("valV"));
                }
                newC.setParameters(params);
            }
            if (item.has("icon")) {
                newC.setIcon(item.getString("icon"));
            }
            if (item.has("banner")) {
                newC.setBanner(item.getString("banner"));
            }
            // Overwrites the stored JSON only for congresses already marked as loaded locally, so
            // their saved copy follows the server.
            if (saveItems && PreferencesStore.isLoadedCongress(context, newC)) {
                PreferencesStore.saveLoadedCongress(context, newC, item.toString());
            }
            result.add(newC);
        }
        return result;
    }

    /**
     * Requests dataPath + page + "/" + count, so page 2 with count 10 ends in "2/10". Returns null
     * as soon as the task is cancelled.
     */
    private LoadResult loadCongressesFromUri(LoadResult result, Context context, String dataPath, int loadPage, int loadCount, CongressListFragment.CancelCheck cancel) throws ParseException, JSONException {
        AppLog.debug("Task","readCongressesFromUri starts..\nFragment: "+source.getId()+"\ncontext()="+context);
        result.items = new ArrayList<CongressItem>();
        result.positions = new HashMap<Integer, Integer>();
        String congHelper = CongressLoader.verifyServerResponse(dataPath + loadPage +"/"+loadCount, context);
        if (cancel.isCancelled()) return null;
        ArrayList<Congress> newItems = parseCongresses(congHelper, context, true);
        if (cancel.isCancelled()) return null;
        if (newItems!=null) {
            for (Congress newC : newItems) {
                boolean isSynchronized = PreferencesStore.isLoadedCongress(context, newC);
                // Status 3 marks a congress already loaded locally and 1 one that is not;
                // updateItem and openCongress later change these values.
                CongressItem citem = new CongressItem(newC, isSynchronized? 3: 1);
                result.items.add(citem);
                // Stores the global index, page offset plus local index. For the third item of
                // page 2 that is 2 + 20 = 22, its index after appending, because each earlier page
                // must have held ten items or paging would have stopped. The multiplier matches
                // the count of 10 that LoadTask passes.
                result.positions.put(newC.getId(), result.items.size()-1+(loadPage*10));
                if (cancel.isCancelled()) return null;
            }
        }
        return result;
    }

    /**
     * Reads stored congresses, replaces them with server copies where possible, and builds a list
     * sorted by descending name.
     */
    private LoadResult loadOfflineCongresses(LoadResult result, Context context, CancelCheck cancel) {
        AppLog.debug("Task","readOfflineCongresses starts..\nFragment: "+source.getId()+"\ncontext()="+context);
        result.items = new ArrayList<>();
        result.positions = new HashMap<Integer, Integer>();
        Hashtable<Integer, Congress> congresses = PreferencesStore.loadCongresses(context);
        if (cancel.isCancelled()) return null;
        // Runs before the null check; every exception inside it is swallowed, so stored entries
        // are used when the server call fails.
        fetchMissingCongresses(congresses, context);
        if (congresses != null) {
            for (Integer ikey: congresses.keySet()) {
                CongressItem citem = new CongressItem(congresses.get(ikey), 3);
                int index = Collections.binarySearch(result.items, citem, comparator);
                // A negative binarySearch result encodes the insertion point, so -3 becomes index
                // 2, keeping the list sorted after each insert.
                if (index<0) index = -index-1;
                result.items.add(index, citem);
                if (cancel.isCancelled()) return null;
            }
            if (result.items != null) {
                for (int i=0;i<result.items.size();i++) {
                    // Indices are assigned only after all inserts, since each insert shifts later
                    // items. They are keyed by getPosition, the key that removeCongress and
                    // metadataUpdateEvent look up.
                    result.positions.put(result.items.get(i).getPosition(), i);
                }
            }
        }
        return result;
    }

    /**
     * Ignores keys not in this list. Unboxing to int makes items.remove remove by index, not by
     * object.
     */
    private void removeCongress(int id) {
        if (positionById!=null && items!= null && positionById.containsKey(id)) {
            int position = positionById.get(id);
            items.remove(position);
            positionById.remove(id);
            // Every later item moved down one place, so their map entries are rewritten; removing
            // index 2 of five turns indices 3 and 4 into 2 and 3.
            for (int i = position; i < items.size(); i++) {
                positionById.put(items.get(i).getPosition(), i);
            }
            if (adapter != null) {
                adapter.notifyItemRemoved(position);
                // onEmpty fires only when an adapter is set and the last item is gone.
                if (callbacks!= null && items.size()==0) {
                    callbacks.onEmpty();
                }
            }
        }
    }

    /**
     * Only warns when offline; the download that follows is still attempted.
     */
    private void showNoInternetSnackbar() {
        FragmentActivity activity = getActivity();
        if (activity != null && !NetworkUtils.isConnected(getActivity()) && activity instanceof OnCongressesListener) {
            Snackbar.make(((OnCongressesListener) activity).getView(), R.string.download_no_internet_conn, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the configured server URL array. This fragment is both the finish and progress
     * listener, so updates come back through onFinished and onProgress.
     */
    private void downloadServers(Congress congress) {
        showNoInternetSnackbar();
        String[] serverUrl = getContext().getResources().getStringArray(R.array.delta3_servers);
        CongressDbUpdater dbUpdater = new CongressDbUpdater(congress, serverUrl);
        try {
            dbUpdater.update(getContext().getApplicationContext(), this, this, null, true);
        } catch (RuntimeException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onFinished(boolean success, Date mtime, Congress downloaded) {
        // After a successful download, and only while the fragment still has a context and an
        // adapter, the stats dialog may be shown for the new congress.
        if (success && getContext() != null && adapter != null) {
            CongressSelection selection = new CongressSelection();
            selection.setCongressId(downloaded.getId());
            selection.setCongress(downloaded);
            DownloadTask.showStatsDialogIfEnabled(selection, getContext());
        }
        if (!success) {
            // A failed download posts status 1 so the item leaves the downloading state. This
            // reads downloaded, so it expects a non-null congress.
            eventBus.post(new CongressChangedEvent(downloaded.getId(), 1, 0));
        }
    }

    /**
     * Saves the congress as current, subscribes to its push topic and opens the agenda screen. The
     * extras carry the congress id and the dedicated flag.
     */
    public static void subscribeAndOpen(CongressSelection selection, Context context) {

        selectedId = null;
        PreferencesStore.saveCurrentCongress(context, selection);
        String topic = "C4ME" + selection.getCongress().getId();
        AppLog.info(DownloadTask.class.getSimpleName(), "Subscribing to topic: " + topic);
        // The topic name is "C4ME" followed by the congress id, so id 42 subscribes to "C4ME42".
        FirebaseMessaging.getInstance().subscribeToTopic(topic);

        Intent intent2 = new Intent(context, AgendaSherlockFragmentActivity.class);
        intent2.putExtra(MainActivity.CURRENT_CONGRESS_KEY, selection.getCongressId());
        intent2.putExtra(MainActivity.CURRENT_CONGRESS_CUSTOM_KEY, selection.isDedicated());

        // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an Activity,
        // such as the application context.
        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        context.startActivity(intent2);
        // Posted after the launch so listeners reload state for the newly saved current congress.
        AppStateHolder.getInstance().post(new CongressRefreshEvent());
    }

    /**
     * Pobiera z serwera pełne obiekty tCongress dla zapisanych kongresów i podmienia nimi wpisy w tablicy.
     */
    private void fetchMissingCongresses(Hashtable<Integer, Congress> congresses, Context context) {
        // Joins the keys with commas in Hashtable iteration order; keys 5, 7 and 9 give "5,7,9".
        // The server copies then overwrite entries under the same ids. A null map or any error
        // leaves the table as it was.
        try {
            StringBuilder ids = new StringBuilder();
            int left = congresses.keySet().size();
            for (Integer key: congresses.keySet()) {
                left--;
                if (left>0) ids.append(key).append(",");
                else ids.append(key);
            }
            String json = CongressLoader.verifyServerResponse("/availableCon2/resources/entities.tcongresses/ids/"+ids.toString(), context);
            ArrayList<Congress> congItems = parseCongresses(json, context,true);
            if (congItems != null) {
                for (Congress congress: congItems) {
                    congresses.put(congress.getId(), congress);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only status 2 carries a progress value; other statuses leave the stored progress untouched.
     */
    private void updateItem(int id, CongressChangedEvent event) {
        if (positionById!=null && items!=null && positionById.containsKey(id)) {
            int position = positionById.get(id);
            items.get(position).setStatus(event.getStatus());
            if (event.getStatus() == 2) {
                items.get(position).setProgress2(event.getProgress());
            }
            if (adapter != null) {
                adapter.notifyItemChanged(position);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment and its running LoadTask survive configuration changes, so a load in
        // progress is not lost on rotation.
        setRetainInstance(true);
        deviceId = AppInfo.getVersionName(getContext());
        eventBus.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        eventBus.unregister(this);
        // Cancelling keeps onPostExecute from running after destruction, since AsyncTask calls
        // onCancelled instead.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a late onPostExecute does not call into a detached target fragment.
        callbacks = null;
    }

    /**
     * Inicjujemy ładowanie stron.
     */
    public void startLoading(congress.CongressItem source, Context context) {
        // Cancels any running load, then resets paging and data before loading page 0. The adapter
        // is told at once so it stops showing the old list.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        this.source = source;
        loaded = false;
        allLoaded = false;
        page = 0;
        items = null;
        positionById = null;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        loadTask = new LoadTask(this.source, context);
        loadTask.execute();
    }

    /**
     * Ponawiamy ładowanie stron.
     */
    public void reload(Context context) {
        // Continues from the current page with the last source. It does not check loading, so
        // callers decide whether another task may start.
        if (!allLoaded) {
            loadTask = new LoadTask(source, context);
            loadTask.execute();
        }
    }

    public void openCongress(int congressId, Context context) {
        selectedId = congressId;
        // Unboxes the map value, so the congress must already be in this list.
        int position = positionById.get(congressId);
        CongressItem item = items.get(position);
        Congress downloaded = item.getCongress();
        // Already loaded locally: status 3 and open it directly. Exceptions from opening are
        // swallowed.
        if (PreferencesStore.isLoadedCongress(context, downloaded)) {
            try {
                item.setStatus(3);
                if (adapter != null) {
                    adapter.notifyItemChanged(position);
                }
                subscribeAndOpen(new CongressSelection(congressId, downloaded), context);
            } catch (Exception ignored) {}
        } else {
            // Marks the item as downloading at 0 progress before choosing among three paths: a
            // stored version means a DownloadTask; a congress needing a newer app shows the
            // upgrade prompt and reverts to status 1; otherwise the database update runs.
            eventBus.post(new CongressChangedEvent(congressId, 2, 0));
            if (PreferencesStore.getVersion(context, downloaded.getName()) != null) {
                new DownloadTask(getContext().getApplicationContext()).execute(downloaded, true);
            }
            else if (downloaded.getVersion() != null && AppInfo.isNewerVersion(context, deviceId, downloaded.getVersion())) {
                Intent intent = new Intent(context, NewAppVerQuestionDialog.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                eventBus.post(new CongressChangedEvent(congressId, 1, 0));
            } else {
                downloadServers(downloaded);
            }
        }
    }

    @Override
    public void onNoUpdate(Congress congress) {
        // Null is ignored; otherwise the item returns to status 1 because nothing was downloaded.
        if (congress == null) return;
        eventBus.post(new CongressChangedEvent(congress.getId(), 1, 0));
    }

    @Override
    public void onProgress(int progress, Congress congress) {
        // Negative progress values are ignored; others are forwarded as status 2 events.
        if (progress >= 0) {
            eventBus.post(new CongressChangedEvent(congress.getId(), 2, progress));
        }
    }


    @Subscribe
    public void metadataUpdateEvent(MetadataUpdateEvent event) {
        // Events posted by this same instance carry its hashCode and are skipped, so only other
        // instances' pages refresh dates here.
        if (event.getSenderId() == hashCode()) return;
        ArrayList<CongressItem> newItems = event.getItems();
        if (positionById != null && items != null && !items.isEmpty() && newItems != null && !newItems.isEmpty()) {
            for (CongressItem item: newItems) {
                // Items missing from this list have no index and are skipped.
                Integer index = positionById.get(item.getPosition());
                if (index != null) {
                    items.get(index).updateDates(item);
                    if (adapter != null) {
                        adapter.notifyItemChanged(index);
                    }
                }
            }
        }
    }

    public void processCongressActions(Congress congress, Context activityContext) {
        // Posted first, so separate-channel instances drop the item before local data is cleared.
        eventBus.post(new CongressChangedEvent(congress.getId(), 4, 0));

        int currentCongId = PreferencesStore.getCurrentCongress(activityContext).getCongressId();
        if (congress.getId() == currentCongId) {
            PreferencesStore.clearCurrentCongress(activityContext);
        }

        //frag pytanie o b2match
        if (congress.getParams()!=null && congress.getParams().containsKey("b2match") &&
                congress.getParams().get("b2match").equals("true")){
            Map<String, Long> m = PreferencesStore.getMeetingsMap(activityContext, congress.getName());
            // Stored meetings mean the user is asked through a dialog; otherwise the congress data
            // and its b2match storage are cleared at once.
            if (m!= null && m.size() > 0) {
                Intent intent = new Intent(activityContext, DelB2MatchQuestionDialog.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("cName", congress.getName());
                startActivity(intent);
            } else {
                PreferencesStore.clearCongressData(activityContext, congress.getName(), false);
                B2MatchStorage.getInstance().delete(activityContext, congress.getName());
            }
        }
        if (congress.getParams()!=null && congress.getParams().containsKey("stats") &&
                congress.getParams().get("stats").equals("on")){
            StatsUploadTask async = new StatsUploadTask(activityContext);
            async.execute(congress.getName());
        }

        // When more than one stored congress shares the name, only this congress's user data and
        // loaded marker are removed and it reverts to status 1. Otherwise CleanupTask handles the
        // rest.
        if (PreferencesStore.countCongressesByName(congress.getName(), activityContext) > 1) {
            // we have a specific conference to remove
            PreferencesStore.clearUserConferences(activityContext, congress.getId());
            PreferencesStore.removeLoadedCongress(activityContext, congress);
            eventBus.post(new CongressChangedEvent(congress.getId(), 1, 0));
        } else {
            new CleanupTask(congress, activityContext).execute();
        }
    }

    @Subscribe
    public void statusUpdateEvent(CongressChangedEvent event) {
        // Separate-channel lists reload completely when a congress reaches status 3 and drop it on
        // status 4. Server lists update the matching item in place.
        if (source.isSeparateChannel()) {
            if (event.getStatus() == 3) {
                startLoading(source, getContext());
            }
            if (event.getStatus() == 4) {
                removeCongress(event.getCongressId());
            }
        } else {
            updateItem(event.getCongressId(), event);
        }
    }

    @Override
    public void onAttach(Context context) {
        AppLog.debug("Task","onAttach starts..");
        super.onAttach(context);
        // The target fragment must implement ListCallbacks, or attaching fails with
        // IllegalStateException.
        if (!(getTargetFragment() instanceof ListCallbacks)) {
            throw new IllegalStateException("Target fragment must implement the TaskCallbacks interface.");
        }
        callbacks = (ListCallbacks) getTargetFragment();
    }

    public ArrayList<CongressItem> getItems() {
        // Returns the live list, not a copy; it is null before the first successful load.
        return items;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * The adapter should read getItems; this fragment only sends change notifications to it.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    static class NameComparator implements Comparator<CongressItem>{
        @Override
        public int compare(CongressItem a, CongressItem b) {
            // Compares b to a, so names sort in descending order, for example "B" before "A".
            return b.getCongress().getName().compareTo(a.getCongress().getName());
        }
    }

    /***
     * Ładujemy kolejny zestaw kongresów z contentu asynchronicznie.
     */
    private class LoadTask extends AsyncTask<Void, Void, LoadResult> {
        // we expect following items to be set
        congress.CongressItem source;
        Context context;

        public LoadTask(congress.CongressItem source, Context context) {
            this.source = source;
            this.context = context;
        }

        /**
         * Offline loads are always complete. A server page counts as complete when it holds fewer
         * than ten items, so a full final page costs one more request that returns an empty page.
         * Exceptions are returned in result.error rather than thrown.
         */
        protected LoadResult doInBackground(Void... notused) {
            LoadResult result = new LoadResult();
            try {
                if (source.isSeparateChannel()) {
                    result = loadOfflineCongresses(result, context, new TaskCancelCheck(this));
                    if (isCancelled()) return null;
                    result.complete = true;
                } else {
                    result = loadCongressesFromUri(result, context, source.getTitle(), page, 10, new TaskCancelCheck(this));
                    if (isCancelled()) return null;
                    if (result.items != null && result.items.size() < 10) {
                        result.complete = true;
                    }
                }

            } catch (Exception e) {
                result.error = e;
            }
            return result;
        }

        protected void onPreExecute() {
            loading = true;
        }

        protected void onPostExecute(LoadResult result) {
            loading = false;
            // On success the page is appended and the paging state advances. On error nothing
            // changes except the onError callback, so reload retries the same page.
            if (result.error==null) {
                if (items == null) {
                    items = result.items;
                }
                else {
                    items.addAll(result.items);
                }
                if (positionById == null) {
                    positionById = result.positions;
                } else {
                    positionById.putAll(result.positions);
                }
                loaded = true;
                allLoaded = result.complete;
                page += 1;
                if (callbacks != null) {
                    callbacks.onLoaded();
                }
                if (!source.isSeparateChannel()) {
                    // Only server lists broadcast their page, tagged with this instance's hashCode
                    // so metadataUpdateEvent here skips it.
                    eventBus.post(new MetadataUpdateEvent(result.items, CongressListFragment.this.hashCode()));
                }
            } else {
                if (callbacks != null) {
                    callbacks.onError(result.error);
                }
            }
        }
    }

    /**
     * Carries one load from doInBackground to onPostExecute: the items, their index map, the
     * completion flag, or the error.
     */
    public static class LoadResult {
        public ArrayList<CongressItem> items;
        public HashMap<Integer, Integer> positions;
        public boolean complete;
        public Exception error;
    }

    /**
     * Implemented by the target fragment checked in onAttach.
     */
    interface ListCallbacks {
        void onLoaded();
        void onError(Exception e);
        void onEmpty();
    }

    /**
     * Lets the loading helpers stop between steps without holding the AsyncTask type.
     */
    public interface CancelCheck {
        boolean isCancelled();
    }

    /**
     * Klasa pomocnicza pozwalająca sprawdzić stan AsynkTask z innego wątku.
     */
    public static class TaskCancelCheck implements CancelCheck {
        AsyncTask task;
        public TaskCancelCheck(AsyncTask task) {
            this.task = task;
        }

        @Override
        public boolean isCancelled() {
            // A null task counts as cancelled, so helpers stop instead of running without a task.
            return task!=null ? task.isCancelled() : true;
        }
    }
}

/*
 * Runs the agenda screen, which has two action-bar tabs (conference days and the user's own
 * agenda), each keeping its own stack of fragment tags so that the back key and tab switches can
 * detach, attach and remove fragments. On layouts with a details pane, content picked from a list
 * goes into that pane through a FragmentManager transaction rather than onto the tab stack. On
 * creation it starts background tasks that move planner rows from the congress database into
 * preferences, and it optionally starts image, rating, stats and B2Match syncs. A handler loop
 * reruns the stats upload and the automatic update check every ten minutes, and update results
 * reach the base activity's message handler as message codes. The field updateInProgress also
 * serves as the "press back again to exit" flag.
 */
package pl.bramevex.myconf.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.congress2.CongressDbUpdater;
import app.congress2.DbUpdateTask;
import app.congress2.LockRegistry;
import app.congress2.NotificationHelper;
import app.congress2.UpdateChecker;
import app.congress2.UpdateException;
import app.congress2.VersionException;

import app.common.AppLog;
import app.common.CongressFragment;
import app.common.MainActivity;

import dialogs.NicknameDialog;

import agenda.AgendaDaysPagerFragment;
import agenda.ChatFragment;
import agenda.DefaultDetailsFragment;
import agenda.MyAgendaFragment;

import app.prefs.PreferencesStore;
import app.planner.PlannerActivityProvider;
import app.alarm.SyncTask;
import ratings.RatingStore;

import data.congress.Congress;
import app.survey.CongressCheckHelper;
import app.survey.ImageLoader;
import database.AppDatabase;
import stats.StatsUploadTask;
import navigation.FragmentHost;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.euromit2023.R;

public class AgendaSherlockFragmentActivity extends MainActivity implements FragmentHost, NicknameDialog.ChatHost
{
    private final String TAG = "AgendaSherlockFragmentActivity";
    public int tabIndex = 0;

    /**
     * Keys of tabStacks; each ActionBar tab carries one of these values as its tag.
     */
    enum TabType {
        DAYS, MYAGENDA;
    }

    /**
     * Maps each tab to its stack of fragment tags in push order, where the top tag names the
     * fragment now shown; it is saved under "stacks" and rebuilt in onCreate, and it stays null if
     * a saved state has no "stacks" entry.
     */
    private HashMap<TabType, Stack<String>> tabStacks;

    private CongressFragment contentFragment;

    private TextView detailsEmptyText;

    /**
     * Runs once at creation and then reposts itself every 10 minutes (10 × 60,000 = 600,000 ms),
     * but only while isInForeground is false; once the exit paths set isInForeground to true the
     * branch is skipped, nothing is reposted and the loop ends.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {

            if (!isInForeground) {

                Context applicationContext = getApplicationContext();

                Congress congress = getCongressContext().getCongress();

                // Uploads stats only when the congress settings exist and map "stats" to exactly
                // "on"; a null map or a missing key skips the upload.
                if ( congress.getSettings() != null && congress.getSettings().containsKey("stats") && congress.getSettings().get("stats").equals("on")) {
                    new StatsUploadTask(applicationContext).execute(congress.getName());
                }


                if (Preferences.isAutoUpdateEnabled(applicationContext)) {
                    autoUpdate();
                }
                // The repost sits inside the branch, so one pass with isInForeground true stops
                // the loop for good.
                refreshHandler.postDelayed(this, DateUtils.MINUTE_IN_MILLIS * 10);
            }
        }
    };

    /**
     * Created with no Looper argument, so it binds to the thread that builds the activity (the
     * main thread), and refreshRunnable runs there.
     */
    private Handler refreshHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Context applicationContext = this.getApplicationContext();

        // The layout may or may not contain R.id.agenda_details_fragment; later code treats its
        // presence as a two-pane layout.
        setContentView(R.layout.agenda_fragment_view);

        ActionBar actionBar = this.getSupportActionBar();
        super.setupDrawer(this.getString(R.string.main_app_tabs_view_button_agenda), R.drawable.agenda_toolbar_icon_merge);
        // The congress id decides whether the image and rating refreshes below are due.
        int congressId = this.getCongressContext().getCongressId();

        //uzupełnienie planera wydarzeniami, które wcześniej nie miały wersji wewnętrznej
        new SessionSyncTask().execute();
        //uzupełnienie planera stoiskami
        new StandSyncTask().execute();

        // Images are reloaded only when the check helper reports that a refresh is due for this
        // congress.
        if (CongressCheckHelper.isRefreshDue(applicationContext,congressId))
        {
            ImageLoader.create(congressId, AgendaSherlockFragmentActivity.this).execute();
        }
        if(RatingStore.shouldRefreshStats(applicationContext, congressId)) {
            startUpdateThread();
        }
        // setup action bar for tabs
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // On recreation the bundle returns the stacks as a raw HashMap, so each saved collection
        // is copied into a new Stack under its TabType key; if "stacks" is missing, tabStacks
        // stays null and the null checks in onKeyDown, replaceFragment and onSaveInstanceState
        // take their fallback paths.
        if (savedInstanceState != null)
        {

            HashMap savedMap = (HashMap) savedInstanceState.getSerializable("stacks");

            if(savedMap!=null)
            {
                tabStacks = new HashMap<TabType, Stack<String>>();

                Set<TabType> keys = savedMap.keySet();

                for (TabType keyString : keys)
                {
                    Stack<String> stack = new Stack<String>();
                    stack.addAll((Collection<String>)savedMap.get(keyString));
                    tabStacks.put(keyString,stack);

                }
            }

        }
        else
        {
            // On a fresh start both stacks are empty, so onTabSelected builds each tab's root
            // fragment the first time the tab is shown.
            tabStacks = new HashMap<TabType, Stack<String>>();
            tabStacks.put(TabType.DAYS, new Stack<String>());
            tabStacks.put(TabType.MYAGENDA, new Stack<String>());
        }

        // The TabType value is stored on each tab and read back through tab.getTag() as the key into
        // tabStacks. Every tab needs a matching entry.
        ActionBar.Tab tabDays = actionBar.newTab().setTag(TabType.DAYS);
        ActionBar.Tab tabMyAgenda = actionBar.newTab().setTag(TabType.MYAGENDA);

        tabDays.setText(getString(R.string.agenda_tabs_view_button_days));
        tabMyAgenda.setText(getString(R.string.agenda_tabs_view_button_myagenda));
        tabDays.setTabListener(new AgendaTabListener());
        tabMyAgenda.setTabListener(new AgendaTabListener());

        // Adding the first tab to an empty action bar selects it, so this call runs onTabSelected
        // for the days tab before onCreate returns.
        actionBar.addTab(tabDays);
        actionBar.addTab(tabMyAgenda);

        // Starts the refresh loop at once; onDestroy removes the callback.
        refreshHandler.post(refreshRunnable);

        Congress congress = this.getCongressContext().getCongress();

        // When the "b2match" setting is "true", the user is sent to the account dialog unless they
        // opted out for this congress name; in that case the sync runs directly.
        if ( congress.getSettings() != null && congress.getSettings().containsKey("b2match") && congress.getSettings().get("b2match").equals("true")) {

            if(!PreferencesStore.isDontAsk(getApplicationContext(), congress.getName())) {
                Intent intent = new Intent(getApplicationContext(), B2MatchAccountDialog.class);
                intent.putExtra("cName", congress.getName());
                intent.putExtra(CURRENT_CONGRESS_KEY, this.getCongressContext().getCongressId());

                startActivity(intent);
            }else {
                SyncTask syncTask = new SyncTask(this.getCongressContext(), congress.getName(), getApplicationContext());
                syncTask.execute();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        MenuInflater mi = this.getMenuInflater();

        // Dedicated congress apps get a different menu resource from the general app.
        if(!this.getCongressContext().isDedicated())mi.inflate(R.menu.main_app_menu_switch,menu);
        else mi.inflate(R.menu.custom_app_menu_switch,menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        AppLog.debug(AgendaSherlockFragmentActivity.class.getName(), ": onDestroy");
        // Removing the callback keeps refreshRunnable from firing on a destroyed activity even
        // while isInForeground is still false.
        refreshHandler.removeCallbacks(refreshRunnable);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // Back is handled in a fixed order: close an open drawer, then let super pop any
        // FragmentManager back-stack entries ("Child" entries from replaceFragment), then pop the
        // selected tab's own stack, then run the double-press exit.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (drawerLayout != null)
            {
                boolean hasDrawerMenu = drawerMenu != null;
                // The short-circuit && checks for a menu first, so isDrawerOpen runs only when
                // drawerMenu exists. The drawer is handled only when a menu exists.
                if (hasDrawerMenu && drawerLayout.isDrawerOpen(drawerMenu))
                {
                    drawerLayout.closeDrawer(drawerMenu);
                    return true;
                }
            }
            // Tab stacks are used only when the FragmentManager back stack is empty; otherwise
            // super.onKeyDown pops that back stack first.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0)
            {

                if (tabStacks != null) {


                    ActionBar.Tab tab = this.getSupportActionBar().getSelectedTab();

                    Stack<String> stack = tabStacks.get(tab.getTag());
                    FragmentTransaction transaction;

                    // With one or no tags the tab is at its root, so back becomes a two-press
                    // exit: the first press sets updateInProgress and shows a toast, and a second
                    // press before anything clears the flag (onResume, a tab change,
                    // replaceFragment) finishes the activity.
                    if (stack.size() < 2) {

                        if (updateInProgress) {
                            // Setting isInForeground to true before finishing makes
                            // refreshRunnable stop reposting, and cancelAll clears this app's
                            // notifications.
                            isInForeground = true;
                            notificationManager.cancelAll();
                            finish();
                        } else {
                            updateInProgress = true;
                            Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
                        }
                    } else {

                        // Pops the top tag, removes its fragment, and reattaches the fragment
                        // below it (showTabFragment detached it), all in one transaction; for a
                        // stack [A, B], B is removed and A is shown again.
                        String tag = stack.pop();
                        transaction = getSupportFragmentManager().beginTransaction();
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                        if (fragment != null) {
                            transaction.remove(fragment);
                        }

                        showTopFragment(stack, transaction);
                        transaction.commit();
                    }
                    return true;
                } else
                {
                    // Without tab stacks, back at the empty back stack falls straight to the same
                    // two-press exit.
                    if(updateInProgress)
                    {
                        isInForeground = true;
                        notificationManager.cancelAll();
                        finish();
                    }
                    else
                    {
                        updateInProgress=true;
                        Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The base class handles shared items first; this method returns true whatever the item.
        super.onOptionsItemSelected(item);
        switch (item.getItemId())
        {
            case R.id.menuSettings:
                Intent intent1 = new Intent(this.getApplicationContext(), Preferences.class);
                intent1.putExtra(CURRENT_CONGRESS_KEY,this.getCongressContext().getCongressId());
                startActivity(intent1);
                break;
            // Opens the congress manager and finishes this screen, stopping the refresh loop the
            // same way the back-key exit does.
            case R.id.menuCongresses:
                startActivity(new Intent(this.getApplicationContext(), CongressManager.class));
                isInForeground = true;
                notificationManager.cancelAll();
                finish();
                break;
            case R.id.menuCongressInfo:
                Intent intent6 = new Intent(this.getApplicationContext(), CongressDescriptionListView.class);
                intent6.putExtra(CURRENT_CONGRESS_KEY,this.getCongressContext().getCongressId());
                startActivity(intent6);
                break;
            case R.id.menuCheckUpdate:
                Toast.makeText(this.getApplicationContext(), this.getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
                checkForUpdates();
                break;
            case R.id.menuLicences:

                showLicences();

                break;
            case R.id.menuAbout:

                Intent intent4 = new Intent(this.getApplicationContext(), AboutView.class);
                startActivity(intent4);
                break;
            case R.id.menuRateApp:
                // If no installed app can open the store URL, the error is only printed and the
                // screen stays put.
                try{
                    Intent intent5 = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.google_play_store_c4me_url)));
                    startActivity(intent5);
                }catch (ActivityNotFoundException e1){
                    e1.printStackTrace();
                }
                break;

            default: break;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // notificationsEnabled tracks visibility: false while paused, set back to true in
        // onResume.
        notificationsEnabled=false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {

        // The whole restore is wrapped, so any failure while restoring or reselecting the tab is
        // reported to Crashlytics instead of crashing the activity.
        try {
            super.onRestoreInstanceState(savedInstanceState);

            if (tabStacks != null) {
                // The saved tab index defaults to 0, and the tab is changed only when it differs,
                // so the current tab's listener is not run again needlessly.
                int tab = savedInstanceState.getInt("tab", 0);

                if (tab != this.getSupportActionBar().getSelectedNavigationIndex()) {
                    this.getSupportActionBar().setSelectedNavigationItem(tab);
                }
            }
        }catch (Throwable ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    protected void onResume()
    {

        super.onResume();
        notificationsEnabled = true;
        updateInProgress = false;
        // Rebuilds the options menu through onCreateOptionsMenu each time the screen resumes.
        invalidateOptionsMenu();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {

        super.onSaveInstanceState(outState);
        // Saved only when the stacks exist; the HashMap, each Stack and the enum keys are all
        // Serializable, so they fit in the bundle.
        if (tabStacks != null) {
            outState.putInt("tab", this.getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("stacks",tabStacks);
        }
    }

    /**
     * Single-pane push: detaches the current top (the FragmentManager keeps it and its state),
     * adds the new fragment to the tab content under a new tag, and commits; the stack must not be
     * empty, or peek throws EmptyStackException.
     */
    private void showTabFragment(Fragment fragment) {
        ActionBar.Tab tab = this.getSupportActionBar().getSelectedTab();

        Stack<String> stack = tabStacks.get(tab.getTag());
        FragmentTransaction transaction;

        transaction = this.getSupportFragmentManager().beginTransaction();
        String currentTopTag = stack.peek();
        Fragment currentTop = this.getSupportFragmentManager().findFragmentByTag(currentTopTag);
        if (currentTop != null) {
            transaction.detach(currentTop);
        }

        pushFragment(fragment, stack, transaction, android.R.id.tabcontent);

        transaction.commit();
    }

    /**
     * Each fragment gets a random UUID tag, so findFragmentByTag finds exactly the fragment
     * pushed; the caller owns and commits the transaction.
     */
    private void pushFragment(Fragment fragment, Stack<String> stack, FragmentTransaction transaction,
                              int viewId) {
        String tag = UUID.randomUUID().toString();
        transaction.add(viewId, fragment, tag);
        stack.push(tag);

    }

    /**
     * Each tab gets its own instance; the listener keeps no state and works through tabStacks and
     * the FragmentManager.
     */
    private class AgendaTabListener implements ActionBar.TabListener {

        /**
         * Removes every fragment above the root on the transaction passed in and leaves only the
         * bottom tag; for [A, B, C], C and B are queued for removal and [A] remains.
         */
        private void popToRoot(ActionBar.Tab tab, FragmentTransaction transaction,
                               Stack<String> stack) {
            while (stack.size() > 1) {
                String tag = stack.pop();
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment != null) {
                    transaction.remove(fragment);
                }
            }

            // Runs transactions that were already committed; it does not commit the transaction
            // passed in.
            getSupportFragmentManager().executePendingTransactions();

        }

        /**
         * Leaving a tab clears its stack completely: after popToRoot the root is popped and
         * removed too, so [A, B] becomes [] and the next selection of this tab builds a new root;
         * the stack must hold at least one tag here or pop throws.
         */
        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction arg1) {

            Stack<String> stack = tabStacks.get(tab.getTag());
            popToRoot(tab, arg1, stack);
            String tag = stack.pop();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment != null) {
                arg1.remove(fragment);
            }
        }

        /**
         * Tapping the active tab again returns it to its root fragment and reattaches that root.
         */
        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction arg1) {
            updateInProgress=false;
            Stack<String> stack = tabStacks.get(tab.getTag());
            popToRoot(tab, arg1, stack);
            showTopFragment(stack, arg1);
        }

        /**
         * Reattaches the top fragment when the stack already holds tags (for example after
         * restoring state); otherwise it creates the tab's root fragment from its TabType.
         */
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
            updateInProgress=false;
            if(contentFragment!=null)contentFragment.setInitialized(true);
            Stack<String> stack = tabStacks.get(tab.getTag());

            // A non-null details container means the two-pane layout, which changes where the root
            // fragment goes.
            FrameLayout tmp = (FrameLayout) findViewById(R.id.agenda_details_fragment);
            if(!stack.isEmpty()) {

                showTopFragment(stack, transaction);
            }else{
                Fragment fragment = null;
                TabType type = (TabType) tab.getTag();
                switch (type) {
                    case DAYS:
                        Context applicationContext = AgendaSherlockFragmentActivity.this;
                        fragment = Fragment.instantiate(applicationContext, AgendaDaysPagerFragment.class
                                .getName());
                        break;
                    case MYAGENDA:
                        fragment = Fragment.instantiate(AgendaSherlockFragmentActivity.this,
                                MyAgendaFragment.class.getName());
                        break;
                    default:
                        // Only reached if TabType gains a value with no case here.
                        throw new IllegalArgumentException("Unknown tab");
                }
                // Single pane puts the root into the tab content. Two pane puts it into the days
                // container and fills the details pane with a default fragment in a separate
                // transaction that is committed and executed at once.
                if(tmp==null){
                    pushFragment(fragment, stack, transaction, android.R.id.tabcontent);
                }else{
                    pushFragment(fragment, stack, transaction, R.id.agenda_days_fragment);
                    Fragment detailsFragment = new DefaultDetailsFragment();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.agenda_details_fragment, detailsFragment)
                            .commit();

                    getSupportFragmentManager().executePendingTransactions();
                }
            }
        }

    }

    /**
     * Host entry point for showing content. In single pane with tab stacks the fragment is pushed
     * on the current tab's stack, ignoring viewId, animation and back-stack name. Otherwise it
     * replaces the details pane (two pane) or the tab content, and the incoming viewId and
     * backStackName are overwritten.
     */
    @Override
    public void replaceFragment(int viewId, Fragment fragment, Integer popAnimationResource, String backStackName)
    {

        updateInProgress = false;
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        int fragmentId = viewId;
        FrameLayout tmp = (FrameLayout) findViewById(R.id.agenda_details_fragment);

        if (tabStacks != null && tmp==null) {

            this.showTabFragment(fragment);
        }
        else
        {
            if(tmp!=null)
            {
                // The placeholder text in the details pane is hidden once real content goes there.
                detailsEmptyText = (TextView) findViewById(R.id.detailsemptytext);
                detailsEmptyText.setVisibility(View.GONE);
                fragmentId=R.id.agenda_details_fragment;

            }
            else
            {
                fragmentId = android.R.id.tabcontent;
            }
            backStackName = null;

            // DefaultDetailsFragment and CongressFragment instances replace content without a
            // back-stack entry; any other fragment is recorded as "Child" so the back key pops it
            // through super.onKeyDown.
            if ((fragment instanceof DefaultDetailsFragment || fragment instanceof CongressFragment) == false)
            {
                backStackName = "Child";
            }
            else
            {
                backStackName = null;
            }

            ft.replace(fragmentId, fragment);
            // openChat passes 0 rather than null, so this call still runs for chat
            // fragments.
            if (popAnimationResource != null)
            {
                ft.setTransition(popAnimationResource);
            }
            if (backStackName != null)
            {
                ft.addToBackStack(backStackName);
            }
            ft.commit();
            // Runs the commit at once so the new fragment is in place when this method returns.
            this.getSupportFragmentManager().executePendingTransactions();
        }
    }
    @Override
    public void openChat(String chatUrl, int contentId, String country, int reactionRow) {
        // Opens chat with the user UUID from the chat settings and a transition of 0; in the
        // single-pane tab-stack path these extra arguments are ignored and the chat goes onto the
        // tab stack.
        replaceFragment(android.R.id.tabcontent, ChatFragment.newInstance(chatUrl, PreferencesStore.getUserUuid(PreferencesStore.getChatSettings(this.getApplicationContext())), this.getCongressContext().getCongressId(), country, reactionRow), 0, "Child");
    }
    /**
     * Reattaches the fragment named by the top tag on the given transaction; a missing fragment is
     * skipped, and an empty stack makes peek throw EmptyStackException.
     */
    private void showTopFragment(Stack<String> stack,
                                 FragmentTransaction transaction) {

        String currentTopTag = stack.peek();
        Fragment currentTop = getSupportFragmentManager().findFragmentByTag(currentTopTag);
        if (currentTop != null) {
            transaction.attach(currentTop);
        }
    }


    /**
     * Starts a version check whose result arrives in updateCallback; a RuntimeException from the
     * updater is only logged.
     */
    private void autoUpdate()
    {

        CongressDbUpdater u = createUpdater();
        try
        {
            u.checkVersion(this.getApplicationContext(), updateCallback);
        }
        catch (RuntimeException e)
        {
            AppLog.debug("doAutoUpdate", e.getMessage());
        }
    }

    /**
     * With no update available nothing happens. On Wi-Fi the database update starts with the
     * progress and finish listeners, and any RuntimeException it throws is swallowed. Off Wi-Fi
     * the base handler receives message code 10 instead.
     */
    private UpdateChecker.UpdateCallback updateCallback = new UpdateChecker.UpdateCallback()
    {

        @Override
        public void onUpdateChecked(final UpdateChecker.UpdateResult r)
        {

            if (r.isUpdateAvailable()==false)
                return;
            // jest aktualizacja

            final Context context = AgendaSherlockFragmentActivity.this.getApplicationContext();

            if (NotificationHelper.isWifiConnected(context))
            {
                CongressDbUpdater u = AgendaSherlockFragmentActivity.this.createUpdater();
                try
                {
                    u.update(AgendaSherlockFragmentActivity.this.getApplicationContext(), matchListener, dataListener, null,false);

                }
                catch (RuntimeException e)
                {

                }

            }
            else
            {
                Message ms = AgendaSherlockFragmentActivity.this.messageHandler.obtainMessage();
                ms = AgendaSherlockFragmentActivity.this.messageHandler.obtainMessage();
                ms.what = 10;

                AgendaSherlockFragmentActivity.this.messageHandler.sendMessage(ms);
            }
        }
    };

    /**
     * Forwards only negative progress codes to the base handler, as -1 → 11, -2 → 13 and -3 → 12;
     * any other value sends nothing.
     */
    private DbUpdateTask.OnProgressListener matchListener = new DbUpdateTask.OnProgressListener()
    {
        @Override
        public void onProgress(int progress, Congress con)
        {
            Message msg = AgendaSherlockFragmentActivity.this.messageHandler.obtainMessage();

            switch (progress){
                case -1:
                    msg.what = 11;
                    AgendaSherlockFragmentActivity.this.messageHandler.sendMessage(msg);
                    break;
                case -2:
                    msg.what = 13;
                    AgendaSherlockFragmentActivity.this.messageHandler.sendMessage(msg);
                    break;
                case -3:
                    msg.what = 12;
                    AgendaSherlockFragmentActivity.this.messageHandler.sendMessage(msg);
                    break;
            }
        }

    };
    /**
     * Both callbacks are empty, so a finished update or a no-update result causes no action here.
     */
    private DbUpdateTask.OnFinishListener dataListener = new DbUpdateTask.OnFinishListener()
    {
        @Override
        public void onFinished(boolean fullUpdate, Date lastUpdate, Congress con)
        {

        }

        @Override
        public void onNoUpdate(Congress con)
        {

        }
    };

    // adds stands that are not yet in the planner
    private class StandSyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Runs after SessionSyncTask, because both are started with execute(), which queues tasks
         * on the shared serial executor.
         */
        @Override
        protected Void doInBackground(Void... params) {
            int congressId = AgendaSherlockFragmentActivity.this.getCongressContext().getCongressId();
            String congressName = AgendaSherlockFragmentActivity.this.getCongressContext().getCongress().getName();
            // Holds this congress's read lock while the database is open; the stand ids are copied
            // into exhibition preferences before the planner stand rows are cleared, so a later
            // run finds nothing to copy again.
            ReentrantReadWriteLock.ReadLock lock = LockRegistry.getLock(congressName).readLock();
            lock.lock();
            AppDatabase appDatabase = AppDatabase.getInstance(AgendaSherlockFragmentActivity.this.getApplicationContext(), congressName);
            SQLiteDatabase database = appDatabase.getDatabase();
            List<Integer> standIds = PlannerActivityProvider.getPlannerStandIds(AgendaSherlockFragmentActivity.this.getApplicationContext(), database);
            if (standIds != null && standIds.size() > 0) {
                for (Integer standId : standIds) {
                    PlannerActivityProvider.saveExhibitionPref(congressId, standId, AgendaSherlockFragmentActivity.this.getApplicationContext());
                }
            }
            PlannerActivityProvider.clearPlannerStands(AgendaSherlockFragmentActivity.this.getApplicationContext(), database);
            appDatabase.close();
            lock.unlock();
            try {
                // Reads the stored preference ids back only to log each one; failures here are
                // printed and do not affect the copy above.
                Integer[] plannerStandIds = PlannerActivityProvider.getExhibitionPrefIds(congressId, AgendaSherlockFragmentActivity.this.getApplicationContext());
                if (plannerStandIds != null && plannerStandIds.length > 0) {
                    for (Integer standId : plannerStandIds) {
                        AppLog.info("AgendaSherlockFragmentActivity/Stand" + standId, "" + standId);
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return null;
        }
    }

    // adds sessions and presentations that are not yet in the planner
    private class SessionSyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Copies planner session and presentation ids from the congress database into preferences,
         * then clears both planner tables.
         */
        @Override
        protected Void doInBackground(Void... params) {
            int congressId = AgendaSherlockFragmentActivity.this.getCongressContext().getCongressId();
            String congressName = AgendaSherlockFragmentActivity.this.getCongressContext().getCongress().getName();
            // Holds the same per-congress read lock as StandSyncTask while the database is open
            // and released only after it is closed.
            ReentrantReadWriteLock.ReadLock lock = LockRegistry.getLock(congressName).readLock();
            lock.lock();
            AppDatabase appDatabase = AppDatabase.getInstance(AgendaSherlockFragmentActivity.this.getApplicationContext(), congressName);
            SQLiteDatabase database = appDatabase.getDatabase();
            // Both id lists are read before anything is cleared, so every row read is saved to
            // preferences before its table is emptied.
            List<Integer> sessionIds = PlannerActivityProvider.getPlannerSessionIds(AgendaSherlockFragmentActivity.this.getApplicationContext(), database);
            List<Integer> presentationIds = PlannerActivityProvider.getPlannerEventIds(AgendaSherlockFragmentActivity.this.getApplicationContext(), database);
            if (sessionIds != null && sessionIds.size() > 0) {
                for (Integer sessionId : sessionIds) {
                    PlannerActivityProvider.saveSessionPref(congressId, sessionId, AgendaSherlockFragmentActivity.this.getApplicationContext());
                }
            }
            if (presentationIds != null && presentationIds.size() > 0) {
                for (Integer presentationId : presentationIds) {
                    PlannerActivityProvider.saveEventPref(congressId, presentationId, AgendaSherlockFragmentActivity.this.getApplicationContext());
                }
            }
            // Clearing happens after both save loops, so a null or empty list just saves nothing
            // and its table is cleared all the same.
            PlannerActivityProvider.clearPlannerSessions(AgendaSherlockFragmentActivity.this.getApplicationContext(), database);
            PlannerActivityProvider.clearPlannerEvents(AgendaSherlockFragmentActivity.this.getApplicationContext(), database);
            appDatabase.close();
            lock.unlock();
            try {
                // After the lock is released, the stored session and presentation ids are read
                // back only to be logged; any exception is printed and the task still returns
                // null.
                Integer[] plannerSessionIds = PlannerActivityProvider.getSessionPrefIds(congressId, AgendaSherlockFragmentActivity.this.getApplicationContext());
                Integer[] plannerPresentationIds = PlannerActivityProvider.getEventPrefIds(congressId, AgendaSherlockFragmentActivity.this.getApplicationContext());
                int index = 0;
                if (plannerSessionIds != null && plannerSessionIds.length > 0) {
                    for (Integer sessionId : plannerSessionIds) {
                        AppLog.info("AgendaSherlockFragmentActivity/Session" + sessionId, "" + sessionId);
                    }
                }
                if (plannerPresentationIds != null && plannerPresentationIds.length > 0) {
                    int length = plannerPresentationIds.length;
                    for (; index < length; index++) {
                        Integer presentationId = plannerPresentationIds[index];
                        AppLog.info("AgendaSherlockFragmentActivity/Presentation" + presentationId, "" + presentationId);
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return null;
        }
    }

}

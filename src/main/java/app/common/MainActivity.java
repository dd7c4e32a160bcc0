/*
 * Provides the shared base for congress screens that show a navigation drawer: it works out the
 * current congress from preferences, intent extras and a cached congress table, and in onCreate
 * reads that congress's database under a shared read lock to decide which drawer entries exist.
 * setupDrawer turns those flags into a sorted list of NavigationDrawerEntry objects and wires the
 * drawer toggle. It must run after a layout holding drawer_layout, left_drawer and drawer_menu is
 * set and after onCreate has filled the flags. Background work (update checks, database downloads,
 * survey loading) reports through listeners that post numeric codes to messageHandler, which does
 * all toasts, croutons, progress screens and drawer changes on the activity's thread. QR scanning
 * is a chain of activity results: request 112 returns the raw scan, 113 returns a confirmed stand
 * id that is saved to planner preferences, and 114 starts a database update.
 */
package app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import agenda.AgendaDaysPagerFragment;
import agenda.ExhibitionsFragment;
import agenda.SocialFeedFragment;
import agenda.SpeakersFragment;
import agenda.SponsorsFragment;
import agenda.VenueHotelsFragment;
import agenda.VenueInfoFragment;
import agenda.VenueOtherFragment;

import storage.BcardsStorage;
import app.congress.NavigationDrawerLoader;
import app.congress2.CongressDbUpdater;
import app.congress2.DbUpdateTask;
import app.congress2.LockRegistry;
import app.congress2.NotificationHelper;
import app.congress2.UpdateChecker;
import app.congress2.UpdateException;
import app.congress2.VersionException;
import app.network.NetworkUtils;
import app.survey.CongressCheckHelper;
import app.survey.DrawerHost;
import app.survey.SurveyNotificationTask;
import database.AppDatabase;
import exhibition.ExhibitionQueries;
import data.congress.Congress;
import navigation.NavigationDrawerAdapter;
import navigation.NavigationDrawerEntry;
import navigation.NavigationDrawerItem;
import app.planner.PlannerActivityProvider;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import app.prefs.CongressSelection;
import app.prefs.PreferencesStore;
import sponsors.SponsorRepository;
import app.speaker.SpeakerQueries;
import app.streaming.StreamingProvider;
import app.twitter.TwitterProvider;
import venue.VenueRepository;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.BarcodeResultView;
import pl.bramevex.myconf.activities.BcardsFragmentActivity;
import pl.bramevex.myconf.activities.CongressDescriptionListView;
import pl.bramevex.myconf.activities.CongressManager;
import pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivity;
import pl.bramevex.myconf.activities.ExternalSurveysActivity;
import pl.bramevex.myconf.activities.FloorplansGalleryBrowserActivity;
import pl.bramevex.myconf.activities.HotelsFragmentActivity;
import pl.bramevex.myconf.activities.InboxSherlockFragmentActivity;
import pl.bramevex.myconf.activities.InfoFragmentActivity;
import pl.bramevex.myconf.activities.MyProgressDialog;
import pl.bramevex.myconf.activities.NewsSherlockFragmentActivity;
import pl.bramevex.myconf.activities.NotesFragmentActivity;
import pl.bramevex.myconf.activities.SearchSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SponsorsSherlockFragmentActivity;
import pl.bramevex.myconf.activities.StreamsSherlockFragmentActivity;
import pl.bramevex.myconf.activities.VenueSherlockFragmentActivity;
import pl.bramevex.myconf.gson.model.surveys.Survey;
import ratings.RatingStore;

/**
 * All activities that should show navigation drawer should extend
 * this activity.
 *
 */
public class MainActivity extends AppCompatActivity implements CongressProvider, DrawerHost {

    /** Congress key used for providing congress id on intent creation. */
    public static String CURRENT_CONGRESS_KEY = "CURRENT_CONGRESS_KEY";

    /** Congress key used for providing custom flag on intent creation. */
    public static String CURRENT_CONGRESS_CUSTOM_KEY = "CURRENT_CONGRESS_CUSTOM_KEY";

    /** Key for providing notification action identifier of congress update. */
    private static String UPDATE_NOTIFICATION_ACTION = "pl.bramevex.myconf.UPDATE_NOTIFICATION";

    /** Key for providing notification action identifier of surveys alert. */
    public static String SURVEYS_ALERT_ACTION = "pl.bramevex.myconf.SURVEYS_ALERT";

    /** Key for providing notification action identifier of external surveys alert. */
    public static String EXT_SURVEYS_ALERT_ACTION = "pl.bramevex.myconf.EXT_SURVEYS_ALERT";

    /** Key for providing notification action identifier of social meetings alert. */
    public static String SOCIAL_MEETINGS_ALERT_ACTION = "pl.bramevex.myconf.SOCIAL_MEETINGS_ALERT";

    /** Key for providing notification action identifier of general conference information. */
    public static String GENERAL_INFO_ACTION = "pl.bramevex.myconf.GENERAL_INFO";

    /** Result from scan QR like fingerprint stand id. */
    private static String lastScanResult = "";

    /** DrawerAdapter for selecting activities from drawer menu. */
    private NavigationDrawerAdapter drawerAdapter;

    /**
     * Support action bar captured in onCreate and handed out by getActionBarCompat.
     */
    private ActionBar ab2;

    /**
     * Holds the custom rate crouton shown for code 2, so that the close button in its view can
     * hide it again.
     */
    private Crouton rateCrouton;

    /** Flag indicating that application is initialized. */
    public boolean initialized = false;

    /** Whether to display notifications or not. */
    protected boolean notificationsEnabled;

    /** Caches congress information. */
    private Hashtable<Integer, Congress> congressCache;

    /** Message id for starting the database update. */
    private final int firstCode = 1;

    /** Message id for showing info message that we have newest db version. */
    private final int secondCode = 2;

    /** Message id for showing error message that update process have finished with exception. */
    private final int thirdCode = 3;

    /** Message id for showing error message that update process couldn't proceed. */
    private final int fourthCode = 4;

    /** Message id for showing progress dialog until update is finished. */
    private final int fifthCode = 5;

    /** Message id for showing error message that update process couldn't proceed (busy server). */
    private final int sixthCode = 6;

    /** Receiver for incoming congress notification updates. */
    private CongressUpdateReceiver congressReceiver;

    /** Manager for handling notifications. */
    protected NotificationManager notificationManager;

    /** Whether tab with streams should be shown or not. */
    private boolean hasLiveStreams;

    /** Whether tab with exhibitions should be shown or not. */
    private boolean hasExhibition;

    protected final int seventhCode = 7;

    /** Message id for showing error message that internet connection is not available. */
    private final int eighthCode = 8;

    /** Flag indicating if update is currently running. Set to true as start of the
     * async task and to false at the end of the task. */
    protected boolean updateInProgress = false;

    /** Flag indicating that activity is in foreground - probably visible to user. */
    protected boolean isInForeground = false;

    /** Whether this activity is downloading image or not. */
    protected boolean isDownloading = false;

    /** Structure for drawer that contains list of menu items. */
    protected RelativeLayout drawerMenu;

    /** Structure for drawer layout that contains drawerMenu and whole content. */
    protected DrawerLayout drawerLayout;

    /** Drawer menu list, which is showed like drawerMenu. */
    private ListView drawerList;

    /** List of entries in navigation drawer. */
    private ArrayList<NavigationDrawerEntry> menuTabs;

    /** Whether device has a camera (useful in barcode scanner). */
    protected boolean hasCamera =  true;

    /** Whether exists some external surveys in this conference. */
    private boolean hasExternalSurveys =  false;

    /** Whether hotels tab should be shown or not. */
    private boolean hasHotels = false;

    /** Whether news tab should be shown or not. */
    private boolean hasNews = true;

    /** Whether partners tab should be shown or not. */
    private boolean hasPartners = true;

    /** Whether speakers tab should be shown or not. */
    private boolean hasSpeakers = true;

    /** Whether floorplans tab should be shown or not. */
    private boolean hasFloorplans = true;

    /** Whether info tab should be shown or not. */
    private boolean hasInfo = true;

    /** Whether user has access to business cards or not. */
    protected boolean hasBusinessCards = false;

    /** Drawer toggler for handling open drawer button events. */
    private DrawerToggle drawerToggle;

    /**
     * Runnable for updating tab stats.
     */
    private Runnable updateTask = new Runnable() {
        // Runs on the worker thread created by startUpdateThread, so it must not touch views; it
        // only fetches rating stats for the congress resolved at call time.
        @Override
        public void run() {
            RatingStore.fetchStats(getApplicationContext(), getCongress());
        }
    };

    /**
     * Listener that finishes download task of new version of congress.
     */
    private DbUpdateTask.OnFinishListener downloadListener = new DbUpdateTask.OnFinishListener() {

        // Left empty because completion is reported through updateResultListener instead: its
        // state -3 becomes code 12, which flags reloads and dismisses the progress screen.
        @Override
        public void onFinished(boolean success, Date localDbVersion, Congress congress) {

        }

        @Override
        public void onNoUpdate(Congress congress) {
            // The updater found nothing newer to download, which is shown with the same
            // update_error toast as a failed start (fourthCode).
            Message message = messageHandler.obtainMessage();
            message.what = fourthCode;
            messageHandler.sendMessage(message);
        }
    };

    /**
     * Listener that listens states of async update task.
     */
    private DbUpdateTask.OnProgressListener updateResultListener = new DbUpdateTask.OnProgressListener() {
        // Translates updater states into handler codes so the UI reacts on the handler's thread:
        // -1 becomes 11 (show progress screen), -2 becomes 13 (dismiss it) and -3 becomes 12
        // (finished). Any other state is dropped and the obtained message is never sent.
        @Override
        public void onProgress(int state, Congress congress) {
            Message message = messageHandler.obtainMessage();
            switch (state) {
                case -3:
                    message.what = 12;
                    messageHandler.sendMessage(message);
                    break;
                case -2:
                    message.what = 13;
                    messageHandler.sendMessage(message);
                    break;
                case -1:
                    message.what = 11;
                    messageHandler.sendMessage(message);
                    break;
            }
        }
    };

    /**
     * Handles different types of messages.
     */
    protected Handler messageHandler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that builds the activity, so
        // every listener above can post from a background thread and have the UI work done here.
        // Codes 1 to 8 come from the named constants, while 10 to 16 are used as bare numbers.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case firstCode: // newer db version available
                    // Code 1 means the check found newer data. A fresh updater is built for the
                    // congress as it is resolved now, and a RuntimeException thrown while starting
                    // is turned into code 4 instead of crashing the handler.
                    CongressDbUpdater updater = createUpdater();
                    try {
                        updater.update(getApplicationContext(),
                                updateResultListener, downloadListener,
                                null, false);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        Message message = messageHandler.obtainMessage();
                        message.what = fourthCode;
                        messageHandler.sendMessage(message);
                    }
                    break;
                case secondCode:
                    String updated = getString(R.string.update_got_newest);
                    Toast.makeText(getApplicationContext(), updated,
                            Toast.LENGTH_SHORT).show();

                    // The rate prompt appears only while the user has neither rated nor dismissed
                    // it, and never for a dedicated congress. It lasts 3000 ms, and tapping it
                    // opens the store page.
                    if (!PreferencesStore.isRateClicked(getApplicationContext())
                            && !getCongress().isDedicated()) {
                        de.keyboardsurfer.android.widget.crouton.Configuration config =
                                new de.keyboardsurfer.android.widget.crouton.Configuration.Builder()
                                        .setDuration(3000)
                                        .build();

                        // Uses the inflated rate_crouton layout instead of plain text so that it
                        // has its own close button; the reference is stored in rateCrouton for
                        // that button.
                        Crouton tracker =
                                Crouton.make(
                                        MainActivity.this,
                                        createRateCrouton());

                        tracker.setConfiguration(config);
                        tracker.setOnClickListener(openPlayStoreListener);
                        rateCrouton = tracker;
                        rateCrouton.show();
                    }

                    break;
                case thirdCode: // update process have throw an exception
                    String error = getString(R.string.update_error);
                    Toast.makeText(getApplicationContext(), error,
                            Toast.LENGTH_SHORT).show();
                    break;
                case fourthCode: // update could not be started
                    String updateNotPossible = getString(R.string.update_error);
                    Toast.makeText(getApplicationContext(), updateNotPossible,
                            Toast.LENGTH_SHORT).show();
                    break;
                // Codes 5 and 11 share this branch: MyProgressDialog is opened with the
                // congress_updating_db text, and later codes 12 and 13 close it by broadcasting
                // dismiss_my_dialog.
                case fifthCode:
                case 11: // update is about to start
                    Intent downloadIntent = new Intent(
                            getApplicationContext(), MyProgressDialog.class);
                    String message = getString(R.string.congress_updating_db);
                    downloadIntent.putExtra("message", message);
                    startActivity(downloadIntent);
                    break;
                case sixthCode:
                    String busy_server = getString(R.string.update_busy_server);
                    Toast.makeText(getApplicationContext(), busy_server,
                            Toast.LENGTH_SHORT).show();
                    break;
                case eighthCode:
                    String internet = getString(R.string.update_no_internet_conn);
                    Toast.makeText(getApplicationContext(), internet,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 10: // show notification
                    // The update notification is posted only when the screen is not in the
                    // foreground and notifications are enabled. A fixed id of 10 is used and
                    // tapping it leads back to MainActivity with UPDATE_NOTIFICATION_ACTION.
                    if(!isInForeground && notificationsEnabled) {
                        final int id = 10;
                        NotificationHelper.buildNotification(updateNotificationMessage,
                                updateNotificationTitle,
                                updateNotificationMessage,
                                R.drawable.c4me_512,
                                MainActivity.class, id,
                                getApplicationContext(),
                                notificationManager,
                                MainActivity.UPDATE_NOTIFICATION_ACTION,
                                null,
                                null,
                                null,
                                null);
                    }
                    break;
                case 12: // update finished
                    Context context = getApplicationContext();
                    // Views have to reload the updated data
                    VenueHotelsFragment.pendingLoad = true;
                    SpeakersFragment.reloadOnResume = true;
                    VenueInfoFragment.needsReload = true;
                    VenueOtherFragment.needsReload = true;
                    SocialFeedFragment.refreshNeeded = true;
                    ExhibitionsFragment.needsReload = true;
                    AgendaDaysPagerFragment.refreshNeeded = true;
                    SponsorsFragment.refreshNeeded = true;
                    // Closes the MyProgressDialog opened for code 11 through the same
                    // dismiss_my_dialog broadcast that code 13 uses.
                    Intent intent = new Intent();
                    intent.setAction("dismiss_my_dialog");
                    sendBroadcast(intent);
                    final String downloaded =
                            getString(R.string.update_downloaded);
                    Toast.makeText(context, downloaded,
                            Toast.LENGTH_SHORT).show();

                    // Unlike code 2, this prompt is a plain info-style text crouton and is not
                    // skipped for dedicated congresses; only the rate-clicked preference gates it.
                    if (!PreferencesStore.isRateClicked(getApplicationContext())) {
                        de.keyboardsurfer.android.widget.crouton.Configuration config =
                                new de.keyboardsurfer.android.widget.crouton.Configuration.Builder()
                                        .setDuration(3000)
                                        .build();

                        Crouton.makeText(
                                MainActivity.this,
                                        getString(R.string.crouton_rate_app),
                                        Style.INFO)
                                .setConfiguration(config)
                                .setOnClickListener(openPlayStoreListener)
                                .show();
                    }

                    break;
                case 13: // hide dialogs after update
                    Intent dismissIntent = new Intent();
                    dismissIntent.setAction("dismiss_my_dialog");
                    sendBroadcast(dismissIntent);
                    break;

                case 16: { // external surveys found
                    // Code 16 is posted by onExternalSurveysLoaded. The entry is added only when
                    // the drawer already exists and the flag is still set, so a late survey result
                    // extends a drawer that is already built.
                    if(drawerAdapter != null) {
                        if(menuTabs != null) {
                            if(hasExternalSurveys) {
                                NavigationDrawerEntry entry = new NavigationDrawerEntry(
                                        getString(R.string.main_app_tabs_view_button_surveys),
                                        R.drawable.survey_toolbar_icon_merge,
                                        ExternalSurveysActivity.class, 15);
                                // containsTab uses binary search, so menuTabs must stay sorted in
                                // the entries' natural order. Sorting after each insert keeps that
                                // true, and the check stops a second code 16 from adding a
                                // duplicate surveys row.
                                if(!containsTab(entry)) {
                                    menuTabs.add(entry);
                                    Collections.sort(menuTabs);
                                    drawerAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Title of the update notification.
     */
    private String updateNotificationTitle;

    /**
     * Message of the update notification.
     */
    private String updateNotificationMessage;



    /** Cache of scanned stands and special info. */
    public class ScanResult {
        /** Id of congress where stand is displayed. */
        public int congressId;
        /** Id of the stand. */
        public int standId;
        /** Special info attached into some scanned stands. */
        public String info;
    }

    /**
     * Creates stand instance with simple barcode.
     * Multiple calls of this method will not add duplicates.
     * @param standId id of stand
     */
    private boolean addStandBarcode(final int standId) {
        // Returns false without saving when the stand id is already in the planner's exhibition
        // set for this congress. Otherwise it returns whatever saveExhibitionPref reports, so
        // repeated scans of one stand give "already added" from the second scan on.
        int congressId = getCongress().getCongressId();
        if (PlannerActivityProvider.getExhibitionPrefSet(congressId, getApplicationContext()).contains(standId))
            return false;
        return PlannerActivityProvider.saveExhibitionPref(
                congressId, standId, getApplicationContext());
    }

    /**
     * Listener that opens Google Play Store for rating app.
     */
    private View.OnClickListener openPlayStoreListener =
            new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                // The rate prompt is marked as handled before the store link is launched, so it
                // stays hidden even when no app can open the URL and ActivityNotFoundException is
                // caught below.
                PreferencesStore.setRateClicked(getApplicationContext());
                Intent intent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse(
                                        getString(
                                                R.string.google_play_store_c4me_url)));

                startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Listener receiving the result of the check for newer congress data.
     */
    private UpdateChecker.UpdateCallback updateCheckListener =
            new UpdateChecker.UpdateCallback() {

        @Override
        public void onUpdateChecked(UpdateChecker.UpdateResult result) {
            Message message = messageHandler.obtainMessage();
            // An available update goes to code 1, which starts the download. No version at all
            // goes to code 8 (offline) or 6 (no server answered). Otherwise code 2 shows the
            // "already newest" message.
            if (result.isUpdateAvailable()) {
                message.what = firstCode;
            } else if (result.getLatestVersion() == null) {
                message.what = NetworkUtils.isConnected(getApplicationContext()) ? sixthCode : eighthCode;
            } else {
                message.what = secondCode;
            }
            messageHandler.sendMessage(message);
        }

    };

    /**
     * Creates view of crouton asking user to rate the app.
     * @return crouton view
     */
    private View createRateCrouton() {
        // The layout is inflated with no parent because Crouton.make attaches it itself. The text
        // and the close icon are the only parts of it given listeners.
        View view = getLayoutInflater().inflate(R.layout.rate_crouton, null);
        ImageView closeButton = (ImageView) view.findViewById(R.id.rate_crouton_close);
        ((TextView) view.findViewById(R.id.rate_crouton_text))
                .setOnClickListener(openPlayStoreListener);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing counts the same as rating: the preference is set, so neither kind of
                // rate prompt shows again.
                PreferencesStore.setRateClicked(getApplicationContext());
                if (rateCrouton != null) {
                    Crouton.hide(rateCrouton);
                }
            }

        });
        return view;
    }

    /** Class for handling notifications about updating db of congress. */
    private class CongressUpdateReceiver extends BroadcastReceiver {
        /**
         * Class of the creating activity, which is asking notifications.
         * Surveys notifications should work only when user is in different
         * activity than for notified surveys.
         */
        private Class activityClass;

        /**
         * Receives the runtime class of the screen that registered it (getClass() in onCreate), so
         * a subclass can tell whether it is the external surveys screen.
         */
        public CongressUpdateReceiver(Class activityClass) {
            this.activityClass = activityClass;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only two actions do anything here. Any other registered action that arrives, or an
            // intent with no action, is ignored.
            String action = intent.getAction();
            if(action != null) {
                if(action.equals(UPDATE_NOTIFICATION_ACTION)) {
                    // An update broadcast starts a version check, and its result goes back through
                    // updateCheckListener to messageHandler.
                    checkForUpdates();
                } else if(action.equals(EXT_SURVEYS_ALERT_ACTION)) {
                    if(action.equals(EXT_SURVEYS_ALERT_ACTION)) {
                        // The alert opens ExternalSurveysActivity only from other screens, so the
                        // surveys screen never replaces itself. The notified list and the current
                        // congress id are passed along, and this screen is finished so that the
                        // alert replaces it rather than stacking on top.
                        if(!activityClass.equals(ExternalSurveysActivity.class)) {
                            // start alert activity
                            Intent alertIntent = new Intent(getApplicationContext(),
                                    ExternalSurveysActivity.class);
                            ArrayList<Survey> notifiedList =
                                    intent.getParcelableArrayListExtra("notifiedList");
                            alertIntent.putParcelableArrayListExtra("notifiedList",
                                    notifiedList);
                            // Current congress
                            alertIntent.putExtra(CURRENT_CONGRESS_KEY, getCongress().getCongressId());

                            alertIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(alertIntent);
                            finish();
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the selection on each call: preferences give defaults of -1 and false, and intent
     * extras override them. For example, a stored id of 42 with an intent extra of 7 resolves to
     * 7. The congress table is loaded once per activity instance and then reused. The returned id
     * comes from the cached Congress itself, not from the lookup key.
     */
    @Override
    public CongressSelection getCongress() {
        // Get current congress from preferences
        Context context = getApplicationContext();
        SharedPreferences prefs =
                context.getSharedPreferences("current_congress",
                        Context.MODE_PRIVATE);

        int congressId = -1;
        boolean custom = false;
        if(prefs != null) {
            congressId = prefs.getInt("congressId", congressId);
            custom = prefs.getBoolean("dedicated", custom);
        }

        // Loading congresses
        if(congressCache == null) {
            congressCache =
                    PreferencesStore.loadCongresses(getApplicationContext());
        }

        // Checking if any congress is given in intent
        congressId = getIntent().getIntExtra(CURRENT_CONGRESS_KEY, congressId);
        custom = getIntent().getBooleanExtra(CURRENT_CONGRESS_CUSTOM_KEY, custom);

        // Constructing currentCongress
        Congress selectedCongress = congressCache.get(congressId);

        CongressSelection currentCongress = new CongressSelection();
        currentCongress.setCongressId(selectedCongress.getId());
        currentCongress.setCongress(selectedCongress);
        currentCongress.setDedicated(custom);

        // Returning result
        return currentCongress;
    }

    /** Same as {@link #getCongress()}. */
    public CongressSelection getCongressSelection() {
        return getCongress();
    }

    /** Same as {@link #getCongress()}. */
    public CongressSelection getCongressContext() {
        return getCongress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 112 is the code passed to the scanner in onOptionsItemSelected. The raw text is
        // kept in a static field so that onPrepareDialog can parse it again for dialog 111.
        if (requestCode == 112) { // QR_CODE_REQUEST
            if (resultCode == RESULT_OK) {
                // Handle successful scan
                lastScanResult = data.getStringExtra("SCAN_RESULT");
                String format = data.getStringExtra("SCAN_RESULT_FORMAT");

                ScanResult parsedResult = parseScanResult(lastScanResult);

                if (parsedResult != null) {
                    // A parsable scan is confirmed in BarcodeResultView with request 113, whose
                    // result is handled below. An unsupported code only shows a toast.
                    Intent intent =
                            new Intent(getApplicationContext(),
                                    BarcodeResultView.class);
                    intent.putExtra("stand_id", parsedResult.standId);
                    intent.putExtra(CURRENT_CONGRESS_KEY,
                            getCongress().getCongressId());
                    startActivityForResult(intent, 113);
                } else {
                    Toast.makeText(this, getString(R.string.qr_unsupported),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == RESULT_CANCELED) {
                // Handle cancel
                AppLog.warn(AgendaSherlockFragmentActivity.class.getSimpleName(),
                            "Handle cancel");
            }
        }
        if(requestCode == 113) {
            if(resultCode == RESULT_OK) {
                // -1 is the default used when the result carries no stand id, and nothing is saved
                // in that case. Otherwise the toast tells whether the stand was new or already in
                // the planner.
                int standId = data.getIntExtra("stand_id", -1);
                if(standId != -1) {
                    boolean isAdded = addStandBarcode(standId);
                    if(isAdded) {
                        Toast.makeText(this, getString(R.string.barcode_added),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, getString(R.string.barcode_already_added),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        if(requestCode == 114) {
            if (resultCode == RESULT_OK) {
                // An OK result for request 114 starts the same download as handler code 1, and a
                // failure to start is likewise reported as code 4.
                CongressDbUpdater updater = createUpdater();
                try {
                    updater.update(getApplicationContext(),
                            updateResultListener,
                            downloadListener, null,
                            false);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    Message message = messageHandler.obtainMessage();
                    message.what = fourthCode;
                    messageHandler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Creates parsed result from string with universal format.
     *
     * @param str string with unparsed info
     * @return result of parsed string or null if string has incorrect format
     */
    private ScanResult parseScanResult(String str) {
        ScanResult result = new ScanResult();

        // DOTALL lets the wildcards span line breaks, so tags can sit anywhere in a multi-line
        // scan. Because the leading wildcard is greedy, the last congressId tag wins when there
        // are several. For example, the text congressId 12 followed by standId 34 parses to 12 and
        // 34, with info left null.
        Pattern p = Pattern.compile(".*<congressId>([0-9]+)</congressId>.*",
                Pattern.DOTALL);
        Matcher m = p.matcher(str);

        if (m.matches()) {
            // Only plain digit runs are matched, so a minus sign causes no match. A run longer
            // than int range makes parseInt throw NumberFormatException to the caller.
            result.congressId = Integer.parseInt(
                    str.substring(m.start(1), m.end(1)));

            p = Pattern.compile(".*<standId>([0-9]+)</standId>.*",
                    Pattern.DOTALL);
            m = p.matcher(str);

            if (m.matches()) {
                result.standId = Integer.parseInt(str.substring(
                        m.start(1), m.end(1)));

                // Info is optional and must hold at least one character; without it the result
                // still stands, with info null.
                p = Pattern.compile(".*<info>(.+)</info>.*", Pattern.DOTALL);
                m = p.matcher(str);
                if (m.matches()) {
                    result.info = str.substring(m.start(1), m.end(1));
                }
            } else {
                return null; // No stand ID
            }
        } else {
            return null; // No congress ID
        }

        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // drawerToggle stays null until setupDrawer succeeds, so any failure here, including that
        // one, is swallowed.
        try {
            drawerToggle.onConfigurationChanged(newConfig);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();

        // setStatusBarColor only takes effect when the window draws its own system bar
        // backgrounds, which this flag turns on.
        window.addFlags(
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        );
        // finally change the color
        window.setStatusBarColor(
                getResources().getColor(R.color.actionbar_primaryDark));

        ab2 = getSupportActionBar();
        Context context = getApplicationContext();

        PackageManager packageManager = context.getPackageManager();

        // Setting listener for updates
        congressReceiver = new CongressUpdateReceiver(getClass());

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, congressReceiver,
                new IntentFilter(UPDATE_NOTIFICATION_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);

        ContextCompat.registerReceiver(this, congressReceiver,
                new IntentFilter(SURVEYS_ALERT_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);

        ContextCompat.registerReceiver(this, congressReceiver,
                new IntentFilter(EXT_SURVEYS_ALERT_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);

        ContextCompat.registerReceiver(this, congressReceiver,
                new IntentFilter(SOCIAL_MEETINGS_ALERT_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);

        ContextCompat.registerReceiver(this, congressReceiver,
                new IntentFilter(GENERAL_INFO_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Setup updates
        updateNotificationTitle =
                getString(R.string.update_notification_title);
        updateNotificationMessage =
                getString(R.string.update_notification_message);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // The lock comes from a registry keyed by congress name, so every user of the same
        // database shares it. Holding the read lock here keeps anyone holding its write lock out
        // while the flags below are read.
        ReentrantReadWriteLock dbLock =
                LockRegistry.getLock(getCongress().getCongress().getName());
        ReentrantReadWriteLock.ReadLock readLock = dbLock.readLock();
        readLock.lock();

        AppDatabase db = AppDatabase.open(context,
                getCongress().getCongress().getName());
        SQLiteDatabase sqdb = db.getDatabase();

        // Each flag asks the congress database whether it has content for one optional drawer
        // entry. Queries are keyed by the congress's local id, not by the selection id.
        hasLiveStreams =
                StreamingProvider.hasStreams(context, sqdb);

        hasExhibition =
                ExhibitionQueries.hasExhibitions(context,
                        getCongress().getCongress().getLocalId(), sqdb);

        hasFloorplans =
                VenueRepository.hasFloorplans(context,
                        getCongress().getCongress().getLocalId(), sqdb);

        hasPartners =
                SponsorRepository
                        .hasPartners(context,
                                getCongress().getCongress().getLocalId(), sqdb);

        hasSpeakers =
                SpeakerQueries.hasPeople(context,
                        getCongress().getCongress().getLocalId(),
                        sqdb);

        // News appears when hashtags are configured or, failing that, when the congress has a
        // Twitter account name.
        hasNews = TwitterProvider.hasTags(context, getCongress().getCongress().getLocalId(), sqdb);
        if(!hasNews) {
            String handle =
                    TwitterProvider.getInstance()
                            .getCongressTwitterName(context,
                                    getCongress().getCongress().getLocalId(),
                                    sqdb);
            hasNews = handle != null;
        }

        hasInfo =
                VenueRepository.hasInfo(context,
                        getCongress().getCongress().getLocalId(), sqdb);

        hasHotels =
                VenueRepository.hasVenueType(context, "hotel",
                        getCongress().getCongress().getLocalId(), sqdb);

        // Records whether the device reports a camera, for use by barcode scanning.
        hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);

        // External surveys come from data CongressCheckHelper has saved, not from the database
        // opened above; onExternalSurveysLoaded later refreshes the flag.
        int congressId = getCongress().getCongressId();
        List<Survey> externalSurveys =
                CongressCheckHelper.getInstance()
                        .getSurveys(getApplicationContext(),
                                congressId);

        hasExternalSurveys =
                externalSurveys != null && !externalSurveys.isEmpty();

        // The database is closed before the read lock is released, so no handle is still in use
        // once a writer may take the lock.
        db.close();
        readLock.unlock();
    }

    /**
     * Relies on menuTabs being sorted; binarySearch on an unsorted list may miss an entry that is
     * present.
     */
    private boolean containsTab(final NavigationDrawerEntry entry) {
        return Collections.binarySearch(menuTabs, entry) >= 0;
    }

    /**
     * Opens the open-source licences screen (AboutLibraries), as every congress screen's menu does.
     */
    protected void showLicences() {
        // Auto-detection combined with the app's string resource fields lets the licences screen
        // build its list without a hand-written library table.
        new LibsBuilder()
                .withAutoDetect(true)
                .withLicenseShown(true)
                .withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                .withFields(pl.bramevex.myconf.R.string.class.getFields())
                .start(this);
    }

    /**
     * Creates list for navigation drawer.
     */
    protected void setupDrawer(String text, int defaultSelected) {
        // The whole setup is wrapped in a catch-all, so a missing view or a failing query leaves
        // the drawer partly built, or with drawerToggle null, instead of crashing. Callers that
        // use drawerToggle later guard against that.
        try {
            drawerLayout =
                    (DrawerLayout) findViewById(R.id.drawer_layout);
            drawerList = (ListView) findViewById(R.id.left_drawer);
            drawerMenu = (RelativeLayout) findViewById(R.id.drawer_menu);

            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                    GravityCompat.START);

            /**
             * Conditional menu items: search, agenda are always,
             * others show on condition.
             */
            menuTabs = new ArrayList<NavigationDrawerEntry>();

            // Each entry's last argument is its order number, from 0 for search to 17 for
            // conferences. Search, agenda, venue, inbox and notes are always added, and the rest
            // depend on the flags computed in onCreate.
            menuTabs.add(new NavigationDrawerEntry(
                            getString(R.string.main_app_tabs_view_button_search),
                            R.drawable.search_toolbar_icon_merge,
                            SearchSherlockFragmentActivity.class,
                            0));

            menuTabs.add(new NavigationDrawerEntry(
                            getString(R.string.main_app_tabs_view_button_agenda),
                            R.drawable.agenda_toolbar_icon_merge,
                            AgendaSherlockFragmentActivity.class, 1));

            if(hasInfo) {
                menuTabs.add(
                        new NavigationDrawerEntry(
                                getString(R.string.main_app_tabs_view_button_info),
                                R.drawable.info_toolbar_icon_merge,
                                InfoFragmentActivity.class,
                                2));
            }

            menuTabs.add(new NavigationDrawerEntry(
                            getString(R.string.main_app_tabs_view_button_venue),
                            R.drawable.venue_toolbar_icon_merge,
                            VenueSherlockFragmentActivity.class, 3));

            if(hasFloorplans) {
                menuTabs.add(new NavigationDrawerEntry(
                        getString(R.string.main_app_tabs_view_button_floorplans),
                                R.drawable.ic_floorplans,
                                FloorplansGalleryBrowserActivity.class,
                                4));
            }

            if(hasHotels) {
                menuTabs.add(new NavigationDrawerEntry(
                        getString(R.string.main_app_tabs_view_button_hotels),
                                R.drawable.accommodation_toolbar_icon_merge,
                                HotelsFragmentActivity.class,
                                5));
            }

            // Inbox
            menuTabs.add(new NavigationDrawerEntry(
                    getString(R.string.agenda_tabs_view_button_inbox),
                            R.drawable.inbox_toolbar_icon_merge,
                            InboxSherlockFragmentActivity.class,
                            6));

            menuTabs.add(new NavigationDrawerEntry(
                    getString(R.string.agenda_tabs_view_button_notes),
                    R.drawable.ic_notes,
                    NotesFragmentActivity.class,
                    7
            ));

            if(hasSpeakers) {
                menuTabs.add(new NavigationDrawerEntry(
                                getString(R.string.agenda_tabs_view_button_speakers),
                                R.drawable.people_toolbar_icon_merge,
                                SpeakersSherlockFragmentActivity.class,
                                8));
            }

            if(hasPartners) {
                menuTabs.add(new NavigationDrawerEntry(
                        getString(R.string.main_app_tabs_view_button_partners),
                                R.drawable.partners_toolbar_icon_merge,
                                SponsorsSherlockFragmentActivity.class,
                                9));
            }

            if(hasNews) {
                menuTabs.add(new NavigationDrawerEntry(
                        getString(R.string.main_app_tabs_view_button_news),
                                R.drawable.news_toolbar_icon_merge,
                                NewsSherlockFragmentActivity.class,
                                10));
            }

            if(hasLiveStreams) {
                menuTabs.add(new NavigationDrawerEntry(
                        getString(R.string.main_app_tabs_view_button_streams),
                                R.drawable.livestreams_toolbar_icon_merge,
                                StreamsSherlockFragmentActivity.class,
                                11));
            }

            if(hasExhibition) {
                menuTabs.add(new NavigationDrawerEntry(
                        getString(R.string.main_app_tabs_view_button_exhibition),
                                R.drawable.exhibition_toolbar_icon_merge,
                                ExhibitionSherlockFragmentActivity.class,
                                12));
            }

            // Unlike the other flags, business cards are checked here each time the drawer is
            // built, not in onCreate.
            hasBusinessCards =
                    BcardsStorage.hasCards(getApplicationContext(),
                            getCongress());
            if(hasBusinessCards) {
                menuTabs.add(new NavigationDrawerEntry(
                        getString(R.string.main_app_tabs_view_button_bcards),
                                R.drawable.ic_business_cards,
                                BcardsFragmentActivity.class,
                                13));
            }

            if(hasExternalSurveys) {
                menuTabs.add(new NavigationDrawerEntry(
                        getString(R.string.main_app_tabs_view_button_surveys),
                                R.drawable.survey_toolbar_icon_merge,
                                ExternalSurveysActivity.class,
                                15));
            }

            // Dedicated congresses hide the conference switcher, so the user stays inside that
            // congress.
            if(!getCongress().isDedicated()) {
                menuTabs.add(new NavigationDrawerEntry(
                        getString(R.string.conferences),
                                R.drawable.conferences_toolbar_icon_merge,
                                CongressManager.class,
                                17));
            }

            /**
             * Read tab configuration.
             */
            NavigationDrawerItem tree = readTabConfig();
            // The adapter receives the flat entry list together with the tree read from the
            // database, and the click handlers below assume row 0 is a header row and row i+1
            // shows menuTabs entry i.
            drawerAdapter = new NavigationDrawerAdapter(
                    getLayoutInflater(), menuTabs, tree, getApplicationContext()
            );

            drawerList.setAdapter(drawerAdapter);

            /**
             * Listener fired on drawer item click.
             */
            drawerList.setOnItemClickListener(new DrawerItemClickListener());

            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                    GravityCompat.START);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // The defaultSelected argument is used as the drawable resource for the action bar
            // icon, and text becomes the title.
            getSupportActionBar().setIcon(defaultSelected);
            setTitle(text);

            drawerToggle =
                    new DrawerToggle(this,
                            drawerLayout,
                            R.drawable.ic_drawer,
                            R.string.drawer_toggle_open,
                            R.string.drawer_toggle_close);

            // Registers the toggle so that drawer motion reaches DrawerToggle, which clears
            // croutons whenever the drawer starts to move.
            drawerLayout.setDrawerListener(drawerToggle);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the drawer tree for the congress's local id under the same shared read lock as
     * onCreate. The nested finally blocks close the database and then release the lock, even if
     * the loader throws.
     */
    private NavigationDrawerItem readTabConfig() {
        Context context = getApplicationContext();
        int congressId = getCongress().getCongress().getLocalId();

        ReentrantReadWriteLock dbLock =
                LockRegistry.getLock(getCongress().getCongress().getName());
        ReentrantReadWriteLock.ReadLock readLock = dbLock.readLock();
        readLock.lock();
        try {
            AppDatabase db = AppDatabase.open(this,
                    getCongress().getCongress().getName());
            try {
                SQLiteDatabase sqdb = db.getDatabase();
                NavigationDrawerItem tree =
                        NavigationDrawerLoader
                                .load(context, congressId, sqdb);
                return tree;
            } finally {
                db.close();
            }
        } finally {
            readLock.unlock();
        }
    }

    private void selectDrawerItem(final int position) {
        // Adds 1 to the menuTabs index to get the list row, because row 0 is the header. Icon and
        // title follow the chosen entry before any navigation.
        drawerList.setItemChecked(position + 1, true);
        getSupportActionBar().setIcon(menuTabs.get(position).getIcon());
        setTitle(menuTabs.get(position).getTitle());
        drawerLayout.closeDrawer(drawerMenu);

        // Choosing the entry for the current screen only closes the drawer; nothing is started.
        if (getClass().equals(menuTabs.get(position).getActivityClass()))
            return;

        Intent intent = new Intent(getApplicationContext(),
                menuTabs.get(position).getActivityClass());
        // The new screen receives its menuTabs index as listElemId. The current screen is finished
        // after the start so that switching entries replaces it instead of growing the back stack.
        intent.putExtra("listElemId", position);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any exception from the toggle, such as a null toggle after a failed setupDrawer, is
        // swallowed, and the item falls through to the scan check.
        try {
            // The action bar home/up action should open or close the drawer.
            // ActionBarDrawerToggle will take care of this.
            if (drawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        } catch (Exception e) {
        }

        // Starts a QR-only scan with request code 112, so the result arrives in onActivityResult.
        if (item.getItemId() == R.id.menuScan) {
            new IntentIntegrator(this).setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
                    .setRequestCode(112).initiateScan();
            return true;
        }
        return false;
    }

    /**
     * Listener for particular drawer item click event.
     */
    private class DrawerItemClickListener
            implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v,
                                int position, long id) {
            try {
                // Row 0 opens the congress description for the current congress without finishing
                // this screen. Every other row is shifted down by one to index menuTabs.
                if (position == 0) {
                    Intent intent =
                            new Intent(getApplicationContext(),
                                    CongressDescriptionListView.class);
                    intent.putExtra(CURRENT_CONGRESS_KEY, getCongress().getCongressId());
                    startActivity(intent);
                } else {
                    selectDrawerItem(position - 1);
                }
            } catch (Exception e) {
                // Exceptions from navigation are only logged at debug level, so a bad row tap
                // leaves the user on the current screen.
                AppLog.debug(this.getClass().getCanonicalName(),
                        e.getMessage());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        try {
            // Syncs the toggle's open or closed indicator with the restored drawer state; the call
            // is skipped through the catch when the toggle was never created.
            drawerToggle.syncState();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Removes croutons still queued for this activity before it is torn down, and then drops
        // the receiver registered in onCreate.
        Crouton.clearCroutonsForActivity(this);

        if(congressReceiver != null) {
            unregisterReceiver(congressReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
            // Dialog 111 shows the last scan parsed again. Its message is congress id, stand id
            // and info joined by spaces, so a scan without an info tag shows, for example, "12 34
            // null".
            case 111: { // Scan result
                ScanResult parsedResult = parseScanResult(lastScanResult);

                if (parsedResult != null) {
                    ((AlertDialog)dialog).setMessage(
                            parsedResult.congressId + " " +
                                    parsedResult.standId + " " +
                                    parsedResult.info);
                } else {
                    ((AlertDialog)dialog).setMessage(
                            getString(R.string.qr_unsupported));
                }
                break;
            }
        }
    }

    protected CongressDbUpdater createUpdater() {
        Resources res = getApplicationContext().getResources();
        // The update server list comes from resources and is passed, together with the current
        // congress, to a fresh updater on each call.
        String[] servers = res.getStringArray(R.array.delta3_servers);

        CongressDbUpdater updater =
                new CongressDbUpdater(getCongress().getCongress(), servers);

        return updater;
    }

    /**
     * Checks whether newer congress data is available on the server.
     */
    protected void checkForUpdates() {
        CongressDbUpdater updater = createUpdater();
        try {
            // The check reports back through updateCheckListener. A RuntimeException while
            // starting it is mapped to code 3, which shows the update_error toast.
            updater.checkVersion(getApplicationContext(), updateCheckListener);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Message message = messageHandler.obtainMessage();
            message.what = thirdCode;
            messageHandler.sendMessage(message);
        }
    }

    /**
     * Start background task that updates congress data.
     */
    protected void startUpdateThread(){
        // Each call starts a new thread that runs updateTask, which fetches rating stats; nothing
        // here joins or reuses it.
        Thread thread = new Thread(updateTask);
        thread.start();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    /**
     * Custom drawer toggle class. It provides interface to 'Open drawer'
     * button in action bar. Croutons are cancelled when the drawer moves.
     */
    public static class DrawerToggle extends ActionBarDrawerToggle {

        /**
         * Kept so that drawer motion can clear croutons belonging to this activity.
         */
        Activity hostActivity;

        public DrawerToggle(Activity activity, DrawerLayout drawerLayout,
                            int drawerImageRes,
                            int openDrawerContentDescRes,
                            int closeDrawerContentDescRes) {

            super(activity, drawerLayout, openDrawerContentDescRes,
                    closeDrawerContentDescRes);

            hostActivity = activity;
        }

        /**
         * Called when the drawer motion state changes. The new state will
         * be one of {@link androidx.drawerlayout.widget.DrawerLayout#STATE_IDLE},
         * {@link androidx.drawerlayout.widget.DrawerLayout#STATE_DRAGGING} or
         * {@link androidx.drawerlayout.widget.DrawerLayout#STATE_SETTLING}.
         *
         * @param newState The new drawer motion state
         */
        @Override
        public void onDrawerStateChanged(int newState) {
            // Fires as soon as the drawer starts to move, so a rate prompt never stays on top of
            // the opening drawer.
            if (hostActivity != null) {
                Crouton.clearCroutonsForActivity(hostActivity);
            }
        }

    }

    /**
     * Gets instance of action bar.
     *
     * @return instance of action bar
     */
    public ActionBar getActionBarCompat() {
        // Returns the action bar captured in onCreate, which may be null if the theme provides
        // none.
        return ab2;
    }

    @Override
    public void onNoExternalSurveys() {
        AppLog.warn("SherlockFragmentActivityMy",
                "There are no ext-surveys for this conference");

        // Only the flag changes here; a surveys entry already in menuTabs stays until the drawer
        // is built again.
        hasExternalSurveys = false; // Nie ma ankiet dla konferencji
    }

    @Override
    public void onExternalSurveysLoaded(List<Survey> externalSurveys) {
        // The surveys are saved first so that SurveyNotificationTask and later onCreate calls read
        // the same stored list for this congress.
        hasExternalSurveys = true;

        int congressId = getCongress().getCongressId();

        // Saving just surveys
        CongressCheckHelper.getInstance()
                .saveSurveys(getApplicationContext(),
                        congressId,
                        externalSurveys);

        // Checks just surveys that are not notified yet
        SurveyNotificationTask.create(congressId, getApplicationContext(),
                notificationManager).execute();

        // Only when the drawer has been initialized
        if(menuTabs != null && drawerAdapter != null) {
            // Code 16 is posted only once the drawer exists; before that, setupDrawer sees
            // hasExternalSurveys and adds the entry itself.
            try {
                Message.obtain(messageHandler,
                        16).sendToTarget();
            } catch(NullPointerException e) {
                AppLog.debug(this.getClass().getSimpleName(),
                        e.getMessage());
            }
        }
    }
}

/*
 * Shows a congress agenda as one swipeable page for each day, with a tab strip of date titles. On
 * resume, a background thread reads the day list from the congress database under that congress's
 * read lock and finds today's index. It then posts a message to a handler, which rebuilds the day
 * keys, refreshes the adapter and selects a page. The selected page is kept across stop and resume
 * in the "lastIndex" extra of the host activity's intent. The options menu's search view opens a
 * search screen and reloads the current day's agenda when it collapses.
 */
package agenda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.agenda.AgendaDataProvider;
import app.common.AppLog;
import app.common.CongressFragment;
import app.common.TimeUtils;
import app.congress2.LockRegistry;
import database.AppDatabase;
import app.prefs.ConferenceEntry;
import app.prefs.PreferencesStore;
import app.util.DateListBuilder;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.activities.SearchSherlockFragmentActivity;
import pl.bramevex.myconf.common.ui.FixedViewPager;

/**
 * Hosts the day pager and loads its days off the main thread; the fields below are written by the
 * loader thread and read by the handler and the adapter.
 */
public class AgendaDaysPagerFragment extends CongressFragment {

    static public boolean filterActive;

    /** Set when the congress data was updated, so the days are read again on the next resume. */
    static public boolean refreshNeeded;

    /**
     * Current time zone offset, in milliseconds and in minutes
     */
    static public int timeOffsetMillis;
    /**
     * Derived from timeOffsetMillis divided by 60000, so 7,200,000 ms gives 120 minutes; passed to
     * the day query, and static so every instance shares the last computed value.
     */
    static public int timeOffsetMinutes;

    /**
     * The PagerAdapter that provides a fragment for each congress day.
     */
    private PagerAdapter pagerAdapter;

    /**
     * The ViewPager that will display the sections.
     */
    private FixedViewPager viewPager;

    private PagerTabStrip tabStrip;

    /**List of congress days loaded from the database**/
    private ArrayList<String> dayStrings;

    /**List of congress day keys in "yyyy-MM-dd" format for congress days displayed in the pager**/
    private ArrayList<String> dayKeys;

    /**
     * Today's page index from findTodayIndex, set only when the user has conferences; the handler
     * jumps here unless a saved lastIndex is set.
     */
    private int currentDayIndex;

    private int savedDayIndex;
    /**
     * Read from Preferences.getChangeTimeZone on create and on each resume, then passed to the day
     * query.
     */
    private Boolean weekStartPref;

    private TimeZone timeZone;

    private SearchView searchView;

    /**
     * Page to restore: read from the intent extra on resume, written back on stop, and reset to 0
     * by refreshAndResume.
     */
    private int lastIndex;

        /**
         * Lets only one run of loadRunnable at a time write dayStrings and the day indices.
         */
        private Object lock = new Object();

    /**Finds index of today's date in the {@link #dayStrings} list, or of the first later day.*/
    private int findTodayIndex() {
        // Exact match wins; otherwise the first day after now is chosen. For days D1 < D2 with
        // today between them, D1 is not in the list and its midnight is not after now, so the
        // result is 1.
        Date today = new GregorianCalendar().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String todayString = sdf.format(today);
        if (dayStrings != null) {
            if (dayStrings.contains(todayString)) {
                return dayStrings.indexOf(todayString);
            }
            else {
                for(int i=0;i<dayStrings.size();i++) {
                    try {
                        // A parsed day is its local midnight, so only later dates pass; entries
                        // that fail to parse are skipped.
                        if(sdf.parse(dayStrings.get(i)).after(today)) return i;
                    } catch (ParseException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                // When every day has passed, the pager opens on the first day.
                return 0;
            }
        } else {
            // -1 signals that no day list has been loaded.
            return -1;
        }
    }
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so the
     * pager is updated there and not on the loader thread.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // The adapter's count and titles come from dayKeys, so they must be rebuilt before
                // the adapter is notified.
                dayKeys =DateListBuilder.build(dayStrings);
                pagerAdapter.notifyDataSetChanged();
                // A restored lastIndex takes priority, and today's index is used only when
                // lastIndex is 0. For example, today at 3 with lastIndex 0 shows page 3, while
                // lastIndex 2 shows page 2.
                if (currentDayIndex == 0 || lastIndex != 0)
                {
                    // The saved index is used only if it still fits the new key list.
                    if(dayKeys != null &&lastIndex <= dayKeys.size() - 1) {
                        viewPager.setCurrentItem(lastIndex, false);
                    }
                } else {
                    viewPager.setCurrentItem(currentDayIndex, false);
                }
            }
        }
    };

    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
        synchronized (lock) {
            Context context = getActivity();

            // A detached fragment has no activity; the run then ends before locking and sends no
            // update.
            if (context == null) {
                return;
            }

            // The application context keeps the database work from holding on to the activity.
            context = context.getApplicationContext();
            String congressName = congress.getCongress().getName();
            // The read lock for this congress name is held from opening the database until after
            // it is closed.
            ReentrantReadWriteLock.ReadLock readLock = LockRegistry.getLock(congressName).readLock();
            readLock.lock();
            AppDatabase database = AppDatabase.getInstance(context, congressName);
            SQLiteDatabase readableDatabase = database.openDatabase();


            // Days are reloaded only when the user has conferences; otherwise dayStrings keeps its
            // previous value.
            ArrayList<ConferenceEntry> conferences = PreferencesStore.getUserConferences(context, congress.getCongressId());
            if (conferences != null && conferences.size() > 0) {
                int congressId = congress.getCongress().getLocalId();
                dayStrings = AgendaDataProvider.getCongressDays(context, congressId, conferences, readableDatabase, timeOffsetMinutes, weekStartPref);
                int todayIdx = findTodayIndex();
                currentDayIndex = savedDayIndex = todayIdx;
            }
            database.close();

            readLock.unlock();

            // what = 1 is the only message code updateHandler acts on.
            Message msg = updateHandler.obtainMessage();
            msg.what = 1;
            updateHandler.sendMessage(msg);
        }}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weekStartPref = Preferences.getChangeTimeZone(getContext());
        pagerAdapter = new DaysPagerAdapter(getChildFragmentManager());
        // timezone is fixed to application stated Timezone (i.e. Timezone from phone)
        timeZone = TimeZone.getDefault();

        /** determine current time offset depending on presence of DST*/
        Date now = new Date();
        // getOffset at the current instant includes daylight saving, so the offset can differ by
        // season.
        timeOffsetMillis = timeZone.getOffset(now.getTime());
        timeOffsetMinutes = timeOffsetMillis/60000;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search menu is built only once the pager exists and its current page fragment is
        // cached.
        if(pagerAdapter!=null&&viewPager!=null) {

            final AgendaDayFragment dayFrag = ((DaysPagerAdapter) pagerAdapter).getCachedFragment(viewPager.getCurrentItem());
            if(dayFrag != null) {
                inflater.inflate(R.menu.search_within_fragment, menu);
                MenuItem filterItem = menu.findItem(R.id.menu_filter_agenda);
                searchView = (SearchView) MenuItemCompat.getActionView(filterItem);
                searchView.setQueryHint(getActivity()
                        .getString(R.string.search_hint));
                SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextChange(String query) {
                        // Typing does not filter; only submission acts.
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Queries of three or more characters open the search screen, and the host
                        // is finished afterwards when it is the agenda activity.
                        if (query != null && query.length() >= 3) {
                            Intent intent = new Intent(getActivity(), SearchSherlockFragmentActivity.class);
                            intent.putExtra("textToSearch", query);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            Activity anActivity = null;
                            if (getActivity() instanceof AgendaSherlockFragmentActivity) {
                                anActivity = getActivity();
                            }
                            startActivity(intent);
                            if (anActivity != null) {
                                try {
                                    anActivity.finish();
                                } catch (Exception e) {
                                    AppLog.verbose("AgendaDaysPagerFragment", "Activity could not be finished or already finished!");
                                }
                            }
                        }
                        else if (query!=null&&query.length()<3) {
                            // Shorter queries just show the hint as a toast; a null query does
                            // nothing.
                            Toast.makeText(getActivity(), getActivity().getString(R.string.search_hint),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                        return true;
                    }
                };

                MenuItemCompat.setOnActionExpandListener(filterItem,
                        new MenuItemCompat.OnActionExpandListener() {

                            @Override
                            public boolean onMenuItemActionCollapse(MenuItem item) {

                                {
                                    // Collapsing the search item reloads the day fragment that was
                                    // current when the menu was built.
                                    dayFrag.loadAgenda();
                                    return true;
                                }
                            }

                            @Override
                            public boolean onMenuItemActionExpand(MenuItem item) {
                                return true;
                            }
                        });

                searchView.setOnQueryTextListener(queryListener);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.agenda_days_pager_fragment_view, container, false);

        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);

        viewPager = (FixedViewPager) rootView.findViewById(R.id.pager);
        // A 5 dp gap between pages, converted to pixels for this device.
        int pageMargin = (int) TimeUtils.dpToPixels(5.0F, getActivity().getApplication());
        viewPager.setPageMargin(pageMargin);

        tabStrip = (PagerTabStrip) rootView.findViewById(R.id.pager_header);
        tabStrip.setDrawFullUnderline(false);
        tabStrip.setTabIndicatorColorResource(R.color.actionbar_accent);

        // The adapter is attached before the days load; getCount returns 0 until dayKeys is set.
        viewPager.setAdapter(pagerAdapter);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        // No item is handled here; every selection goes to the superclass.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
        weekStartPref = Preferences.getChangeTimeZone(getContext());

        ((AppCompatActivity)getActivity()).getSupportActionBar()
                .setDisplayHomeAsUpEnabled(true);

        // Days load once per initialization or after an update; the flag is cleared before the
        // thread starts.
        if (!getInitialized() || refreshNeeded) {
            refreshNeeded = false;
            Thread thread = new Thread(loadRunnable);
            thread.start();
        }
        Bundle e = getActivity().getIntent().getExtras();
        // getInt returns 0 when the key is absent, so the handler then falls back to today's page.
        lastIndex = e != null ? e.getInt("lastIndex") : 0;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stored in the activity's intent so that the next onResume can restore the same page.
        lastIndex=(viewPager.getCurrentItem());
        getActivity().getIntent().putExtra("lastIndex",lastIndex);
    }

    /**
     * Calls the superclass onResume directly and sets lastIndex to 0 so the handler selects today;
     * unlike onResume, it ignores refreshNeeded.
     */
    public void refreshAndResume() {
        super.onResume();
        weekStartPref = Preferences.getChangeTimeZone(getContext());

        ((AppCompatActivity)getActivity()).getSupportActionBar()
                .setDisplayHomeAsUpEnabled(true);

        lastIndex =0;
        if (!getInitialized()) {
            Thread thread = new Thread(loadRunnable);
            thread.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private class DaysPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Live day fragments by position, filled in instantiateItem and removed in destroyItem.
         */
        SparseArray<AgendaDayFragment> fragments = new SparseArray<AgendaDayFragment>();
        Calendar cal = Calendar.getInstance();
        /**
         * Page titles use this short weekday, day and month format.
         */
        SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM");

        public DaysPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }



        @Override
        public AgendaDayFragment getItem(int i) {
            // Each page is built from its index and its "yyyy-MM-dd" key.
            return AgendaDayFragment
                    .newInstance(i, dayKeys.get(i));
        }

        @Override
        public int getCount() {
            if (dayKeys != null) {
                return dayKeys.size();
            } else {
                return 0;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (dayKeys != null) {
                // The key is cut at fixed positions: year 0–4, month 5–7 and day 8–10; one is
                // taken from the month because Calendar months start at 0.
                cal.set(Calendar.YEAR, Integer.valueOf(dayKeys.get(position).substring(0,4)));
                cal.set(Calendar.MONTH, Integer.valueOf(dayKeys.get(position).substring(5,7))-1);
                cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(dayKeys.get(position).substring(8,10)));
                return sdf.format(cal.getTime());
            } else {
                return "";
            }
        }

        /**Adds fragments to cache*/
        @Override public Object instantiateItem(ViewGroup container, int position) {
            Object ret = super.instantiateItem(container, position);
            fragments.put(position, (AgendaDayFragment) ret);
            return ret;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged rebuild every page, so new day
            // keys take effect.
            return POSITION_NONE;
        }

        public AgendaDayFragment getCachedFragment(int position) {
            // Returns null for a page that has not been created or was already destroyed.
            return fragments.get(position);
        }
    }


}

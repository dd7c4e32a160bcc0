package agenda;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.gridlayout.widget.GridLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.common.ActionBarCongressFragment;
import app.common.ImageStore;
import app.common.QueryUtils;
import app.common.TimeUtils;
import app.common.AnimationHelper;
import app.congress2.LockRegistry;
import app.speaker.Speaker;
import app.speaker.SpeakerQueries;
import database.AppDatabase;
import navigation.FragmentHost;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivity;
import pl.bramevex.myconf.common.ui.RobotoLightTextView;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Configuration;

/**
 * Fragment containing the list of all Speakers that are related to a congress.
 * It is also possible to find a person with the search view of the action bar
 */
public class SpeakersFragment extends ActionBarCongressFragment {

    /**
     * This boolean will decide if the fragment will require to be reloaded in {@link #onResume()}
     */
    public static boolean reloadOnResume = false;
    private final int loaderId = 1; //The loaderID of this fragment
    //Ids and constants
    private int detailId;
    //Colors for the roles and icon generation
    private int roleColor1;
    private int roleColor3;
    private int roleColor4;
    private int listPosition;
    private ProgressBar progressBar;
    private ListView listView;
    //The ActionBar searchview for SpeakersFragment
    private SearchView searchView;
    private int roleColor2;
    private SpeakersAdapter adapter;
    private int smallIconSize;
    private int largeIconSize;
    private int strokeWidth;
    private int halfStrokeWidth;
    private int smallTextSize;
    private int mediumTextSize;
    private int largeTextSize;
    //The currently tracked crouton to avoid too many crouton popup
    private Crouton activeCrouton;
    private SpeakerFilter speakerFilter;
    //The handler used to update the view after loading of data from a background thread
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                // Copies the loaded list so the adapter never iterates the same list object that a
                // later background load or the filter replaces.
                speakers = copyList(loadedSpeakers);
                // The adapter is set before the selection is restored; setSelection checks the
                // count of the adapter that is already attached.
                listView.setAdapter(adapter);
                // Restores the saved scroll position only when it is a valid index into the new
                // data; an empty or shorter list keeps the position untouched.
                if (listView != null && listView.getAdapter() != null && listPosition >= 0
                        && listPosition < listView.getAdapter().getCount()) {
                    listView.setSelection(listPosition);
                    // Resets to -1 so the saved position is applied once and later reloads keep
                    // the current scroll instead of jumping back.
                    listPosition = -1;
                }
                adapter.notifyDataSetChanged();
                // The click listener is attached only after data arrives, so no click can index
                // into a null list.
                listView.setOnItemClickListener(itemClickListener);
                progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    };
    //The list of speakers that will be displayed
    private ArrayList<Speaker> speakers, allSpeakers;
    //The list of speakers that were actually loaded in the background thread
    private ArrayList<Speaker> loadedSpeakers;
    //Object used to lock the background load of the speakers
    private Object loadLock = new Object();
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int speakerId;

            speakerId = adapter.getSpeakerId(position);

            String lastname = null, firstname = null, photopath = null, title = null, description = null;
            if (adapter.getFirstName(position) != null) {
                firstname = adapter.getFirstName(position);
            }
            if (adapter.getLastName(position) != null) {
                lastname = adapter.getLastName(position);
            }
            if (adapter.getPhotoPath(position) != null) {
                photopath = adapter.getPhotoPath(position);
            }
            if (adapter.getTitle(position) != null) {
                title = adapter.getTitle(position);
            }
            if (adapter.getDescription(position) != null) {
                description = adapter.getDescription(position);
            }
            FragmentActivity activity = getActivity();
            if (activity instanceof FragmentHost) {
                FragmentHost fragmentHostActivity = (FragmentHost) activity;
                fragmentHostActivity.replaceFragment(detailId, PersonDescriptionFragment.newInstance(speakerId, title, description, detailId), 0, null);
            }
        }
    };
    /**
     * Loads every speaker of the current congress off the main thread and hands the result to the
     * handler with message code 1.
     */
    private Runnable loadRunnable = new Runnable() {
        public void run() {
            //Lock in order to secure loaded list to be completely set as loadedSpeakers
            synchronized (loadLock) {
                Context context = getActivity();
                // Stops when the fragment is detached; no message is sent, so the progress bar
                // stays as it was.
                if (context == null) {
                    return;
                }
                Context appc = context.getApplicationContext();
                // The read lock is per congress key, so this load runs alongside other readers of
                // the same congress but not while its lock is held for writing.
                ReentrantReadWriteLock.ReadLock readLock = LockRegistry.getLock(congress.getDetails().getDbName()).readLock();
                readLock.lock();
                AppDatabase appDatabase = null;
                try {
                    appDatabase = AppDatabase.getInstance(appc, congress.getDetails().getDbName());
                    SQLiteDatabase database = null;
                    database = appDatabase.getWritableDatabase();
                    loadedSpeakers = SpeakerQueries.getSpeakers(appc, database);
                    if (loadedSpeakers != null) {
                        // Speakers are shown in last-name order; a null result is passed on unsorted
                        // and the list shows zero rows.
                        Collections.sort(loadedSpeakers, new Speaker.LastNameComparator());
                    }
                    // allSpeakers is the same list object as loadedSpeakers; the filter searches this
                    // full list, so a filtered view never narrows later searches.
                    allSpeakers = loadedSpeakers;
                } finally {
                    if (appDatabase != null) {
                        appDatabase.close();
                    }
                    // The lock is released only after the database is closed, so no writer can start
                    // while this connection is still open.
                    readLock.unlock();
                }
                //The loading has been performed, update the main thread
                Message message = handler.obtainMessage();
                message.what = 1;
                handler.sendMessage(message);
            }
        }
    };

    /**
     * Constructor setting the menu to be shown
     */
    public SpeakersFragment() {
        setHasOptionsMenu(true);
        // Retaining the instance keeps the adapter, lists and scroll position across configuration
        // changes; onAttach then only swaps the inflater.
        setRetainInstance(true);
    }

    /**
     * Creates a clone of the list to be used in a different thread
     *
     * @param list
     * @return A clone of the original list
     */
    private static synchronized ArrayList<Speaker> copyList(final ArrayList<Speaker> list) {
        if (list == null) {
            return null;
        }
        // Shallow copy: the list is new, but the Speaker objects are shared with the source.
        return new ArrayList<Speaker>(list);
    }

    /**
     * Instantiates a new SpeakersFragment associated to a detail id
     *
     * @param detailId - The id of sections fragments
     * @return the new instance of speakers fragment
     */
    public static SpeakersFragment newInstance(int detailId) {
        SpeakersFragment speakersFragment = new SpeakersFragment();
        Bundle args = new Bundle();
        // The detail id is read back in onCreate and passed on to the person detail fragment when
        // a row is clicked.
        args.putInt("detail_id", detailId);
        speakersFragment.setArguments(args);
        return speakersFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Throws if the fragment was created without arguments, so newInstance must be used.
        detailId = getArguments().getInt("detail_id");
        //Get colors
        Resources resources = getResources();
        roleColor1 = resources.getColor(R.color.role_icon_bg_col1);
        roleColor2 = resources.getColor(R.color.role_icon_bg_col2);
        roleColor3 = resources.getColor(R.color.role_icon_bg_col3);
        roleColor4 = resources.getColor(R.color.role_icon_bg_col4);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        FragmentActivity activity = getActivity();
        if (activity instanceof SpeakersSherlockFragmentActivity) {
            Log.e("onCreateOptionsMenu", "" + activity.getSupportFragmentManager().getBackStackEntryCount());
        }
        inflater.inflate(R.menu.filter_speakers_fragment, menu);
        //Initialize the SearchView
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_filter_people));
        searchView.setQueryHint(getActivity().getString(R.string.filter_hint));
        // Filtering starts from three characters so short queries do not match most of the list.
        SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                //no need for a submit button

                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                //When the searchView has at least three characters filter
                if (query != null && query.length() >= 3) {
                    // Trimmed so leading or trailing spaces do not stop a match.
                    adapter.getFilter().filter(query.trim());
                } else if (query != null && query.length() < 3) {
                    // Clearing the field also counts as a change below three characters and shows
                    // this hint; the list keeps its last filtered state until the search
                    // collapses.
                    Toast.makeText(getActivity(), getActivity().getString(R.string.search_hint), Toast.LENGTH_SHORT).show();
                }
                return true;
            }

        };
        //setOnActionExpandListener gets called when search button is clicked
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.menu_filter_people), new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                //Filter should be removed here -> everything reloaded
                new Thread(loadRunnable).start();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                //Do nothing
                return true;
            }
        });
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Initialize data from resources
        Context c = getActivity().getApplicationContext();
        // 48 dp is twice the 24 dp small size, so one large cell covers two small cells of the
        // role grid.
        largeIconSize = (int) TimeUtils.dpToPixels(48, c);
        smallIconSize = (int) TimeUtils.dpToPixels(24, c);
        // Rounded up so a half-dp stroke is never zero pixels. If dpToPixels returns 1.5, ceil
        // gives 2, so each cell gets a 2 px margin and strokeWidth is 4.
        halfStrokeWidth = (int) Math.ceil(TimeUtils.dpToPixels(0.5f, c));
        // Twice the half width, so two adjacent margins add up to exactly one stroke between grid
        // cells.
        strokeWidth = halfStrokeWidth * 2;
        smallTextSize = (int) getResources().getDimension(R.dimen.peopleRolesSTextsize);
        mediumTextSize = (int) getResources().getDimension(R.dimen.peopleRolesMTextsize);
        largeTextSize = (int) getResources().getDimension(R.dimen.peopleRolesLTextsize);
        //Creating view
        View view = inflater.inflate(R.layout.agenda_speakers_view, container, false);
        listView = (ListView) view.findViewById(R.id.speakerslist);
        listView.setFastScrollEnabled(true);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The position is recorded only when scrolling stops, to restore it after the next
                // reload.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    listPosition = view.getFirstVisiblePosition();
                }

            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            }
        });
        //if a simple touch is detected over the list and a crouton is displayed, destroy the crouton
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (activeCrouton != null) {
                    Crouton.hide(activeCrouton);
                    activeCrouton = null;
                }

                // Returns false so the touch still reaches the list and scrolling and clicks keep
                // working.
                return false;
            }
        });
        //Initializing views
        progressBar = (ProgressBar) view.findViewById(R.id.speakers_progress_large);
        AnimationHelper.startAnimation(listView, 1, 100);
        AnimationHelper.startAnimation(progressBar, 2, 50);
        //Async load of data
        new Thread(loadRunnable).start();
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is static and shared by all instances; the first resumed instance that sees it
        // reloads and clears it.
        if (reloadOnResume) {
            new Thread(loadRunnable).start();
            reloadOnResume = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (listView != null) {
            // Also updates the field, so a retained fragment has the position even without the
            // bundle.
            listPosition = listView.getFirstVisiblePosition();
            outState.putInt("listPosition", listPosition);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("listPosition")) {
                // Only sets the field; the handler applies it after the next load completes.
                listPosition = savedInstanceState.getInt("listPosition");
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept across reattachment of the retained fragment; only the inflater of the new activity
        // is set.
        if (adapter == null) {
            adapter = new SpeakersAdapter();
        }
        adapter.setInflater(activity.getLayoutInflater());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Filter implementation for this fragment
     *
     */
    class SpeakerFilter extends Filter {

        /**
         * {@inheritDoc}
         */
        @Override
        protected FilterResults performFiltering(CharSequence filterSequence) {
            // Runs on the filter's worker thread; publishResults runs on the main thread.
            FilterResults filterResults = new FilterResults();

            // An empty query gives back the full list itself, not a copy.
            if (filterSequence == null || filterSequence.length() == 0) {
                filterResults.values = allSpeakers;
                filterResults.count = allSpeakers.size();
            } else {//Filter if there is a String to filter

                //Use a list of Speakers
                ArrayList<Speaker> filteredSpeakers = new ArrayList<Speaker>();

                //String for filtering
                String str = QueryUtils.normalize(filterSequence.toString().toLowerCase());

                //add clauses to filter
                for (int i = 0; i < allSpeakers.size(); i++) {
                    // Last name and first name are joined with no separator, so a query can run
                    // across both, and a query of first name then last name does not match.
                    String stringOfSpeaker = (allSpeakers.get(i).getLastName() + allSpeakers.get(i).getFirstName()).toLowerCase();
                    // Both sides are lower-cased and passed through the same normalize, so the
                    // comparison treats them alike.
                    stringOfSpeaker = QueryUtils.normalize(stringOfSpeaker);
                    if (stringOfSpeaker.contains(str)) {
                        // Matches are added as new Speaker objects built from the original, so the
                        // filtered list does not share Speaker instances with allSpeakers.
                        filteredSpeakers.add(new Speaker(allSpeakers.get(i)));
                    }
                }

                filterResults.values = filteredSpeakers;
                filterResults.count = filteredSpeakers.size();
            }
            return filterResults;
        }

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Sets loadedSpeakers as well, so the handler would show this filtered list if it ran
            // again without a new load.
            loadedSpeakers = speakers = (ArrayList<Speaker>) filterResults.values;

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * This exception is thrown whenever a person is expected to have roles but there are none.
     *
     */
    public static class MissingRolesException extends Exception {

        /**
         * Constructor from super
         *
         * @param message - The message for the exception
         */
        public MissingRolesException(final String message) {
            super(message);
        }
    }

    /**
     * The filterable adapter of the speakers list in {@link SpeakersFragment}
     */
    private class SpeakersAdapter extends BaseAdapter implements Filterable {
        /**
         * The gap width (in pixels)
         */
        private final int gap = (int) TimeUtils.dpToPixels(8, getActivity());
        /**
         * The icon padding in pixels
         */
        private final int iconPadding = (int) TimeUtils.dpToPixels(2, getContext());
        private LayoutInflater inflater;

        /**
         * Creates the roles legend shown for a speaker
         *
         * @param speaker - The speaker for which crouton is created
         * @return a view containing a crouton with a roles legend (initial letter of role and its meaning)
         * @throws MissingRolesException When the speaker received does not have any roles
         */
        private View createRoleLegend(Speaker speaker) throws MissingRolesException {
            // Only a speaker with at least one role gets a legend; the caller catches the
            // exception and shows nothing.
            if (speaker == null || speaker.getRoles() == null || speaker.getRoles().size() <= 0) {
                throw new MissingRolesException("There is no roles related with the contactinfo id: " + speaker.getPersonId());
            }
            View layout = LayoutInflater.from(getContext()).inflate(R.layout.roles_legend_crouton, null);
            //get the closeView imageView
            ImageView closeView = (ImageView) layout.findViewById(R.id.close_iv);
            //get the roles container linearlayout
            LinearLayout rolesContainer = (LinearLayout) layout.findViewById(R.id.roles_container_ll);

            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activeCrouton != null) {
                        Crouton.hide(activeCrouton);
                        activeCrouton = null;
                    }
                }
            });

            int count = speaker.getRoles().size();
            //Arrays as String arrays from roles
            String[] keys = new String[count];
            try {

                String[] tmpindex = new String[count];
                // toArray fills the sized array and keeps the roles in the set's own iteration
                // order.
                tmpindex = speaker.getRoles().toArray(tmpindex);
                keys = tmpindex;
            } catch (Exception e) {
                e.printStackTrace();
            }
            int initialsLength;

            LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(smallIconSize, smallIconSize);
            // Spacing is derived from the icon size: with a 24 px icon, the letter square gets 3
            // px and the role text 8 px of right margin.
            textLp.setMargins(0, 0, smallIconSize / 8, 0);
            LinearLayout.LayoutParams subTextlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, smallIconSize);
            subTextlp.setMargins(0, 0, smallIconSize / 3, 0);
            Context appC = getActivity().getApplicationContext();
            for (int i = 0; i < count; i++) {
                initialsLength = keys[i].length();
                String keyWithoutFirstChar = initialsLength > 0 ? keys[i].substring(1) : "";
                // The upper-cased first letter selects the background colour of the square.
                String keyUppercaseFirstLetter = keys[i].substring(0, 1).toUpperCase();
                int bgColor = roleColor(getActivity(), keyUppercaseFirstLetter);
                //Create a TextView for the first letter
                TextView firstLetterTv = new RobotoLightTextView(appC);
                //Setting gravity to center will make the text centered both vertically and horizontally
                firstLetterTv.setGravity(Gravity.CENTER);
                firstLetterTv.setTextColor(Color.WHITE);
                String str = keys[i].length() > 0 ? keys[i].substring(0, 1) : "";
                firstLetterTv.setText(str.toUpperCase());
                firstLetterTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize);
                firstLetterTv.setTypeface(null, Typeface.BOLD);
                firstLetterTv.setLayoutParams(textLp);
                firstLetterTv.setBackgroundColor(bgColor);
                //Create a TextView for the rest of the role
                TextView secondLetterTv = new RobotoLightTextView(appC);
                secondLetterTv.setGravity(Gravity.CENTER);
                secondLetterTv.setTextColor(Color.WHITE);
                secondLetterTv.setText(keyWithoutFirstChar);
                // Fully transparent, so only the first-letter square is coloured and the rest of
                // the role sits on the legend background.
                secondLetterTv.setBackgroundColor(0x00FFFFFF);
                secondLetterTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize);
                secondLetterTv.setTypeface(null, Typeface.BOLD);
                secondLetterTv.setLayoutParams(subTextlp);

                rolesContainer.addView(firstLetterTv);
                rolesContainer.addView(secondLetterTv);

            }

            return layout;
        }

        /**
         * Method used to bind data towards the icon associated with a given
         * {@link Speaker}, given the imageURL, in a formatted String, used to get
         * the image and the {@link Speaker} person grabbed from the database
         *
         * @param iconContainer - The {@link ViewSwitcher} of the icon which contains the
         *                      {@link ImageView} and the {@link GridLayout}
         * @param iconGridview  - The {@link GridLayout} which view will create the icon with roles
         * @param speaker       - The {@link Speaker} which has the roles
         * @param profileIcon   - Drawable holding the icon
         * @param imageLink     - Link to the remote image
         */
        private void bindIconGrid(final ViewSwitcher iconContainer,
                                  final GridLayout iconGridview,
                                  Speaker speaker,
                                  Drawable profileIcon,
                                  String imageLink) {
            //set the iconContainer NEXT view to be show (so that it gets in its initial state)
            if (iconContainer.getCurrentView() instanceof ImageView) {
                // Brings the grid to the front first, so every bound row starts from the same
                // child whatever a recycled view was showing.
                iconContainer.showNext();
            }

            //Test if the icon was retrieved from local path or from a remote link
            if (profileIcon != null || (imageLink != null && !imageLink.isEmpty())) {
                //if we have the icon of the person, don't show roles
                iconContainer.showNext();
            } else {
                //Clean GridView for reuse
                iconGridview.removeAllViews();
                // Without roles the image view is shown again, which holds the placeholder icon
                // set in getView.
                if (speaker.getRoles() == null || speaker.getRoles().size() <= 0) {
                    iconContainer.showNext();
                    return;
                }
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                // The grid draws up to four roles; the layout of each cell depends on the total
                // count.
                int count = speaker.getRoles().size();
                //Arrays as String arrays from roles
                String[] keys = new String[count];
                try {

                    String[] tmpindex = new String[count];
                    tmpindex = speaker.getRoles().toArray(tmpindex);
                    keys = tmpindex;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TextView firstLetterTv;
                String firstLetterCharater = "";
                //At most four roles are drawn in the icon
                for (int i = 0; i < count && i < 4; i++) {
                    firstLetterTv = new RobotoLightTextView(activity);
                    GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                    //Setting gravity to center will make the text centered both vertically and horizontally
                    firstLetterTv.setGravity(Gravity.CENTER);
                    firstLetterTv.setTextColor(Color.WHITE);
                    firstLetterCharater = keys[i].length() > 0 ? keys[i].substring(0, 1) : "";
                    firstLetterTv.setText(firstLetterCharater);
                    firstLetterTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize);
                    firstLetterTv.setHeight(smallIconSize);
                    firstLetterTv.setWidth(smallIconSize);
                    String KEYUPPER = keys[i].substring(0, 1).toUpperCase();
                    int bgColor = roleColor(getActivity(), KEYUPPER);
                    switch (i) {
                        // With more than four roles the last cell shows "..." instead of the
                        // fourth letter.
                        case 3:
                            firstLetterTv.setBackgroundColor(bgColor);
                            if (count > 4) {
                                firstLetterTv.setText("...");
                            }
                            break;
                        case 2:
                            firstLetterTv.setBackgroundColor(bgColor);
                            if (count < 4) {

                                // Spans both columns at large size plus one stroke, which equals
                                // two small cells with their shared margin, so the wide cell lines
                                // up with the row above.
                                firstLetterTv.setWidth(largeIconSize + strokeWidth);
                                lp.columnSpec = GridLayout.spec(0, 2);
                            }
                            break;
                        case 1:
                            firstLetterTv.setBackgroundColor(bgColor);
                            if (count < 3) {

                                // With one or two roles the cells are full height, and the text
                                // size grows to match.
                                firstLetterTv.setHeight(largeIconSize);
                                firstLetterTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mediumTextSize);
                            }

                            break;
                        case 0:
                            firstLetterTv.setBackgroundColor(bgColor);

                            if (count < 3) {

                                firstLetterTv.setHeight(largeIconSize);
                                firstLetterTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mediumTextSize);
                            }
                            if (count < 2) {

                                // A single role fills the whole icon with the largest text.
                                firstLetterTv.setWidth(largeIconSize + strokeWidth);
                                firstLetterTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, largeTextSize);
                            }

                            break;
                        default:
                            break;
                    }
                    // Half a stroke on every side makes a full stroke between neighbouring cells.
                    lp.setMargins(halfStrokeWidth, halfStrokeWidth, halfStrokeWidth, halfStrokeWidth);
                    firstLetterTv.setLayoutParams(lp);
                    iconGridview.addView(firstLetterTv);
                }
            }

        }

        /**
         * Maps a role's first letter to one of four colours; any other letter uses the first
         * colour, the same as "S".
         */
        private int roleColor(Context context, String keyUppercaseFirstLetter) {
            int bgColor;
            switch (keyUppercaseFirstLetter) {
                case "S":
                    bgColor = ContextCompat.getColor(context, R.color.role_icon_bg_col1);
                    break;
                case "A":
                    bgColor = ContextCompat.getColor(context, R.color.role_icon_bg_col2);
                    break;
                case "C":
                    bgColor = ContextCompat.getColor(context, R.color.role_icon_bg_col3);
                    break;
                case "D":
                    bgColor = ContextCompat.getColor(context, R.color.role_icon_bg_col4);
                    break;
                default:
                    bgColor = ContextCompat.getColor(context, R.color.role_icon_bg_col1);
                    break;
            }
            return bgColor;
        }

        @Override
        public Filter getFilter() {
            // One filter is created lazily and reused, so later filter requests go through the
            // same instance.
            if (speakerFilter == null) {
                speakerFilter = new SpeakerFilter();
            }
            return speakerFilter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = convertView;
            ViewHolder viewHolder;
            if (convertView == null) {
                rowView = inflater.inflate(R.layout.speakers_element_list, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView) rowView.findViewById(R.id.speaker_name);
                viewHolder.extraText = (TextView) rowView.findViewById(R.id.person_extra);
                viewHolder.icon = (ImageView) rowView.findViewById(R.id.speaker_list_icon);
                viewHolder.iconContainer = (ViewSwitcher) rowView.findViewById(R.id.speaker_list_icon_container);
                viewHolder.iconGrid = (GridLayout) rowView
                        .findViewById(R.id.speaker_list_icon_gridview);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
                // Cancels a pending remote image for the recycled row, so a slow download cannot
                // appear on the speaker now bound to this view.
                ImageLoader.getInstance().cancelDisplayTask(viewHolder.icon);
            }
            try {
                Drawable drawable = null;
                String imageLink = null;
                // The whole binding is in a try block; if any step fails, the row keeps whatever
                // it showed before.
                Speaker speaker = speakers.get(position);
                viewHolder.name.setText(String.format("%s %s", speaker.getFirstName(),
                        speaker.getLastName()));
                imageLink = speaker.getImageLink();
                if (speaker.getImageLocation() != null && !speaker.getImageLocation().isEmpty()) {
                    // A local image location takes precedence over a remote link.
                    drawable = ImageStore.loadDrawable(speaker.getImageLocation(), getActivity());
                    viewHolder.icon.setAlpha(1.0f);
                    viewHolder.icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                    viewHolder.icon.setImageDrawable(drawable);
                } else if (imageLink != null && !imageLink.isEmpty()) {
                    viewHolder.icon.setAlpha(1.0f);
                    viewHolder.icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                    ImageLoader.getInstance().displayImage(imageLink, viewHolder.icon);
                } else {
                    // Without any image the placeholder is shown dimmed, to tell it apart from a
                    // real photo.
                    viewHolder.icon.setAlpha(0.25f);
                    viewHolder.icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                    viewHolder.icon.setImageResource(R.drawable.ic_attendee);
                }
                if (speaker.getAffiliation() != null && speaker.getAffiliation().length() > 0) {
                    viewHolder.extraText.setText(
                            speaker.getAffiliation().replaceAll("<br />", ", "));
                } else {
                    viewHolder.extraText.setText("");
                }
                // The speaker is stored on the view, so the click handler reads the speaker of the
                // row currently bound rather than the one captured when the listener was made.
                viewHolder.iconContainer.setTag(speaker);
                viewHolder.iconContainer.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        //destroy any opened activeCrouton
                        if (activeCrouton != null) {
                            Crouton.hide(activeCrouton);
                            activeCrouton = null;
                        }
                        Speaker speaker = (Speaker) v.getTag();
                        if (speaker.getRoles() == null) {
                            // If there are no groups defined for this attendee, we will
                            // show no crouton displaying error
                            return;
                        } else {
                            try {
                                View legendView = createRoleLegend(speaker);
                                Crouton popup = Crouton.make(getActivity(), legendView);
                                activeCrouton = popup;
                                popup.setConfiguration(new Configuration.Builder()
                                        .setDuration(-1)
                                        .build());
                                popup.show();
                            } catch (Exception e) {
                                //The legend is simply not shown
                            }


                        }
                    }
                });
                //Bind the drawable into the gridview
                bindIconGrid(viewHolder.iconContainer, viewHolder.iconGrid, speaker, drawable, imageLink);
            } catch (Exception e) {
                //A row that fails to bind is returned as it is
            }
            return rowView;
        }

        public String getTitle(final int position) {
            // Passed as the title to the person detail fragment, so that fragment receives the
            // email here.
            return speakers.get(position).getEmail();
        }

        public String getLastName(final int position) {
            return speakers.get(position).getLastName();
        }

        public int getSpeakerId(int position) {
            return speakers.get(position).getPersonId();
        }

        public String getPhotoPath(final int position) {
            return speakers.get(position).getImageLocation();
        }

        @Override
        public int getCount() {
            return speakers != null ? speakers.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the speaker; callers use the accessor methods with the
            // position instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public String getFirstName(final int position) {
            return speakers.get(position).getFirstName();
        }

        public String getDescription(final int position) {
            // Passed as the description to the person detail fragment, so that fragment receives
            // the attendee id here.
            return speakers.get(position).getAttendeeId();
        }

        /**
         * Sets the layout inflater used for the {@link View}s
         *
         * @param inflater
         */
        public void setInflater(final LayoutInflater inflater) {
            // Replaced on each attach, so rows are inflated with the current activity's inflater.
            this.inflater = inflater;
        }

        class ViewHolder {
            TextView name;
            TextView extraText;
            ImageView icon;
            ViewSwitcher iconContainer;
            GridLayout iconGrid;
        }
    }

}

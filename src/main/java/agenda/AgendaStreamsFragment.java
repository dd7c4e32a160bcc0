/*
 * Lists the congress's streams in an expandable list: one expanded group per stream group, and one
 * row per stream showing its day, start and end time, track colour, presenters and place, plus an
 * animated icon while the stream is running. Loading runs on a plain background thread under the
 * database read lock from LockRegistry, and it also collects stream and presenter names for the
 * search screen. The loader posts message 1 to the handler, which swaps in the groups, rebinds the
 * adapter and restores a saved position on the UI thread. The search button opens
 * AgendaItemSearchCategories, and a broadcast receiver registered in onAttach then starts a
 * filtered query or a reload. Tapping a row opens session events or an event description in the
 * detail pane, chosen by the group's type.
 */
package agenda;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.agenda.AgendaDataProvider;
import app.common.ActionBarCongressFragment;
import app.common.AnimationHelper;
import app.common.AppLog;
import app.common.MainActivity;
import app.congress2.LockRegistry;
import database.AppDatabase;
import navigation.FragmentHost;
import app.session.Person;
import app.streaming.StreamGroup;
import app.streaming.StreamInfo;
import app.streaming.StreamingProvider;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.activities.AgendaItemSearchCategories;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.common.ui.RobotoTextView;

public class AgendaStreamsFragment extends ActionBarCongressFragment {

    private ExpandableListView streamsList;
    private Button showAllButton, searchButton;

    /**
     * Null until the first message 1 reaches the handler, and assigned only there. The adapter
     * reports zero groups while it is null.
     */
    private ArrayList<StreamGroup> groups;

    private final int viewMode = 1;
    private int requestCode = 1;
    /**
     * Passed to the search screen. Each load replaces both lists with new ones from the background
     * thread; they are never changed in place.
     */
    private ArrayList<String> streamNames = new ArrayList<String>();
    private ArrayList<String> presenterNames = new ArrayList<String>();

    /**
     * A value of -1 means no saved position. The handler restores a position only when both
     * indexes fall inside the loaded data, and then resets both to -1.
     */
    private int savedGroupPosition = -1;
    private int savedChildPosition = -1;

    /**
     * Filled from broadcast extras, so either can become null when an extra is absent.
     * searchRunnable queries only when at least one is non-null.
     */
    private String agendaItemName = "";
    private String presenterFilter = "";
    private AgendaSearchReceiver searchReceiver = null;
    private Boolean receiverRegistered = false;
    /**
     * Scratch buffer that each getChildView call resets and rebuilds for its own row.
     */
    private String presenterNamesText;

    private ProgressBar progressBar;

    private StreamsAdapter adapter;
    /**
     * Set in onStop and cleared in onResume once a reload has been started, so the list is
     * reloaded after the fragment comes back to the foreground.
     */
    private boolean pendingReload = false;

    /**
     * Stream times arrive as text in this pattern and are parsed in the device's default time
     * zone.
     */
    private static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Gives the abbreviated weekday followed by the day of the month, such as "Mon 5".
     */
    private static SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("EEE d");

    /**
     * Used for a row's track strip when the stream's description cannot be parsed as a colour.
     */
    private int fallbackTrackColor;
    private String dayHeader;
    /**
     * Both values are taken once in onCreate, in milliseconds. With the device at UTC+2,
     * timeZoneOffset is 7,200,000. The past and ongoing checks compare against this fixed instant,
     * so they only move on when the fragment is created again.
     */
    private long currentTime, timeZoneOffset;
    /**
     * Server offset in milliseconds. The provider's value is multiplied by 1000 in loadRunnable,
     * and the field stays 0 until the first load has run.
     */
    private long serverTimeOffset;

    /**
     * Preference that decides how getChildView shifts times. When true, the displayed times are
     * moved by the device offset. When false, only the past and ongoing checks are shifted, by the
     * device and server offsets.
     */
    private Boolean addTimeOffset;
    Context context;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter exists before any view or load, so the handler can always notify it.
        adapter = new StreamsAdapter(getActivity());
        fallbackTrackColor = getResources().getColor(R.color.agenda_menu_subject);
        // A saved position is restored only when both keys are present. Otherwise both indexes
        // stay at -1.
        if (savedInstanceState != null &&
                savedInstanceState.containsKey("groupPosition") && savedInstanceState.containsKey("childPosition")) {
            savedGroupPosition = savedInstanceState.getInt("groupPosition");
            savedChildPosition = savedInstanceState.getInt("childPosition");
        }
        // This instant is the "now" that every row's past and ongoing state is measured against.
        java.util.Date date = new java.util.Date();
        currentTime = date.getTime();
        timeZoneOffset = TimeZone.getDefault().getOffset(currentTime);
        addTimeOffset = Preferences.getChangeTimeZone(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.agenda_streams_view, container, false);

        streamsList = (ExpandableListView) view.findViewById(R.id.streamslist);
        context = getContext();

        showAllButton = view.findViewById(R.id.agendaitem_streams_show_all_button);
            // Starts a full reload unless getInitialized() reports true. A reload also clears any
            // active search filter from the list.
            showAllButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (!getInitialized()) {
                        new Thread(loadRunnable).start();
                    }

                }

            });

        streamsList.setFastScrollEnabled(true);
        streamsList.setOnScrollListener(new ExpandableListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount,
                                 int totalItemCounnt) {
            }

            // When scrolling stops, this stores the flat index of the first visible row. That
            // index counts both header and stream rows. The child index is left as it was, so the
            // handler restores a position only if a valid child index was stored elsewhere.
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    savedGroupPosition = view.getFirstVisiblePosition();
                }
            }

        });

        progressBar = (ProgressBar) view.findViewById(R.id.streams_progress_large);
        searchButton = (Button) view.findViewById(R.id.agendaitem_search_button);
        // Hands the congress id and the names collected by the last load to the search screen. The
        // filter comes back through the broadcast receiver.
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent searchIntent = new Intent(AgendaStreamsFragment.this.getActivity(), AgendaItemSearchCategories.class);
                searchIntent.putExtra(MainActivity.CURRENT_CONGRESS_KEY, congress.getCongressId());
                searchIntent.putStringArrayListExtra("streamsItemsNames", streamNames);
                searchIntent.putStringArrayListExtra("presenterItemsNames", presenterNames);
                startActivityForResult(searchIntent, requestCode);
            }

        });

        // A load starts here only when no position was saved. With a saved position the list stays
        // empty until a later path runs loadRunnable: a resume after onStop, the show-all button,
        // or a cancelled search.
        if (savedGroupPosition < 0 && savedChildPosition < 0) {

            if (!getInitialized()) {
                Thread t = new Thread(loadRunnable);
                t.start();
            }

        }

        AnimationHelper.startAnimation(streamsList, 1, 100);
        AnimationHelper.startAnimation(progressBar, 2, 50);
        return view;
    }

    @Override
    public void onDetach() {
        // Unregisters from the activity it was registered with. Clearing the flag lets the next
        // onAttach register a fresh receiver.
        if (receiverRegistered) {
            getActivity().unregisterReceiver(searchReceiver);
            receiverRegistered = false;
        }
        super.onDetach();
    }

    /**
     * Reached when a search is cancelled. It shows the list immediately and reloads the unfiltered
     * streams unless getInitialized() reports true.
     */
    public void showStreams() {
        progressBar.setVisibility(View.GONE);
        streamsList.setVisibility(View.VISIBLE);

        if (!getInitialized()) {
            Thread t = new Thread(loadRunnable);
            t.start();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // If getInitialized() reports true, no load starts and the flag stays set. The progress
        // bar stays visible and the same check runs again on the next resume.
        if (pendingReload) {
            progressBar.setVisibility(View.VISIBLE);
            streamsList.setVisibility(View.GONE);
            if (!getInitialized()) {
                final Thread t = new Thread(loadRunnable);
                t.start();
                pendingReload = false;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("groupPosition", savedGroupPosition);
        savedInstanceState.putInt("childPosition", savedChildPosition);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        pendingReload = true;
        super.onStop();
    }

    /**
     * Registers a new receiver, not exported, on the activity for the search and cancel actions.
     * The flag keeps a second registration from happening while one is active.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        searchReceiver = new AgendaSearchReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("agendaitem_search_streams");
        intentFilter.addAction("agendaitem_search_cancelled");
        if (!receiverRegistered) {
            ContextCompat.registerReceiver(getActivity(), searchReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Serves StreamGroup objects as groups and their StreamInfo lists as children. It reads the
     * fragment's groups field directly instead of holding its own copy.
     */
    private class StreamsAdapter extends BaseExpandableListAdapter {
        private LayoutInflater inflater;

        public StreamsAdapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // groups is replaced only in the handler, right before the adapter is notified, so
            // positions given here always match the list the adapter was last notified of.
            return groups.get(groupPosition).getStreams().get(childPosition);
        }

        /**
         * Ids are positions, so a child id is unique only within its group.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Used by the click listener to find which stream a tapped row stands for.
         */
        public int getChildStreamId(int groupPosition, int childPosition) {
            StreamInfo si = groups.get(groupPosition).getStreams().get(childPosition);
            return si.getId();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {

            // Recycled rows keep their ViewHolder in the view tag, so the child views are looked
            // up only when a row is first inflated.
            View rowView = convertView;
            ViewHolder holder;

            if (convertView == null) {
                rowView = inflater.inflate(R.layout.streams_list_elem, viewGroup, false);
                // configure view holder
                holder = new ViewHolder();

                holder.dayView = (TextView) rowView.findViewById(R.id.agendaitem_day);
                holder.titleView = (RobotoTextView) rowView.findViewById(R.id.agendaitem_title);
                holder.trackView = (TextView) rowView.findViewById(R.id.agendaitem_track);
                holder.timeView = (TextView) rowView.findViewById(R.id.agendaitem_time);
                holder.ongoingIcon = rowView.findViewById(R.id.agendaitem_ongoing_icon);

                holder.personIcon = (ImageView) rowView.findViewById(R.id.agendaitem_person_icon);
                holder.personsView = (RobotoTextView) rowView.findViewById(R.id.agendaitem_persons);
                holder.placeIcon = (ImageView) rowView.findViewById(R.id.agendaitem_place_icon);
                holder.placeView = (RobotoTextView) rowView.findViewById(R.id.agendaitem_place);

                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            StreamInfo si = (StreamInfo) groups.get(groupPosition).getStreams().get(childPosition);

            // A stream without a title gets placeholder text, but the title view is hidden, so the
            // placeholder is never seen.
            if (si.getTitle() != null) {
                holder.titleView.setText(si.getTitle());
                holder.titleView.setVisibility(View.VISIBLE);
            } else {
                holder.titleView.setText("Stream " + childPosition);
                holder.titleView.setVisibility(View.GONE);
            }

            String startTimeStr = si.getStartTime();
            String endTimeStr = si.getEndTime();

            if (startTimeStr != null) {
                long startTimeValue = 0;
                long endTimeValue = 0;
                long TimeValue = 0;
                // With the preference on, both instants are shifted by the device offset. Example:
                // a start parsed as 09:00 with a UTC+2 offset becomes 11:00 when formatted.
                // TimeValue stays 0 in this branch.
                if (addTimeOffset) {
                    try {
                        startTimeValue = DATE_TIME_FORMAT.parse(startTimeStr).getTime() + timeZoneOffset;
                        if (endTimeStr != null)
                            endTimeValue = DATE_TIME_FORMAT.parse(endTimeStr).getTime() + timeZoneOffset;

                    } catch (ParseException e) {
                        // unparsable times stay at 0
                    }
                } else {
                    // With the preference off, the displayed times are not shifted. Instead,
                    // TimeValue becomes the device offset plus the server offset, and only when
                    // the end time parses. Example: 7,200,000 + 3,600,000 = 10,800,000 ms, so a
                    // stream parsed as ending at 10:00 counts as past only after 13:00 on the same
                    // clock.
                    try {
                        startTimeValue = DATE_TIME_FORMAT.parse(startTimeStr).getTime();
                        if (endTimeStr != null) {
                            try {
                                endTimeValue = DATE_TIME_FORMAT.parse(endTimeStr).getTime();
                                TimeValue = timeZoneOffset + serverTimeOffset;
                            } catch (ParseException e) {
                                // unparsable end time stays at 0
                            }
                        }
                    } catch (ParseException e) {
                        // the end time is not read when the start time cannot be parsed
                    }
                }
                // An unparsable start or a missing or unparsable end time leaves its value at 0, so
                // it is formatted as the epoch instant and still shown in the time column rather
                // than skipped.
                String startHours = DATE_TIME_FORMAT.format(startTimeValue);
                String endHours = DATE_TIME_FORMAT.format(endTimeValue);
                // Cuts the text between the first space and the last colon, so "yyyy-MM-dd
                // 09:30:00" gives "09:30". The start time goes on the first line and the end time
                // on the second.
                String holdValue = startHours.substring(startHours.indexOf(" ") + 1, startHours.lastIndexOf(":")) + "\n" + endHours.substring(endHours.indexOf(" ") + 1, endHours.lastIndexOf(":"));
                holder.timeView.setText(holdValue);
                holder.timeView.setTextColor(context.getResources().getColor(R.color.white));
                // Uses the end time shifted by TimeValue. A stream whose end is missing or
                // unparsable has an end of 0, so it is always coloured as past.
                if ((endTimeValue + TimeValue) < currentTime) {
                    holder.timeView.setBackgroundColor(AgendaStreamsFragment.this.getResources().getColor(R.color.time_past));
                    holder.dayView.setBackgroundColor(AgendaStreamsFragment.this.getResources().getColor(R.color.time_past));
                } else {
                    holder.timeView.setBackgroundColor(AgendaStreamsFragment.this.getResources().getColor(R.color.new_holo_background));
                    holder.dayView.setBackgroundColor(AgendaStreamsFragment.this.getResources().getColor(R.color.new_holo_background));
                }
                // A stream counts as running when now lies between its shifted start and end, both
                // ends included. An end of 0 is never reached.
                if (((startTimeValue + TimeValue) <= currentTime) && ((endTimeValue + TimeValue) >= currentTime)) {
                    holder.ongoingIcon.setAnimation(R.raw.clockpurpleanimation);
                    holder.ongoingIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.ongoingIcon.setVisibility(View.GONE);
                }
                dayHeader = DAY_FORMAT.format(startTimeValue);
                // Splits the "Mon 5" form at its first space and joins the two parts with one
                // space. The day header uses the shifted start.
                holder.dayView.setText(dayHeader.substring(0, dayHeader.indexOf(" ")) + " " + dayHeader.substring(dayHeader.indexOf(" ") + 1));
                holder.dayView.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                // A stream without a start time shows no day, no times and no ongoing mark, not
                // those of the row this view was last bound to.
                holder.dayView.setText("");
                holder.timeView.setText("");
                holder.ongoingIcon.setVisibility(View.GONE);
            }

            try {
                // The description is read as a colour string such as "#RRGGBB". Any exception,
                // including one from a null description, selects the fallback colour.
                int trackColor = Color.parseColor(si.getDescription());
                holder.trackView.setBackgroundColor(trackColor);
            } catch (Exception e) {
                holder.trackView.setBackgroundColor(fallbackTrackColor);
            }

            presenterNamesText = "";

            if (si.getSpeakers() != null) {
                List<Person> presenters = si.getSpeakers();
                // Joins each presenter as first name plus family name, separated by ", ", and
                // skips names that are blank once trimmed. Example: "Ann Lee" and " " give "Ann
                // Lee" after the trailing separator is removed.
                for (Person p : presenters) {
                    String name = p.getName() + " " + p.getFamilyName();
                    presenterNamesText += (name.trim().length() > 0 ? name + ", " : "");
                }

                if (presenterNamesText.endsWith(", ")) {
                    presenterNamesText = presenterNamesText.substring(0, presenterNamesText.length() - 2);
                }

                // The joined names are read as HTML, so tags or entities inside a name are
                // rendered rather than shown as text. An empty speaker list still shows the icon,
                // with empty text beside it.
                holder.personsView.setText(Html.fromHtml(presenterNamesText));
                holder.personIcon.setVisibility(View.VISIBLE);
                holder.personsView.setVisibility(View.VISIBLE);
            } else {
                holder.personIcon.setVisibility(View.GONE);
                holder.personsView.setVisibility(View.GONE);
            }

            if (si.getPlace() != null) {
                holder.placeIcon.setVisibility(View.VISIBLE);
                holder.placeView.setText(si.getPlace());
                holder.placeView.setVisibility(View.VISIBLE);
            } else {
                holder.placeIcon.setVisibility(View.GONE);
                holder.placeView.setVisibility(View.GONE);
            }

            return rowView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A null group or a null stream list counts as a group with no children, so expanding
            // it shows nothing.
            if (groups.get(groupPosition) == null || groups.get(groupPosition).getStreams() == null)
                return 0;
            return groups.get(groupPosition).getStreams().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            if (groups != null) {
                return groups.size();
            } else {
                return 0;
            }
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup viewGroup) {
            View rowView = convertView;

            if (convertView == null) {
                // Group rows use no holder. The title view is looked up on every bind.
                rowView = inflater.inflate(R.layout.agendaitem_streams_list_group_elem, viewGroup, false);

            }
            String name = groups.get(groupPosition).getTitle();
            TextView nameText = (TextView) rowView.findViewById(R.id.agendaitems_streams_conf_group_name);
            nameText.setText(name);

            return rowView;
        }

        /**
         * The click listener compares this type with 0 to decide which detail fragment to open.
         */
        public int getGroupTypeId(int groupPosition) {
            return groups.get(groupPosition).getType();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        class ViewHolder {
            RobotoTextView personsView;
            ImageView personIcon;
            RobotoTextView placeView;
            ImageView placeIcon;
            RobotoTextView titleView;
            TextView dayView;
            TextView trackView;
            TextView timeView;
            LottieAnimationView ongoingIcon;
        }
    }

    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView expandableListView, View view,
                                    int groupPosition, int childPosition, long id) {
            // Both values are read through the adapter, so they use the same groups list the rows
            // were drawn from.
            int streamId = adapter.getChildStreamId(groupPosition, childPosition);
            int streamTypeId = adapter.getGroupTypeId(groupPosition);

            FragmentActivity activity = getActivity();
            // Detail navigation happens only when the host activity implements FragmentHost. Type
            // 0 opens the stream's session events, and any other type opens its event description.
            if (activity instanceof FragmentHost) {
                if (streamTypeId == 0) {
                    ((FragmentHost) activity).replaceFragment(R.id.agenda_details_fragment, SessionEventsFragment.newInstance(streamId, R.id.agenda_details_fragment), 0, "Child");
                } else {
                    ((FragmentHost) activity).replaceFragment(R.id.agenda_details_fragment, EventDescriptionFragment.newInstance(streamId), 0, "Child");
                }
            }

            // Saves the first visible row, not the tapped one. When that row is a group header,
            // getPackedPositionChild gives -1, so the handler will not restore it.
            long packedPosition = streamsList.getExpandableListPosition(streamsList.getFirstVisiblePosition());
            savedGroupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
            savedChildPosition = ExpandableListView.getPackedPositionChild((long) packedPosition);
            // Returning false lets the list's default click handling run as well.
            return false;
        }
    };

    /**
     * Runs on the thread that created the fragment. Loaders post message 1 here with the loaded
     * groups so that groups, adapter and view changes happen on the UI thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // 1: the streams have been loaded
            if (msg.what == 1) {
                // Swapping groups before the notify keeps the adapter's counts and positions in
                // step with the list it is told about.
                groups = (ArrayList<StreamGroup>) msg.obj;
                adapter.notifyDataSetChanged();
                // Setting the adapter again resets the list, so every group is expanded
                // afterwards. Without that, all rows would start collapsed.
                streamsList.setAdapter(adapter);

                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    streamsList.expandGroup(i);
                }

                // Both indexes are checked against the new data, which may be a smaller search
                // result. The reset to -1 keeps later reloads from jumping back to the same place.
                if (streamsList != null
                        && savedGroupPosition >= 0 && savedGroupPosition < streamsList.getExpandableListAdapter().getGroupCount()
                        && savedChildPosition >= 0 && savedChildPosition < streamsList.getExpandableListAdapter().getChildrenCount(savedGroupPosition)) {

                    streamsList.setSelectedGroup(savedGroupPosition);
                    streamsList.setSelectedChild(savedGroupPosition, savedChildPosition, true);
                    savedGroupPosition = -1;
                    savedChildPosition = -1;

                }

                // The click listener is attached only once data is present, so taps cannot reach
                // the adapter before groups is set.
                streamsList.setOnChildClickListener(childClickListener);
                progressBar.setVisibility(View.GONE);
                streamsList.setVisibility(View.VISIBLE);
            }
        }

    };

    private Runnable loadRunnable = new Runnable() {

        public void run() {
            // The loader runs on its own thread and stops quietly if the fragment has already been
            // detached.
            FragmentActivity activityTemp = getActivity();
            if (activityTemp == null)
                return;

            // The read lock for this congress database is held for the whole query and name walk,
            // and released only after the database has been released.
            ReentrantReadWriteLock.ReadLock readLock = LockRegistry.getLock(congress.getCongress().getDatabaseName()).readLock();
            readLock.lock();
            AppDatabase adb = AppDatabase.getInstance(activityTemp, congress.getCongress().getDatabaseName());
            SQLiteDatabase db = adb.getDatabase();
            congress.getCongress().getId();
            // The provider's offset is multiplied by 1000 to get milliseconds before it is
            // compared with parsed times.
            serverTimeOffset = AgendaDataProvider.getTimeZoneOffset(activityTemp, db) * 1000L;
            // Both name lists are built afresh on every load and replace the previous ones once
            // filled. A stream with a null title still adds a null entry to streamNames.
            ArrayList<String> loadedStreamNames = new ArrayList<String>();
            ArrayList<String> loadedPresenterNames = new ArrayList<String>();
            // The provider also receives the time-zone preference, so the grouping may depend on
            // the same shift that the rows apply.
            ArrayList<StreamGroup> result = StreamingProvider.getStreamGroups(activityTemp, db, addTimeOffset);

            for (StreamGroup sg : result) {
                for (StreamInfo si : sg.getStreams()) {
                    String streamName = si.getTitle();
                    loadedStreamNames.add(streamName);
                    List<Person> presenters = si.getSpeakers();
                    if (presenters != null) {
                        for (Person p : presenters) {
                            // A presenter who appears in several streams is added once per
                            // appearance, so this list can hold duplicates.
                            String name = p.getName() + " " + p.getFamilyName();
                            loadedPresenterNames.add(name);
                        }
                    }
                    AppLog.verbose("TAG", streamName);
                }
            }

            adb.release();
            readLock.unlock();
            // Both lists are published before the message is sent, so a search opened after the
            // list appears receives the new names.
            streamNames = loadedStreamNames;
            presenterNames = loadedPresenterNames;
            // Only the handler touches views and groups. This thread just hands over the result.
            Message msg = handler.obtainMessage();
            msg.what = 1;
            msg.obj = result;
            handler.sendMessage(msg);
        }
    };

    private Runnable searchRunnable = new Runnable() {

        public void run() {
            FragmentActivity activityTemp = getActivity();
            if (activityTemp == null)
                return;

            // Starts from the loaded groups. When both filters are null, the current list is
            // posted again unchanged.
            ArrayList<StreamGroup> result = groups;
            if (agendaItemName != null || presenterFilter != null) {

                ReentrantReadWriteLock.ReadLock readLock = LockRegistry.getLock(congress.getCongress().getDatabaseName()).readLock();
                readLock.lock();
                AppDatabase adb = AppDatabase.getInstance(activityTemp, congress.getCongress().getDatabaseName());
                SQLiteDatabase db = adb.getDatabase();
                // Filters in the database by stream name and presenter, using the same time
                // preference and server offset as the rows.
                result = StreamingProvider.searchStreams(activityTemp, agendaItemName, presenterFilter, db, addTimeOffset, serverTimeOffset);
                // Logs the first group. With no streams at all the search returns no group.
                if (!result.isEmpty())
                    AppLog.verbose("TAG", result.get(0).toString());
                adb.release();
                readLock.unlock();
            }
            // Uses the same message as a full load, so the handler swaps in the filtered groups
            // and restores a position in the same way.
            Message msg = handler.obtainMessage();
            msg.what = 1;
            msg.obj = result;
            handler.sendMessage(msg);
        }
    };

    /**
     * Registered without a handler, so onReceive runs on the main thread and may touch views
     * directly.
     */
    protected class AgendaSearchReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A search takes both filters from the broadcast and shows the progress bar while
            // searchRunnable queries on another thread. A cancellation reloads the full,
            // unfiltered list through showStreams.
            if (intent.getAction().equals("agendaitem_search_streams")) {
                agendaItemName = intent.getStringExtra("agendaitemname");
                presenterFilter = intent.getStringExtra("presentername");
                streamsList.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                Thread t = new Thread(searchRunnable);
                t.start();
            } else if (intent.getAction().equals("agendaitem_search_cancelled")) {
                showStreams();
            }
        }

    }

}

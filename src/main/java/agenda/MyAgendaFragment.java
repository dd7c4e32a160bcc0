/*
 * Shows the user's personal agenda as a pager with one page per day. On resume, unless already
 * initialized, a worker thread opens the congress database under a read lock and removes orphan
 * sessions. It then merges the days that have sessions, planner events and B2 matches into one
 * sorted list and finds the page for today. A message to the handler then turns that list into
 * pages, picks the starting page and reports how many sessions were removed. The time-zone offset
 * fields are set in onCreate and read by the worker, and the open page survives pauses in an extra
 * on the activity's intent.
 */
package agenda;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.common.CongressFragment;
import app.common.TimeUtils;
import app.congress2.LockRegistry;
import app.planner.PlannerActivityProvider;
import database.AppDatabase;
import app.util.DateListBuilder;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.common.ui.FixedViewPager;

public class MyAgendaFragment extends CongressFragment {

	private FixedViewPager pager;
	private PagerTabStrip pagerHeader;
	private PagerAdapter pagerAdapter;
	/**
	 * The page list that the adapter reads, built on the handler from dateList; each entry is
	 * expected as yyyy-MM-dd.
	 */
	private ArrayList<String> dates;
	private TimeZone timeZone;
	private TextView emptyText;
	private LinearLayout container;
	private Boolean preferenceFlag;

	/**
	 * The page to restore, taken from the intent in onResume and reset to 0 by reloadAgenda; 0
	 * lets the handler jump to today's page instead.
	 */
	private int lastIndex;
	private int todayIndex;

	/**
	 * Static, so every instance shares the values from the most recent onCreate.
	 */
	public static int timeZoneOffsetMillis;
	public static int timeZoneOffsetHours;
	public static int timeZoneOffsetMinutes;

	private class DayPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter{

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM");

		public DayPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			if (dates != null)
				return dates.size();
			else
				return 0;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (dates != null) {
				// The fixed substrings pick the year, month and day out of a yyyy-MM-dd string;
				// the month has 1 subtracted because Calendar months start at zero.
				calendar.set(Calendar.YEAR, Integer.valueOf(dates.get(position).substring(0, 4)));
				calendar.set(Calendar.MONTH, Integer.valueOf(dates.get(position).substring(5, 7)) - 1);
				calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(dates.get(position).substring(8, 10)));
				return sdf.format(calendar.getTime());
			} else
				return "";
		}
		
		// pages are always rebuilt when the data set changes
		@Override
		public int getItemPosition(Object object)
		{
		    return PagerAdapter.POSITION_NONE;
		}
		
		@Override
		public SessionPageFragment getItem(int position) {
			// Each page gets its position and its day string.
			return SessionPageFragment.newInstance(position, dates.get(position));
		}

	}

	private Runnable loader = new Runnable() {

		@Override
		public void run() {
			// Synchronizing on the fragment's lock object makes loads started from onResume and
			// reloadAgenda run one after another; the ReadLock declared just below is a different,
			// local lock.
			synchronized (lock) {

				FragmentActivity activity = getActivity();
				if (activity == null) return;

				ReentrantReadWriteLock.ReadLock lock = LockRegistry.getLock(MyAgendaFragment.this.congress.getCongress().getName()).readLock();
				lock.lock();
				
				AppDatabase db = AppDatabase.getInstance(activity, MyAgendaFragment.this.congress.getCongress().getName());
				SQLiteDatabase dbConnection = db.openDatabase();
				int organiser = MyAgendaFragment.this.congress.getCongress().getLocalId();
				int congress = MyAgendaFragment.this.congress.getCongressId();
				
				// Runs before the days are read, so days with only orphan sessions are left out;
				// the count is passed to the handler for the toast.
				int orphanSessions = PlannerActivityProvider.deleteOrphanSessions(activity, dbConnection);
				dateList = PlannerActivityProvider.getSessionDays(activity, organiser, congress, dbConnection, timeZoneOffsetMinutes, preferenceFlag);
				if (PlannerActivityProvider.tableExists("planner_event", activity, dbConnection)){	
					PlannerActivityProvider.deleteOrphanEvents(activity, dbConnection);
					ArrayList<String> eventDayList = PlannerActivityProvider.getEventDays(activity, organiser, congress, dbConnection, timeZoneOffsetMinutes, preferenceFlag);
					if ((eventDayList != null) && (dateList != null)){
						// binarySearch needs dateList sorted, and re-sorting after each insert
						// keeps it so. For example, with days d1 and d3 listed, a new d2 is not
						// found (negative result), added and sorted in, giving d1, d2, d3.
						for (String date : eventDayList)
							if (Collections.binarySearch(dateList, date)<0){
								dateList.add(date);
								Collections.sort(dateList);
							}
					}else if((eventDayList != null) && (dateList == null))
						dateList = eventDayList;
				}

				// B2 match days are merged the same way whether or not the planner_event table
				// exists.
				ArrayList<String> b2DayList = PlannerActivityProvider.getB2MatchDays(activity, congress, MyAgendaFragment.this.congress);
					if ((b2DayList != null)&&(b2DayList.size()>0)){
						if (dateList==null)
							dateList = b2DayList;
						else {
							for (String dateB2 : b2DayList) {
								if (Collections.binarySearch(dateList, dateB2) < 0) {
									dateList.add(dateB2);
									Collections.sort(dateList);
								}
							}
						}
					}

				todayIndex = computeTodayIndex();
				
				db.closeDatabase();
				lock.unlock();

				// Carries the orphan count to the handler in arg1; what = 1 is the only code
				// handleMessage acts on.
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.arg1 = orphanSessions;
				handler.sendMessage(msg);
			}
		}
	};

	/**
	 * Raw merged day strings, written on the worker thread and read by the handler.
	 */
	private ArrayList<String> dateList;

	/**
	 * Returns the index of today's day, or else the index of the first day that parses as later
	 * than now. It returns 0 when every day is past and -1 when there is no list. For example,
	 * with one past day followed by two future days, the loop returns 1.
	 */
	private int computeTodayIndex() {
		Date todayDate = new GregorianCalendar().getTime();
		SimpleDateFormat mysdf = new SimpleDateFormat("yyyy-MM-dd");
		String todayDateStr = mysdf.format(todayDate);
		
		if (dateList!=null){
			if (dateList.contains(todayDateStr))
				return dateList.indexOf(todayDateStr);
			else
				for (int i = 0; i < dateList.size(); i++)
					try {
						Date sessionDate = mysdf.parse(dateList.get(i));
						if (sessionDate.after(todayDate))
							return i; //found index of a date of a session that is after today date
					} catch (ParseException e) {
						e.printStackTrace();
					}
			return 0;
		}
		
		return -1;
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment, and
	 * handleMessage runs there.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				dates = DateListBuilder.build(dateList);
				pagerAdapter.notifyDataSetChanged();
				if (dates != null) {
					try {

						pager.setAdapter(pagerAdapter);
						// A saved page of 0 with a non-zero today index opens today's page;
						// otherwise the saved page is reopened if it is still within the page
						// count.
						if ((todayIndex != 0)&&(lastIndex==0))
							pager.setCurrentItem(todayIndex, false);
						else
							if (lastIndex<=dates.size()-1)
								pager.setCurrentItem(lastIndex, false);

						pagerAdapter.notifyDataSetChanged();

						emptyText.setVisibility(View.GONE);
						container.setVisibility(View.VISIBLE);
					}catch (Exception ex){}

				} else {
					emptyText.setVisibility(View.VISIBLE);
					container.setVisibility(View.GONE);
				}
				int orphans = msg.arg1;
				if ( orphans > 0 ) {
					// Singular or plural message depending on whether exactly one orphan session
					// was removed.
					if ( orphans == 1) {
						Toast.makeText(getActivity(), msg.arg1 + " " + getString(R.string.myagenda_removed_session), Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(getActivity(), msg.arg1 + " " + getString(R.string.myagenda_removed_sessions), Toast.LENGTH_LONG).show();					
				}
			}
		}
		
	};

	/**
	 * Monitor used only by the loader's synchronized block.
	 */
	private Object lock = new Object();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferenceFlag = Preferences.getChangeTimeZone(getContext());
		// Child fragment manager, since the day pages are nested inside this fragment.
		pagerAdapter = new DayPagerAdapter(getChildFragmentManager());

		timeZone = TimeZone.getDefault();
		Date calDate = new Date();
		// The offset comes from the default zone at creation time and includes daylight saving in
		// effect then. The integer division keeps whole hours only, so an offset of 5,400,000 ms
		// gives 1 hour and 60 minutes.
		timeZoneOffsetMillis = timeZone.getOffset(calDate.getTime());
		timeZoneOffsetHours = timeZoneOffsetMillis / (1000*60*60);
		timeZoneOffsetMinutes = timeZoneOffsetHours * 60;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.myagenda_pager_fragment_view, container, false);

		pager = (FixedViewPager) view.findViewById(R.id.pager);

		pager.setPageMargin((int) TimeUtils.dpToPixels(5, getActivity().getApplication()));

		pagerHeader = (PagerTabStrip) view.findViewById(R.id.pager_header);
		pagerHeader.setDrawFullUnderline(false);
		pagerHeader.setTabIndicatorColorResource(R.color.actionbar_accent);
		
		emptyText = (TextView)view.findViewById(R.id.myagendaemptytext);
		this.container = (LinearLayout)view.findViewById(R.id.myagenda_pager_container);

		pager.setAdapter(pagerAdapter);
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		preferenceFlag = Preferences.getChangeTimeZone(getContext());
		if(!getInitialized())
			new Thread(loader).start();
		// Restores the page saved into the intent by onPause, so returning to the screen reopens
		// the same day. The key is this tab's own; the days tab keeps its page under "lastIndex".
		lastIndex = getActivity().getIntent().getIntExtra("myAgendaLastIndex", 0);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved into the activity's intent so that the page survives the fragment being recreated
		// while that activity lives.
		lastIndex = pager.getCurrentItem();
		getActivity().getIntent().putExtra("myAgendaLastIndex", lastIndex);
	}

	public void reloadAgenda () {
		// Repeats the parent's resume step and the preference read, then forces lastIndex to 0 so
		// the reload opens today's page.
		super.onResume();

		preferenceFlag = Preferences.getChangeTimeZone(getContext());

		((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		lastIndex = 0;

		if(!getInitialized())
			new Thread(loader).start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}

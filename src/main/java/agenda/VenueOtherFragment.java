package agenda;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.common.AnimationHelper;
import app.common.CongressFragment;
import app.congress2.LockRegistry;
import database.AppDatabase;
import navigation.FragmentHost;
import pl.bramevex.euromit2023.R;
import venue.VenueInfo;
import venue.VenueRepository;

/**
 * Fragment of general venue info list.
 */
public class VenueOtherFragment extends CongressFragment{

	private ListView listView;
	private TextView emptyText;
	private ProgressBar progressBar;
	private ArrayList<VenueInfo> venues;
	private VenueOtherAdapter adapter;
	/**
	 * Both ids act as Handler message codes and as animation ids; progressBarId also means an
	 * empty result and shows the empty text, not the spinner.
	 */
	private final int listViewId = 1;
	private final int progressBarId = 2;

	/**
	 * Static flag shared by every instance; other screens set it to ask for a reload on the next
	 * resume.
	 */
	public static boolean needsReload = false;

	/***
	 * Reacts to the user selecting a venue.
	 *
	 * @param position	The position of the selected venue in the list.
	 */
	private void openVenue(int position){
		int venueId = venues.get(position).getId();
		String venueName = venues.get(position).getName();
		FragmentActivity activity = getActivity();
		if(activity instanceof FragmentHost){
			FragmentHost fh = (FragmentHost)activity;
			String tag = "Child";
			fh.replaceFragment(R.id.venue_other_fragment, VenueExtraInfoFragment.newInstance(venueId, venueName), 0, tag);
		}
	}

	/**
	 * Called when the user clicks an item. Opens the selected venue.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			openVenue(position);
		}
	};

	/**
	 * Our adapter. We customize BaseAdapter.
	 */
	private class VenueOtherAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public VenueOtherAdapter(Context context){
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			if(venues != null){
				return venues.size();
			}
			else{
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = inflater.inflate(R.layout.venue_other_list_elem, parent, false);
			}

			TextView vi = (TextView)convertView.findViewById(R.id.venue_other_infotyp);
			vi.setText(venues.get(position).getName());

			return convertView;
		}
	}

	/**
	 * Runnable of operations running on separated thread.
	 */
	private Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			FragmentActivity activity = getActivity();
			if(activity == null){
				return;
			}

			Message msg;

			// Hold the database read lock while loading
			ReentrantReadWriteLock.ReadLock l = LockRegistry.getLock(congress.getCongress().getDbName()).readLock();
			l.lock();

			AppDatabase db = AppDatabase.open(activity, congress.getCongress().getDbName());
			SQLiteDatabase dbase = db.getDatabase();
			int congressId = congress.getCongress().getLocalId();
			venues = VenueRepository.loadVenues(activity, congressId, dbase);
			// Close the database before releasing the lock, so no open handle outlives the read
			// lock. An exception while loading would leave the lock held.
			db.close();

			l.unlock();

			// The view work is handed to the main thread through the handler, because views cannot
			// be touched from this thread.
			msg = handler.obtainMessage();

			if ((venues != null) && (venues.size() > 0)) {
				msg.what = listViewId;
			} else {
				msg.what = progressBarId;
			}
			handler.sendMessage(msg);
		}
	};

	/**
	 * Handler of message sent by separate thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case listViewId:
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					listView.setOnItemClickListener(itemClickListener);

					emptyText.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					break;
				case progressBarId:
					progressBar.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
					emptyText.setVisibility(View.VISIBLE);
					break;
			}
		}
	};

	/**
	 * Called when the Fragment is created for the first time. We create an empty adapter which we'll fill
	 * later after the list is loaded.
	 *
	 * @param savedInstanceState Supplied saved instance state.
	 * @see androidx.fragment.app.Fragment#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new VenueOtherAdapter(getActivity());
	}

	/**
	 * We set up the views of the Fragment and return the whole Fragment layout.
	 *
	 * @param savedInstanceState Supplied saved instance state.
	 * @see androidx.fragment.app.Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rv = inflater.inflate(R.layout.venue_other_view, container, false);

		listView = (ListView)rv.findViewById(R.id.venueotherlist);
		progressBar = (ProgressBar)rv.findViewById(R.id.venue_other_progress_large);
		emptyText = (TextView)rv.findViewById(R.id.venueotheremptytext);

		// The ids passed here match the handler message codes.
		AnimationHelper.startAnimation(listView, listViewId, 100);
		AnimationHelper.startAnimation(progressBar, progressBarId, 50);

		// Loading starts in onCreateView, so the views the handler changes already exist when the
		// message arrives.
		if(!getInitialized()) {
			new Thread(loadRunnable).start();
		}

		return rv;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (needsReload) {
			// The flag is cleared only when a reload actually starts; while the fragment is
			// initialized the request stays pending.
			if (!getInitialized()) {
				new Thread(loadRunnable).start();
				needsReload = false;
			}
		}
	}

}

/*
 * Shows the current congress's exhibitions as an expandable list of stands. It offers a search
 * entry, and each stand has a checkbox that adds it to or removes it from the planner. Loading
 * runs on background threads under the congress database's read lock: loadAllRunnable reads every
 * exhibition, and searchRunnable filters by the fields a "search_stand" broadcast carries. Both
 * post message 1 to myHandler, which swaps in the new groups on the main thread. The scroll
 * position captured when a stand is opened lives in groupPosition and childPosition, survives
 * instance state, and is restored after the next load. needsRefresh, set in onPause, makes
 * onResume show the progress bar and start a reload unless getInitialized() is true.
 */
package agenda;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import app.common.CongressFragment;
import app.common.ImageStore;
import app.common.MainActivity;
import app.common.TimeUtils;
import app.congress2.LockRegistry;
import database.AppDatabase;
import navigation.FragmentHost;
import app.planner.PlannerActivityProvider;
import app.session.Exhibition;
import app.session.Stand;
import app.session.StandDatabase;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.activities.ExhibitionSearchCategories;

public class ExhibitionStandsFragment extends CongressFragment
{
	/**
	 * Bound to a new adapter instance in myHandler on every load, and only then gets the child
	 * click listener.
	 */
	private ExpandableListView standsList;
	private Button showAllButton, searchButton;
	//Data for search
	private String standName, standNo, institutionName;
	//Array for exhibitions
	private ArrayList<Exhibition> groups;
	//Adapter for stands list
	private StandsAdapter adapter;
	
	//progress bar for big progress indicator
	private ProgressBar progressBar; 
    /**
     * Request code for the search activity; requestCode keeps this value throughout the code here.
     */
    private final int baseRequestCode = 1;
    private int requestCode = baseRequestCode;
	
	/**
	 * -1 means there is no position to restore. Both are set from the first visible row when a
	 * stand is opened, saved in onSaveInstanceState, and reset to -1 once myHandler has restored
	 * them.
	 */
	private int groupPosition = -1, childPosition = -1;
	/**
	 * Set by onPause, and by onCreate when a saved position exists; onResume reloads when it is
	 * true, and a search broadcast clears it so the search result is not overwritten.
	 */
	private boolean needsRefresh = false;
	
	/**
	 * Created in onAttach and registered on the activity; receiverRegistered records whether
	 * unregistering in onDetach is needed.
	 */
	private SearchReceiver searchReceiver = null;
	private Boolean receiverRegistered = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		adapter = new StandsAdapter(getActivity());
		// A saved position means the list must reload and scroll back. For example, a saved (2, 5)
		// gives needsRefresh true, while (-1, -1) leaves it false, and onCreateView then loads at
		// once.
		if(savedInstanceState !=null)
		{
			if(savedInstanceState.containsKey("groupPosition") &&
					savedInstanceState.containsKey("childPosition"))
			{
				groupPosition = savedInstanceState.getInt("groupPosition");
				childPosition = savedInstanceState.getInt("childPosition");
				needsRefresh = !(groupPosition<0 && childPosition<0);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View inflated = inflater
				.inflate(R.layout.stands_view, container, false);
		standsList = (ExpandableListView) inflated
				.findViewById(R.id.standslist);
		showAllButton = (Button) inflated.findViewById(R.id.exhibition_stands_show_all);
		showAllButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Replaces a search result with the full stand list, but only while
				// getInitialized() reports false.
				if(!ExhibitionStandsFragment.this.getInitialized())
					new Thread(loadAllRunnable).start();
				
			}
		});
		progressBar = (ProgressBar) inflated.findViewById(R.id.stands_progress_large);
		
		searchButton = (Button)inflated.findViewById(R.id.exhibition_search_button);
		
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getActivity(), ExhibitionSearchCategories.class);
				intent.putExtra(MainActivity.CURRENT_CONGRESS_KEY, ExhibitionStandsFragment.this.congress.getCongressId());
				// The outcome is not read from the activity result; searchReceiver reacts to the
				// "search_stand" and "search_cancelled" broadcasts instead.
				startActivityForResult(intent, requestCode);
				
			}
		});
		
		// Loads immediately only when no saved position is pending. Otherwise onCreate has set
		// needsRefresh, and onResume starts the load after the views exist.
		if(groupPosition<0 && childPosition<0 && (!ExhibitionStandsFragment.this.getInitialized()))
		{
			new Thread(loadAllRunnable).start();
		}
		return inflated;
	}
	
	@Override
	public void onDetach()
	{
		// The receiver is registered on the activity in onAttach, so it is unregistered when the
		// fragment leaves the activity; a view recreated in between keeps receiving searches.
		if(receiverRegistered)
		{
			getActivity().unregisterReceiver(searchReceiver);
			receiverRegistered = false;
		}
		super.onDetach();
	}
	
	
	/**
	 * Used when a search is cancelled: reveals the list again and reloads all stands if the
	 * fragment is not initialized.
	 */
	public void showStands()
	{
		progressBar.setVisibility(View.GONE);
		standsList.setVisibility(View.VISIBLE);
		if(!ExhibitionStandsFragment.this.getInitialized())
			new Thread(loadAllRunnable).start();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if(needsRefresh)
		{
			progressBar.setVisibility(View.VISIBLE);
			standsList.setVisibility(View.GONE);
			if(!ExhibitionStandsFragment.this.getInitialized())
			{
				new Thread(loadAllRunnable).start();
				// Cleared only when a load actually starts, so a later resume retries if
				// getInitialized() was true this time.
				needsRefresh = false;
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Written even when -1, so onCreate always finds both keys and derives needsRefresh from
		// their values.
		outState.putInt("groupPosition", groupPosition);
		outState.putInt("childPosition", childPosition);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onPause()
	{
		// Any pause, such as opening the search activity or a stand's description, marks the list
		// for reload on return.
		needsRefresh = true;
		super.onPause();
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		searchReceiver = new SearchReceiver();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("search_stand");
		filter.addAction("search_cancelled");
		
		// Guards against registering the same receiver twice if onAttach runs again before
		// onDetach.
		if(!receiverRegistered)
		{
			// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
			ContextCompat.registerReceiver(getActivity(), searchReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
			receiverRegistered = true;
		}
		
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	
	/**
	 * Stores the stand in the planner for the current congress; returns whether it was saved.
	 */
	private boolean addFavorite(int id)
	{
		int congressId = congress.getCongressId();
		
		boolean result = PlannerActivityProvider.saveExhibitionPref(congressId,
				id, 
				
				getActivity().getApplicationContext());
		
		return result;
		
	}
	
	/**
	 * Removes the stand from the current congress's planner and returns whether it was removed;
	 * the caller changes the stand's flag only on true.
	 */
	private boolean removeFavorite(int id)
	{
		int congressId = congress.getCongressId();
		
		boolean result = PlannerActivityProvider.removeExhibitionPref(congressId, 
				id, 
				getActivity().getApplicationContext());
		return result;
	}
	
	/**
	 * Opens the tapped stand's description in the host's exhibition_stands_fragment container,
	 * passing the stand id and its exhibition id, when the activity is a FragmentHost.
	 */
	private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener()
	{
		
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id)
		{
			
			int stand_id = ((StandsAdapter) (adapter)).getStandId(groupPosition, childPosition);
			int eventId = ((StandsAdapter) (adapter)).getGroupKey(groupPosition);
			Activity activity = getActivity();
			if(activity instanceof FragmentHost){
				((FragmentHost) activity).replaceFragment(R.id.exhibition_stands_fragment, StandDescriptionFragment.newInstance(stand_id, eventId),
					0, "Child");
			}
			
			//remember the first visible position so it can be restored after reload
			long packed = standsList.getExpandableListPosition(standsList.getFirstVisiblePosition());
			// getPackedPositionChild gives -1 when the first visible row is a group header;
			// myHandler's range check then skips restoring it.
			ExhibitionStandsFragment.this.groupPosition = ExpandableListView.getPackedPositionGroup(packed);
			ExhibitionStandsFragment.this.childPosition = ExpandableListView.getPackedPositionChild(packed);
			
			// Returning false tells the list the click was not consumed.
			return false;
		}
	};
	
	/**
	 * Runs on the main thread; both loaders post message 1 here with the loaded groups, which
	 * replace the adapter's groups only here.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			if(message.what == 1)
			{
				groups = (ArrayList<Exhibition>) message.obj;
				// Setting the adapter again makes the list read the freshly stored groups; every
				// group is then expanded so all stands are visible.
				standsList.setAdapter(adapter);
				for (int n = 0; n < adapter.getGroupCount(); ++n)
					standsList.expandGroup(n);
				// Restores only when both indices fit the new data. For example, a saved (3, 0)
				// after a search that returns two groups is skipped and stays pending for a later
				// load.
				if(standsList!= null && 
						groupPosition >=0 && 
						groupPosition < standsList.getExpandableListAdapter().getGroupCount() &&
						childPosition >=0 && 
						childPosition < standsList.getExpandableListAdapter().getChildrenCount(groupPosition) )
				{
					
					standsList.setSelectedGroup(groupPosition);
					standsList.setSelectedChild(groupPosition, childPosition, true);
					
					// Reset so that later loads do not jump back to this position.
					groupPosition = -1;
					childPosition = -1;
					
				}
				
				adapter.notifyDataSetChanged();
				
				standsList.setOnChildClickListener(childClickListener);
				progressBar.setVisibility(View.GONE);
				standsList.setVisibility(View.VISIBLE);
				
				
			}
		}
	};
	
	/**
	 * A "search_stand" broadcast hides the list and runs searchRunnable with the broadcast's
	 * fields; "search_cancelled" brings back the list through showStands.
	 */
	protected class SearchReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equals("search_stand"))
			{
				// An absent extra yields null, and searchRunnable treats a null field as no filter
				// on it.
				standName = intent.getStringExtra("standName");
				standNo = intent.getStringExtra("standNo");
				institutionName = intent.getStringExtra("institutionName");
				// The search result replaces the list: no full reload on return from the search dialog.
				needsRefresh = false;
				
				standsList.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				
				new Thread(searchRunnable).start();
				
			}
			else if(intent.getAction().equals("search_cancelled"))
			{
				ExhibitionStandsFragment.this.showStands();
			}
			
		}
		
	}
	private Runnable searchRunnable = new Runnable()
	{
		
		@Override
		public void run()
		{
			FragmentActivity activity = getActivity();
			if(activity == null)
				return; //instance destroyed meanwhile
			
			// When all three fields are null, no query runs and the current groups are posted
			// again unchanged.
			ArrayList<Exhibition> result = ExhibitionStandsFragment.this.groups;
			if(standName != null || standNo != null || institutionName !=null)
			{
				ReentrantReadWriteLock.ReadLock lock = LockRegistry.getLock(
						ExhibitionStandsFragment.this.congress.getCongress()
								.getDatabaseName()).readLock();
				// The read lock is keyed by database name and held across open, query and close,
				// so a writer holding the write lock for the same database is kept out meanwhile.
				lock.lock();
				AppDatabase base = AppDatabase.open(activity,
		ExhibitionStandsFragment.this.congress.getCongress().getDatabaseName());
				SQLiteDatabase localDb = base.getDatabase();
				int congressId = ExhibitionStandsFragment.this.congress
						.getCongress().getLocalId();
				// Takes both the congress's local id and its congress id, together with the open
				// database.
				result = StandDatabase.searchExhibitions(
						activity, congressId,standName, standNo, institutionName, localDb, ExhibitionStandsFragment.this.congress.getCongressId());
				base.close();
				lock.unlock();
			}
			
			Message message = myHandler.obtainMessage();
			message.what = 1;
			message.obj = result;
			myHandler.sendMessage(message);
			
		}
	};
	/**
	 * Loads every stand of the current congress on a background thread, then posts them to the
	 * handler in message 1.
	 */
	private Runnable loadAllRunnable = new Runnable()
	{
		
		@Override
		public void run()
		{
			FragmentActivity activity = getActivity();
			if(activity == null)
				return; //instance destroyed meanwhile
			
			// Same locking order as searchRunnable: lock, open, query, close, unlock.
			ReentrantReadWriteLock.ReadLock lock = LockRegistry.getLock(
					ExhibitionStandsFragment.this.congress.getCongress()
							.getDatabaseName()).readLock();
			lock.lock();
			AppDatabase base = AppDatabase.open(activity,
	ExhibitionStandsFragment.this.congress.getCongress().getDatabaseName());
			SQLiteDatabase localDb = base.getDatabase();
			int congressId = ExhibitionStandsFragment.this.congress
					.getCongress().getLocalId();
			ArrayList<Exhibition> result = StandDatabase.loadExhibitions(
					activity, congressId, localDb, ExhibitionStandsFragment.this.congress.getCongressId());
			base.close();
			lock.unlock();
			
			Message message = myHandler.obtainMessage();
			message.what = 1;
			message.obj = result;
			myHandler.sendMessage(message);
			
		}
	};
	
	/**
	 * Reads the fragment's groups field directly, so the list shows whatever myHandler stored
	 * last.
	 */
	public class StandsAdapter extends BaseExpandableListAdapter
	{
		int smallPadding;
		int largePadding;
		public StandsAdapter(Context context)
		{
			// Converts 2 dp and 15 dp to pixels once; the small padding frames real logos, and the
			// large one shrinks the placeholder.
			smallPadding = (int) TimeUtils.dpToPixels(2,
					ExhibitionStandsFragment.this.getContext());
			largePadding = (int) TimeUtils.dpToPixels(15,
					ExhibitionStandsFragment.this.getContext());
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getGroupCount()
		{
			if (groups != null)
				return groups.size();
			else
				return 0;
		}
		
		/**
		 * Returns the exhibition's id, which the click listener passes on as the event id.
		 */
		public int getGroupKey(int position)
		{
			return groups.get(position).getId();
		}
		
		@Override
		public int getChildrenCount(int group)
		{
			// A null exhibition or a null stand list counts as zero children.
			if((groups.get(group) != null) &&
					(((Exhibition)groups.get(group)).getStands() != null)) 
				return (groups.get(group)).getStands().size();
			else
				return 0;
		}
		
		@Override
		public Object getGroup(int i)
		{
			return groups.get(i);
		}
		
		@Override
		public Object getChild(int i, int j)
		{
			return (groups.get(i)).getStands().get(j);
		}
		
		public int getStandId(int group, int i)
		{
			return ((Stand) (groups.get(group)).getStands().get(i)).getId();
		}
		
		
		
		@Override
		public long getGroupId(int i)
		{
			// Ids are plain positions, so they stay tied to the row index rather than to the
			// exhibition or stand.
			return i;
		}
		
		@Override
		public long getChildId(int i, int j)
		{
			return j;
		}
		
		@Override
		public boolean hasStableIds()
		{
			return true;
		}
		
		@Override
		public View getGroupView(int i, boolean match, View convertView,
				ViewGroup parent)
		{
			if (convertView == null)
				convertView = inflater.inflate(
						R.layout.exhibition_stands_list_group_elem, parent,
						false);
			
			TextView text = (TextView) convertView
					.findViewById(R.id.exhibition_stands_conf_group_name);
			
			text.setText(groups.get(i).getName());
			
			return convertView;
		}
		
		/**
		 * Caches a child row's views in its tag, so recycled rows skip the findViewById lookups.
		 */
		class ViewHolder
		{
			TextView nameView, numberView;
			CheckBox checkBox;
			ImageView logoView;
		}
		
		@Override
		public View getChildView(int i, int j, boolean match,
				View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = inflater.inflate(
						R.layout.stands_element_list, parent, false);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.stand_list_name);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.stand_add_button);
			
				holder.logoView = (ImageView) convertView
						.findViewById(R.id.stand_list_logo);
				holder.numberView = (TextView)convertView
						.findViewById(R.id.stand_list_no);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			Stand stand = (Stand) ((Exhibition)groups.get(i)).getStands().get(j);
			
			// The number view is hidden when absent, so a recycled row cannot show another stand's
			// number.
			if(stand.getStandNo() != null)
			{
				holder.numberView.setText(stand.getStandNo());
				holder.numberView.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.numberView.setVisibility(View.GONE);
			}
			if(stand.getName() != null)
			{
				holder.nameView.setText(stand.getName());
				
			}
			else 
			{
				// An unnamed stand is labelled by its index within the group, for example "Booth
				// #0" for the first stand.
				holder.nameView.setText("Booth #" + j);
				
			}
			
			if(stand.getImageLocation()!=null)
			{
				

				// The logo bitmap is loaded through ImageStore each time the row is bound.
				Bitmap bitmap = ImageStore.loadBitmap(
						stand.getImageLocation(),
						ExhibitionStandsFragment.this.getActivity());
				
				holder.logoView.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
				holder.logoView.setAlpha(1f);

				holder.logoView.setImageBitmap(bitmap);
			}
			else
			{
				// Without an image, the placeholder drawable is shown dimmed to 40% opacity with
				// the larger padding.
				holder.logoView.setAlpha(0.4f);
				holder.logoView.setPadding(largePadding, largePadding, largePadding, largePadding);
				
				Drawable drawable = getResources().getDrawable(R.drawable.grey_c4me_placeholder);
				holder.logoView.setImageDrawable(drawable);
			}
			
			// Set on every bind because a recycled checkbox keeps the previous stand's state.
			if(stand.getPlanned())
			{
				holder.checkBox.setChecked(true);
			}
			
			else
			{
				holder.checkBox.setChecked(false);
			}
			// The stand rides on the checkbox tag, so the click handler acts on the stand the row
			// shows now, not the one it was created for.
			holder.checkBox.setTag(stand);
			holder.checkBox.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// Disabled while the planner call runs. The stand's planned flag and the
					// checkbox change only when addFavorite or removeFavorite returns true.
					v.setEnabled(false);
					Stand planned = (Stand) v.getTag();
					if(planned.getPlanned() == false)
					{
						if(addFavorite(planned.getId()))
						{
							planned.setPlanned(true);
							((CheckBox)v).setChecked(true);
						}
					}
					else
					{
						if(removeFavorite(planned.getId()))
						{
							planned.setPlanned(false);
							((CheckBox)v).setChecked(false);
						}
					}
					v.setEnabled(true);
				}
			});
			
			return convertView;
		}
		
		@Override
		public boolean isChildSelectable(int i, int j)
		{
			return true;
		}
		
		/**
		 * Created in the constructor from the context passed in, and used to inflate both group
		 * and child rows.
		 */
		private LayoutInflater inflater;
	
	}
}

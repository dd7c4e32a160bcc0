/*
 * Lists the congress's sponsors in an expandable list of groups. loadRunnable runs on a background
 * thread and, under the database read lock, fills the fields sponsorGroups and sponsorsById. It
 * builds sponsorGroups from the primary groups first, then the secondary ones. It then messages
 * handler, which attaches SponsorsAdapter, expands every group and enables child clicks. A click
 * uses the adapter to get the sponsor's id and name, then asks the host activity to put a
 * SponsorDescriptionFragment in the container whose id came from the arguments. The static
 * refreshNeeded flag makes the next onResume reload the data.
 */
package agenda;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.common.ActionBarCongressFragment;
import app.common.AnimationHelper;
import app.common.AppLog;
import app.common.ImageStore;
import app.common.TimeUtils;
import app.congress2.LockRegistry;
import database.AppDatabase;
import pl.bramevex.euromit2023.R;
import navigation.FragmentHost;
import sponsors.SponsorGroup;
import sponsors.SponsorRepository;
import sponsors.Sponsor;

public class SponsorsFragment extends ActionBarCongressFragment{
	/**
	 * Static, so one flag covers every instance: when it is true, the next onResume of any
	 * instance starts a reload and clears it.
	 */
	public static boolean refreshNeeded = false;
	private ExpandableListView listView;
	private SponsorsAdapter adapter;
	/**
	 * Null until the first load finishes; getGroupCount treats null as zero groups, so an adapter
	 * attached early shows nothing.
	 */
	private ArrayList<SponsorGroup> sponsorGroups;
	private ArrayList<SponsorGroup> primarySponsors;
	private ArrayList<SponsorGroup> secondarySponsors;
	private Hashtable<Integer, Sponsor> sponsorsById;
	private ProgressBar progressBar;
	/**
	 * Resource id of the container that receives the sponsor detail fragment; it is passed
	 * straight to FragmentHost.replaceFragment.
	 */
	private int detailId;
	
	private final int MSG_LOADED = 1;
	

	public static SponsorsFragment newInstance(int detailId)
	{
		SponsorsFragment f = new SponsorsFragment();
		Bundle args = new Bundle();
		
		args.putInt("detail_id", detailId);
		
		f.setArguments(args);
		
		return f;
	}
	
	public SponsorsFragment() {
		// Keeps this instance and its loaded fields across activity recreation; onCreate repeats
		// the call.
		setRetainInstance(true);
	}
	
	private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener()
	{

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			onSponsorClicked(groupPosition, childPosition);
			
			// Returning false reports the click as not handled, so the list's default click
			// handling still runs after the detail pane is replaced.
			return false;
		}
		
	};
	
	private void onSponsorClicked(int group, int sponsor)
	{
		int id = adapter.getSponsorId(group, sponsor);
		androidx.fragment.app.FragmentActivity activity = getActivity();
		if(activity instanceof FragmentHost)
		{
			((FragmentHost) activity).replaceFragment(detailId, 
					SponsorDescriptionFragment.newInstance(id,adapter.getSponsorName(id)), 0, null);
		}
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		AppLog.warn("SponsorsFragment", "OnCreate()");
		adapter = new SponsorsAdapter(getActivity());
		AppLog.warn("SponsorsFragment", "Created()");
		
		setRetainInstance(true);
		
		
		// Precondition: the fragment must be created through newInstance, since the arguments are
		// read without a null check.
		detailId = getArguments().getInt("detail_id");
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		AppLog.warn("SponsorsFragment", "OnCreateView()");
		View v = inflater.inflate(R.layout.sponsors_view, container, false);
		
		
		
		listView = (ExpandableListView) v.findViewById(R.id.sponsorsexpandablelist);
		// Replaces the activity-based inflater made in onCreate with the one for this view
		// hierarchy; the adapter inflates rows with it.
		adapter.inflater = inflater;
		progressBar = (ProgressBar) v.findViewById(R.id.sponsors_progress_large);
		
		
		
		
		AnimationHelper.startAnimation(listView, 1, 100);
		AnimationHelper.startAnimation(progressBar, 2, 50);
		
		new Thread(loadRunnable).start();
		
		return v;
	}
	
	
	@Override
	public void onDestroyView()
	{
		AppLog.warn("SponsorsFragment", "OnDestroyView()");
		super.onDestroyView();
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		AppLog.warn("SponsorsFragment", "OnDetach()");
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		AppLog.warn("SponsorsFragment", "OnResume()");
		// onCreateView has already assigned listView by the time onResume runs.
		listView.requestFocus();
		if(refreshNeeded)
		{
			new Thread(loadRunnable).start();
			// Cleared after the thread starts, so a reload requested during that load is lost
			// unless the flag is set again later.
			refreshNeeded = false;
		}
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		AppLog.warn("SponsorsFragment", "OnAtach()");
		super.onAttach(activity);
	}
	
	private Runnable loadRunnable = new Runnable()
	{

		@Override
		public void run() {
			Context context = getActivity();
			if(context == null)
				return;
			Context appContext = context.getApplicationContext();
			ReentrantReadWriteLock.ReadLock readL = LockRegistry.getLock(congress.getCongress().getDatabaseName()).readLock();
			readL.lock();
				
			AppDatabase db = AppDatabase.getInstance(appContext,congress.getCongress().getDatabaseName());
			SQLiteDatabase database = db.getDatabase();
			
			// The congress local id filters the group queries, while getSponsorsById takes no
			// congress id.
			int congressId = congress.getCongress().getLocalId();
			congress.getCongress();
			
			primarySponsors = SponsorRepository.getPrimarySponsors(appContext, congressId, database);
			secondarySponsors = SponsorRepository.getSecondarySponsors(appContext, congressId, database);
			
			sponsorGroups = new ArrayList<SponsorGroup>();
			
			// A null result from either query is skipped, so sponsorGroups is never null after a
			// load but may be empty.
			if(primarySponsors != null)
				sponsorGroups.addAll(primarySponsors);
			if(secondarySponsors != null)
				sponsorGroups.addAll(secondarySponsors);
			
			sponsorsById = SponsorRepository.getSponsorsById(appContext, database);
			
			db.release();
				
			readL.unlock();
			
			Message m = handler.obtainMessage();
			m.what = MSG_LOADED;
			handler.sendMessage(m);
			
		}
		
	};
	
	private Handler handler = new Handler()
	{
		@Override 
		public void handleMessage(Message msg)
		{
			if(msg.what == MSG_LOADED)
			{
				// The adapter is re-attached on every load, and each group is expanded so all
				// sponsors are visible at once.
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				for(int i= 0; i<adapter.getGroupCount(); i++)
					listView.expandGroup(i);
				listView.setOnChildClickListener(childClickListener);
				progressBar.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		}
		
	};
	
	private class SponsorsAdapter extends BaseExpandableListAdapter
	{
		
		
		private LayoutInflater inflater;
		
		/**
		 * Computed when the adapter is built in onCreate: 2 dp around a real logo and 15 dp around
		 * the placeholder, which draws it smaller.
		 */
		int imagePadding = (int) TimeUtils.dpToPixels(2.0F, getContext()); 
		int placeholderPadding = (int) TimeUtils.dpToPixels(15.0F, getContext());
		
		public SponsorsAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}

		public String getSponsorName(int id)
		{
			if(sponsorsById == null || sponsorsById.get(id) == null)
				return null;
			else
				return sponsorsById.get(id).getName();
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			
			// A group with no items list yields null here and a count of 0 in getChildrenCount.
			if(sponsorGroups.get(groupPosition).getItems() != null)
				return sponsorGroups.get(groupPosition).getItems().get(childPosition);
			else
				return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			
			// Ids are plain positions within the group, so a child's id changes if the list order
			// changes.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			
			// Rows are recycled: a new row stores its three views in a ViewHolder tag, and a
			// reused row takes them back from the tag without another lookup.
			if(convertView== null)
			{
				convertView = inflater.inflate(R.layout.sponsors_list_elem, parent, false);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.spons_name);
				holder.iconView = (ImageView) convertView.findViewById(R.id.spons_list_icon);
				holder.descriptionView = (TextView) convertView.findViewById(R.id.spons_description);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
	
			// The row's label comes from the group item and is upper-cased, while the name and
			// logo come from sponsorsById through the item's sponsor id.
			int sponsorId = sponsorGroups.get(groupPosition).getItems().get(childPosition).getSponsorId();
			
			holder.descriptionView.setText(sponsorGroups.get(groupPosition).getItems().get(childPosition).getLabel().toUpperCase());
			holder.descriptionView.setVisibility(View.VISIBLE);
			
			holder.nameView.setText(sponsorsById.get(sponsorId).getName());
			
			
			Bitmap b = ImageStore.loadBitmap(sponsorsById.get(sponsorId).getLogo(), getActivity());
			if(b != null)
			{
				holder.iconView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
				holder.iconView.setAlpha(1.0f);
				holder.iconView.setImageBitmap(b);
			}
			else
			{
				// With no logo bitmap, a grey placeholder is shown at 40% opacity with the larger
				// padding; the loaded case resets alpha and padding, because recycled rows keep
				// them.
				holder.iconView.setAlpha(0.4f);
				holder.iconView.setPadding(placeholderPadding, placeholderPadding, placeholderPadding, placeholderPadding);
				holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.grey_c4me_placeholder));
			}
			
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if(sponsorGroups.get(groupPosition).getItems() != null)
				return sponsorGroups.get(groupPosition).getItems().size();
			else
				return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			
			return sponsorGroups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			//returns number of sponsor types (parent elements in expandable list)
			if(sponsorGroups!=null)
			  return sponsorGroups.size();
			else
			  return 0;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.sponsors_list_group_elem,
						parent, false);
			}
			
			TextView name = (TextView) convertView.findViewById(R.id.sponsors_group_name);
			name.setText(sponsorGroups.get(groupPosition).getName());
			

			return convertView;
		}

		@Override
		public boolean hasStableIds() {

			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			
			return true;
		}
		
		/**
		 * Used by onSponsorClicked to turn a clicked group and child position into the sponsor id
		 * for the detail fragment.
		 */
		public int getSponsorId(int groupPosition, int childPosition) {

			return sponsorGroups.get(groupPosition).getItems().get(childPosition).getSponsorId();
		}
		
		/**
		 * Cached row views, stored as each row's tag to avoid repeated findViewById calls.
		 */
		class ViewHolder
		{
			 TextView nameView;
			 ImageView iconView;
			 TextView descriptionView;
			
		}

	}
}

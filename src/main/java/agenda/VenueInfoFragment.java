/*
 * Shows the venue page for the current congress: the venue name, a formatted description, a button
 * opening the venue map URL and a button opening the floor plans. loadRunnable reads the venue
 * record and checks for floor plans on a background thread, under the read lock for the congress
 * database. It stores the results in venueInfo and hasPlans, then posts message 1 to uiHandler,
 * which fills and reveals the views. A load starts from onActivityCreated when the inherited
 * initialized flag is false, and again from onResume when the static needsReload flag has been
 * set.
 */
package agenda;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;

import app.common.AnimationHelper;
import app.common.CongressFragment;
import app.congress2.LockRegistry;
import venue.VenueInfo;
import navigation.FragmentHost;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.common.ui.WebViewFormatted;
import database.AppDatabase;
import venue.VenueFloorPlan;
import venue.VenueRepository;

public class VenueInfoFragment extends CongressFragment{

	
	/**
	 * Static flag shared by every instance: when set, the next onResume call on an uninitialized
	 * fragment starts one reload and clears it again.
	 */
	public  static boolean needsReload = false;
	
	private final int sectionId = 1;
	private String logTag = "VenueMapsFragment";
		
	
	private RobotoTextView titleText;
	private WebViewFormatted descriptionView;
	private Button mapsButton;
	private Button plansButton;
	private ScrollView scrollView;
	private ProgressBar progressBar;
	private VenueInfo venueInfo;
	
	
	private boolean hasPlans;
	

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.new_venue_info_view, container, false);
		titleText = (RobotoTextView) view.findViewById(R.id.venue_info_title);
	    descriptionView = (WebViewFormatted) view.findViewById(R.id.venue_info_description);
	    mapsButton = (Button) view.findViewById(R.id.venue_info_maps);
	    plansButton = (Button) view.findViewById(R.id.venue_info_plans);
		scrollView = (ScrollView) view.findViewById(R.id.venue_venue_scrollview);
		progressBar = (ProgressBar) view.findViewById(R.id.venue_venue_progress_large);
		
		RelativeLayout drawerlayout = (RelativeLayout) view.findViewById(R.id.drawer_layout);
		
		AnimationHelper.startAnimation(scrollView, 1, 100);
		AnimationHelper.startAnimation(progressBar, 2, 50);
		return view;
	}
	
	public VenueInfoFragment() {
		
		
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared right after the thread starts, so only one reload runs per request
		// even if onResume fires again.
		if(needsReload && !this.getInitialized()) {
			new Thread(loadRunnable).start();
			needsReload = false;
		}
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onActivityCreated runs after onCreateView, so the views the handler will fill already
		// exist when the thread starts.
		if( !this.getInitialized())
			new Thread(loadRunnable).start();

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	

	private OnClickListener plansClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	final FragmentManager fm = VenueInfoFragment.this.getChildFragmentManager();
        	final FragmentActivity act = VenueInfoFragment.this.getActivity();
        	// When the hosting activity implements FragmentHost, the activity places the floor
        	// plans. Otherwise this fragment puts them into its own layout through the child
        	// fragment manager.
        	if( act instanceof FragmentHost){
        		((FragmentHost)act).replaceFragment(R.id.venue_info_fragment, FloorplansFragment2.newInstance(false), 0, "Child");
        	}
        	else{
	        	// The tag is looked up first, so a tap while the floor plans are already shown
	        	// adds nothing; a new instance is created only when none is found.
	        	floorFragment =  (FloorplansFragment2) fm.findFragmentByTag("retainedFloor");
	        	if( floorFragment == null){
	        		floorFragment = FloorplansFragment2.newInstance(false);
	        		final FragmentTransaction ft = fm.beginTransaction();
			        ft.addToBackStack("Child");
			        // The transaction is added to the back stack under Child, so Back removes the
			        // floor plans and restores the earlier content of drawer_layout.
			        ft.replace(R.id.drawer_layout, floorFragment, "retainedFloor");
			        ft.commit();
			        // Runs the pending transaction at once so the tag lookup finds the fragment if
			        // the button is tapped again.
			        fm.executePendingTransactions();
	        	}
        	}
        }
    };
    
	private FloorplansFragment2 floorFragment;
    
    private OnClickListener mapsClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				String readUrl = v.getTag().toString();
				String url = readUrl;
				if(!(readUrl.startsWith("http://") || readUrl.startsWith("https://")))
					url = "http://" + readUrl;
				
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	};
	
	
	private Runnable loadRunnable = new Runnable() {
		
		@Override
		public void run() {
			FragmentActivity act = VenueInfoFragment.this.getActivity();
			// A detached fragment skips the load and posts no message, so the progress bar stays
			// in place.
			if(act == null)
				return;
			
			final ReadLock rl = LockRegistry.getLock( congress.getDetails().getDatabaseName()).readLock();
			rl.lock();
	  	    
				AppDatabase db = AppDatabase.open(act, congress.getDetails().getDatabaseName());
				
				final SQLiteDatabase database = db.getDatabase();
				
				
				final int cid = congress.getDetails().getLocalId();
		  	
			
				// A null result means no venue record, and floor plans are then not queried.
				venueInfo = VenueRepository.getVenueInfo(act, cid, database);
				
				if(venueInfo != null){
						ArrayList<VenueFloorPlan> plans = VenueRepository.getFloorPlans(act, venueInfo.getId(), database);
						// hasPlans is set to true only when at least one floor plan exists for
						// this venue's id.
						if(plans != null && plans.size() > 0)
							hasPlans = true;
				}
			db.release();	
			// The database handle is released first and the lock afterwards, the reverse of the
			// order in which they were taken.
			rl.unlock();
			
			
			Message msg = uiHandler.obtainMessage();
			msg.what = 1;
			uiHandler.sendMessage(msg);
		}
	};
	
	
	private Handler uiHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1:
				// Update UI
				
				if(venueInfo != null) {
					
					// The plans button is shown whenever a venue exists but enabled here only when
					// hasPlans is set. The maps button is shown and enabled only when there is a
					// map URL, which goes into its tag for mapsClickListener.
					plansButton.setOnClickListener(plansClickListener);
					plansButton.setVisibility(View.VISIBLE);
					
					if(venueInfo.getName() != null) {
						titleText.setText(venueInfo.getName());
						titleText.setVisibility(View.VISIBLE);
					}
					
					if(venueInfo.getDescription() != null) {
						descriptionView.loadFormattedText(venueInfo.getDescription());
						descriptionView.setVisibility(View.VISIBLE);
					}
					
					if(venueInfo.getMapUrl() != null) {
						
						mapsButton.setOnClickListener(mapsClickListener);
						mapsButton.setTag(venueInfo.getMapUrl());
						mapsButton.setVisibility(View.VISIBLE);
						mapsButton.setEnabled(true);
						
					}
					
					if(hasPlans)
						plansButton.setEnabled(true);
					
				
				} 
				// These two lines run whether or not a venue was found, so once a load finishes
				// the spinner gives way to the scroll view even if the view is empty.
				progressBar.setVisibility(View.GONE);
				scrollView.setVisibility(View.VISIBLE);
				
			}
	
		}
	};
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}

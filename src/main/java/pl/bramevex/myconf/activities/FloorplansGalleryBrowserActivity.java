/*
 * Shows a congress venue's floor plans in a fragment under the navigation drawer. onCreate reads
 * the plans synchronously from the congress database through loadFloorplans, which holds that
 * database's read lock, and passes the list and a start index to a FloorplansFragment tagged
 * "retained". That fragment is created only when the fragment manager does not already hold one.
 * loadFloorplans also records in preferences whether the venue has room places. The back key, the
 * options menu and the pause/resume notification flag follow the same pattern as the other drawer
 * activities in this package.
 */
package pl.bramevex.myconf.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import agenda.FloorplansFragment;

import app.common.MainActivity;
import app.congress2.LockRegistry;
import app.prefs.CongressSelection;
import app.prefs.PreferencesStore;

import venue.VenueInfo;
import venue.VenueFloorPlan;
import venue.VenueRepository;
import database.AppDatabase;

import pl.bramevex.euromit2023.R;


public class FloorplansGalleryBrowserActivity extends MainActivity
{
	/**
	 * Venue id, set as a side effect of the floor-plan query in loadFloorplans.
	 */
	private int selectedFloorplanId;
	ArrayList<VenueFloorPlan> floorplans;
	/**
	 * Venue record for the selected congress; stays null when the congress has no venue.
	 */
	private VenueInfo selectedFloorplan;
	ProgressBar progressBar;
	private FloorplansFragment retainedFragment, browserFragment;
	/**
	 * Position handed to the fragment; always 0 here, so the fragment starts at the first plan in
	 * the list.
	 */
	private int startIndex;
	
	public int pendingCount = 0;
	
	/**
	 * Takes the congress database's read lock before opening the shared database, and releases the
	 * database before unlocking. When no venue is found, the floorplans field is returned
	 * unchanged; called from onCreate, that is the empty list created there.
	 */
	public ArrayList<VenueFloorPlan> loadFloorplans()
	{
		CongressSelection selection = getCongressSelection();
		ReentrantReadWriteLock.ReadLock rl = LockRegistry.getLock(selection.getCongress().getDatabaseName()).readLock();
		rl.lock();
		AppDatabase db = AppDatabase.getInstance(this, selection.getCongress().getDatabaseName());
		SQLiteDatabase database = db.openDatabase();
		// search venue for the congress
        selectedFloorplan = VenueRepository.getVenueInfo(this, selection.getCongress().getLocalId(), database);
        if(selectedFloorplan != null) {
			// get floorplans records for the venue
			floorplans = VenueRepository.getFloorPlans(this, selectedFloorplanId = selectedFloorplan.getId(), database);
		
		// A second query for the same venue feeds the room-place lookup; its result is not stored
		// in the field.
		ArrayList<VenueFloorPlan> plans = VenueRepository.getFloorPlans(this, selectedFloorplan.getId(), database);
		ArrayList<?> roomPlaces = VenueRepository.getRoomPlaces(plans);
		// store whether the venue has any room places

		if(roomPlaces != null && roomPlaces.size() > 0) {
			PreferencesStore.saveAvailableStands(this, Boolean.TRUE);
		} else {
			PreferencesStore.saveShowStands(this, Boolean.FALSE);
		}
		}
		db.release();
		rl.unlock();
		
		return floorplans;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_floorplans_gallery_browser);
		super.setupDrawer(getString(R.string.main_app_tabs_view_button_floorplans),
				R.drawable.ic_floorplans);
		
		// init the floorplans array-list
		floorplans = new ArrayList<VenueFloorPlan>();
		progressBar = (ProgressBar)findViewById(R.id.maps_progressBar);
		startIndex = 0;
		
		FragmentManager fm = getSupportFragmentManager();

		// find the retained fragment on activity restarts
		retainedFragment = (FloorplansFragment)fm.findFragmentByTag("retained");
		
		// The list was created empty just above, so this block always runs on create.
		if(floorplans.isEmpty()) {
			progressBar.setVisibility( View.VISIBLE );
			floorplans = loadFloorplans();
			// After a configuration change the manager already holds the tagged fragment, so no
			// new one is added and the freshly loaded list is not passed to it.
			if(retainedFragment == null) {
				browserFragment = FloorplansFragment.newInstance(floorplans, startIndex, this);
				fm.beginTransaction().replace(R.id.maps_browser_fragment, browserFragment, "retained").commitAllowingStateLoss();
				// Runs the commit at once so the fragment is attached before the progress bar is
				// hidden.
				getSupportFragmentManager().executePendingTransactions();
			}
			progressBar.setVisibility( View.GONE );
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		MenuInflater menuInflater = getMenuInflater();
		if(!getCongressSelection().isDedicated())
			menuInflater.inflate(R.menu.main_app_menu, menu);
		else
			menuInflater.inflate(R.menu.custom_app_menu, menu);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first closes an open drawer and consumes the key. Otherwise, with an empty back
		// stack, it opens the agenda for the same congress without animation and finishes this
		// screen. The key still reaches super afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(drawerLayout != null) {
				if(drawerMenu != null && drawerLayout.isDrawerOpen(drawerMenu)) {
					drawerLayout.closeDrawer(drawerMenu);
					return true;
				}
			}
			if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
				Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
				intent.putExtra(CURRENT_CONGRESS_KEY,
						getCongressSelection().getCongressId());
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		// Returns true for every item, whether or not it matches a case here.
		switch(item.getItemId()) {
		case R.id.menuSettings:
			Intent pref = new Intent(getApplicationContext(), Preferences.class);
			/* Inform the preferences which congress is currently chosen. */
			pref.putExtra(CURRENT_CONGRESS_KEY,
					getCongressSelection().getCongressId());
			startActivity(pref);
			break;
		case R.id.menuCongressInfo:
			Intent news = new Intent(getApplicationContext(), CongressDescriptionListView.class);
			news.putExtra(CURRENT_CONGRESS_KEY,
					getCongressSelection().getCongressId());
			startActivity(news);
			break;
		// Leaving for the congress list cancels all notifications and finishes this activity.
		case R.id.menuCongresses:
			startActivity(new Intent(getApplicationContext(), CongressManager.class));
			isInForeground = true;
			notificationManager.cancelAll();
			finish();
			break;
		case R.id.menuCheckUpdate:
			Toast toast = Toast.makeText(
					getApplicationContext(),
					getString(R.string.update_checking_updates),
					Toast.LENGTH_SHORT);
			toast.show();
			checkForUpdates();
			break;
		case R.id.menuRateApp:
			// ActivityNotFoundException is thrown when no installed app can view the store link;
			// it is only logged.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(getString(R.string.google_play_store_c4me_url))));
			} catch(ActivityNotFoundException e) {
				e.printStackTrace();
			}
			break;
		case R.id.menuLicences:
			showLicences();
			break;
		case R.id.menuAbout:
			Intent about = new Intent(getApplicationContext(), AboutView.class);
			startActivity(about);
			break;
		default:
			break;
		}
		return true;
	}
	
	@Override
	protected void onPause()
	{
		// The notification flag is off while paused and on while resumed, and is set before the
		// super call in both cases.
		notificationsEnabled = false;
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		notificationsEnabled = true;
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}

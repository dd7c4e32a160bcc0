/*
 * Hosts the live-streams screen inside the shared MainActivity frame, with its drawer and options
 * menu. A streams list fragment is always shown; a default details fragment is added only when the
 * layout has a details container. As a FragmentHost, the activity swaps fragments into the list or
 * details container and records each swap on the back stack under "Child". Back first closes an
 * open drawer. With an empty back stack it returns to the agenda screen. The notificationsEnabled
 * flag is true only between resume and pause.
 */
package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import agenda.AgendaStreamsFragment;
import agenda.DefaultDetailsFragment;

import app.common.CongressFragment;
import app.common.MainActivity;

import navigation.FragmentHost;


import pl.bramevex.euromit2023.R;

public class StreamsSherlockFragmentActivity extends MainActivity implements FragmentHost {
	private AgendaStreamsFragment streamsListFragment;
	private DefaultDetailsFragment detailsFragment;
	private int searchMenuResId = R.menu.main_app_menu_with_search;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.streams_fragment_view);
		super.setupDrawer(getString(R.string.main_app_tabs_view_button_streams), R.drawable.livestreams_toolbar_icon_merge);

		// The fragment tagged "retained" may already be held by the FragmentManager after the
		// activity is recreated. Reusing it avoids stacking a second list.
		FragmentManager fm = getSupportFragmentManager();
		streamsListFragment = (AgendaStreamsFragment) fm.findFragmentByTag("retained");
		if (streamsListFragment == null) {
			streamsListFragment = new AgendaStreamsFragment();
			fm.beginTransaction().replace(R.id.streams_simplelist_fragment, streamsListFragment, "retained").commit();
			// Runs the commit at once, so the list fragment is attached before the details
			// container is checked below.
			fm.executePendingTransactions();
		}
		
		getSupportFragmentManager().beginTransaction();
		FrameLayout frame = (FrameLayout) findViewById(R.id.agenda_details_fragment);
		
		// The details container exists only in layouts that define agenda_details_fragment.
		// Without it, the screen shows the list alone.
		if (frame != null) {
			detailsFragment = (DefaultDetailsFragment) fm.findFragmentByTag("retainedDatails");
			if (detailsFragment == null) {
				// Placeholder details pane showing a default prompt and image until a fragment is
				// swapped in through replaceFragment.
				detailsFragment = DefaultDetailsFragment.newInstance(getString(R.string.search_activity_default_fragment), R.drawable.one_finger_tap_gestureworks);
				detailsFragment.setRetainInstance(true);
				fm.beginTransaction().replace(R.id.agenda_details_fragment, detailsFragment, "retainedDatails").commit();
				fm.executePendingTransactions();
			}
		}
		
		// notificationManager and notificationsEnabled are fields inherited from MainActivity.
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationsEnabled = true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		// A dedicated congress gets the custom menu; any other congress gets the main menu.
		if (!getCongress().isDedicated()) {
			inflater.inflate(R.menu.main_app_menu, menu);
		} else {
			inflater.inflate(R.menu.custom_app_menu, menu);
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (drawerLayout != null) {
				boolean drawerExists = (drawerMenu != null);
				// An open drawer takes the back press and closes, and the event is consumed here.
				if (drawerExists && drawerLayout.isDrawerOpen(drawerMenu)) {
					drawerLayout.closeDrawer(drawerMenu);
					return true;
				}
			}
			// With no fragment entries left to pop, back opens the agenda activity for the same
			// congress without animation and finishes this one. The key is still passed on to
			// super afterwards.
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				Intent i = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
				i.putExtra(MainActivity.CURRENT_CONGRESS_KEY, getCongress().getCongressId());
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		// Leaving for the congress manager marks a download as in progress, cancels every
		// notification and finishes this screen.
		case R.id.menuCongresses:
			startActivity(new Intent(getApplicationContext(), CongressManager.class));
			isDownloading = true;
			notificationManager.cancelAll();
			finish();
			break;
		case R.id.menuAbout:
			startActivity(new Intent(getApplicationContext(), AboutView.class));
			break;
		case R.id.menuSettings:
			Intent i = new Intent(getApplicationContext(), Preferences.class);
			i.putExtra(MainActivity.CURRENT_CONGRESS_KEY, getCongress().getCongressId());
			startActivity(i);
			break;
		case R.id.menuCongressInfo:
			i = new Intent(getApplicationContext(), CongressDescriptionListView.class);
			i.putExtra(MainActivity.CURRENT_CONGRESS_KEY, getCongress().getCongressId());
			startActivity(i);
			break;
		case R.id.menuCheckUpdate:
			Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
			checkForUpdates();
			break;
		case R.id.menuRateApp:
			// If no app can open the store link, the exception is only printed and the menu stays
			// usable.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url))));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			break;
		case R.id.menuLicences:
			showLicences();
			break;
		default:
			break;
		}	
		// Reports every item as handled, unknown ones included.
		return true;
	}
	
	@Override
	protected void onPause() {
		// Cleared while the screen is not in the foreground.
		notificationsEnabled = false;
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		notificationsEnabled = true;
		super.onResume();
	}

	@Override
	public void replaceFragment(int layoutId, Fragment fragment, Integer transit, String categoryName) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		FrameLayout frame = (FrameLayout) findViewById(layoutId);
		
		// without the requested container every fragment goes into the list container
		if((frame) == null) {
			if(fragment instanceof DefaultDetailsFragment) {
				layoutId = R.id.streams_simplelist_fragment;
			} else if( fragment instanceof CongressFragment) {
				layoutId = R.id.streams_simplelist_fragment;
			} else {
				layoutId = R.id.streams_simplelist_fragment;
			}
		}else {
			// With a real container and no category, the "Child" entries are popped inclusively
			// (flag 1) first. A top-level selection therefore replaces earlier child screens
			// instead of stacking on them.
			if(categoryName == null) {
				getSupportFragmentManager().popBackStack("Child", 1);		
			}
		}
		
		fragmentTransaction.replace(layoutId, fragment);
		if(transit != null) {
			fragmentTransaction.setTransition(transit);		
		}
		// Every swap is named "Child", which is what the inclusive pop above matches.
		// executePendingTransactions then applies it before the method returns.
		fragmentTransaction.addToBackStack("Child");
		fragmentTransaction.commit();	
		getSupportFragmentManager().executePendingTransactions();
	}
}

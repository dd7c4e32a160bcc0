/*
 * Hosts the venue information screen inside the shared MainActivity frame, with its drawer and
 * options menu. One VenueInfoFragment is added under the tag "retained" and reused whenever the
 * FragmentManager still holds it. As a FragmentHost, the activity swaps fragments into a given
 * container and records each swap on the back stack as "Child". Back closes an open drawer first.
 * With an empty back stack it returns to the agenda screen. The notificationsEnabled flag is true
 * only between resume and pause.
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import agenda.VenueInfoFragment;

import app.common.AppLog;
import app.common.MainActivity;

import navigation.FragmentHost;


import pl.bramevex.euromit2023.R;

public class VenueSherlockFragmentActivity extends MainActivity  implements FragmentHost {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.venue_fragment_activity);
		super.setupDrawer(getString(R.string.main_app_tabs_view_button_venue), R.drawable.venue_toolbar_icon_merge);
		
		FragmentManager fm = getSupportFragmentManager();
		// After recreation the FragmentManager may still hold the tagged fragment. Reusing it
		// prevents a second copy from being added to the container.
		VenueInfoFragment venueInfoFragment = (VenueInfoFragment) fm.findFragmentByTag("retained");
		if (venueInfoFragment == null) {
			venueInfoFragment = new VenueInfoFragment();
			// Retaining the instance keeps the same fragment object across configuration changes.
			// The commit is then executed at once so it is attached before onCreate finishes.
			venueInfoFragment.setRetainInstance(true);
			fm.beginTransaction().add(R.id.venue_info_fragment , venueInfoFragment, "retained").commit();
			fm.executePendingTransactions();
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
	protected void onDestroy() {
		AppLog.debug(VenueSherlockFragmentActivity.class.getName(), ": onDestroy");
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (drawerLayout != null) {
				boolean drawerExists = (drawerMenu != null);
				// An open drawer takes the back press and closes, and the event is consumed.
				if (drawerExists && drawerLayout.isDrawerOpen(drawerMenu)) {
					drawerLayout.closeDrawer(drawerMenu);
					return true;
				}
			}
			// With no fragment entries to pop, back opens the agenda activity for the same
			// congress without animation and finishes this one. The key still reaches super
			// afterwards.
			if(getSupportFragmentManager().getBackStackEntryCount()==0 ){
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
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		// Leaving for the congress manager marks a download as in progress, cancels all
		// notifications and finishes this screen.
		case R.id.menuCongresses:
			startActivity(new Intent(getApplicationContext(), CongressManager.class));
			isDownloading = true;
			notificationManager.cancelAll();
			finish();
			break;
		case R.id.menuAbout:
			startActivity(new Intent(getApplicationContext(), AboutView.class));
			break;
		case R.id.menuCongressInfo:
			Intent i = new Intent(getApplicationContext(), CongressDescriptionListView.class);
			i.putExtra(MainActivity.CURRENT_CONGRESS_KEY, getCongress().getCongressId());
			startActivity(i);
			break;
		case R.id.menuCheckUpdate:
			Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
			checkForUpdates();
			break;
		case R.id.menuRateApp:
			// A missing handler for the store link is only printed, not reported to the user.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url))));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			break;
		case R.id.menuLicences:
			showLicences();
			break;
		case R.id.menuSettings:
			i = new Intent(getApplicationContext(), Preferences.class);
			i.putExtra(MainActivity.CURRENT_CONGRESS_KEY, getCongress().getCongressId());
			startActivity(i);
			break;
		default:
			break;
		}
		// Every item is reported as handled, unknown ones included.
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cleared after super.onPause, so notifications stay off while the screen is in the
		// background.
		notificationsEnabled = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		notificationsEnabled = true;
	}
	
	@Override
	public void replaceFragment(int layoutId, Fragment fragment, Integer transit, String categoryName) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		
		// No category means top-level navigation. The "Child" entries are popped inclusively (flag
		// 1), so the new fragment replaces earlier child screens instead of stacking on them.
		if(categoryName == null) {
			getSupportFragmentManager().popBackStack("Child", 1);		
		}
		fragmentTransaction.replace(layoutId, fragment);
		if(transit != null) {
			fragmentTransaction.setTransition(transit);		
		}
		// Naming the entry "Child" is what lets the pop above find it. executePendingTransactions
		// applies the swap before the method returns.
		fragmentTransaction.addToBackStack("Child");
		fragmentTransaction.commit();	
		getSupportFragmentManager().executePendingTransactions();
	}
}

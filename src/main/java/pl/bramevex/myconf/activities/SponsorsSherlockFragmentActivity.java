/*
 * Runs the sponsors screen: a SponsorsFragment in the list container and, when the layout has a
 * sponsors_detail_fragment container, a placeholder detail pane. onCreate reuses both by their
 * tags or creates them, and replaceFragment shows each selected sponsor with a "Child" back-stack
 * entry. onKeyDown uses the back-stack count to decide whether back returns to the agenda
 * activity.
 */
package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

import agenda.DefaultDetailsFragment;
import agenda.SponsorsFragment;

import app.common.MainActivity;
import navigation.FragmentHost;

import pl.bramevex.euromit2023.R;

public class SponsorsSherlockFragmentActivity extends MainActivity implements FragmentHost {

	private SponsorsFragment sponsorsFragment;

	private DefaultDetailsFragment detailFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sponsors_fragment_view);

		super.setupDrawer(getString(R.string.main_app_tabs_view_button_partners),
				R.drawable.partners_toolbar_icon_merge);
		FragmentManager fm = getSupportFragmentManager();

		// Looking the fragment up by tag first keeps a single list fragment after the manager
		// restores state on recreation.
		sponsorsFragment = (SponsorsFragment) fm.findFragmentByTag("retained");
		if (sponsorsFragment == null) {

			sponsorsFragment = SponsorsFragment.newInstance(R.id.sponsors_detail_fragment);

			// Executed at once, so the list fragment is attached before the detail container is
			// inspected.
			fm.beginTransaction().replace(R.id.sponsors_list_fragment, sponsorsFragment, "retained").commit();

			fm.executePendingTransactions();
		}

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Only two-pane layouts have this container; otherwise no placeholder is created.
		FrameLayout detailContainer = (FrameLayout) findViewById(R.id.sponsors_detail_fragment);
		if (detailContainer != null) {
			detailFragment = (DefaultDetailsFragment) fm.findFragmentByTag("retainedDatails");

			if (detailFragment == null) {
				detailFragment = DefaultDetailsFragment.newInstance(getString(R.string.select_sponsor),
						R.drawable.one_finger_tap_gestureworks);

				// Retained, so the placeholder instance and its "retainedDatails" tag survive
				// configuration changes.
				detailFragment.setRetainInstance(true);

				fm.beginTransaction().replace(R.id.sponsors_detail_fragment, detailFragment, "retainedDatails").commit();

				fm.executePendingTransactions();
			}
		}

		// The inherited notification flag is on while the screen is created or resumed and off
		// after onPause.
		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		this.notificationsEnabled = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();

		// Dedicated congresses inflate the custom menu, others the main menu.
		if (!getCongressSelection().isDedicated()) {
			inflater.inflate(R.menu.main_app_menu, menu);}
		else
		{inflater.inflate(R.menu.custom_app_menu, menu);
		}
		return true;
	}

	/**
	 * Back closes an open drawer first and consumes the key. With no back-stack entries, the
	 * agenda activity starts for the same congress without animation and this screen finishes;
	 * otherwise super pops the last "Child" entry.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (drawerLayout != null) {
				boolean sideMenu = (drawerMenu != null);
				if (sideMenu && drawerLayout.isDrawerOpen(drawerMenu)) {
					drawerLayout.closeDrawer(drawerMenu);
					return true;
				}
			}
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				Intent i = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
				i.putExtra(CURRENT_CONGRESS_KEY, getCongressSelection().getCongressId());
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Every selection returns true, handled or not.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {

			case R.id.menuSettings: {
				Intent i = new Intent(getApplicationContext(), Preferences.class);
				i.putExtra(MainActivity.CURRENT_CONGRESS_KEY, getCongressSelection().getCongressId());
				startActivity(i);
				break;
			}

			case R.id.menuCheckUpdate:
				Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
				checkForUpdates();
				break;

			case R.id.menuCongressInfo: {
				Intent i = new Intent(getApplicationContext(), CongressDescriptionListView.class);
				i.putExtra(MainActivity.CURRENT_CONGRESS_KEY, getCongressSelection().getCongressId());
				startActivity(i);
				break;
			}

			// Leaving for the congress list cancels all posted notifications and finishes this
			// activity.
			case R.id.menuCongresses: {
				Intent i;
				i = new Intent(getApplicationContext(), CongressManager.class);

				startActivity(i);
				isInForeground = true;
				notificationManager.cancelAll();
				finish();
				break;
			}

			case R.id.menuLicences:
				showLicences();
				break;

			case R.id.menuRateApp:
				// When no app handles the store link, the exception is printed and nothing else
				// happens.
				try {
					startActivity(new Intent("android.intent.action.VIEW",
							Uri.parse(getString(R.string.google_play_store_c4me_url))));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				break;

			case R.id.menuAbout:
				Intent aboutIntent = new Intent(getApplicationContext(), AboutView.class);
				startActivity(aboutIntent);
				break;
		}

		return true;
	}

	@Override
	protected void onPause() {
		this.notificationsEnabled = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		this.notificationsEnabled = true;
		super.onResume();
	}

	@Override
	public void replaceFragment(int view, Fragment newFragment, Integer animation, String tag) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		int newView = view;

		// The fixed sponsors detail container decides the layout, not the view id passed in.
		// Example: in a two-pane layout the passed id is used as is; in a single-pane layout the
		// sponsor goes into the list container.
		FrameLayout detailContainer = (FrameLayout) findViewById(R.id.sponsors_detail_fragment);
		if (detailContainer == null) {
			newView = R.id.sponsors_list_fragment;

			if (!(newFragment instanceof DefaultDetailsFragment)) {
			}
		} else if (tag == null) {
			// With tag null, earlier "Child" entries are popped so sponsor details replace each
			// other instead of stacking.
			getSupportFragmentManager().popBackStack("Child", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		ft.replace(newView, newFragment);

		if (animation != null) {
			ft.setTransition(animation);
		}

		ft.addToBackStack("Child");
		ft.commit();

		// Runs the pending pop and replace now, in the order they were queued.
		getSupportFragmentManager().executePendingTransactions();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

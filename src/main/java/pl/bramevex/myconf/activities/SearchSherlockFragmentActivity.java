/*
 * Runs the search screen: a list pane with a SearchFragment and, when the layout has a
 * search_detail_fragment container, a detail pane that starts with a placeholder. onCreate reuses
 * fragments found under the tags "retained" and "retainedDatails", or creates and attaches them.
 * Child screens, including the chat opened by openChat, go through replaceFragment, which records
 * each change on the back stack under the name "Child". Pressing back with an empty back stack
 * leaves for the agenda activity.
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
import agenda.ChatFragment;
import agenda.SearchFragment;

import app.common.CongressFragment;
import app.common.MainActivity;
import navigation.FragmentHost;
import app.prefs.PreferencesStore;
import dialogs.NicknameDialog;

import pl.bramevex.euromit2023.R;

public class SearchSherlockFragmentActivity extends MainActivity implements FragmentHost, NicknameDialog.ChatHost {

	private SearchFragment searchFragment;

	private DefaultDetailsFragment detailFragment;
	private int menuResId = R.menu.main_app_menu_with_search;


	/**
	 * Builds a chat for the query from the user uuid in the chat settings and the current congress
	 * id. Passing the tag "Child" skips the pop in replaceFragment, so the chat is stacked over
	 * any open detail and back returns to that detail.
	 */
	@Override
	public void openChat(String textToSearch, int month, String label, int color) {
		ChatFragment fragment = ChatFragment.newInstance(textToSearch,
				PreferencesStore.getUserUuid(PreferencesStore.getChatSettings(getApplicationContext())),
				getCongressSelection().getCongressId(),
				label,
				color);

		replaceFragment(R.id.search_detail_fragment, fragment, FragmentTransaction.TRANSIT_NONE, "Child");

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_fragment_view);

		super.setupDrawer(getString(R.string.main_app_tabs_view_button_search),
				R.drawable.search_toolbar_icon_merge);
		FragmentManager fm = getSupportFragmentManager();

		// On recreation the fragment manager restores the list fragment, so looking it up by tag
		// first keeps a single copy instead of adding another.
		searchFragment = (SearchFragment) fm.findFragmentByTag("retained");
		if (searchFragment == null) {

			// Only a non-null "textToSearch" extra starts a search; otherwise the empty form is shown.
			if (getIntent() != null &&
					getIntent().getStringExtra("textToSearch") != null) {

				String textToSearch = getIntent().getStringExtra("textToSearch");
				if (textToSearch != null) {
					searchFragment = SearchFragment.newInstanceWithQuery(R.id.search_detail_fragment, textToSearch);

				}

			} else {
				searchFragment = SearchFragment.newInstance(R.id.search_detail_fragment);

			}

			// executePendingTransactions applies the add at once, so the list fragment is attached
			// before the detail pane is set up.
			fm.beginTransaction().replace(R.id.search_list_fragment, searchFragment, "retained").commit();

			fm.executePendingTransactions();

		}

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// findViewById returns null when the current layout has no detail container, and then no
		// placeholder is added.
		FrameLayout detailContainer = (FrameLayout) findViewById(R.id.search_detail_fragment);
		if (detailContainer != null) {
			detailFragment = (DefaultDetailsFragment) fm.findFragmentByTag("retainedDatails");
			if (detailFragment == null) {
				detailFragment = DefaultDetailsFragment.newInstance(getString(R.string.search_activity_default_fragment),
						R.drawable.one_finger_tap_gestureworks);

				detailFragment.setRetainInstance(true);

				fm.beginTransaction().replace(R.id.search_detail_fragment, detailFragment, "retainedDatails").commit();

				fm.executePendingTransactions();
			}
		}

		// Both fields are inherited; notifications start enabled here, are turned off in onPause
		// and are turned back on in onResume.
		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		this.notificationsEnabled = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();

		// Dedicated congresses get the custom menu, every other congress the main menu.
		if (!getCongressSelection().isDedicated()) {
			inflater.inflate(R.menu.main_app_menu, menu);}
		else
		{inflater.inflate(R.menu.custom_app_menu, menu);
		}
		return true;
	}

	/**
	 * Back first closes an open drawer and consumes the key. Otherwise, if no "Child" entries are
	 * left, the agenda screen is started for the same congress without animation and this one
	 * finishes. If entries remain, super handles the key and the last detail is popped.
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
	 * Returns true for every item, including ids not listed, after super has already seen the
	 * item.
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

			// Opening the congress list also clears every notification posted through this manager
			// and finishes this screen.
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
				// If no app can open the store link, the exception is only printed and the user
				// sees nothing.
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

	/**
	 * Chooses a container, optionally clears old details, and then commits a back-stack entry. In
	 * a two-pane layout with tag null, earlier "Child" entries are popped inclusively, so the new
	 * detail replaces them rather than piling up. In a single-pane layout the requested container
	 * is missing, so the fragment goes into the list container and back returns to the list.
	 */
	@Override
	public void replaceFragment(int view, Fragment newFragment, Integer animation, String tag) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		int newView = view;

		FrameLayout detailContainer = (FrameLayout) findViewById(view);
		if (detailContainer == null) {
			newView = R.id.search_list_fragment;

			if (!(newFragment instanceof DefaultDetailsFragment) && !(newFragment instanceof CongressFragment)) {
			}
		} else if (tag == null) {
			getSupportFragmentManager().popBackStack("Child", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		ft.replace(newView, newFragment);

		if (animation != null) {
			ft.setTransition(animation);
		}

		ft.addToBackStack("Child");
		ft.commit();

		// Runs the commit at once, so the new fragment is in place when this returns.
		getSupportFragmentManager().executePendingTransactions();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}

/*
 * Runs the speakers screen: a SpeakersFragment in the list container and, when the layout has a
 * speakers_detail_fragment container, a placeholder detail fragment that speaker details and chats
 * replace. onCreate finds both by tag after recreation, or creates them and attaches them at once.
 * replaceFragment sends each child fragment to the detail pane, or to the list pane in a
 * single-pane layout, and adds a "Child" back-stack entry. onKeyDown checks the size of that back
 * stack to decide whether back leaves for the agenda screen.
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
import agenda.SpeakersFragment;

import app.common.CongressFragment;
import app.common.MainActivity;
import navigation.FragmentHost;
import app.prefs.PreferencesStore;
import dialogs.NicknameDialog;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import pl.bramevex.euromit2023.R;

public class SpeakersSherlockFragmentActivity extends MainActivity implements FragmentHost, NicknameDialog.ChatHost {

	private SpeakersFragment speakersFragment;
	private DefaultDetailsFragment detailFragment;
	private int menuResId = R.menu.main_app_menu_with_search;

	/**
	 * The chat gets the chat-settings user uuid and the current congress id. The non-null tag
	 * keeps any speaker detail already on the back stack beneath it.
	 */
	@Override
	public void openChat(String textToSearch, int month, String label, int color) {
		ChatFragment fragment = ChatFragment.newInstance(textToSearch,
				PreferencesStore.getUserUuid(PreferencesStore.getChatSettings(getApplicationContext())),
				getCongressSelection().getCongressId(),
				label,
				color);

		replaceFragment(R.id.speakers_detail_fragment, fragment, FragmentTransaction.TRANSIT_NONE, "Child");

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.speakers_fragment_view);

		super.setupDrawer(getString(R.string.agenda_tabs_view_button_speakers),
				R.drawable.people_toolbar_icon_merge);
		FragmentManager fm = getSupportFragmentManager();

		// The restored list fragment is reused by tag, so recreation does not add a second one
		// into the same container.
		speakersFragment = (SpeakersFragment) fm.findFragmentByTag("retained");
		if (speakersFragment == null) {

			speakersFragment = SpeakersFragment.newInstance(R.id.speakers_detail_fragment);

			// The tag set here is what the lookup above finds on the next recreation. The
			// immediate execute attaches the fragment before the detail container is checked.
			fm.beginTransaction().replace(R.id.speakers_list_fragment, speakersFragment, "retained").commit();

			fm.executePendingTransactions();
		}

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The detail container exists only in two-pane layouts; without it, detailFragment stays
		// null.
		FrameLayout detailContainer = (FrameLayout) findViewById(R.id.speakers_detail_fragment);
		if (detailContainer != null) {
			detailFragment = (DefaultDetailsFragment) fm.findFragmentByTag("retainedDatails");

			if (detailFragment == null) {
				detailFragment = DefaultDetailsFragment.newInstance(getString(R.string.speakers_activity_default_fragment),
						R.drawable.one_finger_tap_gestureworks);

				// Retaining the placeholder keeps the same instance under "retainedDatails" across
				// configuration changes.
				detailFragment.setRetainInstance(true);

				fm.beginTransaction().replace(R.id.speakers_detail_fragment, detailFragment, "retainedDatails").commit();

				fm.executePendingTransactions();
			}
		}

		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		this.notificationsEnabled = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();

		// The menu resource depends on whether the current congress is dedicated.
		if (!getCongressSelection().isDedicated()) {
			inflater.inflate(R.menu.main_app_menu, menu);}
		else
		{inflater.inflate(R.menu.custom_app_menu, menu);
		}
		return true;
	}

	/**
	 * An open drawer is closed first and the key is consumed. With an empty back stack, the agenda
	 * activity is opened for the same congress and this activity finishes. Otherwise super pops
	 * the last "Child" entry.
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
	 * Every item id ends with true, whether or not it matched a case.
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

			// Switching congresses cancels all posted notifications and closes this screen after
			// starting the congress list.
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

			// A missing handler for the VIEW intent is caught and printed only.
			case R.id.menuRateApp:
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
		// Croutons queued or shown for this activity are removed before it pauses; notifications
		// then stay disabled until onResume.
		Crouton.clearCroutonsForActivity(this);

		this.notificationsEnabled = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		this.notificationsEnabled = true;
		super.onResume();
	}

	/**
	 * The passed view id is looked up in the current layout. If it is absent, the list container
	 * is used instead and no earlier entries are popped. If it is present and tag is null, all
	 * stacked "Child" entries are popped first, so a newly picked speaker replaces the previous
	 * one.
	 */
	@Override
	public void replaceFragment(int view, Fragment newFragment, Integer animation, String tag) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		int newView = view;

		FrameLayout detailContainer = (FrameLayout) findViewById(view);
		if (detailContainer == null) {
			newView = R.id.speakers_list_fragment;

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

		// Applying the transaction synchronously means a following call sees the new fragment in
		// place.
		getSupportFragmentManager().executePendingTransactions();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

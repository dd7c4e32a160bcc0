/*
 * Hosts the info screen: on creation it starts a congress loader, puts one VenueOtherFragment into
 * the venue_other_fragment container and builds an options menu whose items open other activities.
 * Navigation requested through replaceFragment goes to a per-tab stack of UUID-tagged fragments
 * when backStacks is set, and to an ordinary fragment-manager replace otherwise. The back key
 * reads the same state: it closes an open drawer first, then pops the per-tab stack, and when
 * nothing is left to pop it opens the agenda of the current congress and finishes this activity.
 */
package pl.bramevex.myconf.activities;

import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Stack;
import java.util.UUID;

import agenda.VenueOtherFragment;

import app.common.AppLog;
import app.common.MainActivity;


import loaders.CongressLoader;

import navigation.FragmentHost;

import pl.bramevex.euromit2023.R;

public class InfoFragmentActivity extends MainActivity implements
		LoaderManager.LoaderCallbacks<Boolean>, FragmentHost {

	/**
	 * Per-tab stacks of fragment tags, keyed by the value the current action bar tab returns from
	 * getTag(). The top of each stack is the fragment currently shown in that tab. Nothing in this
	 * class fills the map, so it is null unless set elsewhere.
	 */
	private HashMap<Object, Stack<String>> backStacks;
	
	/**
	 * Shows newFragment in the selected tab. The fragment named by the tab's top tag is detached,
	 * which keeps it in the manager so it can be attached again, and the new fragment is added and
	 * pushed in the same transaction. Expects backStacks to hold a non-empty stack for the
	 * selected tab's tag, since peek() throws EmptyStackException on an empty stack.
	 */
	private void switchFragment(Fragment newFragment) {
		ActionBar.Tab currentTab =  getSupportActionBar().getSelectedTab();
		Stack<String> backStack = backStacks.get(currentTab.getTag());
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		String topBackStackFragmentTag = backStack.peek();
		Fragment topFragment = getSupportFragmentManager().findFragmentByTag(topBackStackFragmentTag);

		if (topFragment != null) {

			transaction.detach(topFragment);

		}

		this.addFragmentToStack(newFragment, backStack, transaction);
		transaction.commit();
	}

	private void addFragmentToStack(Fragment fragment, Stack<String> backStack,
			FragmentTransaction transaction) {
		// A fresh random UUID gives every pushed fragment its own tag, so findFragmentByTag later
		// finds exactly this instance even when the same fragment class is pushed twice.
		String intermediateFragmentTag = UUID.randomUUID().toString();
		transaction.add(R.id.venue_other_fragment, fragment,
				intermediateFragmentTag);
		backStack.push(intermediateFragmentTag);
	}

	/**
	 * Attaches the fragment whose tag is now on top of the stack, showing again the entry under
	 * the one just popped. A tag with no matching fragment is skipped, and nothing is attached.
	 */
	private void detachTopFragment(Stack<String> backStack, FragmentTransaction transaction) {
		String topBackStackFragmentTag = backStack.peek();
		Fragment topFragment = getSupportFragmentManager().findFragmentByTag(
				topBackStackFragmentTag);

		if (topFragment != null) {

			transaction.attach(topFragment);

		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_fragment_activity);

		super.setupDrawer(
				getString(R.string.main_app_tabs_view_button_info),
				R.drawable.info_toolbar_icon_merge);

		String tag = "retained";
		// Loader id 1 makes onCreateLoader build a CongressLoader for the current congress;
		// onLoadFinished ignores its Boolean result.
		getLoaderManager().initLoader(1, null, this);
		// After recreation the fragment manager restores the fragment tagged "retained", so
		// looking it up first keeps a second VenueOtherFragment from being stacked in the
		// container.
		VenueOtherFragment retainedFragment = (VenueOtherFragment) getSupportFragmentManager()
				.findFragmentByTag(tag);
		if (retainedFragment == null) {
			// create retained fragment
			retainedFragment = new VenueOtherFragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.venue_other_fragment, retainedFragment, tag)
					.commit();
			// Runs the commit at once, so the fragment is in the manager before onCreate returns.
			getSupportFragmentManager().executePendingTransactions();

		}

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// notificationsEnabled stays true while the activity is created or resumed and turns false
		// once it is paused, as onResume and onPause maintain it.
		notificationsEnabled = true;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		// A dedicated congress gets custom_app_menu instead of main_app_menu.
		if(!getCongress().isDedicated())
			inflater.inflate(R.menu.main_app_menu, menu);
		else
			inflater.inflate(R.menu.custom_app_menu, menu);
		return (true);
	}

	@Override
	protected void onDestroy() {
		AppLog.debug(InfoFragmentActivity.class.getName(), ": onDestroy");
		super.onDestroy();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
         // Only a back press with an empty fragment-manager back stack is handled here; other keys
         // and other back presses go to super.onKeyDown. Every handled path returns true, so the
         // default back action never runs as well.
         if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0) {
        	 //Close drawer if opened
		    	 DrawerLayout drawer = this.drawerLayout;
		    		if (drawer != null && drawerMenu != null && 
		    			drawer.isDrawerOpen(drawerMenu)){
		    			drawer.closeDrawer(drawerMenu);
		    			return true;
		    		}
		     //Handle back press with the activity's own per-tab back stacks
	    	 if (backStacks != null) {
				 ActionBar.Tab currentTab =  getSupportActionBar().getSelectedTab();
				 Stack<String> backStack = backStacks.get(currentTab.getTag());


				 // A stack of zero or one tag means the tab is at its root, so back leaves for the
				 // agenda of the same congress instead of popping. With two or more tags, e.g. [A,
				 // B], B is removed and A is attached again.
				 if (backStack.size() < 2) {
					 Intent i = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
					 i.putExtra(CURRENT_CONGRESS_KEY, getCongress().getCongressId());
					 // No transition animation is played, and finish() removes this activity so
					 // that back from the agenda does not return here.
					 i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					 startActivity(i);
					 finish();
				 } else{
					 String topBackStackFragmentTag = backStack.pop();
					 FragmentTransaction transaction = getSupportFragmentManager()
							 .beginTransaction();
					 Fragment topFragment = getSupportFragmentManager().findFragmentByTag(topBackStackFragmentTag);

					 if (topFragment != null) {

						 transaction.remove(topFragment);

					 }

					 detachTopFragment(backStack, transaction);
					 transaction.commit();
				 }
	    		 
				 return true;
	    	 }else{
	    		 // Without per-tab stacks, back always switches to the agenda, the same way as the
	    		 // root case above.
	    		 Intent i = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
	    		 i.putExtra(CURRENT_CONGRESS_KEY, getCongress().getCongressId());
	    		 i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				 startActivity(i);
				 finish();
	    		 
	    		 return true;
	    	 }
         }

         return super.onKeyDown(keyCode, event);

    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		Intent i;
		// Every item, known or not, ends in return true, so the click counts as consumed after
		// super.onOptionsItemSelected has also seen it.
		switch (item.getItemId()) {
		case R.id.menuCongressInfo: // Start new activity
			i = new Intent(getApplicationContext(),
					CongressDescriptionListView.class);
			i.putExtra(CURRENT_CONGRESS_KEY, getCongress().getCongressId());
			startActivity(i);
			break;
		case R.id.menuSettings:
			i = new Intent(getApplicationContext(), Preferences.class);
			i.putExtra(CURRENT_CONGRESS_KEY, getCongress().getCongressId());
			startActivity(i);

			break;
		case R.id.menuCheckUpdate:
			Toast.makeText(getApplicationContext(),
					getString(R.string.update_checking_updates),
					Toast.LENGTH_SHORT).show();
			this.checkForUpdates();
			break;
		case R.id.menuRateApp:
			// A device with no app for the store URL throws ActivityNotFoundException; it is only
			// logged, so the tap does nothing.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(getString(R.string.google_play_store_c4me_url))));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			break;
		case R.id.menuAbout: // Start new activity
			startActivity(new Intent(getApplicationContext(), AboutView.class));
			break;
		case R.id.menuLicences:
			showLicences();
			break;
		case R.id.menuCongresses:
			i = new Intent(getApplicationContext(), CongressManager.class);
			startActivity(i);
			// Leaving for the congress list cancels all of this app's notifications and finishes,
			// so back from CongressManager does not return to this congress.
			isInForeground = true;
			notificationManager.cancelAll();
			finish();
			break;

		}
		return (true);

	}

	@Override
	protected void onPause() {

		super.onPause();
		notificationsEnabled = false;
	}

	@Override
	protected void onResume() {

		super.onResume();
		notificationsEnabled = true;

	}

	@Override
	public void onLoadFinished(Loader<Boolean> loader, Boolean result) {

	}

	@Override
	public Loader<Boolean> onCreateLoader(int id, Bundle args) {
		return new CongressLoader(this, getCongress());
	}

	@Override
	public void onLoaderReset(Loader<Boolean> loader) {

	}
	
	@Override
	public void replaceFragment(int containerId, Fragment fragment, Integer transit,
							 String backStackName) {
		// With per-tab stacks the fragment is pushed onto the selected tab's stack, and
		// containerId, transit and backStackName are not used.
		if (backStacks!=null) {
			switchFragment(fragment);
		} else {
			// Insert the fragment by replacing any existing fragment
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(containerId,
					fragment);
			if (transit != null) {
				ft.setTransition(transit);
			}
			if (backStackName != null) {
				// Add the transaction to the back stack
				ft.addToBackStack(backStackName);
			}
			ft.commit();
			// Applies the replace immediately, so callers can look up the new fragment as soon as
			// this method returns.
			getSupportFragmentManager().executePendingTransactions();
		}

	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);

	}

}

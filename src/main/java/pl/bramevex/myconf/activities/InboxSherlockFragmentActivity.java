/*
 * Shows the inbox list in an InboxFragment under the navigation drawer. onCreate reuses a fragment
 * tagged "retained" when the fragment manager has one; otherwise a new one is marked to keep its
 * instance across configuration changes and committed synchronously. It then fetches the
 * notification manager and turns notifications on, and pause and resume toggle that flag. Back
 * returns to the agenda for the current congress, and the options menu opens the shared screens.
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

import androidx.fragment.app.FragmentManager;

import agenda.InboxFragment;

import app.common.MainActivity;

import pl.bramevex.euromit2023.R;


public class InboxSherlockFragmentActivity extends MainActivity
{
	private InboxFragment retainedFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inbox_fragment_view);
		super.setupDrawer(getString(R.string.main_app_tabs_view_button_inbox),
				R.drawable.inbox_toolbar_icon_merge);
		FragmentManager fm = getSupportFragmentManager();
		// find the retained fragment on activity restarts
		retainedFragment = (InboxFragment)fm.findFragmentByTag("retained");
		// Only a newly created fragment gets setRetainInstance(true); a reused one is left as it is.
		if(retainedFragment == null) {
			retainedFragment = new InboxFragment();
			retainedFragment.setRetainInstance(true);
			fm.beginTransaction().replace(R.id.inbox_list_fragment, retainedFragment, "retained").commit();
			// Runs the commit at once so the fragment is attached before onCreate continues.
			getSupportFragmentManager().executePendingTransactions();
		}
		// Fetched here because the congress-list menu item cancels all notifications through it.
		notificationManager = (NotificationManager)getSystemService(
				NOTIFICATION_SERVICE);
		notificationsEnabled = true;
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
		// The drawer check runs before the key code is tested, so any key pressed while the drawer
		// is open closes it and is consumed, not only back.
		if(drawerLayout != null) {
			if(drawerMenu != null && drawerLayout.isDrawerOpen(drawerMenu)) {
				drawerLayout.closeDrawer(drawerMenu);
				return true;
			}
		}
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// With an empty back stack, back opens the agenda with the congress id and no
			// animation, then finishes; the event still goes to super.
			if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
				Intent intent = new Intent(getApplicationContext(),
						AgendaSherlockFragmentActivity.class);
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
		// Returns true for every item, matched or not.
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
		// Cancels every notification and finishes this screen when moving to the congress list.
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
			// A missing app for the store URL is only logged; the menu still returns true.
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
		// The flag is off while paused and on while resumed, set before the super call each time.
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

/*
 * Shows the venue's hotel list by placing a new VenueHotelsFragment in the layout on each create,
 * then gets the notification manager and turns notifications on. It also acts as LoaderCallbacks
 * whose only job is to build a HotelsLoader for the current congress selection; loaded results are
 * ignored. Back always returns to the agenda for the same congress. The options menu opens the
 * shared settings, info and about screens.
 */
package pl.bramevex.myconf.activities;

import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import agenda.VenueHotelsFragment;

import app.common.AppLog;
import app.common.MainActivity;

import loaders.HotelsLoader;

import pl.bramevex.euromit2023.R;


public class HotelsFragmentActivity extends MainActivity implements LoaderManager.LoaderCallbacks<Boolean>
{
	private int pendingCount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotels_fragment_activity);
		super.setupDrawer(getString(R.string.main_app_tabs_view_button_hotels),
				R.drawable.accommodation_toolbar_icon_merge);
		// There is no tag lookup here, so after a configuration change a fresh fragment replaces
		// whatever the manager restored.
		VenueHotelsFragment hotelsFragment = new VenueHotelsFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.venue_hotels_fragment, hotelsFragment).commit();
		getSupportFragmentManager().executePendingTransactions();
		// Set before any menu item can use it; the congress-list case cancels all notifications
		// through it.
		notificationManager = (NotificationManager)getSystemService(
				NOTIFICATION_SERVICE);
		notificationsEnabled = true;
	}
	
	/**
	 * The Boolean result is ignored.
	 */
	@Override
	public void onLoadFinished(Loader<Boolean> arg0, Boolean arg1)
	{
		// nothing to do here for now, this method is here for implementing
		// LoaderCallbacks
	}
	
	@Override
	public void onLoaderReset(Loader<Boolean> loader)
	{
	}
	
	/**
	 * The id and arguments are ignored; every request gets a HotelsLoader bound to the congress
	 * selection current at that moment.
	 */
	@Override
	public Loader<Boolean> onCreateLoader(int id, Bundle data)
	{
		return new HotelsLoader(this, getCongressSelection());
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
	protected void onDestroy()
	{
		AppLog.debug(HotelsFragmentActivity.class.getName(), ": onDestroy");
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Unlike the drawer screens, back does not check the drawer. It always starts the agenda
		// for the current congress without animation and finishes, then still passes the event to
		// super.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
			intent.putExtra(CURRENT_CONGRESS_KEY,
					getCongressSelection().getCongressId());
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		// Every branch, including unknown ids, returns true.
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
		// Switching to the congress list cancels all notifications and closes this screen.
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
			// With no app able to view the store URL, the exception is only logged.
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
		// Here the flag is cleared after super.onPause and set after super.onResume, the reverse
		// order of the other screens.
		super.onPause();
		notificationsEnabled = false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		notificationsEnabled = true;
	}
	
	/**
	 * Both state callbacks only delegate; no fields of this class are saved or restored.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
}

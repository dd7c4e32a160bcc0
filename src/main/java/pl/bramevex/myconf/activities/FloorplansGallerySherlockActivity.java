/*
 * Hosts a FloorplansFragment2 under the navigation drawer without loading any data itself.
 * onCreate reuses the fragment tagged "retained" if the fragment manager restored one. Otherwise
 * it creates one with newInstance(false) and commits it synchronously. Back handling, the options
 * menu and the notification flag mirror the other drawer activities: back closes an open drawer,
 * or else returns to the agenda for the current congress.
 */
package pl.bramevex.myconf.activities;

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

import agenda.FloorplansFragment2;

import app.common.MainActivity;

import pl.bramevex.euromit2023.R;


public class FloorplansGallerySherlockActivity extends MainActivity
{
	/**
	 * Either the fragment found under the "retained" tag or the one created in onCreate.
	 */
	private FloorplansFragment2 retainedFragment;
	
	public int pendingCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_floorplans_gallery_sherlock);
		super.setupDrawer(getString(R.string.main_app_tabs_view_button_floorplans),
				R.drawable.ic_floorplans);

		FragmentManager fm = getSupportFragmentManager();

		// find the retained fragment on activity restarts
		retainedFragment = (FloorplansFragment2) fm.findFragmentByTag("retained");

		// Only a missing fragment is created. executePendingTransactions makes it present as soon
		// as onCreate returns, not on a later pass of the main loop.
		if(retainedFragment == null) {
			retainedFragment = FloorplansFragment2.newInstance(
				false);
			fm.beginTransaction().replace(R.id.floorplans_fragment,
				retainedFragment, "retained").commit();
			getSupportFragmentManager().executePendingTransactions();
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
		// An open drawer is closed first and the key is consumed, so the screen stays in place.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(drawerLayout != null) {
				if(drawerMenu != null && drawerLayout.isDrawerOpen(drawerMenu)) {
					drawerLayout.closeDrawer(drawerMenu);
					return true;
				}
			}
			// With no fragment back stack entries, back starts the agenda with the congress id
			// extra and no transition animation, then finishes; the event is still passed to
			// super.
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
		// Always returns true; ids that match no case fall through to default.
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
			// Cancels every notification and finishes this screen before the congress list takes
			// over.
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
				// A device with no app able to open the store URL only logs the exception.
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
		// The notification flag is cleared while paused and set again on resume, in both cases
		// before the super call.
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
	
	/**
	 * Adds nothing to the saved state; the tagged fragment comes back through the fragment
	 * manager's own saved state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
	}}

/*
 * Hosts either a single-note editor or the notes list in R.id.notes_fragment, chosen in onCreate
 * from the intent extras "type" and "id". The editor is a retained NoteEditFragment tagged
 * "retainedNotesEdit", the list a NotesListFragment tagged "retainedNotesList"; looking them up by
 * tag keeps a recreated activity from adding a second copy. Back tries to save through the editor
 * tag, then returns to the agenda when the screen was opened from the drawer.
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

import agenda.NoteEditFragment;
import agenda.NotesListFragment;

import app.common.AppLog;
import app.common.MainActivity;

import pl.bramevex.euromit2023.R;

/**
 * Displays the notes list or the editor of a single note.
 */
public class NotesFragmentActivity extends MainActivity
{

	// ==========================================================================
	// Class fields
	// ==========================================================================

	private boolean fromDrawer;

	private NoteEditFragment noteEditFragment;

	private NotesListFragment notesListFragment;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.notes_fragment_view);
		
		super.setupDrawer(this.getString(R.string.main_app_tabs_view_button_notes), R.drawable.ic_notes);

		FragmentManager fragmentManager = getSupportFragmentManager();

		// A missing extra counts as true, so by default Back leads to the agenda screen.
		fromDrawer = getIntent().getBooleanExtra("fromDrawer", true);

		String type = getIntent().getStringExtra("type");

		int id = getIntent().getIntExtra("id", 0);

		// Both extras are needed for the editor: id defaults to 0, so an intent with "type" but no
		// positive "id" shows the list.
		if (type != null && id > 0)
		{
			noteEditFragment = (NoteEditFragment) fragmentManager.findFragmentByTag("retainedNotesEdit");

			if (noteEditFragment == null)
			{

				noteEditFragment = NoteEditFragment.newInstance(type, id);
				// Only the editor is marked to retain its instance; the list fragment is not.
				noteEditFragment.setRetainInstance(true);

				fragmentManager.beginTransaction().replace(R.id.notes_fragment, noteEditFragment, "retainedNotesEdit").commit();

				fragmentManager.executePendingTransactions();
			}

		}
		else
		{

			notesListFragment = (NotesListFragment) fragmentManager.findFragmentByTag("retainedNotesList");

			if (notesListFragment == null)
			{
				// add the fragment

				notesListFragment = new NotesListFragment();

				fragmentManager.beginTransaction().replace(R.id.notes_fragment, notesListFragment, "retainedNotesList").commit();

				fragmentManager.executePendingTransactions();
			}

		}

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationsEnabled = true;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();

		if (!getCongress().isDedicated())
			inflater.inflate(R.menu.main_app_menu, menu);
		else
			inflater.inflate(R.menu.custom_app_menu, menu);

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// This check runs for every key, not only Back: while the left drawer is open, any key
		// press just closes it and is consumed.
		if (drawerLayout != null && drawerMenu != null)
		{
			if (drawerLayout.isDrawerOpen(drawerMenu))
			{
				drawerLayout.closeDrawer(drawerMenu);
				return true;
			}

		}

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			FragmentManager fragmentManager = getSupportFragmentManager();
			// When the list is shown there is no fragment under "retainedNotesEdit", so the
			// saveNote call throws on null and the catch only logs; saving happens only from the
			// editor.
			try
			{
			NoteEditFragment editFrag = (NoteEditFragment) fragmentManager.findFragmentByTag("retainedNotesEdit");
			
				editFrag.saveNote();
			} catch (Exception e) { 
				AppLog.debug("NotesFragmentActivity", "Can't save note");
			}
				
			// Whether or not this branch runs, the event still reaches super.onKeyDown below.
			if (fromDrawer)
			{
				Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);

				intent.putExtra(CURRENT_CONGRESS_KEY, getCongress().getCongressId());
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				this.startActivity(intent);
				finish();
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The superclass runs first for every item, and this method returns true for all items,
		// including ones not listed.
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
		case R.id.menuCongresses:

			Intent congressManagerIntent = new Intent(getApplicationContext(), CongressManager.class);
			startActivity(congressManagerIntent);
			// Same exit path as the other main screens: mark foreground, clear shown
			// notifications, finish.
			isInForeground = true;
			notificationManager.cancelAll();
			finish();
			break;
		case R.id.menuSettings:
			Intent preferances = new Intent(getApplicationContext(), Preferences.class);
			preferances.putExtra(CURRENT_CONGRESS_KEY, getCongress().getCongressId());
			startActivity(preferances);
			break;
		case R.id.menuAbout:
			Intent about = new Intent(getApplicationContext(), AboutView.class);
			startActivity(about);
			break;
		case R.id.menuCheckUpdate:
			Toast updateTostInfo = Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates) , Toast.LENGTH_SHORT);
			updateTostInfo.show();
			checkForUpdates();
			break;
		case R.id.menuRateApp:
			try
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url))));
			}
			catch (ActivityNotFoundException e)
			{
				e.printStackTrace();
			}
			break;
		case R.id.menuCongressInfo:
			Intent congressDescriptionListView = new Intent(getApplicationContext(), CongressDescriptionListView.class);
			congressDescriptionListView.putExtra(CURRENT_CONGRESS_KEY, getCongress().getCongressId());
			startActivity(congressDescriptionListView);

			break;
		default:
			break;
		}
		return true;
	}

	/** Called when the activity is paused. */
	protected void onPause()
	{
		// The flag is cleared before super.onPause, so notifications stop as the screen starts
		// leaving; onResume sets it again.
		notificationsEnabled = false;
		super.onPause();
	}

	/** Called when the activity is resumed. */
	protected void onResume()
	{
		notificationsEnabled = true;
		
		super.onResume();

	}

	/** Called when the activity is closed. */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}



}

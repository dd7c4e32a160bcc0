/*
 * Shows a full-width search dialog with two autocomplete fields, one for an agenda item name and
 * one for a presenter name, and reports the outcome as a broadcast instead of an activity result.
 * The autocomplete suggestion lists come from intent extras, which a background thread reads while
 * holding the read lock of the current congress database and with that database opened. The thread
 * then messages uiHandler, which attaches the lists as adapters on the UI thread. The search
 * button, or the back key, broadcasts either a search with trimmed terms or a cancellation.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import data.congress.Congress;

import app.congress2.LockRegistry;

import app.prefs.CongressSelection;
import app.prefs.PreferencesStore;

import database.AppDatabase;

import app.common.CongressProvider;
import app.common.MainActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.euromit2023.R;

public class AgendaItemSearchCategories extends Activity implements CongressProvider
{
	private Context context;
	private AutoCompleteTextView agendaItemNameView;
	private AutoCompleteTextView presenterNameView;
	private Button searchButton;
	private String agendaItemName;
	private String presenterName;
	private ArrayList<String> streamItemNames;
	private ArrayList<String> presenterItemNames;
	private final int defaultMode = 1;
	/**
	 * Congress lookup by id, loaded lazily on the first getCongress call and reused afterwards.
	 */
	private Hashtable<Integer, Congress> congressesById;

	/**
	 * The congress id comes from the "congressId" entry in the "current_congress" preferences,
	 * defaulting to -1, and an id in the launching intent takes precedence over it.
	 */
	@Override
	public CongressSelection getCongress() {
		SharedPreferences settings = getApplicationContext()
			.getSharedPreferences("current_congress", Context.MODE_PRIVATE);

		int congressId = -1;

		if (settings != null) {
			congressId = settings.getInt("congressId", -1);
		}

		if (congressesById == null) {
			congressesById = PreferencesStore.loadCongresses(getApplicationContext());
		}

		// set the given congress id as current
		congressId = getIntent().getIntExtra(MainActivity.CURRENT_CONGRESS_KEY, congressId);

		Congress congress = congressesById.get(congressId);

		CongressSelection congressSelection = new CongressSelection();
		congressSelection.setCongressId(congress.getId());
		congressSelection.setCongress(congress);

		return congressSelection;
	}

	/**
	 * If both fields are empty, only a cancellation is broadcast. Otherwise each field is trimmed
	 * and added only if something is left: for "  " and "", the first check passes because the
	 * length is 2, trimming empties it, and a search broadcast is sent with no extras.
	 */
	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			agendaItemName = agendaItemNameView.getText().toString();
			presenterName = presenterNameView.getText().toString();

			if(agendaItemName == null || agendaItemName.length() == 0) {
				if(presenterName == null || presenterName.length() == 0) {
					Intent intent = new Intent();
					intent.setAction("agendaitem_search_cancelled"); 
					sendBroadcast(intent);
					finish();
					return;
				}
			}

			Intent intent = new Intent();
			if(agendaItemName != null && agendaItemName.trim().length() > 0) {
				intent.putExtra("agendaitemname", agendaItemName.trim());
			}
			if(presenterName != null && presenterName.trim().length() > 0) {
				intent.putExtra("presentername", presenterName.trim());
			}
			intent.setAction("agendaitem_search_streams"); 
			sendBroadcast(intent);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.agendaitem_search_categories);

		WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
		layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
		this.getWindow().setAttributes(layoutParams);

		agendaItemNameView = (AutoCompleteTextView) findViewById(R.id.agendaitem_search_edit_cat_agendaitem_name);
		presenterNameView = (AutoCompleteTextView) findViewById(R.id.agendaitem_search_edit_cat_presenter_name);

		searchButton = (Button) findViewById(R.id.agendaitem_search_cat_button);
		searchButton.setOnClickListener(searchClickListener);

		// get streams items and presenter items names from the intent, holding the congress database read lock
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				CongressSelection congressSelection = getCongress();
				Congress congress = congressSelection.getCongress();
				// The read lock is taken before the database is opened and released only after it
				// is closed, so the lists are read while others can hold only read access.
				ReentrantReadWriteLock.ReadLock lock = LockRegistry.getLock(congress.getDatabaseName()).readLock();
				lock.lock();

				AppDatabase db = AppDatabase.getInstance(AgendaItemSearchCategories.this, congress.getDatabaseName());
				db.open();

				Context context = getApplicationContext();

				streamItemNames = getIntent().getStringArrayListExtra("streamsItemsNames");
				presenterItemNames = getIntent().getStringArrayListExtra("presenterItemsNames");

				db.close();
				lock.unlock();

				// Message code 1 is the single code uiHandler reacts to, telling it that both name
				// lists have been read.
				Message msg = uiHandler.obtainMessage();
				msg.what = 1; 
				uiHandler.sendMessage(msg);
			}
		};

		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * Created when the activity is constructed on the main thread, so handleMessage runs there and
	 * can safely touch the views.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1) {
				// A list missing from the intent leaves that field without suggestions.
				if(streamItemNames != null) {
					ArrayAdapter<String> adapter = 
						new ArrayAdapter<String>(context, R.layout.c4me_dropdown_elem, streamItemNames);
					agendaItemNameView.setAdapter(adapter);
				}
				if(presenterItemNames != null) {
					ArrayAdapter<String> adapter = 
						new ArrayAdapter<String>(context, R.layout.c4me_dropdown_elem, presenterItemNames);
					presenterNameView.setAdapter(adapter);
				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back broadcasts a cancellation and finishes the activity, and the key is still passed on
		// to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK)  
		{
			Intent intent = new Intent();
			intent.setAction("agendaitem_search_cancelled"); 
			sendBroadcast(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}

/*
 * Shows one congress's details in a full-width window with no title. onCreate finds the views,
 * reads the optional "congress_name" and "congress_localid" extras, then starts a thread running
 * loadRunnable. That thread reads CongressDetails into congressData while holding the database's
 * read lock, then posts a doneWhat message. The Handler built in the constructor handles that
 * message by filling the views and swapping the progress bar for the scroll view. congressName,
 * congressLocalId and congressData are shared between the UI thread and the loader thread.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.congress.CongressDetails;
import app.congress.CongressQueries;
import app.congress.InfoEntry;

import data.congress.Congress;

import app.congress2.LockRegistry;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;

import pl.bramevex.euromit2023.R;

import app.contact.ContactInfo;

import app.common.CongressProvider;
import app.common.ImageStore;
import app.common.MainActivity;

import app.prefs.CongressSelection;
import app.prefs.PreferencesStore;

import database.AppDatabase;

public class CongressDescriptionListView extends Activity implements
		CongressProvider {
	/**
	 * Set from the "congress_localid" extra; when there is no congress name, the loader overwrites
	 * it with the selected congress's local id. It stays 0 if neither sets it.
	 */
	private int congressLocalId;
	/**
	 * Congresses keyed by id, loaded once by getCongress on first use and reused on later calls.
	 */
	private Hashtable<Integer, Congress> dataCache;

	private CongressDetails congressData;
	private ImageView logoView;
	private TextView dateView;
	private TextView nameView;
	private TextView contactView;
	private TextView infoView;
	private ProgressBar progressBar;
	private ScrollView contentScroll;
	
	/**
	 * Tag for the single message the loader sends when it finishes; the handler ignores any other
	 * value.
	 */
	private final int doneWhat = 1;
	private Handler messageHandler;
	private Runnable loadRunnable;
	
	private String congressName = null;
	
	public CongressDescriptionListView () {
		// The Handler is created in the constructor, so it binds to the looper of the thread that
		// builds the activity. View updates therefore happen there, not on the loader thread.
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == doneWhat) {
					// The data to display may not have been loaded,
					// so protect against NPE
					if (congressData != null) {
						// Set and show name to the view
						if (congressData.getName() != null) {
							nameView.setText(congressData.getName());
							nameView.setVisibility(View.VISIBLE);
						}
						// Concatenate the date fields
						if (congressData.getStartTime() != null ||
								congressData.getEndTime() != null) {
							String formatedDate = 
								"<b>" + getString(R.string.time_congressDate) + " </b>";
							String startTimeFormated = congressData.getStartTime();
							if (startTimeFormated != null) {
								// Keeps only the text before the first space, so "x y" becomes
								// "x"; a value with no space is kept whole.
								if (startTimeFormated.indexOf(' ') >= 0) {
									startTimeFormated = startTimeFormated.substring(0, startTimeFormated.indexOf(' '));
								}
							}
							String endTimeFormated = congressData.getEndTime();
							if (endTimeFormated != null) {
								endTimeFormated = " - " + (endTimeFormated.indexOf(' ') >= 0
										? endTimeFormated.substring(0, endTimeFormated.indexOf(' '))
										: endTimeFormated);
							}
							// With label "L", start "a b" and end "c d", this yields "<b>L </b>a -
							// c".
							formatedDate = formatedDate + startTimeFormated + endTimeFormated;
							dateView.setText(Html.fromHtml(formatedDate));
							dateView.setVisibility(View.VISIBLE);
						}

						// Build and show contact person data
						final ContactInfo contactData = congressData.getContact();
						if (contactData != null) {
							String contactText = "<b>" + getString(R.string.contact) + "</b>";
							ContactInfo contact = contactData;
								// Build the contact display string
								contactText += "<br />";
								
								// First and last name in one line
								String name = contact.getFirstName() + " " +
										contact.getLastName();
								// Only a blank name is skipped; the line is added whenever either
								// part has visible text.
								if (name != null && name.trim().length() > 0) {
									contactText += name + "<br />";
								}
								
								// Degrees in second line
								String degrees = contact.getDegrees();
								    if (degrees != null && degrees.length() > 0) {
								    	contactText += degrees + "<br />";
								    }

								// Organization in third line
								String organization = contact.getOrganization();
							    if (organization != null && organization.length() > 0) {
							    	contactText += organization + "<br />";
							    }
								
								// Email in last line 
								contactText += contact.getEmail();
							// Set the contact person's text to the view
							contactView.setText(Html.fromHtml(contactText));
							contactView.setVisibility(View.VISIBLE);
						}
						
						// Build and show info entries and make links active
						final ArrayList<InfoEntry> infoData = congressData.getInfos();
						if (infoData != null) {
							String infoText = "";
							// Each entry adds its description and then its link, each on its own
							// line, and empty parts are left out. An entry with description "D"
							// and link "U" adds "D<br />U<br />".
							for (InfoEntry info : infoData) {
								final String description = info.getDescription();
								if (description != null && description.length() > 0) {
									infoText += description + "<br />";
								}
								final String link = info.getLink();
								if (link != null && link.length() > 0) {
									infoText += link + "<br />";
								}
							}
							
							// Web addresses in the built text become clickable. An empty list
							// still makes the view visible with no text.
							infoView.setAutoLinkMask(Linkify.WEB_URLS);
							infoView.setText(Html.fromHtml(infoText));
							infoView.setVisibility(View.VISIBLE);
						}
						
						
						// Get the logo image
						final String imageLocation = congressData.getImageLocation();
						// The logo is shown only when a drawable comes back; otherwise logoView
						// keeps its layout visibility.
						final Drawable drawable = 
							ImageStore.loadDrawable(imageLocation, 
									getApplicationContext());
						
						// If loaded, show it
						if (drawable != null) {
							logoView.setImageDrawable(drawable);
							logoView.setVisibility(View.VISIBLE);
						}

					}
					
     				// Hide progress bar and show the scrollview
     				progressBar.setVisibility(View.GONE);
    				// This runs even when congressData is null, so the progress bar is always
    				// replaced once the loader reports back.
    				contentScroll.setVisibility(View.VISIBLE);
				}
			}
		};
		
		loadRunnable = new Runnable() {
			public void run() {
				String dbName;
				// A congress name from the intent is used directly as the database name with the
				// local id from the extras. Otherwise getCongress supplies both the database name
				// and the local id.
				if (congressName != null) {
					dbName = congressName;
				} else {
					final CongressSelection selection = getCongress();
					congressLocalId = selection.getCongress().getLocalId();
					dbName = selection.getCongress().getDbName();
				}
				
		        // The read lock is held across opening, querying and closing the database, so
		        // anyone taking the write lock for that name waits until this read ends.
		        ReadLock lock = LockRegistry.getLock(dbName).readLock();
		        lock.lock();
		        final AppDatabase adb = AppDatabase.getInstance(
		        		CongressDescriptionListView.this, dbName);
		        final SQLiteDatabase db = adb.getDatabase();
				congressData = CongressQueries.getCongressDetails(
						getApplicationContext(), congressLocalId, db);
				adb.close();
				lock.unlock();
				// The result is handed to the Handler so the views are touched only on its thread.
				Message msg = messageHandler.obtainMessage();
				msg.what = doneWhat;
				messageHandler.sendMessage(msg);
			}
		};
	}
	
	/**
	 * Gets current congress
	 */
	@Override
	public CongressSelection getCongress() {
		// The stored "congressId" preference, or -1, is the fallback; an intent extra under
		// CURRENT_CONGRESS_KEY overrides it. For example, preference 5 and extra 7 select congress
		// 7, and with no extra, 5 is used.
		final SharedPreferences sp = getApplicationContext().getSharedPreferences(
				"current_congress", MODE_PRIVATE);
		int currentCongress = -1;
		if (sp != null) {
			currentCongress = sp.getInt(
					"congressId", -1);
		}
		if (dataCache == null) {
			dataCache = PreferencesStore.loadCongresses(getApplicationContext());
		}
		
		currentCongress = getIntent().getIntExtra(MainActivity.CURRENT_CONGRESS_KEY, currentCongress);
		Congress current = dataCache.get(currentCongress);
		
		CongressSelection selection = new CongressSelection();
		selection.setCongressId(current.getId());
		selection.setCongress(current);
		
		return selection;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Inflate the view from XML
		setContentView(R.layout.congress_description_view);

		// Set the dialog view's width to fill the whole screen
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(lp);

		// Find views
		logoView = (ImageView) findViewById(R.id.congress_description_logo);
		dateView = (TextView) findViewById(R.id.congress_description_date);
		nameView = (TextView) findViewById(R.id.congress_description_name);
		contactView = (TextView) findViewById(R.id.congress_description_contact_person);
		infoView = (TextView) findViewById(R.id.congress_description_info);
		progressBar = (ProgressBar) findViewById(R.id.congress_description_progress_large);
		contentScroll = (ScrollView) findViewById(R.id.congress_description_scrollview);
		
		// Get intent parameters
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("congress_name")) {
				congressName = extras.getString("congress_name");
			}
			if (extras.containsKey("congress_localid")) {
				congressLocalId = extras.getInt("congress_localid");
			}
		}
		
		// Async load the data
		Thread load = new Thread(loadRunnable);
		// The loader starts only after the extras are read, so run() sees congressName and
		// congressLocalId as set here.
		load.start();
	}
}

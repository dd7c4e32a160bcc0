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

import data.congress.Congress;

import app.congress2.LockRegistry;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;

import pl.bramevex.euromit2023.R;

import app.agenda.ConferenceInfo;
import app.agenda.AgendaDataProvider;

import app.common.CongressProvider;
import app.common.ImageStore;
import app.common.MainActivity;

import app.prefs.CongressSelection;
import app.prefs.PreferencesStore;

import database.AppDatabase;

import app.contact.ContactInfo;

/**
 * Shows one conference's details, loaded on a background thread under the database read lock and
 * rendered on the UI thread through messageHandler.
 */
public class ConferenceDescriptionView extends Activity implements CongressProvider {
	ConferenceInfo conferenceData;
	private int conferenceId;
	private String dbName = null;
	Hashtable<Integer, Congress> dataCache;

	private ImageView logoView;
	private TextView dateView;
	private TextView nameView;
	private TextView descriptionView;
	private TextView contactPersonView;
	
	private ScrollView scrollView;
	private ProgressBar progressBar;
	
	private final int doneWhat = 1;
	Handler messageHandler;
	Runnable loadRunnable;
	
	/**
	 * Gets current congress
	 */
	@Override
	public CongressSelection getCongress() {
		// The stored congress id is only a fallback; an intent extra under CURRENT_CONGRESS_KEY
		// takes precedence.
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
		// If neither source gives an id present in the cache, current is null and the next line
		// throws.
		Congress current = dataCache.get(currentCongress);
		
		CongressSelection selection = new CongressSelection();
		selection.setCongressId(current.getId());
		selection.setCongress(current);
		
		return selection;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        // Inflate the view from XML
        setContentView(R.layout.conference_description_view);
        
        // Set the dialog view's width to fill the whole screen
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT; 
		getWindow().setAttributes(lp);

		// Find views
		logoView = (ImageView) findViewById(R.id.conference_description_logo);
		dateView = (TextView) findViewById(R.id.conference_description_date);
		nameView = (TextView) findViewById(R.id.conference_description_longname);
		descriptionView = (TextView) findViewById(R.id.conference_description_description);
		contactPersonView = (TextView) findViewById(R.id.conference_description_contact_person);
		
		scrollView = (ScrollView) findViewById(R.id.conference_description_scrollview);
		progressBar = (ProgressBar) findViewById(R.id.conference_description_progress_large);
		
		// Get intent parameters
		final Bundle extras = getIntent().getExtras();
		// Without both a nonzero conference_id and a db_name, no load is started and the progress
		// bar stays visible.
		if (extras != null && !extras.isEmpty()) {
			if (extras.containsKey("conference_id")) {
				conferenceId = extras.getInt("conference_id");
			}
			if (extras.containsKey("db_name")) {
				dbName = extras.getString("db_name");
			}			
		}
		
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Runs on the thread that created the handler, here the UI thread, so the views
				// can be touched; the background thread only sets conferenceData.
				if (msg.what == doneWhat) {
					// The data to display may not have been loaded,
					// so protect against NPE
					if (conferenceData != null) {
						// Set and show name to the view
						if (conferenceData.getTitle() != null) {
							nameView.setText(conferenceData.getTitle());
							nameView.setVisibility(View.VISIBLE);
						}
						// Concatenate the date fields
						if (conferenceData.getDate() != null ||
								conferenceData.getSource() != null) {
							String formatedDate = 
								"<b>" + getString(R.string.time_conferenceDate) + " </b>";
							String startTimeFormated = conferenceData.getDate();							
							if (startTimeFormated != null) {
								// Keeps the text before the first space, e.g. "2023-05-10 09:00"
								// gives "2023-05-10"; a value with no space is kept whole.
								startTimeFormated = startTimeFormated.split(" ")[0];
							}
							String endTimeFormated = conferenceData.getSource();
							if (endTimeFormated != null) {
								endTimeFormated = " - " + endTimeFormated.split(" ")[0];
							}
							// When only one side is present the other is concatenated as the text
							// "null".
							formatedDate = formatedDate + startTimeFormated + endTimeFormated;
							dateView.setText(Html.fromHtml(formatedDate));
							dateView.setVisibility(View.VISIBLE);
						}
						
						// Set and show description to the view
						// and make links active
						if (conferenceData.getCategory() != null) {
							descriptionView.setAutoLinkMask(Linkify.WEB_URLS);
							descriptionView.setText(Html.fromHtml(conferenceData.getCategory()));
							descriptionView.setVisibility(View.VISIBLE);
						}
						
						// Build and show contact person data
						final ArrayList<ContactInfo> contactData = conferenceData.getEntries();
						if (contactData != null) {
							String contactText = "<b>" + getString(R.string.contact) + "</b>";
							// Each contact starts on a new line; empty name, degrees or
							// organization lines are skipped, but the email is always appended.
							for (ContactInfo contact : contactData) {
								// Build the contact display string
								contactText += "<br />";
								
								// First and last name in one line
								String name = contact.getFirstName() + " " +
										contact.getLastName();
								if (name.trim().length() > 0) {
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
								
							}
							// Set the contact person's text to the view
							contactPersonView.setText(Html.fromHtml(contactText));
							contactPersonView.setVisibility(View.VISIBLE);
						}
						
						// Get the logo image
						final String imageLocation = conferenceData.getAuthor();
						final Drawable drawable = 
							ImageStore.loadDrawable(imageLocation, getApplicationContext());
						
						// If loaded, show it
						if (drawable != null) {
							logoView.setImageDrawable(drawable);
							logoView.setVisibility(View.VISIBLE);
						}

					}
					
     				// Hide progress bar and show the scrollview
     				progressBar.setVisibility(View.GONE);
    				scrollView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		loadRunnable = new Runnable() {
			public void run() {
		        // The read lock is taken before the database opens and released after it closes,
		        // so writers holding the write lock for the same dbName are kept out for the whole
		        // query.
		        ReadLock lock = LockRegistry.getLock(dbName).readLock();
		        lock.lock();
		        final AppDatabase adb = AppDatabase.getInstance(
		        		ConferenceDescriptionView.this, dbName);
		        final SQLiteDatabase db = adb.getDatabase();
				// The conference is looked up within the current congress's local id, which comes
				// from preferences or the intent.
				final int currentCongressId = getCongress().getCongress().getLocalId();
				conferenceData = AgendaDataProvider.getConferenceDetails(
						getApplicationContext(), conferenceId, currentCongressId, db);
				adb.close();
				lock.unlock();
				// The message is sent even if getConferenceDetails returned null; the handler then
				// only swaps the progress bar for the scroll view.
				Message msg = messageHandler.obtainMessage();
				msg.what = doneWhat;
				messageHandler.sendMessage(msg);
			}
		};

		// Async load the data
		if (conferenceId != 0 && dbName != null) {
			Thread load = new Thread(loadRunnable);
			load.start();
		}
	}
	
}

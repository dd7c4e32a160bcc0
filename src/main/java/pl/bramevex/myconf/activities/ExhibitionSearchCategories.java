/*
 * Collects up to three search terms (stand name, stand number and company) in a full-width dialog
 * with no title, then reports them by broadcast and finishes. On creation a background thread
 * reads suggestion lists for the selected congress from its database while holding that congress's
 * read lock. It then posts message 1 to uiHandler, which attaches each non-null list as
 * autocomplete suggestions. The congress comes from getCongress, which prefers the intent extra
 * over the stored preference. Pressing back, or searching with every field empty, ends in the
 * cancel broadcast.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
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

import app.common.CongressProvider;
import app.common.MainActivity;

import database.AppDatabase;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.congress2.LockRegistry;

import data.congress.Congress;

import pl.bramevex.euromit2023.R;

import app.prefs.CongressSelection;
import app.prefs.PreferencesStore;

import exhibition.ExhibitionQueries;

/**
 * Search dialog for exhibition stands. It reports the outcome by broadcast: "search_stand" with
 * the trimmed name, number and/or company ("institutionName"), or "search_cancelled".
 */
public class ExhibitionSearchCategories extends Activity implements CongressProvider {
	private Context context;

	private ArrayList<String> standNames;
	private ArrayList<String> standNumbers;
	private ArrayList<String> categories;
	
	private final int mode = 1;
	private Button searchButton;
	private AutoCompleteTextView standNameEdit;
	private AutoCompleteTextView standNoEdit;
	private AutoCompleteTextView companyEdit;
	
	private String standNo;
	private String standName;
	private String company;

	private Hashtable<Integer, Congress> congressCache;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = getApplicationContext();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.exhibition_search_categories);
		

		WindowManager.LayoutParams params = getWindow().getAttributes();
		
		// Widening the window to full width lets the dialog-styled activity span the screen
		// instead of wrapping its content.
		params.width=WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		
		
		standNameEdit = (AutoCompleteTextView)findViewById(R.id.exhibition_search_edit_cat_stand_name);
		standNoEdit = (AutoCompleteTextView)findViewById(R.id.exhibition_search_edit_cat_stand_no);
		companyEdit = (AutoCompleteTextView)findViewById(R.id.exhibition_search_edit_cat_company);

		searchButton = (Button)findViewById(R.id.exhibition_search_cat_button);
		searchButton.setOnClickListener(searchClickListener);

		// Loading runs off the main thread, and the list fields it fills are read only after
		// uiHandler receives its message, so the suggestion adapters are attached once the queries
		// have finished.
		new Thread(loadDataTask).start();
	}
	
	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			standName = standNameEdit.getText().toString();
			standNo = standNoEdit.getText().toString();
			company = companyEdit.getText().toString();
			
			// The outer test uses untrimmed lengths, so input made only of spaces still counts.
			// For example, a name of "  " passes here, adds no extra below, and "search_stand" is
			// sent with no search terms at all.
			if((standName != null && standName.length() != 0) || (standNo != null && standNo.length() != 0)
					|| company.length() != 0) {
				
				Intent intent = new Intent();
				
				if(standName != null && standName.trim().length() > 0) {
					intent.putExtra("standName", standName.trim());
				}
				if(standNo != null && standNo.trim().length() > 0) {
					intent.putExtra("standNo", standNo.trim());
				}
				if(company.trim().length() > 0) {
					intent.putExtra("institutionName", company.trim());
				}
				
				intent.setAction("search_stand");
				sendBroadcast(intent);
				finish();
				
			} else {
				Intent intent = new Intent();
				intent.setAction("search_cancelled");
				sendBroadcast(intent);
				finish();
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The cancel broadcast and finish happen before super sees the key, so listeners learn of
	    // the cancel whatever super does with it.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			Intent intent = new Intent();
			intent.setAction("search_cancelled");
			sendBroadcast(intent);
			finish();
	    }
	    return super.onKeyDown(keyCode, event);
	}

	private Runnable loadDataTask = new Runnable() {
		
		@Override
		public void run() {
			
			Congress c = getCongress().getCongress();
			// The read lock is looked up by congress name and held across the database open, all
			// three queries and the close, so these reads don't overlap a holder of the same
			// lock's write side.
			ReentrantReadWriteLock.ReadLock lock = LockRegistry.getLock(c.getName()).readLock();
			lock.lock();
			AppDatabase db = AppDatabase.getInstance(ExhibitionSearchCategories.this, c.getName());
			SQLiteDatabase sdb = db.getDatabase();


			Context local = getApplicationContext();
			standNames = ExhibitionQueries.getStandNames(local, sdb);
			standNumbers = ExhibitionQueries.getStandNumbers(local, sdb);
			categories = ExhibitionQueries.getCategories(local, sdb);
			db.close();
			lock.unlock();

			// All three lists are assigned before the message is sent, so the handler sees them
			// filled; what=1 is the only code the handler acts on.
			Message msg = uiHandler.obtainMessage();
			msg.what=1;
			uiHandler.sendMessage(msg);
		}
	};
	
	
	private Handler uiHandler = new Handler() {
		
		@Override
		public void handleMessage(android.os.Message msg) {
			
			if(msg.what == 1) {
				ArrayAdapter<String> adapter = null;
				
				// A null list leaves that field without suggestions. Categories are the companies.
				if(standNames != null) {
					adapter = new ArrayAdapter<String>(context, R.layout.c4me_dropdown_elem, standNames);

					standNameEdit.setAdapter(adapter);
				}
				
				if(standNumbers != null) {
					adapter = new ArrayAdapter<String>(context, R.layout.c4me_dropdown_elem, standNumbers);

					standNoEdit.setAdapter(adapter);
				}

				if(categories != null) {
					companyEdit.setAdapter(new ArrayAdapter<String>(context, R.layout.c4me_dropdown_elem, categories));
				}

			}
		};
	};

	@Override
	public CongressSelection getCongress() {
		
		// Resolution order is the intent extra under MainActivity.CURRENT_CONGRESS_KEY first, then
		// the stored "congressId", then -1. For example, with no extra and a stored 4, congress 4
		// is looked up in the cache.
		SharedPreferences p = getApplicationContext().getSharedPreferences("current_congress", Context.MODE_PRIVATE);

		int defaultVal = -1;
		
		
		if(p != null) {
			defaultVal = p.getInt("congressId", -1);
		}
		
		// The congress table is loaded from preferences once per activity instance and reused on
		// later calls.
		if(congressCache == null) {
			congressCache = PreferencesStore.loadCongresses(getApplicationContext());
		}
		
		int congress = this.getIntent().getIntExtra(MainActivity.CURRENT_CONGRESS_KEY, defaultVal);
		// The resolved id has to be a key of the cache, because c is used directly in the next
		// lines.
		Congress c = congressCache.get(congress);
		
		CongressSelection cs = new CongressSelection();
		cs.setCongressId(c.getId());
		cs.setCongress(c);
		
		return cs;
	}


	
}

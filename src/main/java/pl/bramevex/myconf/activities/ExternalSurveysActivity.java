/*
 * Lists the surveys of the current congress in a RecyclerView, switching between the list and an
 * empty view once loader 1 delivers its results. When started with a "notifiedList" extra, it
 * first marks those surveys as notified and hands them to CongressCheckHelper for the current
 * congress. The options menu opens the about, congress info, congress list, licences and settings
 * screens or starts an update check. Back closes an open drawer first and otherwise leads to the
 * agenda.
 */
package pl.bramevex.myconf.activities;

import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.MainActivity;

import java.util.ArrayList;
import java.util.List;


import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.gson.model.surveys.Survey;

import app.survey.CongressCheckHelper;
import app.survey.SurveyAdapter;
import app.survey.SurveyLoader;

public class ExternalSurveysActivity extends MainActivity implements
		LoaderManager.LoaderCallbacks<List<Survey>> {

	private RecyclerView surveyList;
	private SurveyAdapter surveyAdapter;
	
	private ProgressBar progressBar;
	private TextView emptyView;

	/**
	 * This value is replaced in onCreateOptionsMenu depending on isDownloading and hasCamera.
	 */
	private int menuResId = R.menu.main_app_menu;
	private Menu menu;

	/**
	 * Starts as an empty list handed to the adapter; onLoadFinished points it at the loaded data.
	 */
	private List<Survey> surveys = new ArrayList<Survey>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.external_surveys_view);

		surveyList = (RecyclerView) findViewById(R.id.extsurvey_recycler_view);
		emptyView = (TextView) findViewById(R.id.extsurvey_empty_view);
		progressBar = (ProgressBar) findViewById(R.id.extsurvey_activity_progress);
		
		
		setupDrawer(getString(R.string.main_app_tabs_view_button_surveys), R.drawable.survey_toolbar_icon_merge);

		LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
		surveyList.setLayoutManager(llm);
		
		// Set the adapter for the list view
		surveyAdapter = new SurveyAdapter(getApplicationContext(), surveys);
		surveyList.setAdapter(surveyAdapter);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		if(notificationManager != null) {
			// Clears one posted notification by its fixed id when this screen opens.
			notificationManager.cancel(7879397);
		}
		
		Intent i = getIntent();
		if(i != null) {
			if(i.hasExtra("notifiedList")) {
				ArrayList<Survey> notifiedList = i.getParcelableArrayListExtra("notifiedList");
				
				// Every survey from the extra is flagged before the whole list is passed on, so
				// the helper receives them already marked.
				for(Survey s : notifiedList){					
					s.setNotified(true);
				}
				CongressCheckHelper.getInstance().updateSurveys(getApplicationContext(), getCongress().getCongressId(), notifiedList);
			}
		}
		
		// onCreateLoader builds a SurveyLoader for the current congress id under this loader id.
		getLoaderManager().initLoader(1, null, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		this.menu = menu;

		// The full menu is used only when both flags are set; otherwise the variant without
		// scanning is used.
		if (isDownloading && hasCamera) {
			menuResId = R.menu.main_app_menu;
		} else {
			menuResId = R.menu.main_app_menu_no_scan;
		}

		getMenuInflater().inflate(menuResId, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_BACK)) {

			if (drawerLayout != null && drawerMenu != null
					&& drawerLayout.isDrawerOpen(drawerMenu)) {

				drawerLayout.closeDrawer(drawerMenu);

				return true;
			}

			// While fragment back stack entries exist, no agenda is started and the key goes on to
			// super.
			if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
				Intent intent = new Intent(getApplicationContext(),
						AgendaSherlockFragmentActivity.class);
	
				intent.putExtra(MainActivity.CURRENT_CONGRESS_KEY, getCongress().getCongressId());
				// CLEAR_TOP makes an agenda activity already in the task come forward, with the
				// activities above it cleared.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
				startActivity(intent);
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		Intent intent;

		switch (item.getItemId()) {

		case R.id.menuAbout:
			intent = new Intent(getApplicationContext(), AboutView.class);
			startActivity(intent);
			break;

		case R.id.menuCheckUpdate:

			Toast.makeText(getApplicationContext(),
					getString(R.string.update_checking_updates),
					Toast.LENGTH_SHORT).show();

			checkForUpdates();

			break;

		case R.id.menuCongressInfo:
			intent = new Intent(getApplicationContext(),
					CongressDescriptionListView.class);
			intent.putExtra(MainActivity.CURRENT_CONGRESS_KEY, getCongress().getCongressId());
			startActivity(intent);
			break;

		case R.id.menuCongresses:

			intent = new Intent(getApplicationContext(),
					CongressManager.class);
			startActivity(intent);

			isInForeground = true;
			notificationManager.cancelAll();

			finish();

			break;

		case R.id.menuLicences:
			
			showLicences();
			
			break;

		case R.id.menuSettings:

			intent = new Intent(getApplicationContext(), Preferences.class);
			intent.putExtra(MainActivity.CURRENT_CONGRESS_KEY, getCongress().getCongressId());
			startActivity(intent);

			break;
		}

		return true;
	}

	private void showEmptyState() {

		// Both visibility helpers hide the progress bar, so it disappears after the first load
		// whether or not any surveys came back.
		surveyList.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);

	}

	private void showSurveyList() {

		surveyList.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);

	}

	@Override
	public Loader<List<Survey>> onCreateLoader(int id, Bundle args) {
		return new SurveyLoader(this, getCongress().getCongressId());
	}

	@Override
	public void onLoadFinished(Loader<List<Survey>> loader, List<Survey> data) {

		// On null or empty data the adapter keeps whatever it held before, but the list is hidden
		// behind the empty view.
		if (data == null || data.isEmpty()) {
			showEmptyState();
		} else {
			surveys = data;
			surveyAdapter.setSurveys(data);
			surveyAdapter.notifyDataSetChanged();
			showSurveyList();
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Survey>> loader) {
		// The adapter gets a fresh empty list, and no change notification is sent.
		surveyAdapter.setSurveys(new ArrayList<Survey>());
	}

}

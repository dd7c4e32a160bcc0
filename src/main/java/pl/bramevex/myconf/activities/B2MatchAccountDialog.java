/*
 * Dialog-style activity stretched to full width. onCreate reads the congress name, queries
 * calendars through CalendarHelper and sets up the form; the two button listeners then store the
 * result. Save requires a non-blank user id. When calendars exist, Save also stores the sync
 * choice and the id of the calendar selected in the spinner. The calendars field doubles as the
 * flag for this: it is null when the query finds none, and the sync views are then hidden.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import app.alarm.CalendarEntry;
import app.alarm.CalendarHelper;
import app.prefs.PreferencesStore;

import pl.bramevex.euromit2023.R;

/**
 * Asks for the B2Match user id of the congress named by the "cName" extra and whether its meetings
 * go into a device calendar, and stores the answer through PreferencesStore. "Don't ask again"
 * stores only that the user declined; Back leaves everything as it was, so the question comes again.
 */
public class B2MatchAccountDialog extends Activity {
	private String congressName;
	private EditText userIdView;
	private CheckBox syncView;
	private Spinner calendarView;
	private CalendarEntry[] calendars;

	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// The id is trimmed so that one made only of spaces counts as missing; the error is
			// shown and the dialog stays open.
			String userId = userIdView.getText().toString().trim();
			if (userId.length() == 0) {
				userIdView.setError(getString(R.string.b2match_user_id_missing));
				return;
			}
			// Without a device calendar there is nothing to sync to, so no sync values are saved.
			Boolean sync = null;
			String calendarId = null;
			if (calendars != null) {
				sync = syncView.isChecked();
				// The spinner's position indexes the same array its adapter was built from, so it
				// maps directly to a calendar.
				calendarId = calendars[calendarView.getSelectedItemPosition()].getId();
			}
			PreferencesStore.saveCongressUser(getApplicationContext(), congressName, userId, sync, calendarId);
			// RESULT_OK tells the caller the account was stored, as opposed to the RESULT_CANCELED
			// of Don't ask again.
			setResult(RESULT_OK);
			finish();
		}
	};

	private View.OnClickListener dontAskClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			PreferencesStore.setDontAsk(getApplicationContext(), congressName);
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before any content is set on the window, so it comes
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.b2match_account_dialog);
		LayoutParams params = getWindow().getAttributes();
		// The dialog's default width is overridden so the window fills the screen width.
		params.width = LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);

		Intent intent = getIntent();
		// The "cName" extra names the preferences of the congress; without it there is nothing to
		// store, so the activity finishes.
		if (intent == null || !intent.hasExtra("cName")) {
			finish();
			return;
		}
		congressName = intent.getStringExtra("cName");

		userIdView = (EditText) findViewById(R.id.b2match_user_id);
		syncView = (CheckBox) findViewById(R.id.b2match_sync);
		calendarView = (Spinner) findViewById(R.id.b2match_calendar);

		calendars = CalendarHelper.queryCalendars(getApplicationContext());
		if (calendars != null && calendars.length > 0) {
			ArrayAdapter<CalendarEntry> adapter = new ArrayAdapter<CalendarEntry>(this,
					android.R.layout.simple_spinner_item, calendars);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			calendarView.setAdapter(adapter);
			// The spinner starts enabled only if the box is already checked, and then follows the
			// box.
			calendarView.setEnabled(syncView.isChecked());
			syncView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					calendarView.setEnabled(checked);
				}
			});
		} else {
			// An empty array is set to null so the save listener needs only one test for having no
			// calendars.
			calendars = null;
			syncView.setVisibility(View.GONE);
			calendarView.setVisibility(View.GONE);
		}

		((Button) findViewById(R.id.b2match_save_button)).setOnClickListener(saveClickListener);
		((Button) findViewById(R.id.b2match_dont_ask_button)).setOnClickListener(dontAskClickListener);
	}
}

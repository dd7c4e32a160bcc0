/*
 * Both buttons and Back end in clear. clear passes the calendar choice to
 * PreferencesStore.clearCongressData, deletes the congress's B2MatchStorage data, and finishes.
 * Touching outside does not close the dialog, so a user closing it goes through one of these
 * paths.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.alarm.B2MatchStorage;
import app.prefs.PreferencesStore;

import pl.bramevex.euromit2023.R;

/**
 * Asked when a congress with B2Match meetings is removed: the B2Match data of the congress named
 * by the "cName" extra is cleared either way; "Remove" also deletes the meetings' calendar events.
 */
public class DelB2MatchQuestionDialog extends Activity {
	private String congressName;

	private View.OnClickListener removeClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			clear(true);
		}
	};

	private View.OnClickListener keepClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			clear(false);
		}
	};

	private void clear(boolean deleteCalendarEvents) {
		PreferencesStore.clearCongressData(getApplicationContext(), congressName, deleteCalendarEvents);
		B2MatchStorage.getInstance().delete(getApplicationContext(), congressName);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.del_b2match_question_dialog);
		setFinishOnTouchOutside(false);
		congressName = getIntent().getStringExtra("cName");
		((Button) findViewById(R.id.del_b2match_remove_button)).setOnClickListener(removeClickListener);
		((Button) findViewById(R.id.del_b2match_keep_button)).setOnClickListener(keepClickListener);
	}

	@Override
	public void onBackPressed() {
		// Back counts as keeping the calendar events, while the B2Match data is still cleared.
		clear(false);
	}
}

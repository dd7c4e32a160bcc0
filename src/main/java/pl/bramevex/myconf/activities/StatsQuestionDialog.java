/*
 * Asks the user whether statistics should be enabled for one congress and stores the answer
 * through PreferencesStore. The congress name comes from the "cName" intent extra. Each of the two
 * buttons saves its answer and closes the screen.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import app.prefs.PreferencesStore;

import pl.bramevex.euromit2023.R;

public class StatsQuestionDialog extends Activity {
	private Button enableButton;
	private Button disableButton;
	private TextView messageView;
	/**
	 * Preference key for the stored answer, read from the "cName" extra in onCreate.
	 */
	private String congressName;
	
	private View.OnClickListener disableClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Stores false under this congress name before closing, so the choice persists after
			// the dialog is gone.
			PreferencesStore.saveStatsEnabled(getApplicationContext(), congressName, false);
			finish();
		}
	};
	
	private View.OnClickListener enableClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			PreferencesStore.saveStatsEnabled(getApplicationContext(), congressName, true);
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// As in the other dialogs, the title feature is requested before content is set, and the
		// window is then widened to full width.
		getWindow();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stats_question_dialog);
		LayoutParams params = getWindow().getAttributes();
		params.width = LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);
		
		Intent intent = getIntent();
		// Without a congress name there is nothing to store the answer under, so the screen is
		// closed.
		if (intent != null && intent.hasExtra("cName")) {
			congressName = intent.getStringExtra("cName");
		} else {
			finish();
		}
		
		messageView = (TextView) findViewById(R.id.question_message);
		disableButton = (Button) findViewById(R.id.question_disable_button);
		enableButton = (Button) findViewById(R.id.question_enable_button);
		disableButton.setOnClickListener(disableClickListener);
		enableButton.setOnClickListener(enableClickListener);
	}
}

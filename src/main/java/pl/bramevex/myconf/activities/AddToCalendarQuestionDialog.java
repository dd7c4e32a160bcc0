/*
 * Shows a full-width, untitled dialog that asks whether to add a single agenda entry to the device
 * calendar, using the title, description, times and location passed as intent extras. Both buttons
 * can store the checkbox choice through Preferences.saveMyAgendaKey, then report RESULT_OK or
 * RESULT_CANCELED to the caller and close. Only the add path parses the times and calls
 * CalendarHelper.addEvent.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import pl.bramevex.euromit2023.R;

import app.alarm.CalendarHelper;

public class AddToCalendarQuestionDialog extends Activity {
	private android.widget.Button addButton;
	private android.widget.Button dontAddButton;
	private CheckBox calendarCheckBox;

	private String title;
	private String description;
	private String startTime;
	private String endTime;
	private String location;
	private DateFormat dateFormat;

	/**
	 * When the checkbox is ticked, the "two" string resource is stored as the agenda key, then the
	 * dialog closes as cancelled.
	 */
	private View.OnClickListener dontAddListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (calendarCheckBox.isChecked()) {
				Preferences.saveMyAgendaKey(getApplicationContext(), getString(R.string.two));
			}
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	};
	/**
	 * When the checkbox is ticked, the "one" string resource is stored as the agenda key, and the
	 * event is then handed to CalendarHelper.
	 */
	private View.OnClickListener addListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (calendarCheckBox.isChecked()) {
				Preferences.saveMyAgendaKey(getApplicationContext(), getString(R.string.one));
			}
			Long starting = null;
			Long ending = null;
			// Both times must match the yyyy-MM-dd HH:mm:ss pattern, and they are converted to
			// epoch milliseconds; on a parse error the stack trace is printed and any value not
			// yet parsed stays null.
			try {
				starting = dateFormat.parse(startTime).getTime();
				ending = dateFormat.parse(endTime).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}

			CalendarHelper.addEvent(title, description, location, starting, ending,
					AddToCalendarQuestionDialog.this);

			setResult(Activity.RESULT_OK);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature must be removed before the content view is set, which is why this
		// precedes even super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_to_calendar_question_dialog);
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(layoutParams);

		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Bundle b = getIntent().getExtras();
		// With no extras, every event field stays null.
		if (b != null && !b.isEmpty()) {
			title = b.getString("title");
			description = b.getString("description");
			startTime = b.getString("start_time");
			endTime = b.getString("end_time");
			location = b.getString("location");
		}

		dontAddButton = (android.widget.Button) findViewById(R.id.calendar_dont_add_button);
		dontAddButton.setOnClickListener(dontAddListener);

		addButton = (android.widget.Button) findViewById(R.id.calendar_add_button);
		addButton.setOnClickListener(addListener);

		calendarCheckBox = (CheckBox) findViewById(R.id.calendar_checkbox);
	}
}

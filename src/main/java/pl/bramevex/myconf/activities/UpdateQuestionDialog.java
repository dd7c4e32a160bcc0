/*
 * Asks whether to download or update a congress and reports the choice to the calling activity
 * through its result. onCreate reads the optional congress date, index and download-new flag from
 * the intent extras and picks the message text. Download returns RESULT_OK, carrying the index and
 * date when an index was given. Cancel, or any configuration change, returns RESULT_CANCELED.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import pl.bramevex.euromit2023.R;

public class UpdateQuestionDialog extends Activity {
	/**
	 * Intent keys the caller uses. The result extras reuse the same strings as literals,
	 * "congress_index" and "congress_date".
	 */
	protected static final String DOWNLOAD_NEW_KEY = "download_new";
	protected static final String CONGRESS_INDEX_KEY = "congress_index";
	public static final String CONGRESS_DATE_KEY = "congress_date";
	public static final String UPDATE_SIZE_KEY = "update_size";
	
	private Button cancelButton;
	private Button downloadButton;
	private TextView messageView;
	/**
	 * -1 means no index was passed. The result then carries no data at all.
	 */
	private int congressIndex = -1;
	private boolean downloadNew = false;
	/**
	 * Null means no date was passed, so no date goes into the result.
	 */
	private Long congressDate = null;
	
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};
	
	private View.OnClickListener downloadClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Example: index 3 and date present give RESULT_OK with both extras. Date present
			// without an index gives RESULT_OK with no extras, so the date is dropped.
			if (congressIndex != -1) {
				Intent intent = new Intent().putExtra("congress_index", congressIndex);
				if (congressDate != null)
					intent.putExtra("congress_date", congressDate);
				setResult(RESULT_OK, intent);
			} else
				setResult(RESULT_OK);
			finish();
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_question_dialog);
		LayoutParams params = getWindow().getAttributes();
		params.width = LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);
		messageView = (TextView) findViewById(R.id.question_message);
		cancelButton = (Button) findViewById(R.id.question_cancel_button);
		cancelButton.setOnClickListener(cancelClickListener);
		downloadButton = (Button) findViewById(R.id.question_download_button);
		downloadButton.setOnClickListener(downloadClickListener);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null && !extras.isEmpty()) {
			if(extras.containsKey(CONGRESS_DATE_KEY))
				congressDate = extras.getLong(CONGRESS_DATE_KEY);
			// The message is filled only when an update size is present, though the size value
			// itself is never read. downloadNew then chooses between the download and update
			// wording, defaulting to update.
			if (extras.containsKey(UPDATE_SIZE_KEY)) {
				if (extras.containsKey(DOWNLOAD_NEW_KEY))
					downloadNew = extras.getBoolean(DOWNLOAD_NEW_KEY);
				if (!downloadNew) {
					messageView.append(getString(R.string.update_question));
				} else {
					messageView.append(getString(R.string.download_question));
				}
			}
			if (extras.containsKey(CONGRESS_INDEX_KEY))
				congressIndex = extras.getInt(CONGRESS_INDEX_KEY);
		}
	}
}

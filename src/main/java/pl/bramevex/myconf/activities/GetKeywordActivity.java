/*
 * Asks the user for an access keyword and returns RESULT_OK once a keyword is accepted for the
 * requested congress, or RESULT_CANCELED on back. An InputFilter limits input to letters and
 * digits, and keywords shorter than six characters are refused locally. The rest go to
 * KeywordChecker, whose callbacks either save the keyword and finish or show a toast.
 */
package pl.bramevex.myconf.activities;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import data.congress.Congress;

import keyword.KeywordCallback;
import keyword.KeywordChecker;

import pl.bramevex.euromit2023.R;

public class GetKeywordActivity extends AppCompatActivity
{
	private TextView keywordLabel;
	private EditText keywordEdit;
	private Button submitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_keyword_view);
		keywordLabel = (TextView)findViewById(R.id.keyword_label);
		keywordEdit = (EditText)findViewById(R.id.keyword_edittext);
		submitButton = (Button)findViewById(R.id.keyword_submit);
		keywordLabel.setText(getString(R.string.priv_info));

		InputFilter filter = (source, start, end, dest, dstart, dend) -> filterLettersAndDigits(source, start, end, dest, dstart, dend);
                
		keywordEdit.setFilters(new InputFilter[] {
			filter
		});

		submitButton.setOnClickListener(v -> submitKeyword(v));
	}

	/**
	 * Rejects the whole inserted chunk if any character in it is not a letter or digit. Returning
	 * "" inserts nothing, while null keeps the input as typed. Pasting "ab-12" therefore adds
	 * nothing, and "ab12" is kept.
	 */
	private static CharSequence filterLettersAndDigits(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		for(int i = start; i < end; i += 1) {
			if(!Character.isLetterOrDigit(source.charAt(i))) {
				return "";
			}
		}
		return null;
	}

	// submit the entered keyword
	private void submitKeyword(View button)
	{
		String keyword = keywordEdit.getText().toString();
		// An empty field is ignored without any message.
		if(keyword.isEmpty())
			return;
		// Five characters or fewer show a toast and never reach the checker.
		if(keyword.length() < 6) {
			Toast.makeText(getApplicationContext(), R.string.keyword_too_short, Toast.LENGTH_SHORT).show();
			return;
		}
		// check whether this keyword grants access
		KeywordChecker.getInstance().checkKeyword(getApplicationContext(), keyword, resultListener);
	}

	private final KeywordCallback resultListener = new KeywordCallback()
	{
		@Override
		public void onSuccess(Congress congress, String keyword)
		{
			// A keyword of another congress than the one asked for is refused.
			if (congress.getId() != getIntent().getIntExtra("congressId", congress.getId())) {
				onInvalidKeyword(keyword);
				return;
			}
			KeywordChecker.getInstance().saveKeyword(getApplicationContext(), congress.getId(), keyword);
			setResult(RESULT_OK);
			finish();
		}

		@Override
		public void onNoInternet()
		{
			// The toast is posted through runOnUiThread, so it is shown on the UI thread whichever
			// thread runs the callback.
			runOnUiThread(new Runnable() {
				@Override
                public void run()
				{
					Toast.makeText(getApplicationContext(), R.string.download_no_internet_conn,
						Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
        public void onInvalidKeyword(String keyword)
		{
			runOnUiThread(new Runnable() {
				@Override
                public void run()
				{
					Toast.makeText(getApplicationContext(), R.string.invalid_keyword, Toast.LENGTH_SHORT).show();
				}
			});
		}
	};

	@Override
	public void onBackPressed()
	{
		// Backing out always reports cancellation to the caller.
		setResult(RESULT_CANCELED);
		finish();
	}
}

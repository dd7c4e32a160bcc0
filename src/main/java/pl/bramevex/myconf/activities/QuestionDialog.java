/*
 * Generic confirmation dialog: onCreate fills its message and both button labels from optional
 * intent extras and wires the buttons. Cancel finishes with RESULT_CANCELED. The confirm button
 * first sends a broadcast whose action is the "broadcast_intent" extra, adding "b2match_id" when
 * given, then finishes with RESULT_OK.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import pl.bramevex.euromit2023.R;

public class QuestionDialog extends Activity
{

	private TextView messageView;
	private Button cancelButton;
	private Button downloadButton;
	private String okButtonText;
	private String cancelButtonText;
	private String message;

	/**
	 * Null means the confirm button only sets the result, with no broadcast.
	 */
	private String broadcastIntent = null;

	private String b2MatchId = null;

	/**
	 * Listener that cancels the dialog.
	 */
	private View.OnClickListener cancelClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	/**
	 * Listener that confirms the dialog and sends the configured broadcast, if any.
	 */
	private View.OnClickListener downloadClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (broadcastIntent != null)
			{
				Intent broadcastIntentObject = new Intent();
				broadcastIntentObject.setAction(broadcastIntent);

				if (b2MatchId != null)
					broadcastIntentObject.putExtra("b2match_id", b2MatchId);

				sendBroadcast(broadcastIntentObject);
			}
			setResult(RESULT_OK);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{


		Window window = getWindow();

		// Don't show a title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		// requestWindowFeature has to come before any content is set, which is why it precedes
		// super.onCreate and setContentView.
		super.onCreate(savedInstanceState);
		
		// Set the dialog layout
		setContentView(R.layout.update_question_dialog);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Widening the window after setContentView makes the dialog span the screen width instead
		// of wrapping its content.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;

		getWindow().setAttributes(lp);

		messageView = (TextView) findViewById(R.id.question_message);

		cancelButton = (Button) findViewById(R.id.question_cancel_button);

		downloadButton = (Button) findViewById(R.id.question_download_button);

		Bundle data = getIntent().getExtras();

		// Every extra is optional: a missing key leaves the layout's own text for that view, and
		// no extras at all leave every field null.
		if (data != null && !data.isEmpty())
		{

			if (data.containsKey("message"))
			{
				message = data.getString("message");
				messageView.setText(message);
			}
			if (data.containsKey("ok_button"))
			{
				okButtonText = data.getString("ok_button");
				downloadButton.setText(okButtonText);
			}
			if (data.containsKey("cancel_button"))
			{
				cancelButtonText = data.getString("cancel_button");
				cancelButton.setText(cancelButtonText);
			}
			if (data.containsKey("broadcast_intent"))
				broadcastIntent = data.getString("broadcast_intent");

			if (data.containsKey("b2match_id"))
				b2MatchId = data.getString("b2match_id");

		}
		cancelButton.setOnClickListener(cancelClickListener);

		downloadButton.setOnClickListener(downloadClickListener);
	}

}

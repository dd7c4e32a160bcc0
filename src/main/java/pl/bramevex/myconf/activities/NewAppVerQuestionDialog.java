/*
 * Asks the user whether to get a newer app version. Cancel finishes with RESULT_CANCELED. Download
 * sets RESULT_OK, opens the store page through AppInfo and finishes, showing a toast when no app
 * can open the page.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import pl.bramevex.euromit2023.R;

import app.common.AppInfo;

public class NewAppVerQuestionDialog extends Activity {

	private TextView questionView;
	private Button downloadButton;
	private Button cancelButton;
	
	private android.view.View.OnClickListener cancelListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		setResult(RESULT_CANCELED);
		finish();		
		}
	};
	
	private android.view.View.OnClickListener downloadListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		// The result is set before finish, so the caller gets RESULT_OK even if opening the store
		// fails.
		setResult(RESULT_OK);
		try{
		AppInfo.openStorePage(NewAppVerQuestionDialog.this);
		}catch(ActivityNotFoundException e){
			 Toast.makeText(getApplicationContext(),
						getString(R.string.no_activity_exception),
						Toast.LENGTH_SHORT).show();
		}
		finish();		
		}
	};
 
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before setContentView, as the no-title feature requires; the width change then
		// widens the window to match its parent.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.new_app_question_dialog);
	    final WindowManager.LayoutParams attributes = getWindow().getAttributes();
	    attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
	    getWindow().setAttributes(attributes);
		questionView = (TextView) findViewById(R.id.question_message);
		cancelButton = (Button) findViewById(R.id.question_cancel_button);
		cancelButton.setOnClickListener(cancelListener);
		downloadButton = (Button) findViewById(R.id.question_download_button);
		downloadButton.setOnClickListener(downloadListener);
	}

}

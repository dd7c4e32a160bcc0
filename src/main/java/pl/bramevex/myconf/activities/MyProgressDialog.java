/*
 * Shows a full-width, untitled progress screen whose text follows broadcasts from within the app.
 * An "update_better_progress" broadcast carries counter and fileLines extras, which reach the
 * Handler as message 16 and are shown as a percentage under a fixed updating message. A
 * "dismiss_my_dialog" broadcast finishes the activity. The receivers are registered in onResume
 * and unregistered only in onDestroy, so updates keep arriving while the activity is paused.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import pl.bramevex.euromit2023.R;

public class MyProgressDialog extends Activity{

	private BroadcastReceiver dismissReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("dismiss_my_dialog")){
				closeDialog();
			}

		}
		
	};
	
	private BroadcastReceiver updateReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("update_better_progress")){
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					// Each update replaces any text from the "message" extra with the fixed
					// updating string.
					message = context.getString(R.string.progress_string_updating_local_storage);
					Message msg = progressHandler.obtainMessage();
					msg.what = 16;
					// The bundle is passed on as it is, so the handler reads the sender's counter
					// and fileLines.
					msg.setData(bundle);
					progressHandler.sendMessage(msg);
				}

				
			}

		}
		
	};
	private String message;
	private TextView messageView;
	private ProgressBar progressBar;
	private Handler progressHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 16){

				Bundle data = msg.getData();
				int counter = data.getInt("counter");
				int fileLines = data.getInt("fileLines");
				// A zero counter or zero line count shows no update. Otherwise the ratio is
				// computed as a double and truncated, e.g. 250 of 1000 lines gives 25 %.
				if(counter != 0 && fileLines != 0)
				messageView.setText(message + "\r\n" + (int)(1.0 * counter/ fileLines * 100) + " %");
			}
		}
		
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.my_progress_dialog);
		final WindowManager.LayoutParams attributes = getWindow().getAttributes();
	    attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
	    getWindow().setAttributes(attributes);
		messageView = (TextView)
				findViewById(R.id.progress_dialog_message);
		progressBar = (ProgressBar) findViewById(R.id.progress_dialog_progressbar);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			if(bundle.containsKey("message"))
				message = bundle.getString("message");
		}
		messageView.setText(message);

	}
	
	@Override
	protected void onDestroy() {
		try {
		unregisterReceiver(dismissReceiver);
		unregisterReceiver(updateReceiver);
		}catch(Exception e){}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		try {
			// Unregistering first keeps a repeated onResume from registering the same receiver
			// twice; the exception thrown for a receiver not yet registered is swallowed.
			// RECEIVER_NOT_EXPORTED limits both receivers to broadcasts from this app.
			unregisterReceiver(dismissReceiver);
			unregisterReceiver(updateReceiver);
			}catch(Exception e){}
		ContextCompat.registerReceiver(this, dismissReceiver, new IntentFilter("dismiss_my_dialog"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, updateReceiver, new IntentFilter("update_better_progress"), ContextCompat.RECEIVER_NOT_EXPORTED);
		super.onResume();
		
	}
	
	private void closeDialog(){
		
		this.finish();	
		
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


}

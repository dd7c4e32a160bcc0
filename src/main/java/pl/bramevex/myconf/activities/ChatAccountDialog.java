package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Pattern;

import pl.bramevex.euromit2023.R;

import account.ui.UserPrefs;
import account.ui.ValidatingTextWatcher;

/**
 * Dialog-styled activity that edits the chat nickname; the OK button is enabled or disabled by the
 * nickname pattern through ValidatingTextWatcher.
 */
public class ChatAccountDialog extends Activity {
	private Context appContext;
	private EditText loginField;
    private Button okButton;
    private Button cancelButton;
    private Pattern loginPattern;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Get application context
		appContext = getApplicationContext();
		
        // Inflate the view from XML
        setContentView(R.layout.chat_account_activitydlg);
        
        // Set the dialog view's width to fill the whole screen
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT; 
		getWindow().setAttributes(lp);
		
		// Load nickname pattern for validation
		loginPattern = UserPrefs.getNicknamePattern();
		
		
		// Get the controls references
        loginField = (EditText) findViewById(R.id.chat_user_login);
        
        // Initialize and set hooks to okButton
        okButton = (Button) findViewById(R.id.chat_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
			
        	@Override
			public void onClick(View v) {
				// Entering the user nickname, set it and finish
				final Context context = getApplicationContext();
				// The nickname is stored trimmed, so leading or trailing spaces that passed the
				// watcher are never saved.
				UserPrefs.setNickname(context, loginField.getText().toString().trim());
				finish();
			}
		});

        // Initialize and set hooks to cancel button
        cancelButton = (Button) findViewById(R.id.chat_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Press on cancel, just finish
				finish();
			}
			
		});

        // Add the text change listener that will enable/disable ok button
        // based on the input pattern
        loginField.addTextChangedListener(new ValidatingTextWatcher(loginField, okButton, loginPattern));
        
        // Set focus on the login field
        loginField.requestFocus();
        
        // Configure soft input
    	getWindow().setSoftInputMode(
    			WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       // Back finishes the activity here, and the key event is still handed to the superclass
       // afterwards.
       if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
       }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
	protected void onResume() {
    	super.onResume();
    	// Runs on every resume and overwrites whatever is in the field; when no nickname is
    	// stored, the field keeps its current text.
    	final String nickname = UserPrefs.getNickname(appContext); 
    	if (nickname != null) {
    		loginField.setText(nickname);    		
    	}
    }
}

package account.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * This class allows for real-time textfield validation. If the field is blank, or doesn't pass the validator regular expression
 * ({@link UserPrefs#getNicknamePattern()}), the given button will be disabled. Quote characters are also removed in real time.
 */
public class ValidatingTextWatcher implements TextWatcher {
	
	private EditText		input;
	private Pattern			pattern;
	private Button			submitButton;
	
	public ValidatingTextWatcher(EditText inputField,Button submitButton, Pattern pattern) {
		this.input = inputField;
		this.submitButton = submitButton;
		this.pattern = pattern;
	}
	
	@Override
	public void afterTextChanged(Editable editable) {
		try{
			// The button state is judged on trimmed text, so leading and trailing spaces do not
			// count toward the minimum length.
			String inputText = null;
			if (this.input.getText() != null)
				inputText = this.input.getText().toString().trim();
	        // Any check that fails disables the button, including a blank field.
	        if (input != null && inputText != null && this.pattern.matcher(inputText).matches())
	        	this.submitButton.setEnabled(true);
	        else
	        	this.submitButton.setEnabled(false);
	        
	        String str = editable.toString();
	        // Quotes are stripped only after the button state is set, so that state reflects the
	        // text before stripping.
	        if (str.contains("'") || str.contains("\"")) {
	        	str = str.replaceAll("'", "");
	        	str = str.replaceAll("\"", "");
	        	// Calling setText fires this watcher again; the second pass finds no quotes, so
	        	// the recursion stops there.
	        	input.setText(str);
	        }
	        
		}catch(Exception e){
			// Any exception is swallowed and leaves the button in whatever state it was last
			// given.
			return;
		}
    }
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
}

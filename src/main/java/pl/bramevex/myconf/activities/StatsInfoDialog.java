/*
 * Shows a full-width, untitled dialog-style screen built from the stats_info_dialog layout, whose
 * single button closes it. It saves nothing and sets no result.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;

import pl.bramevex.euromit2023.R;

public class StatsInfoDialog extends Activity {
	private Button okButton;
	
	private View.OnClickListener okClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow();
		// The no-title feature has to be requested before setContentView adds content, or Android
		// rejects the request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stats_info_dialog);
		// Stretches the window to the parent's width. The changed attributes only take effect once
		// they are written back with setAttributes.
		LayoutParams params = getWindow().getAttributes();
		params.width = LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);
		okButton = (Button) findViewById(R.id.stats_ok_button);
		okButton.setOnClickListener(okClickListener);
	}
}

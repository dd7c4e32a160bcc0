/*
 * Shows the about screen with an icon in the window's left title slot, and makes the logo open the
 * URL from the about_cas_url string resource in whatever app handles viewing it.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import pl.bramevex.euromit2023.R;

public class AboutView extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		// Window features have to be requested before setContentView, so this comes first and the
		// icon drawable is set only after the layout.
		window.requestFeature(Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.about);
		window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.c4me_512);
		ImageView logo = (ImageView) findViewById(R.id.about_cas_logo);
		logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(getString(R.string.about_cas_url)));
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					ex.printStackTrace();
				}

			}
		});
	}
}

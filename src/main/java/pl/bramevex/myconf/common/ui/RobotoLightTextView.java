/*
 * TextView that draws its text in Roboto Light from the app assets and can be created from code or
 * from XML. The first instance loads the Typeface into a static field, and every later instance
 * reuses it.
 */
package pl.bramevex.myconf.common.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoLightTextView extends TextView {
	private static Typeface cachedTypeface;

	public RobotoLightTextView(Context context) {
		super(context);
		applyTypeface();
	}

	public RobotoLightTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTypeface();
	}

	private void applyTypeface() {
		if (cachedTypeface == null) {
			cachedTypeface = Typeface.createFromAsset(getContext().getAssets(),
					"font/Roboto-Light.ttf");
		}
		
		setTypeface(cachedTypeface, Typeface.NORMAL);
	}
}

/*
 * TextView that draws its text in Roboto Medium from the app assets. The first instance loads the
 * Typeface into a static field, and every later instance reuses it.
 */
package pl.bramevex.myconf.common.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoTextView extends TextView {
	private static Typeface cachedTypeface;

	public RobotoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTypeface();
	}

	private void applyTypeface() {
		if (cachedTypeface == null) {
			cachedTypeface = Typeface.createFromAsset(getContext().getAssets(),
					"font/Roboto-Medium.ttf");
		}

		setTypeface(cachedTypeface, Typeface.NORMAL);
	}
}

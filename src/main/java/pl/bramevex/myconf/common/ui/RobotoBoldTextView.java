/*
 * TextView that draws its text in Roboto Bold from the app assets. The first instance loads the
 * Typeface into a static field, and every later instance reuses it.
 */
package pl.bramevex.myconf.common.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoBoldTextView extends TextView {
	private static Typeface cachedTypeface;

	public RobotoBoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTypeface();
	}

	private void applyTypeface() {
		if (cachedTypeface == null) {
			cachedTypeface = Typeface.createFromAsset(getContext().getAssets(),
					"font/Roboto-Bold.ttf");
		}

		setTypeface(cachedTypeface, Typeface.NORMAL);
	}
}

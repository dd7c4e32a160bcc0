package app.common;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.TypedValue;

import java.util.Date;

/**
 * Unit and time helpers of the views: dp to pixels and "5 minutes ago" texts.
 */
public final class TimeUtils {

	private TimeUtils() {
	}

	/** {@code dp} density-independent pixels in pixels of the context's display. */
	public static int dpToPixels(float dp, Context context) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	/**
	 * A moment told relative to now ("5 minutes ago", "in 2 hours", "Yesterday"); {@link #toString()}
	 * gives the text.
	 */
	public static class RelativeTime {

		private final Date date;

		public RelativeTime(Date date) {
			this.date = date;
		}

		@Override
		public String toString() {
			return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
					DateUtils.MINUTE_IN_MILLIS).toString();
		}
	}
}

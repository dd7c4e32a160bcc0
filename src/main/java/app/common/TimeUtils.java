/*
 * Unit and time helpers for the views: converts dp to pixels, rewrites a UTC time string in the
 * device's zone and renders a date relative to now.
 */
package app.common;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.TypedValue;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Unit and time helpers of the views: dp to pixels, UTC times in local time and "5 minutes ago"
 * texts.
 */
public final class TimeUtils {

	private TimeUtils() {
	}

	/** {@code dp} density-independent pixels in pixels of the context's display. */
	public static int dpToPixels(float dp, Context context) {
		// Rounds rather than truncates, so 1.5 dp at a 1.5 density gives 2 px instead of 1.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	/**
	 * A UTC "yyyy-MM-dd HH:mm:ss" time in the device's zone, in the same pattern, shifted by the zone's
	 * offset for that date: in Warsaw "2023-05-10 08:00:00" becomes "2023-05-10 10:00:00". A time
	 * that does not parse gives epoch 0 in the device's zone.
	 */
	public static String toLocalTime(String utcTime) {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long date = 0;
		try {
			date = dateFormat.parse(utcTime).getTime();
			// The offset is looked up for that instant, so daylight saving in force on the date is
			// applied.
			date += TimeZone.getDefault().getOffset(date);
		} catch (ParseException e) {
			// The error is only printed; date stays 0 and is still formatted.
			e.printStackTrace();
		}
		return dateFormat.format(date);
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
			// MINUTE_IN_MILLIS is the smallest unit shown, so times under a minute away read as "0
			// minutes ago" or similar.
			return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
					DateUtils.MINUTE_IN_MILLIS).toString();
		}
	}
}

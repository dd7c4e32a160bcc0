/*
 * Wraps the platform calendar provider: it lists calendars, inserts events directly with a fixed
 * reminder, and updates and deletes them by event id. It also offers an intent-based insert that
 * needs no permission. Direct writes go through the content resolver, and the event id that
 * insertEvent returns is the key that updateEvent and deleteEvent expect. Provider failures are
 * caught inside each method, so callers see a null result or no effect instead of an exception.
 */
package app.alarm;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

public class CalendarHelper {

	/**
	 * Returns the new event's id, or null when WRITE_CALENDAR is not granted or a step fails. If
	 * the event row is inserted but its id cannot be parsed, the row stays and null is returned; a
	 * failed reminder insert still returns the id.
	 */
	public static Long insertEvent(Context ownerContext, int calendarId,
									long startTime, Long endTime, String title, String location, String description, String timeZone) {

		if (androidx.core.content.ContextCompat.checkSelfPermission(ownerContext, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}

		Long eventIdLong = null;

		try {
			ContentResolver contentResolver = ownerContext.getContentResolver();
			ContentValues values = new ContentValues();

			values.put(Events.DTSTART, startTime);
			if( endTime != null ) {
				values.put(Events.DTEND, endTime);
			}

			values.put(Events.TITLE, title);

			if( location != null ) {
				values.put(Events.EVENT_LOCATION, location);
			}

			values.put(Events.DESCRIPTION, description);
			values.put(Events.CALENDAR_ID, calendarId);
			values.put(Events.EVENT_TIMEZONE, timeZone);

			// The provider answers with the new row's URI, whose last path segment is the numeric
			// event id; a null URI ends in the catch below.
			Uri uri = contentResolver.insert(Events.CONTENT_URI, values);

			// get the event Id that is the latest entry
			String eventId = uri.getLastPathSegment();
			eventIdLong = Long.parseLong(eventId );
			// Adds one reminder 15 minutes before the start, using the provider's default alert
			// method and linked through the id just parsed.
			ContentValues reminders = new ContentValues();
			reminders.put(Reminders.MINUTES, 15);
			reminders.put(Reminders.EVENT_ID, eventIdLong);
			reminders.put(Reminders.METHOD, Reminders.METHOD_DEFAULT);
			contentResolver.insert(Reminders.CONTENT_URI, reminders);
		}
		catch (Exception e) {
		}

		return eventIdLong;
	}

	/**
	 * Hands the event to the device's calendar app, which asks the user where to save it; needs no
	 * calendar permission. A null start or end time is left for the user to fill in.
	 */
	public static void addEvent(String title, String description, String location, Long startTime, Long endTime, Context ownerContext) {
		Intent intent = new Intent(Intent.ACTION_INSERT, Events.CONTENT_URI);
		intent.putExtra(Events.TITLE, title);
		intent.putExtra(Events.DESCRIPTION, description);
		intent.putExtra(Events.EVENT_LOCATION, location);
		if( startTime != null ) {
			intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime.longValue());
		}
		if( endTime != null ) {
			intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.longValue());
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ownerContext.startActivity(intent);
		}
		catch (ActivityNotFoundException ex) {
		}
	}

	/**
	 * Any exception from the delete is swallowed, so the caller gets no signal of whether a row
	 * was removed.
	 */
	public static void deleteEvent(Context ownerContext, long eventId) {
		try {
			ContentResolver contentResolver = ownerContext.getContentResolver();
			Uri deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);
			contentResolver.delete(deleteUri, null, null);
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Returns one entry per calendar row in cursor order, or null when the cursor is null, has no
	 * rows, or the query throws. The id is read as text, so a caller that needs it as a number
	 * must parse it.
	 */
	public static CalendarEntry[] queryCalendars(Context ownerContext) {
		CalendarEntry[] ret = null;

		try {
			String[] calendarIDs = { BaseColumns._ID
					, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME };

			Uri calendarsAccess = Uri.parse("content://com.android.calendar/calendars");

			ContentResolver contentResolver = ownerContext.getContentResolver();
			Cursor calendarCursor = contentResolver.query(calendarsAccess, calendarIDs, null, null, null);

			if ((calendarCursor != null) && (calendarCursor.moveToFirst())) {
				// Sized from the row count so that the do-while below fills it exactly.
				ret = new CalendarEntry[calendarCursor.getCount()];
				int displayNameColumn = calendarCursor.getColumnIndex(calendarIDs[1]);
				int idColumn = calendarCursor.getColumnIndex(calendarIDs[0]);
				int pos = 0;

				do {
					String displayName = calendarCursor.getString(displayNameColumn);
					String id = calendarCursor.getString(idColumn);
					ret[pos++] = new CalendarEntry(displayName, id);
				} while (calendarCursor.moveToNext());

				calendarCursor.close();
			}
		}
		catch( Exception ex) {
			ex.printStackTrace();
		}

		return ret;
	}

	/**
	 * Overwrites the start, end, title, description and time zone of an existing event. A null
	 * location leaves the stored location unchanged, because that column is then not in the update
	 * set.
	 */
	public static void updateEvent(Context ownerContext, long eventId,
                                   long startTime, long endTime, String title, String location, String description, String timeZone) {
		try {
			ContentResolver contentResolver = ownerContext.getContentResolver();
			ContentValues values = new ContentValues();

			values.put(Events.DTSTART, startTime);
			values.put(Events.DTEND, endTime);
			values.put(Events.TITLE, title);

			if( location != null ) {
				values.put(Events.EVENT_LOCATION, location);
			}

			values.put(Events.DESCRIPTION, description);
			values.put(Events.EVENT_TIMEZONE, timeZone);

			Uri updateUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);
			contentResolver.update(updateUri, values, null, null);
		}
		catch( Exception ex) {
		}
	}
}

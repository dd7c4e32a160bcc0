/*
 * Gson or the no-argument constructor builds a survey, and the setters update its mutable state.
 * The Parcel constructor and writeToParcel copy it field by field so it can be passed between
 * components.
 */
package pl.bramevex.myconf.gson.model.surveys;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An external survey of a congress, as delivered by the survey list server and stored per congress.
 * Dates are "yyyy-MM-dd" strings. Surveys are ordered by start date, then by id, and are passed as
 * parcelables in the survey notification.
 */
public class Survey implements Parcelable, Comparable<Survey> {

	private int id;

	private String title;

	private String description;

	private String url;

	private boolean active;

	private String startDate;

	private String notificationDate;

	private boolean notified;

	public Survey() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes; changing one order without the other shifts
	 * every later field.
	 */
	protected Survey(Parcel in) {
		this.id = in.readInt();
		this.title = in.readString();
		this.description = in.readString();
		this.url = in.readString();
		// Booleans travel as one byte, and any non-zero byte means true.
		this.active = in.readByte() != 0;
		this.startDate = in.readString();
		this.notificationDate = in.readString();
		this.notified = in.readByte() != 0;
	}

	@Override
	public int compareTo(Survey survey) {
		// A null start date becomes the empty string, which sorts before any date. Text in
		// "yyyy-MM-dd" form compares in date order because every part has a fixed width.
		String mine = startDate != null ? startDate : "";
		String theirs = survey.getStartDate() != null ? survey.getStartDate() : "";
		int result = mine.compareTo(theirs);
		// Equal dates fall back to id, so ids 3 and 7 on the same day order as 3, then 7.
		return result != 0 ? result : Integer.compare(id, survey.getId());
	}

	@Override
	public int describeContents() {
		// No field is a file descriptor, so no special contents flag is reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.title);
		dest.writeString(this.description);
		dest.writeString(this.url);
		dest.writeByte(this.active ? (byte) 1 : (byte) 0);
		dest.writeString(this.startDate);
		dest.writeString(this.notificationDate);
		dest.writeByte(this.notified ? (byte) 1 : (byte) 0);
	}

	/**
	 * Android rebuilds surveys from a Parcel through this field, which must be public, static and
	 * named CREATOR.
	 */
	public static final Creator<Survey> CREATOR = new Creator<Survey>() {
		public Survey createFromParcel(Parcel source) {
			return new Survey(source);
		}

		public Survey[] newArray(int size) {
			return new Survey[size];
		}
	};

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}

	public boolean isActive() {
		return active;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getNotificationDate() {
		return notificationDate;
	}

	public boolean isNotified() {
		return notified;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public void setNotificationDate(String notificationDate) {
		this.notificationDate = notificationDate;
	}

	public void setNotified(boolean notified) {
		this.notified = notified;
	}
}

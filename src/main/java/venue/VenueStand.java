/*
 * Holds one stand read from the database and parses its coordinates text into a HitArea with
 * HitArea.parse when constructed. Only the four source fields go into a parcel. The creator
 * rebuilds the stand through the constructor, so the area is parsed again on the reading side
 * instead of being carried. Each pair of getters returns the same field under two names.
 */
package venue;

import android.os.Parcel;
import android.os.Parcelable;

import app.touch.HitArea;

/**
 * A stand drawn on a floor plan: its id, its stand number (code), its name and its area on the
 * plan image (region.coordinates).
 */
public class VenueStand implements Parcelable {
	private int standId;
	private String standCode;
	private String name;
	private String coordinates;
	private HitArea area;

	public VenueStand(int standId, String standCode, String name, String coordinates) {
		this.standId = standId;
		this.standCode = standCode;
		this.name = name;
		this.coordinates = coordinates;
		// Parsed once here, so getArea and getShape return the same object on every call.
		this.area = HitArea.parse(coordinates);
	}

	public int getStandId() {
		return standId;
	}

	/** Same as {@link #getStandId()}. */
	public int getNumber() {
		return standId;
	}

	/** The stand number shown to visitors, e.g. "A1". */
	public String getStandCode() {
		return standCode;
	}

	/** Same as {@link #getStandCode()}. */
	public String getLetter() {
		return standCode;
	}

	public String getName() {
		return name;
	}

	/** Same as {@link #getName()}. */
	public String getDisplayName() {
		return name;
	}

	public String getCoordinates() {
		return coordinates;
	}

	/** The stand's area on the plan image, null when its coordinates cannot be read. */
	public HitArea getArea() {
		return area;
	}

	/** Same as {@link #getArea()}. */
	public HitArea getShape() {
		return area;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in CREATOR: id, then code, name and
		// coordinates.
		dest.writeInt(standId);
		dest.writeString(standCode);
		dest.writeString(name);
		dest.writeString(coordinates);
	}

	public static final Parcelable.Creator<VenueStand> CREATOR = new Parcelable.Creator<VenueStand>() {
		@Override
		public VenueStand createFromParcel(Parcel in) {
			return new VenueStand(in.readInt(), in.readString(), in.readString(), in.readString());
		}

		@Override
		public VenueStand[] newArray(int size) {
			return new VenueStand[size];
		}
	};
}

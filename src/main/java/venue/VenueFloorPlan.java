/*
 * Built from a plan's data with selected false, then marked by the browser. As a Parcelable it
 * writes mapId, name, imagePath, stands and the selected flag. CREATOR reads these back in the
 * same order, passes the first four to the constructor and then restores selected. Several getters
 * are aliases that return the same field.
 */
package venue;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A floor plan of the venue (a row of the map table): its id, its name, the location of its
 * downloaded image and the stands drawn on it. The floor-plan browser marks the plan on screen as
 * selected.
 */
public class VenueFloorPlan implements Parcelable {
	/**
	 * Boxed so that a null id can survive the parcel through writeValue and readValue.
	 */
	private Integer mapId;
	private String name;
	private String imagePath;
	private ArrayList<VenueStand> stands;
	private boolean selected;

	public VenueFloorPlan(Integer mapId, String name, String imagePath, ArrayList<VenueStand> stands) {
		this.mapId = mapId;
		this.name = name;
		this.imagePath = imagePath;
		this.stands = stands;
	}

	public Integer getMapId() {
		return mapId;
	}

	/** The map the stands are placed on: same as {@link #getMapId()}. */
	public Integer getStandsId() {
		return mapId;
	}

	public String getName() {
		return name;
	}

	/** Same as {@link #getName()}. */
	public String getTitle() {
		return name;
	}

	/** The image_location of the plan image. */
	public String getImagePath() {
		return imagePath;
	}

	/** Same as {@link #getImagePath()}. */
	public String getPhotoPath() {
		return imagePath;
	}

	/** The stands on the plan, empty when there are none. */
	public ArrayList<VenueStand> getStands() {
		return stands;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeValue tags the value with its type, so a null Integer round-trips.
		dest.writeValue(mapId);
		dest.writeString(name);
		dest.writeString(imagePath);
		// Each stand is written by its own writeToParcel; a null list is written as a null marker,
		// and createTypedArrayList reads it back as null.
		dest.writeTypedList(stands);
		// The selected flag travels as the int 1 or 0.
		dest.writeInt(selected ? 1 : 0);
	}

	public static final Parcelable.Creator<VenueFloorPlan> CREATOR = new Parcelable.Creator<VenueFloorPlan>() {
		@Override
		public VenueFloorPlan createFromParcel(Parcel in) {
			// Integer's class loader is passed so that readValue can resolve the type of the
			// value.
			Integer mapId = (Integer) in.readValue(Integer.class.getClassLoader());
			String name = in.readString();
			String imagePath = in.readString();
			ArrayList<VenueStand> stands = in.createTypedArrayList(VenueStand.CREATOR);
			// The constructor leaves selected false, so the flag is restored afterwards from the
			// last int.
			VenueFloorPlan plan = new VenueFloorPlan(mapId, name, imagePath, stands);
			plan.setSelected(in.readInt() == 1);
			return plan;
		}

		@Override
		public VenueFloorPlan[] newArray(int size) {
			return new VenueFloorPlan[size];
		}
	};
}

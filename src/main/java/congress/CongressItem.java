/*
 * A Parcelable value holding a congress id, a separate-channel flag and a title, so it can be
 * passed in intents and bundles.
 */
package congress;

import android.os.Parcel;
import android.os.Parcelable;

public class CongressItem implements Parcelable {
    private String id;

    private boolean separateChannel;

    private String title;

    /**
     * Android looks up this static field by name to recreate instances from a Parcel; newArray
     * supports arrays of items.
     */
    public static final Parcelable.Creator<CongressItem> CREATOR = new Parcelable.Creator<CongressItem>() {
        @Override
        public CongressItem createFromParcel(final Parcel in) {
            return new CongressItem(in);
        }

        @Override
        public CongressItem[] newArray(final int size) {
            return new CongressItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        // Parcel has no boolean writer here, so the flag goes out as byte 1 or 0 and is read back
        // as non-zero. The field order must stay the same as in the Parcel constructor.
        dest.writeByte((byte) (separateChannel ? 1 : 0));
        dest.writeString(title);
    }

    public CongressItem(String id, boolean separationChannel, String title) {
        this.id = id;
        this.separateChannel = separationChannel;
        this.title = title;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; reordering either side would put
     * the title into the id.
     */
    private CongressItem(Parcel in) {
        this.id = in.readString();
        this.separateChannel = in.readByte() != 0;
        this.title = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSeparateChannel() {
        return separateChannel;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

/*
 * Holds a label with its description, a count and a selection flag, and carries them across
 * Android Parcels; the selection flag is the only value with a setter, while getCode, getTitle and
 * getFlag read the description, label and count under other names.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CountedLabel implements Parcelable {
    public String description, label;
    public int count;
    public boolean selected;

    public int getCount() {
        return count;
    }

    public String getDescription() {
        return description;
    }

    public String getLabel() {
        return label;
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
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.label);
        parcel.writeString(this.description);
        parcel.writeInt(this.count);
        // The boolean travels as one byte: true writes 1, and the reader treats any non-zero byte
        // as true.
        parcel.writeByte((byte) (this.selected ? 1 : 0));
    }

    public CountedLabel() {
    }

    public CountedLabel(String description, String label, int count, boolean selected) {
        this.description = description;
        this.label = label;
        this.count = count;
        this.selected = selected;
    }

    public CountedLabel(Parcel in) {
        this.label = in.readString();
        this.description = in.readString();
        this.count = in.readInt();
        this.selected = in.readByte() != 0;
    }

    public static final Creator<CountedLabel> CREATOR = new Creator<CountedLabel>() {
        @Override
        public CountedLabel createFromParcel(Parcel parcel) {
            return new CountedLabel(parcel);
        }

        @Override
        public CountedLabel[] newArray(int i) {
            return new CountedLabel[i];
        }
    };

    public String getCode() { return getDescription(); }
    public String getTitle() { return getLabel(); }
    public int getFlag() { return getCount(); }
}

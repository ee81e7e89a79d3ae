/*
 * Holds a label, value and hint triple that can be passed between Android components as a
 * Parcelable.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Option implements Parcelable {
    public String label, value, hint;

    public Option() {
    }

    /**
     * Stores the three strings as given, with no null checks.
     */
    public Option(String label, String value, String hint) {
        this.label = label;
        this.value = value;
        this.hint = hint;
    }

    public String getHint() {
        return hint;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(label);
        parcel.writeString(value);
        parcel.writeString(hint);
    }

    public static final Creator<Option> CREATOR = new Creator<Option>() {
        @Override
        public Option createFromParcel(Parcel in) {
            return new Option(in);
        }

        @Override
        public Option[] newArray(int size) {
            return new Option[size];
        }
    };

    /**
     * Reads the three strings in the order writeToParcel writes them (label, value, hint); each
     * may come back null if null was written.
     */
    public Option(Parcel in) {
        label = in.readString();
        value = in.readString();
        hint = in.readString();
    }
}

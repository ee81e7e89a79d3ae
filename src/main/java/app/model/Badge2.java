/*
 * Bundles a name, an integer level, a float score and an enabled flag, and passes them through a
 * Parcel in the fixed order name, level, score, enabled. The three trailing methods expose the
 * same fields under other names.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Badge2 implements Parcelable {

    public String name;
    public int level;
    public float score;
    public boolean enabled;

    public Badge2(String name, int level, float score, boolean enabled) {
        this.name = name;
        this.level = level;
        this.score = score;
        this.enabled = enabled;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public float getScore() {
        return score;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.level);
        dest.writeFloat(this.score);
        // The boolean travels as one byte, 1 or 0, and the reader treats any non-zero byte as
        // true.
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
    }

    public Badge2(Parcel in) {
        this.name = in.readString();
        this.level = in.readInt();
        this.score = in.readFloat();
        this.enabled = in.readByte() != 0;
    }

    public static final Creator<Badge2> CREATOR = new Creator<Badge2>() {
        @Override
        public Badge2 createFromParcel(Parcel source) {
            return new Badge2(source);
        }

        @Override
        public Badge2[] newArray(int size) {
            return new Badge2[size];
        }
    };

    /**
     * isCorrect, getQuestionId and getChoiceIndex add no state of their own: they return enabled,
     * name and level.
     */
    public boolean isCorrect() { return isEnabled(); }
    public String getQuestionId() { return getName(); }
    public int getChoiceIndex() { return getLevel(); }
}

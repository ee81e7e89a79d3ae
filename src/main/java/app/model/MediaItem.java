/*
 * Carries a media entry's uri, path, checked flag, duration and enabled flag through a Parcel.
 * Booleans are written as one byte, 1 for true and 0 for false, and read back as true for any
 * nonzero byte. The Parcel constructor reads the fields in the order writeToParcel writes them.
 */
package app.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class MediaItem implements Parcelable {

    public Uri uri;
    public String path;
    public boolean checked;
    public long duration;
    public boolean enabled;
    public MediaItem() {

    }

    public long getDuration() {
        return duration;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getPath() {
        return path;
    }

    public Uri getUri() {
        return uri;
    }

    public MediaItem(Uri uri, String path, boolean checked, long duration, boolean enabled) {
        this.uri = uri;
        this.path = path;
        this.checked = checked;
        this.duration = duration;
        this.enabled = enabled;
    }


    /**
     * Reads uri, path, checked, duration, enabled in the same order as writeToParcel; changing one
     * side alone shifts every later field.
     */
    public MediaItem (Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        path = in.readString();
        checked = in.readByte() != 0;
        duration = in.readLong();
        enabled = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeString(path);
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeLong(duration);
        dest.writeByte((byte) (enabled ? 1 : 0));
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    /**
     * Alternate names over the same fields: image path is uri, text is path, sent is checked,
     * timestamp is duration.
     */
    public Uri getImagePath() { return uri; }
    public String getText() { return getPath(); }
    public boolean isSent() { return checked; }
    public long getTimestamp() { return getDuration(); }
}

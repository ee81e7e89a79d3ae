/*
 * Describes one picked attachment by its Uri, display name and MIME type, with a selection flag
 * and an optional ImageThumb owner, and carries it between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor rely on one shared field order.
 */
package app.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class FileAttachment2 implements Parcelable {
    public Uri uri;
    public String name;
    public String mimeType;
    public boolean selected;
    public ImageThumb owner;

    public FileAttachment2() {
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Uri getUri() {
        return uri;
    }

    public ImageThumb getOwner() {
        return owner;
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
        dest.writeParcelable(this.uri, flags);
        dest.writeString(this.name);
        dest.writeString(this.mimeType);
        // The selected flag travels as byte 1 or 0, and any non-zero byte reads back as true.
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.owner, flags);
    }

    public FileAttachment2(Uri uri, String name, String mimeType) {
        this.uri = uri;
        this.name = name;
        this.mimeType = mimeType;
    }

    /**
     * Sets only owner; uri, name and mimeType stay null and selected stays false.
     */
    public FileAttachment2(ImageThumb owner) {
        this.owner = owner;
    }

    public FileAttachment2(Parcel in) {
        this.uri = in.readParcelable(Uri.class.getClassLoader());
        this.name = in.readString();
        this.mimeType = in.readString();
        this.selected = in.readByte() != 0;
        this.owner = in.readParcelable(ImageThumb.class.getClassLoader());
    }

    public static final Creator<FileAttachment2> CREATOR = new Creator<FileAttachment2>() {
        @Override
        public FileAttachment2 createFromParcel(Parcel source) {
            return new FileAttachment2(source);
        }

        @Override
        public FileAttachment2[] newArray(int size) {
            return new FileAttachment2[size];
        }
    };

    /**
     * getPath and getFilePath both return the name field, not anything derived from uri.
     */
    public String getPath() { return getName(); }
    public String getFilePath() { return getName(); }
    public ImageThumb getImageThumb() { return getOwner(); }
    public boolean isChecked() { return isSelected(); }
}

/*
 * Holds a full-size image URL and a thumbnail URL and carries both through Android Parcels. The
 * Parcel constructor reads them in the order writeToParcel writes them, url first.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageThumb implements Parcelable {
    public String url;
    public String thumbUrl;

    public ImageThumb() {

    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeString(this.thumbUrl);
    }

    /**
     * Post.attachImages builds these, passing the same path twice for a .gif file.
     */
    public ImageThumb(String url, String thumbUrl) {
        this.url = url;
        this.thumbUrl = thumbUrl;
    }

    public ImageThumb(Parcel in) {
        this.url = in.readString();
        this.thumbUrl = in.readString();
    }

    public static final Parcelable.Creator<ImageThumb> CREATOR = new Parcelable.Creator<ImageThumb>() {
        @Override
        public ImageThumb createFromParcel(Parcel source) {
            return new ImageThumb(source);
        }

        @Override
        public ImageThumb[] newArray(int size) {
            return new ImageThumb[size];
        }
    };
}

/*
 * Holds one attachment's metadata (URI, title, MIME type, size, flags, owner type and an optional
 * thumbnail) and moves it between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must keep the same field order, and CREATOR uses that constructor to rebuild
 * instances.
 */
package app.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class Attachment implements Parcelable{

	public String title;
	public String mimeType;
	public long size;
	public FileType owner;
	public int flags;
	public Uri uri;
	public FileAttachment thumbnail;

	public Attachment() {
	}

	/**
	 * Sets only the thumbnail, so uri, title, mimeType and owner stay null, and size and flags
	 * stay 0.
	 */
	public Attachment(FileAttachment attachment) {
		this.thumbnail = attachment;
	}

	public Attachment(Uri uri, String title, String mimeType, int flags, long size, FileType owner) {
		this.uri = uri;
		this.title = title;
		this.mimeType = mimeType;
		this.size = size;
		this.flags = flags;
		this.owner = owner;
	}

	public FileType getOwner() {
		return owner;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getTitle() {
		return title;
	}

	public FileAttachment getThumbnail() {
		return thumbnail;
	}

	public long getSize() {
		return size;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The flags parameter here shadows the field: this.flags is the stored attachment flags,
		// while bare flags is the parcel-write flag passed on to the nested Parcelables.
		dest.writeParcelable(this.uri, flags);
		dest.writeString(this.title);
		dest.writeString(this.mimeType);
		dest.writeInt(this.flags);
		dest.writeLong(this.size);
		dest.writeParcelable(this.thumbnail, flags);
		dest.writeSerializable(this.owner);
	}

	public Attachment(Parcel in) {
		this.uri = in.readParcelable(Uri.class.getClassLoader());
		this.title = in.readString();
		this.mimeType = in.readString();
		this.flags = in.readInt();
		this.size = in.readLong();
		this.thumbnail = in.readParcelable(FileAttachment.class.getClassLoader());
		this.owner = (FileType) in.readSerializable();
	}

	public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
		@Override
		public Attachment createFromParcel(Parcel source) {
			return new Attachment(source);
		}

		@Override
		public Attachment[] newArray(int size) {
			return new Attachment[size];
		}
	};

	public String getFilePath() { return getTitle(); }
}

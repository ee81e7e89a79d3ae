/*
 * Holds one institute record built from a JSON object and passed between Android components as a
 * Parcelable. fromJson copies only the keys that are present, so absent keys leave fields at null,
 * 0 or false, and listFromJson applies it to each element of an array. getIconUrl resolves a
 * relative icon path against the server URL from PrefManager each time it is called, so the stored
 * value stays as the server sent it. writeToParcel and the Parcel constructor must write and read
 * the same fields in the same order and types.
 */
package app.model;

import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Institute implements Parcelable {

	/**
	 * Android looks up this static field by name to rebuild instances; it hands each Parcel to the
	 * Parcel constructor, which reads back what writeToParcel wrote.
	 */
	public static final Parcelable.Creator<Institute> CREATOR = new Parcelable.Creator<Institute>() {
		@Override
		public Institute createFromParcel(Parcel in) {
			return new Institute(in);
		}

		@Override
		public Institute[] newArray(int size) {
			return new Institute[size];
		}
	};

	public String id, title, address, description, iconUrl;
	public int commentsCount, status, type;
	public double reviewsAverage;
	public boolean currentUserReviewed;
	public long updated;

	/**
	 * Each key is checked with has before reading, so a partial object parses without error. A
	 * value the typed getter cannot convert, such as a non-numeric string under "comments_count",
	 * throws JSONException, and no instance is returned.
	 */
	public static Institute fromJson(JSONObject json) throws JSONException {

		Institute destination = new Institute();

		if (json.has("_id")) destination.setId(json.getString("_id"));
		if (json.has("title")) destination.setTitle(json.getString("title"));
		if (json.has("address")) destination.setAddress(json.getString("address"));
		if (json.has("description")) destination.setDescription(json.getString("description"));
		if (json.has("icon_url")) destination.setIconUrl(json.getString("icon_url"));
		if (json.has("comments_count"))
			destination.setCommentsCount(json.getInt("comments_count"));
		if (json.has("reviews_average"))
			destination.setReviewsAverage(json.getDouble("reviews_average"));
		if (json.has("status")) destination.setStatus(json.getInt("status"));
		if (json.has("type")) destination.setType(json.getInt("type"));
		if (json.has("updated")) destination.setUpdated(json.getLong("updated"));
		if (json.has("currentUserReviewed"))
			destination.setCurrentUserReviewed(json.getBoolean("currentUserReviewed"));

		return destination;
	}

	/**
	 * A null or empty array yields an empty list rather than null. If any element fails to parse,
	 * the exception escapes and the partly built list is discarded.
	 */
	public static ArrayList<Institute> listFromJson(JSONArray jsonArray) throws JSONException {

		ArrayList<Institute> destination = new ArrayList<>();

		if (jsonArray != null && jsonArray.length() > 0) {
			for (int index = 0; index < jsonArray.length(); index++) {

				Institute source = Institute.fromJson(jsonArray.getJSONObject(index));

				destination.add(source);
			}
		}

		return destination;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getAddress() {
		return address;
	}

	public int getCommentsCount() {
		return commentsCount;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Values starting with "http" (which also covers "https") are returned unchanged. Any other
	 * value is treated as a server-relative path, so "/icons/a.png" becomes the configured server
	 * URL followed by "/icons/a.png".
	 */
	public String getIconUrl() {
		if (iconUrl != null && iconUrl.startsWith("http")) {
			return iconUrl;
		} else {
			return PrefManager.getInstance(Milera.getInstance()).getServerUrl() + iconUrl;
		}
	}

	public String getId() {
		return id;
	}

	public double getReviewsAverage() {
		return reviewsAverage;
	}

	public String getTitle() {
		return title;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCommentsCount(int commentsCount) {
		this.commentsCount = commentsCount;
	}

	public void setCurrentUserReviewed(boolean currentUserReviewed) {
		this.currentUserReviewed = currentUserReviewed;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setReviewsAverage(double reviewsAverage) {
		this.reviewsAverage = reviewsAverage;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	/**
	 * Booleans are written as a single byte, 1 for true and 0 for false. Adding or moving a field
	 * here needs the same change in the Parcel constructor, or every later value is read from the
	 * wrong position.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.title);
		dest.writeString(this.address);
		dest.writeString(this.description);
		dest.writeString(this.iconUrl);
		dest.writeInt(this.commentsCount);
		dest.writeInt(this.status);
		dest.writeInt(this.type);
		dest.writeDouble(this.reviewsAverage);
		dest.writeByte((byte) (this.currentUserReviewed ? 1 : 0));
		dest.writeLong(this.updated);
	}

	public Institute() {
	}

	public Institute(Parcel in) {
		this.id = in.readString();
		this.title = in.readString();
		this.address = in.readString();
		this.description = in.readString();
		this.iconUrl = in.readString();
		this.commentsCount = in.readInt();
		this.status = in.readInt();
		this.type = in.readInt();
		this.reviewsAverage = in.readDouble();
		this.currentUserReviewed = in.readByte() != 0;
		this.updated = in.readLong();
	}
}

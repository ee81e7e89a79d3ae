/*
 * Holds a named, dated link parsed from JSON and passed between Android components as a
 * Parcelable. The link's URL is kept in the field named id, which setUrl writes, getUrl reads and
 * the Parcel methods carry.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceLink implements Parcelable {

	public static final Parcelable.Creator<ResourceLink> CREATOR = new Parcelable.Creator<ResourceLink>() {
		@Override
		public ResourceLink createFromParcel(Parcel in) {
			return new ResourceLink(in);
		}

		@Override
		public ResourceLink[] newArray(int size) {
			return new ResourceLink[size];
		}
	};

	public String id, name;
	public long date;

	/**
	 * Absent keys leave the URL and name null and the date 0.
	 */
	public static ResourceLink fromJson(JSONObject json) throws JSONException {
		ResourceLink resourceLink = new ResourceLink();

		if (json.has("url"))
			resourceLink.setUrl(json.getString("url"));
		if (json.has("name"))
			resourceLink.setName(json.getString("name"));
		if (json.has("date"))
			resourceLink.setDate(json.getLong("date"));

		return resourceLink;
	}

	/**
	 * A null array yields an empty list; an element that is not a JSON object makes getJSONObject
	 * throw and the call fails.
	 */
	public static ArrayList<ResourceLink> fromJsonArray(JSONArray jsonArray) throws JSONException {

		ArrayList<ResourceLink> resourceLinkList = new ArrayList<>();

		if (jsonArray != null) {
			for (int index = 0; index < jsonArray.length(); index++) {

				ResourceLink resourceLink = ResourceLink.fromJson(jsonArray.getJSONObject(index));

				resourceLinkList.add(resourceLink);
			}
		}

		return resourceLinkList;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getUrl() {
		return id;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUrl(String url) {
		this.id = url;
	}

	/**
	 * The order url, name, date must match the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.name);
		dest.writeLong(this.date);
	}

	public ResourceLink() {
	}

	public ResourceLink(Parcel in) {
		this.id = in.readString();
		this.name = in.readString();
		this.date = in.readLong();
	}
}

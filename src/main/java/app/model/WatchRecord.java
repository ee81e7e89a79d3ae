/*
 * Represents a watch entry, an id, user id, title, watched flag, watched timestamp and rating,
 * parsed from JSON and carried through Parcels. JSON parsing never sets the rating, so a record
 * built by fromJson keeps the 1.0 default, while a parceled copy keeps whatever rating it held.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchRecord implements Parcelable {
    public String userId, title, id;
    public boolean watched;
    public long watchedDate;
    /**
     * Each record starts at 1.0; there is no setter, so only direct field writes or the Parcel
     * constructor change it.
     */
    public float rating = 1.0f;


    public static WatchRecord fromJson(JSONObject json) throws JSONException {
        WatchRecord watch = new WatchRecord();
        // Absent keys keep their defaults: null strings, false for watched and 0 for watched_date.
        if (json.has("_id")) watch.setId(json.getString("_id"));
        if (json.has("user_id")) watch.setUserId(json.getString("user_id"));
        if (json.has("title")) watch.setTitle(json.getString("title"));
        if (json.has("watched")) watch.setWatched(json.getBoolean("watched"));
        // getLong is used, so a timestamp beyond the int range is kept whole.
        if (json.has("watched_date")) watch.setWatchedDate(json.getLong("watched_date"));

        return watch;
    }

    public static ArrayList<WatchRecord> fromJsonArray(JSONArray json) throws JSONException {
        ArrayList<WatchRecord> list = new ArrayList<>();
        // Null or empty input yields an empty list, never null.
        if (json!=null && json.length()>0){
            for (int i=0; i<json.length(); i++){
                list.add(fromJson(json.getJSONObject(i)));
            }
        }

        return list;
    }

    public String getId() {
        return id;
    }

    public float getRating() {
        return rating;
    }

    public String getTitle() {
        return title;
    }

    public boolean isWatched() {
        return watched;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setWatched(boolean watched) {
        this.watched = watched;
    }

    public void setWatchedDate(long watchedDate) {
        this.watchedDate = watchedDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This class writes the watched byte first, unlike the other records; the Parcel
        // constructor reads it first too, then the three strings, the long and the float.
        parcel.writeByte((byte) (this.watched ? 1 : 0));
        parcel.writeString(this.id);
        parcel.writeString(this.title);
        parcel.writeString(this.userId);
        parcel.writeLong(this.watchedDate);
        parcel.writeFloat(this.rating);
    }

    public WatchRecord() {
    }

    public WatchRecord(Parcel in) {
        this.watched = in.readByte() != 0;
        this.id = in.readString();
        this.title = in.readString();
        this.userId = in.readString();
        this.watchedDate = in.readLong();
        this.rating = in.readFloat();
    }

    public static final Creator<WatchRecord> CREATOR = new Creator<WatchRecord>() {
        @Override
        public WatchRecord createFromParcel(Parcel parcel) {
            return new WatchRecord(parcel);
        }

        @Override
        public WatchRecord[] newArray(int i) {
            return new WatchRecord[i];
        }
    };
}

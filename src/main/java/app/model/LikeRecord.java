/*
 * Maps a like entry from JSON, a like type number and a user id, into an object that can be passed
 * between Android components via a Parcel; fromJsonArray feeds each array element through
 * fromJson.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikeRecord implements Parcelable {
    public int likeType;
    public String userId;

    /**
     * A key that is absent leaves its field at the default, 0 for likeType and null for userId.
     */
    public static LikeRecord fromJson(JSONObject json) throws JSONException {
        LikeRecord like = new LikeRecord();
        if (json.has("like_type")) like.setLikeType(json.getInt("like_type"));
        if (json.has("user_id")) like.setUserId(json.getString("user_id"));
        return like;
    }

    public static ArrayList<LikeRecord> fromJsonArray(JSONArray json) throws JSONException {
        ArrayList<LikeRecord> likes = new ArrayList<>();

        // A null or empty array yields an empty list rather than null; an element that is not a
        // JSON object makes getJSONObject throw, so no partial list is returned.
        if (json != null && json.length() > 0){
            for (int i = 0; i < json.length(); i++){
                likes.add(fromJson(json.getJSONObject(i)));
            }
        }

        return likes;
    }

    public String getUserId() {
        return userId;
    }

    public void setLikeType(int likeType) {
        this.likeType = likeType;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The Parcel constructor reads likeType and then userId, matching this write order.
        parcel.writeInt(this.likeType);
        parcel.writeString(this.userId);
    }

    public LikeRecord() {
    }

    public LikeRecord(int likeType, String userId) {
        this.likeType = likeType;
        this.userId = userId;
    }

    public LikeRecord(Parcel in) {
        this.likeType = in.readInt();
        this.userId = in.readString();
    }

    public static final Creator<LikeRecord> CREATOR = new Creator<LikeRecord>() {
        @Override
        public LikeRecord createFromParcel(Parcel parcel) {
            return new LikeRecord(parcel);
        }

        @Override
        public LikeRecord[] newArray(int i) {
            return new LikeRecord[i];
        }
    };
}

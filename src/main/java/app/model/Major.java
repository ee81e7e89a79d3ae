/*
 * Describes a major with id, owner id, title, description, icon URL, like and comment counts and
 * whether the current user liked it, built from JSON by fromJson or fromJsonArray and passed
 * through Parcels. getIconUrl reads the application-wide preferences to turn a relative icon path
 * into a full URL, and stores the result back into iconUrl, so later calls and later parceling see
 * the prefixed value.
 */
package app.model;

import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Major implements Parcelable {
    public String id, userId, title, description, iconUrl;
    public int likesCount, commentsCount;
    public boolean currentUserLiked;


    /**
     * Reads fields in the same order writeToParcel writes them; the liked flag is a byte where any
     * non-zero value means true.
     */
    public Major(Parcel in) {
        this.id = in.readString();
        this.userId = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.iconUrl = in.readString();
        this.likesCount = in.readInt();
        this.commentsCount = in.readInt();
        this.currentUserLiked = in.readByte() != 0;
    }

    public Major() {
    }

    /**
     * Each field is set only when its key exists; the liked key is camel-case while the others use
     * snake_case. Missing counts stay 0 and missing strings stay null.
     */
    public static Major fromJson(JSONObject json) throws JSONException {
        Major major = new Major();

        if (json.has("_id")) major.setId(json.getString("_id"));
        if (json.has("user_id")) major.setUserId(json.getString("user_id"));
        if (json.has("title")) major.setTitle(json.getString("title"));
        if (json.has("description")) major.setDescription(json.getString("description"));
        if (json.has("icon_url")){
            Log.d("Major", "parseMajor: iconUrl: "+json.getString("icon_url"));
            major.setIconUrl(json.getString("icon_url"));
        }
        if (json.has("likes_count")) major.setLikesCount(json.getInt("likes_count"));
        if (json.has("comments_count")) major.setCommentsCount(json.getInt("comments_count"));
        if (json.has("currentUserLiked")) major.setCurrentUserLiked(json.getBoolean("currentUserLiked"));

        return major;
    }

    public static ArrayList<Major> fromJsonArray(JSONArray json) throws JSONException {
        ArrayList<Major> majors = new ArrayList<>();

        // A null or empty array gives an empty list; a non-object element throws JSONException and
        // the whole call fails.
        if (json!=null && json.length()>0){
            for (int i=0; i<json.length(); i++){
                majors.add(fromJson(json.getJSONObject(i)));
            }
        }

        return majors;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        // relative icon paths are prefixed with the configured API base
        if (iconUrl!=null && !iconUrl.startsWith("http")){
            PrefManager pref = PrefManager.getInstance(Milera.getInstance());
            iconUrl = pref.getApi() + iconUrl;
        }
        return iconUrl;
    }

    public String getId() {
        return id;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCurrentUserLiked() {
        return currentUserLiked;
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

    public void setCurrentUserLiked(boolean currentUserLiked) {
        this.currentUserLiked = currentUserLiked;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public void setTitle(String title) {
        this.title = title;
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
        // Order here must match the Parcel constructor: five strings, two ints, then the liked
        // byte.
        parcel.writeString(this.id);
        parcel.writeString(this.userId);
        parcel.writeString(this.title);
        parcel.writeString(this.description);
        parcel.writeString(this.iconUrl);
        parcel.writeInt(this.likesCount);
        parcel.writeInt(this.commentsCount);
        parcel.writeByte((byte) (this.currentUserLiked ? 1 : 0));
    }

    public static final Creator<Major> CREATOR = new Creator<Major>() {
        @Override
        public Major createFromParcel(Parcel parcel) {
            return new Major(parcel);
        }

        @Override
        public Major[] newArray(int i) {
            return new Major[i];
        }
    };
}

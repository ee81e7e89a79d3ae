/*
 * Models a comment: an id, the author's profile, a reference id, text, an optional sticker URL and
 * two timestamps. fromJson reads the author from a nested user_id object. fromJsonForUser instead
 * fills the author from values stored in PrefManager, and both parse every other key the same way.
 * fromJsonArray applies fromJson to each element. The Parcel constructor must read fields in the
 * order writeToParcel writes them.
 */
package app.model;

import af.edu.milera.utils.PrefManager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Parcelable{
    public String id;
    public UserProfile2 user;
    public String refId;
    public String text;
    public String stickerUrl;
    public long createdAt;
    public long updatedAt;

    public Comment() {

    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getStickerUrl() {
        return stickerUrl;
    }

    public String getText() {
        return text;
    }

    public UserProfile2 getUser(){
        return user;
    }

    /**
     * Reads in the same order writeToParcel writes: id, user, refId, text, stickerUrl, createdAt,
     * updatedAt. UserProfile2's class loader is passed so the nested parcelable can be created.
     */
    public Comment(Parcel in) {
        id = in.readString();
        user = in.readParcelable(UserProfile2.class.getClassLoader());
        refId = in.readString();
        text = in.readString();
        stickerUrl = in.readString();
        createdAt = in.readLong();
        updatedAt = in.readLong();
    }

    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setStickerUrl(String stickerUrl) {
        this.stickerUrl = stickerUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUpdatedAt(long updateAt) {
        updatedAt = updateAt;
    }

    public void setUser(UserProfile2 user) {
        this.user = user;
    }

    public static ArrayList<Comment> fromJsonArray(JSONArray array) throws JSONException {
        ArrayList<Comment> list = new ArrayList<>();
        // Null or empty input gives an empty list. Each element must be a JSON object, or
        // getJSONObject throws.
        if(array!=null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                Comment comment = fromJson(array.getJSONObject(i));
                list.add(comment);
            }
        }

        return list;
    }

    /**
     * The presence of user_id only decides whether a profile is attached; its value is not read.
     * The profile's display name, id, name and thumbnail all come from prefs, so the author is the
     * user whose details are stored there.
     */
    public static Comment fromJsonForUser(JSONObject object, PrefManager prefs) throws JSONException {
        Comment comment = new Comment();
        if(object.has("_id")) {
            comment.setId(object.getString("_id"));
        }
        if (object.has("created")) {
            comment.setCreatedAt(object.getLong("created"));
        }
        if(object.has("updated")) {
            comment.setUpdatedAt(object.getLong("updated"));
        }

        if(object.has("user_id")) {
            UserProfile2 userProfile=new UserProfile2();
            userProfile.setDisplayName(prefs.getUserDisplayName());
            userProfile.setId(prefs.getUserId());
            userProfile.setName(prefs.getUserName());
            userProfile.setThumbUrl(prefs.getUserImage());
            comment.setUser(userProfile);
        }
        if(object.has("ref_id")) {
            comment.setRefId(object.getString("ref_id"));
        }
        if(object.has("text")) {
            comment.setText(object.getString("text"));
        }

        // sticker_url may arrive as a string or as an array. For an array only the first entry is
        // kept, and an empty array leaves stickerUrl null. Any other value, such as an explicit
        // JSON null, which has() still reports as present, is ignored.
        if(object.has("sticker_url")) {
            if(object.get("sticker_url") instanceof String){
                comment.setStickerUrl(object.getString("sticker_url"));
            } else if(object.get("sticker_url") instanceof JSONArray) {
                if(object.getJSONArray("sticker_url").length() > 0) {
                    comment.setStickerUrl(object.getJSONArray("sticker_url").getString(0));
                }
            }
        }

        return comment;
    }

    /**
     * Unlike fromJsonForUser, this expects user_id to be a JSON object and passes it to
     * UserProfile2.fromJsonByName. A plain string there makes getJSONObject throw JSONException.
     */
    public static Comment fromJson(JSONObject object) throws JSONException {
        Comment comment = new Comment();
        if(object.has("_id")) {
            comment.setId(object.getString("_id"));
        }
        if (object.has("created")) {
            comment.setCreatedAt(object.getLong("created"));
        }
        if(object.has("updated")) {
            comment.setUpdatedAt(object.getLong("updated"));
        }
        if(object.has("user_id")) {
            comment.setUser(UserProfile2.fromJsonByName(object.getJSONObject("user_id")));
        }
        if(object.has("ref_id")) {
            comment.setRefId(object.getString("ref_id"));
        }
        if(object.has("text")) {
            comment.setText(object.getString("text"));
        }

        if(object.has("sticker_url")) {
            if(object.get("sticker_url") instanceof String){
                comment.setStickerUrl(object.getString("sticker_url"));
            } else if(object.get("sticker_url") instanceof JSONArray) {
                if(object.getJSONArray("sticker_url").length() > 0) {
                    comment.setStickerUrl(object.getJSONArray("sticker_url").getString(0));
                }
            }
        }

        return comment;
    }

    @Override
    public int describeContents() {return 0;}

    /**
     * Writes the object to a Parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        // writeParcelable accepts a null user, and readParcelable in the constructor then returns
        // null. A comment without an author therefore survives the round trip.
        dest.writeParcelable(this.user,flags);
        dest.writeString(this.refId);
        dest.writeString(this.text);
        dest.writeString(this.stickerUrl);
        dest.writeLong(this.createdAt);
        dest.writeLong(this.updatedAt);
    }

    /**
     * getDate and getSticker are aliases for getCreatedAt and getStickerUrl.
     */
    public long getDate() { return getCreatedAt(); }
    public String getSticker() { return getStickerUrl(); }
}

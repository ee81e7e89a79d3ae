/*
 * Holds a comment on an item named by majorId together with its author, built from JSON or passed
 * through a Parcel. parse reads major_id and comment when present and builds the user from the
 * same top-level object rather than from a nested one. The Parcel constructor reads user, majorId
 * and comment in the order writeToParcel writes them.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MajorComment implements Parcelable {

    public UserProfile2 user;
    public String majorId;
    public String comment;

    public MajorComment() {

    }

    public MajorComment(UserProfile2 user, String majorId, String comment) {
        this.user = user;
        this.majorId = majorId;
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    public UserProfile2 getUser() {
        return user;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setMajorId(String majorId) {
        this.majorId = majorId;
    }

    public void setUser(UserProfile2 user) {
        this.user = user;
    }

    public static MajorComment parse(JSONObject object) throws JSONException {
        MajorComment item = new MajorComment();
        if (object.has("major_id")) {
            item.setMajorId(object.getString("major_id"));
        }
        if (object.has("comment")) {
            item.setComment(object.getString("comment"));
        }
        // The whole comment object goes to fromJsonByName, so the user fields are read from beside
        // major_id and comment.
        UserProfile2 user = UserProfile2.fromJsonByName(object);
        item.setUser(user);

        return item;
    }

    /**
     * Null or empty input gives an empty list; one element that fails to parse throws and discards
     * the items already parsed.
     */
    public static ArrayList<MajorComment> parseList(JSONArray data) throws JSONException {
        ArrayList<MajorComment> items = new ArrayList<>();
        if (data != null && data.length() > 0) {
            for (int i = 0; i < data.length(); i++) {
                MajorComment item = MajorComment.parse(data.getJSONObject(i));
                items.add(item);
            }
        }

        return items;
    }


    /**
     * Must mirror writeToParcel: user first, then majorId, then comment.
     */
    public MajorComment(Parcel in) {
        user = in.readParcelable(UserProfile2.class.getClassLoader());
        majorId = in.readString();
        comment = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(user, flags);
        dest.writeString(majorId);
        dest.writeString(comment);
    }

    public static final Creator<MajorComment> CREATOR = new Creator<MajorComment>() {
        @Override
        public MajorComment createFromParcel(Parcel in) {
            return new MajorComment(in);
        }

        @Override
        public MajorComment[] newArray(int size) {
            return new MajorComment[size];
        }
    };
}

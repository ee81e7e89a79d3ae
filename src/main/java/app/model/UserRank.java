/*
 * Holds one user's ranking entry parsed from server JSON and passed between Android components as
 * a Parcelable. fromJson rejects entries without an id or display name, and it fills missing name
 * parts with a localized "unknown" string. It also makes relative thumbnail paths absolute using
 * the server address from PrefManager. listFromJson collects the accepted entries, and note is
 * never filled from JSON but is still parceled first.
 */
package app.model;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRank implements Parcelable {
    public String displayName, name, lastName, id, thumbUrl, note;
    public int level;
    public double totalScore;

    public UserRank() {
    }

    /**
     * Returns null, not an empty object, when the object is null or when _id or display_name is
     * missing or JSON null, since isNull is true for absent keys. Callers must check for null, as
     * listFromJson does.
     */
    public static UserRank fromJson(JSONObject object) throws JSONException {
        if (object == null || object.isNull("_id") || object.isNull("display_name"))
            return null;
        UserRank user = new UserRank();
        if (object.has("_id"))
            user.setId(object.getString("_id"));
        if (object.has("display_name") && !object.isNull("display_name"))
            user.setDisplayName(object.getString("display_name"));
        else
            user.setDisplayName(Milera.getInstance().getString(R.string.unknown));
        // A missing or null name falls back to the app's R.string.unknown text, so name is never
        // null after parsing, and last_name follows the same rule.
        if (object.has("name") && !object.isNull("name"))
            user.setName(object.getString("name"));
        else
            user.setName(Milera.getInstance().getString(R.string.unknown));
        if (object.has("last_name") && !object.isNull("last_name"))
            user.setLastName(object.getString("last_name"));
        else
            user.setLastName(Milera.getInstance().getString(R.string.unknown));
        if (object.has("thumb_url") && !object.isNull("thumb_url")) {
            String thumbUrl = object.getString("thumb_url");
            if (thumbUrl != null && !thumbUrl.toLowerCase().startsWith("http"))
                user.setThumbUrl(PrefManager.getInstance(Milera.getInstance()).getServerUrl() + thumbUrl);
            else
                user.setThumbUrl(thumbUrl);
        }
        // total_score is read as a double and level as an int, and absent keys leave 0.
        if (object.has("total_score"))
            user.setTotalScore(object.getDouble("total_score"));
        if (object.has("level"))
            user.setLevel(object.getInt("level"));

        return user;
    }

    /**
     * Skips null results from fromJson and entries with no id, so the output can be shorter than
     * the input. A null or empty array gives an empty list.
     */
    public static ArrayList<UserRank> listFromJson(JSONArray users) throws JSONException {
        ArrayList<UserRank> userArrayList = new ArrayList<>();
        if (users != null && users.length() > 0) {
            for (int i = 0; i < users.length(); i++) {
                UserRank user = UserRank.fromJson(users.getJSONObject(i));
                // The account with this id is left out of the list
                if (user != null && user.getId() != null && !user.getId().equals("5c285507c6145f0550e9f226"))
                    userArrayList.add(user);
            }
        }
        return userArrayList;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLastName() {
        return lastName;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public double getTotalScore() {
        return totalScore;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getId() {
        return id;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTotalScore(double totalScore) {
        this.totalScore = totalScore;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(note);
        parcel.writeString(thumbUrl);
        parcel.writeString(displayName);
        parcel.writeString(name);
        parcel.writeString(lastName);
        parcel.writeString(id);
        parcel.writeInt(level);
        parcel.writeDouble(totalScore);
    }

    public static final Creator<UserRank> CREATOR = new Creator<UserRank>() {
        @Override
        public UserRank createFromParcel(Parcel in) {
            return new UserRank(in);
        }

        @Override
        public UserRank[] newArray(int size) {
            return new UserRank[size];
        }
    };

    /**
     * Mirrors writeToParcel's order, starting with note, which only a parcel or direct assignment
     * can set.
     */
    public UserRank(Parcel in) {
        note = in.readString();
        thumbUrl = in.readString();
        displayName = in.readString();
        name = in.readString();
        lastName = in.readString();
        id = in.readString();
        level = in.readInt();
        totalScore = in.readDouble();
    }
}

/*
 * Turns server JSON into activity entries and carries them between Android components as
 * Parcelables. parseList walks a JSONArray and hands each object to parse, which copies only the
 * keys present, reading type, timestamps and text from a nested details object and the author from
 * a nested user object. writeToParcel and the Parcel constructor must keep the same field order,
 * because a Parcel is read back strictly in sequence. The last three methods are alternate names
 * that return the text, the created time and the parse result.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityItem implements Parcelable {
    public int actionCount;
    public int type;
    public String id;
    public String text;
    public long created;
    public long updated;
    public UserProfile2 user;

    public ActivityItem() {
    }

    /**
     * Returns an empty list, never null, for a null or empty array; an element that is not an
     * object makes getJSONObject throw and aborts the whole list.
     */
    public static ArrayList<ActivityItem> parseList(JSONArray data) throws JSONException {
        ArrayList<ActivityItem> items = new ArrayList<>();
        if (data != null && data.length() > 0) {
            for (int i = 0; i < data.length(); i++) {
                items.add(ActivityItem.parse(data.getJSONObject(i)));
            }
        }

        return items;
    }

    /**
     * Absent keys leave the field at its default, so an object with only _id yields type 0,
     * created 0 and a null text and user; a key present with the wrong type throws JSONException.
     */
    public static ActivityItem parse(JSONObject json) throws JSONException {
        ActivityItem item = new ActivityItem();
        if (json.has("_id")) {
            item.setId(json.getString("_id"));
        }
        if (json.has("action_count")) {
            item.setActionCount(json.getInt("action_count"));
        }
        if (json.has("details")) {
            JSONObject details = json.getJSONObject("details");
            if (details != null) {
                if (details.has("type")) {
                    item.setType(details.getInt("type"));
                }
                if (details.has("updated")) {
                    item.setUpdated(details.getLong("updated"));
                }
                if (details.has("created")) {
                    item.setCreated(details.getLong("created"));
                }
                if (details.has("text")) {
                    item.setText(details.getString("text"));
                }
            }
        }
        if (json.has("user")) {
            Log.d("ActivityParser", "parseActivity: " + json.getJSONObject("user").toString());
            UserProfile2 user = UserProfile2.fromJsonByName(json.getJSONObject("user"));
            item.setUser(user);
        }

        return item;
    }

    public UserProfile2 getUser() {
        return user;
    }

    public long getCreated() {
        return created;
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setActionCount(int actionCount) {
        this.actionCount = actionCount;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public void setUser(UserProfile2 user) {
        this.user = user;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here is actionCount, type, id, text, created, updated, user; the Parcel
        // constructor reads in this exact sequence, so add or move fields in both places together.
        dest.writeInt(actionCount);
        dest.writeInt(type);
        dest.writeString(id);
        dest.writeString(text);
        dest.writeLong(created);
        dest.writeLong(updated);
        dest.writeParcelable(user, flags);
    }

    public ActivityItem(Parcel in) {
        actionCount = in.readInt();
        type = in.readInt();
        id = in.readString();
        text = in.readString();
        created = in.readLong();
        updated = in.readLong();
        // The class loader of UserProfile2 lets the Parcel find that class when it rebuilds the
        // nested user.
        user = in.readParcelable(UserProfile2.class.getClassLoader());
    }

    public static final Creator<ActivityItem> CREATOR = new Creator<ActivityItem>() {
        @Override
        public ActivityItem createFromParcel(Parcel in) {
            return new ActivityItem(in);
        }

        @Override
        public ActivityItem[] newArray(int size) {
            return new ActivityItem[size];
        }
    };

    /**
     * Aliases over the getters: the comment is the text and the date is the created time.
     */
    public String getComment() { return getText(); }
    public long getDate() { return getCreated(); }
    public static ActivityItem fromJson(JSONObject json) throws JSONException { return parse(json); }
}

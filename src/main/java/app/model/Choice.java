/*
 * Holds one selected answer as a choice position and a user id string. It is built from server
 * JSON through fromJsonArray, which calls fromJson for each element, or rebuilt from a Parcel.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Choice implements Parcelable {
    public int choiceIndex;
    public String userId;

    public Choice() {
    }

    public Choice(int index, String id) {
        this.choiceIndex = index;
        this.userId = id;
    }

    public int getChoiceIndex() {
        return choiceIndex;
    }

    public String getUserId() {
        return userId;
    }

    public void setChoiceIndex(int value) {
        this.choiceIndex = value;
    }

    public void setUserId(String value) {
        this.userId = value;
    }

    public static ArrayList<Choice> fromJsonArray(JSONArray array) throws JSONException {
        ArrayList<Choice> choices = new ArrayList<>();
        // A null or empty array yields an empty list, not null. An element that is not a JSON
        // object makes getJSONObject throw JSONException.
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                choices.add(fromJson(array.getJSONObject(i)));
            }
        }
        return choices;
    }

    /**
     * Absent keys leave the defaults: choiceIndex stays 0 and userId stays null. A missing index
     * therefore looks the same as choice 0.
     */
    public static Choice fromJson(JSONObject object) throws JSONException {
        Choice choice = new Choice();
        if (object.has("choice_index")) {
            choice.setChoiceIndex(object.getInt("choice_index"));
        }

        if (object.has("user_id")) {
            choice.setUserId(object.getString("user_id"));
        }
        return choice;
    }

    @Override
    public int describeContents() {return 0;}

    /**
     * Writes the object to a Parcel.
     * @param dest The parcel to write to
     * @param flags Additional flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is int then string, and the Parcel constructor reads in exactly this
        // order. Swapping either side corrupts both fields.
        dest.writeInt(this.choiceIndex);
        dest.writeString(this.userId);
    }

    /**
     * The creator instance required by the Parcel interface.
     */
    public static final Parcelable.Creator<Choice> CREATOR = new Parcelable.Creator<Choice>() {
        @Override
        public Choice createFromParcel(Parcel in) {return new Choice(in);}

        @Override
        public Choice[] newArray(int size) {return new Choice[size];}
    };

    /**
     * Constructor from Parcel, reads back fields IN THE ORDER they were written
     * @param in the parcel to read from
     */
    public Choice(Parcel in) {
        this.choiceIndex = in.readInt();
        this.userId = in.readString();
    }

    /**
     * Alias that returns the same value as getChoiceIndex.
     */
    public int getIndex() { return getChoiceIndex(); }
}

/*
 * Holds a contact entry parsed from server JSON and sent between Android components as a
 * Parcelable. fromJson takes the id from the top level, then hands either a nested "comment"
 * object or the whole object to fillFromJson. fillFromJson copies each present key and turns a
 * relative thumbnail path into a full URL using the server address from PrefManager. listFromJson
 * applies fromJson to every array element, and parcel reading must follow the write order exactly.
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

public class Contact implements Parcelable {
    public String id, name, lastName, displayName, thumbUrl, phone, comment;
    public int status;
    public long date;

    public Contact() {
    }

    public static Contact fromJson(JSONObject object) throws JSONException {
        Contact contact = new Contact();
        // The id is read only from the outer object, even when the other fields come from the
        // nested one.
        if (object.has("_id"))
            contact.setId(object.getString("_id"));

        // The fields may sit in a nested "comment" object instead of the top level
        if (object.has("comment") && object.get("comment") instanceof JSONObject)
            fillFromJson(object.getJSONObject("comment"), contact);
        else
            fillFromJson(object, contact);

        return contact;
    }

    /**
     * Copies only the keys that are present, so a value already on contact is kept when its key is
     * missing. A key whose value can't be read as the needed type makes getString, getInt or
     * getLong throw JSONException.
     */
    public static void fillFromJson(JSONObject object, Contact contact) throws JSONException
    {
        if (object.has("name"))
            contact.setName(object.getString("name"));
        if (object.has("last_name"))
            contact.setLastName(object.getString("last_name"));
        if (object.has("display_name"))
            contact.setDisplayName(object.getString("display_name"));
        if (object.has("phone"))
            contact.setPhone(object.getString("phone"));
        if (object.has("thumb_url")) {
            contact.setThumbUrl(object.getString("thumb_url"));
            if (contact.getThumbUrl() != null && !contact.getThumbUrl().startsWith("http"))
                contact.setThumbUrl(PrefManager.getInstance(Milera.getInstance()).getServerUrl() + contact.getThumbUrl());
        }
        if (object.has("status"))
            contact.setStatus(object.getInt("status"));
        // When fromJson passed the outer object, this reads "comment" as a string; inside a nested
        // comment object it reads that object's own "comment" key.
        if (object.has("comment"))
            contact.setComment(object.getString("comment"));
        if (object.has("date"))
            contact.setDate(object.getLong("date"));
    }

    /**
     * A null or empty array gives an empty list, and each element must be a JSON object or
     * getJSONObject throws.
     */
    public static ArrayList<Contact> listFromJson(JSONArray users) throws JSONException {
        ArrayList<Contact> contacts = new ArrayList<>();
        if (users != null && users.length() > 0) {
            for (int i = 0; i < users.length(); i++) {
                contacts.add(Contact.fromJson(users.getJSONObject(i)));
            }
        }
        return contacts;
    }

    public String getComment() {
        return comment;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getStatus() {
        return status;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeString(lastName);
        parcel.writeString(displayName);
        parcel.writeString(thumbUrl);
        parcel.writeString(phone);
        parcel.writeString(comment);
        parcel.writeInt(status);
        parcel.writeLong(date);
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    /**
     * Must read fields in the same order writeToParcel writes them, with status and date following
     * the seven strings.
     */
    public Contact(Parcel in) {
        id = in.readString();
        name = in.readString();
        lastName = in.readString();
        displayName = in.readString();
        thumbUrl = in.readString();
        phone = in.readString();
        comment = in.readString();
        status = in.readInt();
        date = in.readLong();
    }
}

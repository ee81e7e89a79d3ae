/*
 * Holds a course category parsed from server JSON and passed between Android components as a
 * Parcelable. Three static parsers fill a blank instance from different JSON shapes, and each
 * copies only the keys that are present, so missing keys leave Java defaults. fromJsonNested also
 * pulls in the category's courses through Course.listFromJsonSimple, while Course in turn parses
 * its own category through these parsers. The parcel constructor must read fields in exactly the
 * order writeToParcel writes them.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category implements Parcelable {
    public String id, title;
    public boolean subscribed;
    public int subscribeCount, privacy;
    /**
     * Starts as an empty list, but the parsers and the parcel constructor replace it with whatever
     * they produce, including null when the parcel carried a null list.
     */
    public ArrayList<UserProfile2> subscribers = new ArrayList<>();
    /**
     * Stays null unless fromJsonNested finds a "course" array or a parcel carried a list.
     */
    public ArrayList<Course> courses;

    public Category() {
    }

    public Category(String id, String title, int privacy, boolean subscribed, int subscribeCount) {
        this.id = id;
        this.title = title;
        this.privacy = privacy;
        this.subscribed = subscribed;
        this.subscribeCount = subscribeCount;
    }

    /**
     * Reads the flat shape where the id sits under "_id", with subscribers built by
     * UserProfile2.listFromJsonByName. A "subscribed" value of 1 means true and any other integer
     * means false, and getInt throws JSONException when a present key can't be read as a number.
     */
    public static Category fromJson(JSONObject object) throws JSONException {
        Category category = new Category();
        if (object.has("_id"))
            category.setId(object.getString("_id"));
        if (object.has("title"))
            category.setTitle(object.getString("title"));
        if (object.has("subscribed"))
            category.setSubscribed(object.getInt("subscribed") == 1);
        if (object.has("private"))
            category.setPrivacy(object.getInt("private"));
        if (object.has("subscribe_count"))
            category.setSubscribeCount(object.getInt("subscribe_count"));
        if (object.has("subscribe"))
            category.setSubscribers(UserProfile2.listFromJsonByName(object.getJSONArray("subscribe"), false));
        return category;
    }

    /**
     * Works like fromJson but reads the id from "category_id" instead of "_id"; every other key is
     * handled the same way.
     */
    public static Category fromJsonWithId(JSONObject object) throws JSONException {
        Category category = new Category();
        if (object.has("category_id"))
            category.setId(object.getString("category_id"));
        if (object.has("title"))
            category.setTitle(object.getString("title"));
        if (object.has("subscribed"))
            category.setSubscribed(object.getInt("subscribed") == 1);
        if (object.has("private"))
            category.setPrivacy(object.getInt("private"));
        if (object.has("subscribe_count"))
            category.setSubscribeCount(object.getInt("subscribe_count"));
        if (object.has("subscribe"))
            category.setSubscribers(UserProfile2.listFromJsonByName(object.getJSONArray("subscribe"), false));
        return category;
    }

    /**
     * Builds one Category per array element through fromJsonNested, so each element is expected to
     * wrap its data in a "category" object. A null or empty array yields an empty list, never
     * null.
     */
    public static ArrayList<Category> listFromJson(JSONArray categories) throws JSONException {
        ArrayList<Category> categoryArrayList = new ArrayList<>();
        if (categories != null && categories.length() > 0) {
            for (int i = 0; i < categories.length(); i++)
                categoryArrayList.add(Category.fromJsonNested(categories.getJSONObject(i)));
        }
        return categoryArrayList;
    }

    /**
     * Reads the wrapper shape {"category": {...}, "course": [...]}: category fields come from the
     * inner object, and subscribers use UserProfile2.listFromJsonByUserId rather than by name.
     * Without the "category" key the result keeps only defaults, apart from courses.
     */
    public static Category fromJsonNested(JSONObject object) throws JSONException {
        Category category = new Category();
        if (object.has("category")) {
            JSONObject categoryObject = object.getJSONObject("category");
            if (categoryObject.has("_id"))
                category.setId(categoryObject.getString("_id"));
            if (categoryObject.has("title"))
                category.setTitle(categoryObject.getString("title"));
            if (categoryObject.has("subscribed"))
                category.setSubscribed(categoryObject.getInt("subscribed") == 1);
            if (categoryObject.has("private"))
                category.setPrivacy(categoryObject.getInt("private"));
            if (categoryObject.has("subscribe_count"))
                category.setSubscribeCount(categoryObject.getInt("subscribe_count"));
            if (categoryObject.has("subscribe"))
                category.setSubscribers(UserProfile2.listFromJsonByUserId(categoryObject.getJSONArray("subscribe"), false));
        }
        // Courses sit beside the category object, not inside it, and Course.listFromJsonSimple
        // drops any course with no videos and no video URL.
        if(object.has("course"))
            category.setCourses(Course.listFromJsonSimple(object.getJSONArray("course")));
        return category;
    }

    /**
     * Copies only the five scalar fields: the copy gets a fresh empty subscriber list from the
     * field initializer and null courses, so changes to its lists never reach this object.
     */
    public Category copy() {
        return new Category(getId(), getTitle(), getPrivacy(), isSubscribed(), getSubscribeCount());
    }

    public ArrayList<Course> getCourses() {
        return courses;
    }

    public String getId() {
        return id;
    }

    public int getPrivacy() {
        return privacy;
    }

    public int getSubscribeCount() {
        return subscribeCount;
    }

    /**
     * Returns a new empty list when subscribers is null; items added to that returned list are not
     * stored back.
     */
    public ArrayList<UserProfile2> getSubscribers() {
        return subscribers == null ? new ArrayList<>() : subscribers;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setCourses(ArrayList<Course> courses) {
        this.courses = courses;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPrivacy(int privacy) {
        this.privacy = privacy;
    }

    public void setSubscribeCount(int subscribeCount) {
        this.subscribeCount = subscribeCount;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public void setSubscribers(ArrayList<UserProfile2> subscribers) {
        this.subscribers = subscribers;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Both lists go through writeTypedList, which also records a null list so that
     * createTypedArrayList can restore null on the reading side.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(title);
        parcel.writeByte((byte) (subscribed ? 1 : 0));
        parcel.writeInt(subscribeCount);
        parcel.writeInt(privacy);
        parcel.writeTypedList(subscribers);
        parcel.writeTypedList(courses);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    /**
     * Reads in the same order as writeToParcel; reordering either side shifts every later field.
     * The boolean travels as one byte, with any nonzero value meaning true.
     */
    public Category(Parcel in) {
        id = in.readString();
        title = in.readString();
        subscribed = in.readByte() != 0;
        subscribeCount = in.readInt();
        privacy = in.readInt();
        subscribers = in.createTypedArrayList(UserProfile2.CREATOR);
        courses = in.createTypedArrayList(Course.CREATOR);
    }
}

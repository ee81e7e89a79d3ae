/*
 * Holds a course parsed from server JSON and carried between Android components as a Parcelable.
 * fromJson and fromJsonSimple fill a blank instance from two JSON shapes that differ in how they
 * read subscribers, the owner and the category. Both turn relative icon and video paths into full
 * URLs using the server address from PrefManager. The two list parsers keep only courses that have
 * videos or a video URL. Parsing links back into Category, whose nested parser calls
 * listFromJsonSimple for its courses, and the parcel constructor has to read fields in
 * writeToParcel's order.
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

public class Course implements Parcelable {
    public String id, title, author, address, description, iconUrl, videoUrl;
    /**
     * Subscribers and lessons start as empty lists but can become null through a setter or through
     * a parcel that carried a null list.
     */
    public ArrayList<UserProfile2> subscribers = new ArrayList<>();
    public ArrayList<Lesson> lessons = new ArrayList<>();
    /**
     * rating has no JSON key or setter here, so it stays 0 unless assigned directly, yet it still
     * travels in the parcel.
     */
    public int likeCount, videoCount, subscribeCount, rating, commentCount, percent;
    public long updated;
    public boolean liked;
    public UserProfile2 user;
    public Category category;

    public Course() {
    }

    /**
     * Full shape: user_id is an object parsed by UserProfile2.fromJsonByName, subscribers are read
     * by name, and the category goes through Category.fromJson. Only present keys are copied, so
     * absent counts stay 0 and absent strings stay null.
     */
    public static Course fromJson(JSONObject object) throws JSONException {
        Course course = new Course();
        if (object.has("_id"))
            course.setId(object.getString("_id"));
        if (object.has("title"))
            course.setTitle(object.getString("title"));
        if (object.has("description"))
            course.setDescription(object.getString("description"));
        if (object.has("icon_url")) {
            String iconUrl = object.getString("icon_url");
            // A path not starting with "http" (case-sensitive) gets the server URL in front, so
            // "/icons/c1.png" becomes the server URL followed by "/icons/c1.png".
            if (iconUrl != null && !iconUrl.startsWith("http"))
                iconUrl = PrefManager.getInstance(Milera.getInstance()).getServerUrl() + iconUrl;
            course.setIconUrl(iconUrl);
        }
        // A JSON null video_url is skipped and videoUrl stays null, which the list filters treat
        // the same as having no video URL.
        if (object.has("video_url") && !object.isNull("video_url")) {
            String videoUrl = object.getString("video_url");
            if (videoUrl != null && !videoUrl.startsWith("http"))
                videoUrl = PrefManager.getInstance(Milera.getInstance()).getServerUrl() + videoUrl;
            course.setVideoUrl(videoUrl);
        }
        if (object.has("author"))
            course.setAuthor(object.getString("author"));
        if (object.has("like_count"))
            course.setLikeCount(object.getInt("like_count"));
        if (object.has("video_count"))
            course.setVideoCount(object.getInt("video_count"));
        if (object.has("subscribe_count"))
            course.setSubscribeCount(object.getInt("subscribe_count"));
        if (object.has("subscribe"))
            course.setSubscribers(UserProfile2.listFromJsonByName(object.getJSONArray("subscribe"), false));
        if (object.has("comment_count"))
            course.setCommentCount(object.getInt("comment_count"));
        // A null percent is skipped, so the field keeps 0 instead of getInt throwing.
        if (object.has("percent") && !object.isNull("percent"))
            course.setPercent(object.getInt("percent"));
        // liked is true only for the integer 1.
        if (object.has("liked"))
            course.setLiked(object.getInt("liked") == 1);
        if (object.has("address"))
            course.setAddress(object.getString("address"));
        if (object.has("user_id"))
            course.setUser(UserProfile2.fromJsonByName(object.getJSONObject("user_id")));
        if (object.has("category"))
            course.setCategory(Category.fromJson(object.getJSONObject("category")));
        if (object.has("updated"))
            course.setUpdated(object.getLong("updated"));
        return course;
    }

    /**
     * Lighter shape: user_id is a bare id string wrapped in a UserProfile2 with empty other
     * fields, and subscribers are read by user id. The category object goes to
     * Category.fromJsonNested, which looks for a further "category" key inside it.
     */
    public static Course fromJsonSimple(JSONObject object) throws JSONException {
        Course course = new Course();
        if (object.has("_id"))
            course.setId(object.getString("_id"));
        if (object.has("title"))
            course.setTitle(object.getString("title"));
        if (object.has("description"))
            course.setDescription(object.getString("description"));
        if (object.has("icon_url")) {
            String iconUrl = object.getString("icon_url");
            if (iconUrl != null && !iconUrl.startsWith("http"))
                iconUrl = PrefManager.getInstance(Milera.getInstance()).getServerUrl() + iconUrl;
            course.setIconUrl(iconUrl);
        }
        if (object.has("video_url") && !object.isNull("video_url")) {
            String videoUrl = object.getString("video_url");
            if (videoUrl != null && !videoUrl.startsWith("http"))
                videoUrl = PrefManager.getInstance(Milera.getInstance()).getServerUrl() + videoUrl;
            course.setVideoUrl(videoUrl);
        }
        if (object.has("author"))
            course.setAuthor(object.getString("author"));
        if (object.has("like_count"))
            course.setLikeCount(object.getInt("like_count"));
        if (object.has("video_count"))
            course.setVideoCount(object.getInt("video_count"));
        if (object.has("subscribe_count"))
            course.setSubscribeCount(object.getInt("subscribe_count"));
        if (object.has("subscribe"))
            course.setSubscribers(UserProfile2.listFromJsonByUserId(object.getJSONArray("subscribe"), false));
        if (object.has("comment_count"))
            course.setCommentCount(object.getInt("comment_count"));
        if (object.has("percent") && !object.isNull("percent"))
            course.setPercent(object.getInt("percent"));
        if (object.has("liked"))
            course.setLiked(object.getInt("liked") == 1);
        if (object.has("address"))
            course.setAddress(object.getString("address"));
        if (object.has("user_id"))
            course.setUser(new UserProfile2(object.getString("user_id"), "", ""));
        // Category.fromJsonNested may in turn parse a "course" array through listFromJsonSimple,
        // so nested data can lead back into this method.
        if (object.has("category"))
            course.setCategory(Category.fromJsonNested(object.getJSONObject("category")));
        if (object.has("updated"))
            course.setUpdated(object.getLong("updated"));
        return course;
    }

    /**
     * Parses every element with fromJson but keeps a course only when videoCount is above 0 or
     * videoUrl is non-empty. For example, videoCount 0 with no video_url is dropped, while
     * videoCount 0 with "/v/1.mp4" is kept. A null or empty array gives an empty list.
     */
    public static ArrayList<Course> listFromJson(JSONArray courses) throws JSONException {
        ArrayList<Course> userArrayList = new ArrayList<>();
        if (courses != null && courses.length() > 0) {
            for (int i = 0; i < courses.length(); i++) {
                Course course = Course.fromJson(courses.getJSONObject(i));
                if (course.getVideoCount() > 0 || (course.getVideoUrl() != null && !course.getVideoUrl().isEmpty()))
                    userArrayList.add(course);
            }
        }
        return userArrayList;
    }

    /**
     * Applies the same video filter as listFromJson, but to courses parsed by fromJsonSimple.
     */
    public static ArrayList<Course> listFromJsonSimple(JSONArray courses) throws JSONException {
        ArrayList<Course> userArrayList = new ArrayList<>();
        if (courses != null && courses.length() > 0) {
            for (int i = 0; i < courses.length(); i++) {
                Course course = Course.fromJsonSimple(courses.getJSONObject(i));
                if (course.getVideoCount() > 0 || (course.getVideoUrl() != null && !course.getVideoUrl().isEmpty()))
                    userArrayList.add(course);
            }
        }
        return userArrayList;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setSubscribeCount(int subscribeCount) {
        this.subscribeCount = subscribeCount;
    }

    public void setSubscribers(ArrayList<UserProfile2> subscribers) {
        this.subscribers = subscribers;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public void setUser(UserProfile2 user) {
        this.user = user;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setLessons(ArrayList<Lesson> lessons) {
        this.lessons = lessons;
    }

    public String getAuthor() {
        return author;
    }

    public Category getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }


    public String getIconUrl() {
        return iconUrl;
    }

    public String getId() {
        return id;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getPercent() {
        return percent;
    }

    /**
     * Returns a new empty list when subscribers is null; items added to it are not stored on the
     * course.
     */
    public ArrayList<UserProfile2> getSubscribers() {
        return subscribers == null ? new ArrayList<>() : subscribers;
    }


    public String getTitle() {
        return title;
    }

    public long getUpdated() {
        return updated;
    }

    public UserProfile2 getUser() {
        return user;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * Collects each lesson's getVideoUrl() value in list order, and a null lessons list yields an
     * empty list.
     */
    public ArrayList<String> getLessonTitles() {
        ArrayList<String> titles = new ArrayList<>();
        if (lessons != null) {
            for (Lesson lesson : lessons)
                titles.add(lesson.getVideoUrl());
        }
        return titles;
    }

    public ArrayList<Lesson> getLessons() {
        return lessons;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order, starting with the liked byte, is a contract with Course(Parcel). user and
     * category are written as nested Parcelables, so UserProfile2 and Category must stay
     * Parcelable.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByte((byte) (liked ? 1 : 0));
        parcel.writeString(id);
        parcel.writeString(title);
        parcel.writeString(author);
        parcel.writeString(description);
        parcel.writeString(iconUrl);
        parcel.writeInt(likeCount);
        parcel.writeInt(videoCount);
        parcel.writeInt(subscribeCount);
        parcel.writeTypedList(subscribers);
        parcel.writeTypedList(lessons);
        parcel.writeString(address);
        parcel.writeInt(rating);
        parcel.writeInt(commentCount);
        parcel.writeInt(percent);
        parcel.writeString(videoUrl);
        parcel.writeParcelable(user, i);
        parcel.writeParcelable(category, i);
        parcel.writeLong(updated);
    }

    public static final Creator<Course> CREATOR = new Creator<Course>() {
        @Override
        public Course createFromParcel(Parcel in) {
            return new Course(in);
        }

        @Override
        public Course[] newArray(int size) {
            return new Course[size];
        }
    };

    /**
     * Reads each field in the exact sequence writeToParcel uses, so a new field needs its read and
     * write inserted at matching positions on both sides. readParcelable returns null for a user
     * or category that was written as null.
     */
    public Course(Parcel in) {
        liked = in.readByte() != 0;
        id = in.readString();
        title = in.readString();
        author = in.readString();
        description = in.readString();
        iconUrl = in.readString();
        likeCount = in.readInt();
        videoCount = in.readInt();
        subscribeCount = in.readInt();
        subscribers = in.createTypedArrayList(UserProfile2.CREATOR);
        lessons = in.createTypedArrayList(Lesson.CREATOR);
        address = in.readString();
        rating = in.readInt();
        commentCount = in.readInt();
        percent = in.readInt();
        videoUrl = in.readString();
        user = in.readParcelable(UserProfile2.class.getClassLoader());
        category = in.readParcelable(PlaceholderModel.class.getClassLoader());
        updated = in.readLong();
    }

    /**
     * Alias accessors that delegate to getCategory, setCategory and getLessonTitles.
     */
    public Category getCourseCategory() { return getCategory(); }
    public void setCourseCategory(Category category) { setCategory(category); }
    public ArrayList<String> getVideoUrls() { return getLessonTitles(); }
}

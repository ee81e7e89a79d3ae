/*
 * Wraps a user record with follow state, follower and following counts, and the user's courses and
 * course categories. It is parsed from JSON in a detailed or a summary shape and passed between
 * components as a Parcelable. parseDetailed reads the user from a nested "user" object and
 * recomputes the course total from the loaded lists. parseSummary reads the user from the same
 * object it is given and keeps the reported total. parseList builds summaries and can keep only
 * users with courses.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile implements Parcelable {

    public UserProfile2 user;

    public boolean following;
    public int followers;
    public int totalFollowings;
    public int totalCourse;
    public ArrayList<Course> courses;
    public ArrayList<Category> categories;

    /**
     * Adds up the sizes of each category's course list, skipping categories whose list is null:
     * for lists of 3, null and 2 courses the total is 5. The categories argument itself must not
     * be null, since the for-each loop would throw.
     */
    public static int countCourses(ArrayList<Category> categories) {
        int total = 0;
        for (Category category: categories) {
            if (category.getCourses() != null)
                total += category.getCourses().size();
        }
        return total;
    }

    public static UserProfile parseDetailed(JSONObject json) throws JSONException {
        UserProfile user = new UserProfile();

        if (json.has("user"))
            user.setUser(UserProfile2.fromJsonByName(json.getJSONObject("user")));

        // Only the integer 1 counts as following; 0, 2 or any other value leaves following false.
        if (json.has("isFollowing"))
            user.setFollowing(json.getInt("isFollowing") == 1);

        if (json.has("total_followings"))
            user.setTotalFollowings(json.getInt("total_followings"));
        if (json.has("total_course"))
            user.setTotalCourses(json.getInt("total_course"));
        // The detailed shape reads the follower count from "followers", while parseSummary reads
        // it from "total_followers".
        if (json.has("followers"))
            user.setFollowers(json.getInt("followers"));

        if (json.has("courses"))
            user.setCourses(Course.listFromJson(json.getJSONArray("courses")));
        if (json.has("category"))
            user.setCategories(Category.listFromJson(json.getJSONArray("category")));

        // The loaded lists take precedence over the reported course total
        if (user.getCourses() != null) {
            // If total_course was 10 but the courses array holds 4 entries, the total becomes 4.
            // With no courses but categories holding 3 and 2 courses, it becomes 5. With neither
            // list, the reported value stays.
            user.setTotalCourses(user.getCourses().size());
        } else if (user.getCategories() != null) {
            user.setTotalCourses(countCourses(user.getCategories()));
        }
        return user;
    }

    public static UserProfile parseSummary(JSONObject json) throws JSONException {
        UserProfile user = new UserProfile();
        // Here the whole object is the user record, unlike in parseDetailed. The course total is
        // never recomputed, so it is whatever "total_course" said, or 0 when that key is absent.
        user.setUser(UserProfile2.fromJsonByName(json));

        if (json.has("isFollowing"))
            user.setFollowing(json.getInt("isFollowing") == 1);

        if (json.has("total_followings"))
            user.setTotalFollowings(json.getInt("total_followings"));
        if (json.has("total_course"))
            user.setTotalCourses(json.getInt("total_course"));
        if (json.has("total_followers"))
            user.setFollowers(json.getInt("total_followers"));

        if (json.has("courses"))
            user.setCourses(Course.listFromJson(json.getJSONArray("courses")));
        if (json.has("category"))
            user.setCategories(Category.listFromJson(json.getJSONArray("category")));
        return user;
    }

    public static ArrayList<UserProfile> parseList(JSONArray json, boolean all) throws JSONException {
        ArrayList<UserProfile> users = new ArrayList<>();

        if (json != null && json.length() > 0)
            for (int i=0; i<json.length(); i++) {

                UserProfile user = parseSummary(json.getJSONObject(i));

                // With all false, a user is kept only when its course total is above 0. For
                // summaries that means a positive "total_course" key, so a user without that key
                // is dropped.
                if (!all) {

                    if (user.getTotalCourses() > 0) {
                        users.add(user);
                    }

                } else users.add(user);
            }

        return users;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public ArrayList<Course> getCourses() {
        return courses;
    }

    public int getFollowers() {
        return followers;
    }

    public int getTotalCourses() {
        return totalCourse;
    }

    public UserProfile2 getUser() {
        return user;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }

    public void setCourses(ArrayList<Course> courses) {
        this.courses = courses;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public void setTotalCourses(int totalCourses) {
        this.totalCourse = totalCourses;
    }

    public void setTotalFollowings(int totalFollowings) {
        this.totalFollowings = totalFollowings;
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
        // The write order user, following, totalFollowings, totalCourse, followers, courses,
        // categories must match the Parcel constructor, and following travels as a 1 or 0 byte.
        dest.writeParcelable(this.user, flags);
        dest.writeByte(this.following ? (byte) 1 : (byte) 0);
        dest.writeInt(this.totalFollowings);
        dest.writeInt(this.totalCourse);
        dest.writeInt(this.followers);
        dest.writeTypedList(this.courses);
        dest.writeTypedList(this.categories);
    }

    public UserProfile() {
    }

    public UserProfile(Parcel in) {
        this.user = in.readParcelable(UserProfile2.class.getClassLoader());
        this.following = in.readByte() != 0;
        this.totalFollowings = in.readInt();
        this.totalCourse = in.readInt();
        this.followers = in.readInt();
        this.courses = in.createTypedArrayList(Course.CREATOR);
        this.categories = in.createTypedArrayList(Category.CREATOR);
    }

    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel source) {
            return new UserProfile(source);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };
}

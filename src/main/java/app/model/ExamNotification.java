/*
 * Carries a notification about an exam: a title, an exam id, a recipient id, an integer action and
 * the sending user's profile. fromJson fills it from server JSON and gathers the sender's
 * from_user_* keys into one UserProfile2. writeToParcel and the Parcel constructor must keep the
 * same field order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ExamNotification implements Parcelable {

    public String title;
    public String examId;
    public String toUserId;
    public int action;
    public UserProfile2 fromUser;
    /**
     * Each key is optional. An absent action stays 0, and absent strings stay null.
     */
    public static ExamNotification fromJson(JSONObject object) throws JSONException {
        ExamNotification examNotification=new ExamNotification();
        if(object.has("exam_id")) {
            examNotification.setExamId(object.getString("exam_id"));
        }
        if(object.has("action")) {
            examNotification.setAction(object.getInt("action"));
        }

        if(object.has("to_user_id")) {
            examNotification.setToUserId(object.getString("to_user_id"));
        }
        if(object.has("title")) {
            examNotification.setTitle(object.getString("title"));
        }


        // A sender profile is built only when from_user_id is present. Its display name, thumbnail
        // and education level are then added only if their own keys exist, so fromUser is either
        // null or has at least an id.
        if(object.has("from_user_id")) {
            UserProfile2 userProfile=new UserProfile2();
            userProfile.setId(object.getString("from_user_id"));
            if(object.has("from_user_display_name")){
                userProfile.setDisplayName(object.getString("from_user_display_name"));
            }
            if(object.has("from_user_thumburl")){
                userProfile.setThumbUrl(object.getString("from_user_thumburl"));
            }
            if(object.has("from_user_education")){
                userProfile.setEducationLevel(object.getString("from_user_education"));
            }
            examNotification.setFromUser(userProfile);
        }
        return examNotification;
    }

    public ExamNotification() {

    }

    public int getAction() {
        return action;
    }

    public UserProfile2 getFromUser() {
        return fromUser;
    }

    public String getExamId() {
        return examId;
    }

    public String getTitle() {
        return title;
    }

    public String getToUserId() {
        return toUserId;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setFromUser(UserProfile2 fromUser) {
        this.fromUser = fromUser;
    }

    public void setExamId(String examId) {
        this.examId = examId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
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
        // The order is title, examId, toUserId, action, fromUser, and the Parcel constructor
        // mirrors it. A null fromUser is written and read back as null.
        dest.writeString(this.title);
        dest.writeString(this.examId);
        dest.writeString(this.toUserId);
        dest.writeInt(this.action);
        dest.writeParcelable(this.fromUser,flags);
    }

    /**
     * The creator instance required by the Parcel interface.
     */
    public static final Creator<ExamNotification> CREATOR = new Creator<ExamNotification>() {
        @Override
        public ExamNotification createFromParcel(Parcel in) {return new ExamNotification(in);}

        @Override
        public ExamNotification[] newArray(int size) {return new ExamNotification[size];}
    };

    /**
     * Constructor from Parcel, reads back fields IN THE ORDER they were written
     * @param in the parcel to read from
     */
    public ExamNotification(Parcel in) {
        this.title = in.readString();
        this.examId = in.readString();
        this.toUserId = in.readString();
        this.action = in.readInt();
        // UserProfile2's class loader lets readParcelable create the nested sender object.
        this.fromUser = in.readParcelable(UserProfile2.class.getClassLoader());
    }

    /**
     * getType and getStatus both return action, getReceiverId returns toUserId and getChallenger
     * returns fromUser. Callers using either name see the same field.
     */
    public int getType() { return getAction(); }
    public int getStatus() { return getAction(); }
    public String getReceiverId() { return getToUserId(); }
    public UserProfile2 getChallenger() { return getFromUser(); }
}

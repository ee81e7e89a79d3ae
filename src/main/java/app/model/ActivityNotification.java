/*
 * Turns one JSON notification object, or an array of them, into ActivityNotification instances and
 * carries them between Android components as Parcels. parseNotifications calls parseNotification
 * once per element and keeps only non-null results. parseNotification returns null for any object
 * that yields no user, so every notification the parsers hand back has a user. Nested user, exam
 * and form objects are built by those types' own parsers. writeToParcel and the Parcel constructor
 * must handle the fields in the same order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityNotification implements Parcelable{

    /**
     * Each key is read only when it is present, so an absent key leaves the Java default (null, 0
     * or false). A key that is present with the wrong type makes the getter throw JSONException,
     * which reaches the caller.
     */
    public static ActivityNotification parseNotification(JSONObject jsonObject) throws JSONException {
        ActivityNotification notification = null;
        if (jsonObject!=null){
            notification = new ActivityNotification();

            if (jsonObject.has("_id"))
                notification.setNotificationId(jsonObject.getString("_id"));

            if (jsonObject.has("type"))
                notification.setType(jsonObject.getInt("type"));

            if (jsonObject.has("ref_id"))
                notification.setRefId(jsonObject.getString("ref_id"));

            if (jsonObject.has("updated"))
                notification.setUpdated(jsonObject.getLong("updated"));

            if (jsonObject.has("user"))
                notification.setUser(UserProfile2.fromJsonByName(jsonObject.getJSONObject("user")));

            if (jsonObject.has("exam"))
                notification.setExam(Exam.parseFull(jsonObject.getJSONObject("exam")));

            // Both log lines run only when the nested form parsed to a non-null QuestionBundle.
            // They write to the log and change no state.
            if (jsonObject.has("form")) {
                notification.setForm(QuestionBundle.fromJson(jsonObject.getJSONObject("form")));
                if (notification.getForm()!=null) {
                    Log.d("AN_FORM", "getActivityNotification: isSubscribed: "+notification.getForm().isSubscribed());
                    Log.d("AN_FORM", "getActivityNotification: isBought: "+notification.getForm().isBought());
                }
            }

            // Accepts either a JSON boolean or a number. read: true and read: 1 both give true;
            // read: 0 or read: 2 give false.
            if (jsonObject.has("read")) {
                if (jsonObject.get("read") instanceof Boolean)
                    notification.setRead(jsonObject.getBoolean("read"));
                else notification.setRead(jsonObject.getInt("read") == 1);
            }

            if (jsonObject.has("count"))
                notification.setCount(jsonObject.getInt("count"));

            if (jsonObject.has("icon_url"))
                notification.setIconUrl(jsonObject.getString("icon_url"));

            if (jsonObject.has("text"))
                notification.setText(jsonObject.getString("text"));

            // Depends on the user block above having run first. If isFollowing arrives without a
            // user, the flag is dropped. Only the value 1 sets following.
            if (jsonObject.has("isFollowing") && notification.getUser() != null)
                notification.getUser().setFollowing(jsonObject.getInt("isFollowing") == 1);

            // An explicit JSON null is skipped, which leaves challengeStatus at 0 instead of
            // letting getInt throw.
            if (jsonObject.has("challenge_status") && !jsonObject.isNull("challenge_status"))
                notification.setChallengeStatus(jsonObject.getInt("challenge_status"));
        }
        // A null input and a notification with no user both end here as null, even when other
        // fields parsed.
        if (notification == null || notification.getUser()==null) return null;
        return notification;
    }

    /**
     * Never returns null: a null or empty array gives an empty list. Elements that parse to null
     * are skipped, so the list can be shorter than the array. An element that is not an object
     * throws JSONException.
     */
    public static ArrayList<ActivityNotification> parseNotifications(JSONArray jsonArray)
            throws JSONException {
        ArrayList<ActivityNotification> notifications = new ArrayList<>();
        if (jsonArray!=null && jsonArray.length()>0){
            for (int a = 0; a < jsonArray.length(); a++){
                ActivityNotification notification = parseNotification(jsonArray.getJSONObject(a));
                if (notification!=null)
                    notifications.add(notification);
            }
        }
        return notifications;
    }

    public String notificationId;
    public int type;
    public String refId;
    public long updated;
    public UserProfile2 user;
    public boolean read;
    public int count;
    public String iconUrl;
    public String text;
    public int challengeStatus;
    public Exam exam;
    public QuestionBundle form;

    public ActivityNotification() {
    }

    public int getChallengeStatus() {
        return challengeStatus;
    }

    public int getCount() {
        return count;
    }

    public Exam getExam() {
        return exam;
    }

    public QuestionBundle getForm() {
        return form;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getRefId() {
        return refId;
    }

    public int getType() {
        return type;
    }

    public long getUpdated() {
        return updated;
    }

    public UserProfile2 getUser() {
        return user;
    }

    public boolean getRead() {
        return read;
    }

    public void setChallengeStatus(int challengeStatus) {
        this.challengeStatus = challengeStatus;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setExam(Exam exam) {
        this.exam = exam;
    }

    public void setForm(QuestionBundle form) {
        this.form = form;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(int type) {
        this.type = type;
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
        // This field order is the wire format. It must match the reads in the Parcel constructor
        // exactly, so a new field has to go in at the same position in both.
        dest.writeString(this.notificationId);
        dest.writeInt(this.type);
        dest.writeString(this.refId);
        dest.writeLong(this.updated);
        dest.writeParcelable(this.user, flags);
        dest.writeParcelable(this.exam, flags);
        dest.writeParcelable(this.form, flags);
        // The boolean is written as one byte, 1 or 0, and any nonzero byte is read back as true.
        dest.writeByte(this.read ? (byte) 1 : (byte) 0);
        dest.writeInt(this.count);
        dest.writeString(this.iconUrl);
        dest.writeString(this.text);
        dest.writeInt(this.challengeStatus);
    }

    public ActivityNotification(Parcel in) {
        this.notificationId = in.readString();
        this.type = in.readInt();
        this.refId = in.readString();
        this.updated = in.readLong();
        // Each nested Parcelable is read with its own class loader, matching the writeParcelable
        // calls for user, exam and form.
        this.user = in.readParcelable(UserProfile2.class.getClassLoader());
        this.exam = in.readParcelable(Exam.class.getClassLoader());
        this.form = in.readParcelable(QuestionBundle.class.getClassLoader());
        this.read = in.readByte() != 0;
        this.count = in.readInt();
        this.iconUrl = in.readString();
        this.text = in.readString();
        this.challengeStatus = in.readInt();
    }

    /**
     * Android uses this to rebuild instances through the Parcel constructor and to size typed
     * arrays.
     */
    public static final Parcelable.Creator<ActivityNotification> CREATOR = new Parcelable.Creator<ActivityNotification>() {
        @Override
        public ActivityNotification createFromParcel(Parcel source) {
            return new ActivityNotification(source);
        }

        @Override
        public ActivityNotification[] newArray(int size) {
            return new ActivityNotification[size];
        }
    };

    /**
     * getExamId returns refId, since there is no separate exam id field. fromJsonArray is the same
     * call as parseNotifications.
     */
    public String getExamId() { return getRefId(); }
    public boolean isRead() { return getRead(); }
    public static ArrayList<ActivityNotification> fromJsonArray(JSONArray array) throws JSONException { return parseNotifications(array); }
}

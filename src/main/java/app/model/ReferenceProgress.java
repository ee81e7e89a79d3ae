/*
 * Holds progress within a reference: a percentage, a page and a question id, keyed by refId. parse
 * fills only the keys present in a JSON object, and parseList applies it to each element of an
 * array. The object travels through a Parcel, written and read in the same field order, and
 * toString prints all four fields.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferenceProgress implements Parcelable {

    public float percentage;
    public String refId;
    public int page;
    public String questionId;

    public ReferenceProgress() {

    }

    public ReferenceProgress(float percentage, String refId, int page, String questionId) {
        this.percentage = percentage;
        this.refId = refId;
        this.page = page;
        this.questionId = questionId;
    }

    public int getPage() {
        return page;
    }

    public float getPercentage() {
        return percentage;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getRefId() {
        return refId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(percentage);
        dest.writeString(refId);
        dest.writeInt(page);
        dest.writeString(questionId);
    }

    public static final Creator<ReferenceProgress> CREATOR = new Creator<ReferenceProgress>() {
        @Override
        public ReferenceProgress createFromParcel(Parcel in) {
            return new ReferenceProgress(in);
        }

        @Override
        public ReferenceProgress[] newArray(int size) {
            return new ReferenceProgress[size];
        }
    };

    /**
     * Reads percentage, refId, page, questionId in the order writeToParcel writes them; both sides
     * must change together.
     */
    public ReferenceProgress(Parcel in) {
        percentage = in.readFloat();
        refId = in.readString();
        page = in.readInt();
        questionId = in.readString();
    }

    /**
     * Missing keys leave defaults: an object with only ref_id gives percentage 0.0, page 0 and a
     * null questionId.
     */
    public static ReferenceProgress parse(JSONObject j) throws JSONException {
        ReferenceProgress item = new ReferenceProgress();
        if(j.has("ref_id")) {
            item.setRefId(j.getString("ref_id"));
        }
        if (j.has("question_id")) {
            item.setQuestionId(j.getString("question_id"));
        }
        if(j.has("percentage")) {
            // JSON numbers come back as double and are narrowed to float, so 0.5 stays 0.5 while a
            // value like 0.1 keeps only float precision.
            double value = j.getDouble("percentage");
            item.setPercentage((float) value);
        }
        if(j.has("page")) {
            int value = j.getInt("page");
            item.setPage(value);
        }

        return item;
    }

    /**
     * Null or empty input yields an empty list; an element that is not an object throws.
     */
    public static ArrayList<ReferenceProgress> parseList(JSONArray data) throws JSONException {
        ArrayList<ReferenceProgress> items = new ArrayList<>();
        if (data != null && data.length() > 0) {
            for (int i=0; i<data.length(); i++) {
                ReferenceProgress item = ReferenceProgress.parse(data.getJSONObject(i));
                items.add(item);
            }
        }

        return items;
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    @Override
    public String toString() {
        // For percentage 0.5, refId r1, page 3 and no question this returns "percentage: 0.5,
        // refId: r1, page: 3, questionId: null".
        return "percentage: " + percentage + ", refId: " + refId +
                ", page: " + page + ", questionId: " + questionId;
    }
}

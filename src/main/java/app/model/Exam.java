/*
 * Models an exam and reads it from JSON in two shapes. parseFull reads the complete record keyed
 * by "_id", including its questions, while parseSummary reads only id, type, description and
 * title, taking the id from "exam_id". Both return null when no id was found, and the list parsers
 * drop those nulls, so the result holds only exams with an id. fromJsonArray uses the summary
 * path. The object also travels between components as a Parcelable, whose write and read sides
 * share one field order.
 */
package app.model;

import af.edu.milera.activities.TestActivity;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Exam implements Parcelable {

    public String id;
    /**
     * updated, created, currentDate and examTime hold the raw long values from JSON, with no unit
     * conversion.
     */
    public long updated;
    public long created;
    public String userId;
    public int type;
    public int totalQuestion;
    public double totalScore;
    public int totalCorrect;
    public long currentDate;
    public long examTime;
    public int isChallenge;
    public int resultCode;
    public int multiplier;
    public double price;
    public int examed;
    public String refId;
    public String description;
    public String title;
    public String resultText;
    /**
     * Filled only by parseFull or by unparcelling; summaries leave it null.
     */
    public ArrayList<Question> questions;

    /**
     * Each key is optional and read only when present, and a missing key leaves its field at the
     * Java default, 0 or null. A present value that cannot be converted to the requested type
     * makes the getter throw JSONException.
     */
    public static Exam parseFull(JSONObject json) throws JSONException {
        Exam exam = new Exam();

        if (json.has("_id"))
            exam.setId(json.getString("_id"));
        if (json.has("updated"))
            exam.setUpdated(json.getLong("updated"));
        if (json.has("created"))
            exam.setCreated(json.getLong("created"));
        if (json.has("user_id"))
            exam.setUserId(json.getString("user_id"));
        if (json.has("type"))
            exam.setType(json.getInt("type"));
        if (json.has("total_question"))
            exam.setTotalQuestion(json.getInt("total_question"));
        if (json.has("total_score"))
            exam.setTotalScore(json.getDouble("total_score"));
        if (json.has("total_correct"))
            exam.setTotalCorrect(json.getInt("total_correct"));
        if (json.has("ref_id"))
            exam.setRefId(json.getString("ref_id"));
        if (json.has("currentdate"))
            exam.setCurrentDate(json.getLong("currentdate"));
        if (json.has("exam_time"))
            exam.setExamTime(json.getLong("exam_time"));
        if (json.has("description"))
            exam.setDescription(json.getString("description"));
        if (json.has("title"))
            exam.setTitle(json.getString("title"));
        if (json.has("examed"))
            exam.setExamed(json.getInt("examed"));
        if (json.has("is_challenge"))
            exam.setChallenge(json.getInt("is_challenge"));
        // getString turns a numeric "exam_result" into text, so a value of 3 is stored as "3" here
        // and as 3 in resultCode below. A non-numeric value such as "pass" gives resultCode 0,
        // because optInt falls back to 0 instead of throwing.
        if (json.has("exam_result"))
            exam.setResultText(json.getString("exam_result"));
        if (json.has("multiplier"))
            exam.setMultiplier(json.getInt("multiplier"));
        if (json.has("price"))
            exam.setPrice(json.getDouble("price"));
        // "exam_result" is kept both as text and as a numeric code
        if (json.has("exam_result"))
            exam.setResultCode(json.optInt("exam_result"));
        // The questions array is logged in full before parsing, then each parsed question's id and
        // text are logged. That loop runs only when a non-null list was set.
        if (json.has("questions")) {
            Log.d(TestActivity.TAG, "parseExam: Questions: " + json.getJSONArray("questions").toString());
            exam.setQuestions(Question.fromJsonArray(json.getJSONArray("questions")));

            if (exam.getQuestions() != null) {
                for (Question question: exam.getQuestions()) {
                    Log.d(TestActivity.TAG, "parseExam: QuestionsId: " + question.getId() + ", Questions: " + question.getText());
                }
            }
        }

        // Returns null rather than a partly filled exam when "_id" is absent, even if other fields
        // were read.
        return exam.getId() != null? exam: null;
    }

    /**
     * Reads the id from "exam_id", not "_id", so a record carrying only "_id" yields null here.
     */
    public static Exam parseSummary(JSONObject json) throws JSONException {
        Exam exam = new Exam();

        if (json.has("exam_id"))
            exam.setId(json.getString("exam_id"));
        if (json.has("type"))
            exam.setType(json.getInt("type"));
        if (json.has("description"))
            exam.setDescription(json.getString("description"));
        if (json.has("title"))
            exam.setTitle(json.getString("title"));

        return exam.getId() != null? exam: null;
    }

    /**
     * A null or empty array gives an empty list. Elements without "_id" are skipped, so the result
     * can be shorter than the input: three elements with one lacking an id give two exams.
     */
    public static ArrayList<Exam> parseFullList(JSONArray json) throws JSONException {
        ArrayList<Exam> exams = new ArrayList<>();

        if (json != null && json.length() > 0)
            for (int i=0; i<json.length(); i++) {
                Exam exam = parseFull(json.getJSONObject(i));
                if (exam != null) exams.add(exam);
            }

        return exams;
    }

    /**
     * Works like parseFullList but goes through parseSummary, so elements lacking "exam_id" are
     * skipped.
     */
    public static ArrayList<Exam> parseSummaryList(JSONArray json) throws JSONException {
        ArrayList<Exam> exams = new ArrayList<>();

        if (json != null && json.length() > 0)
            for (int i=0; i<json.length(); i++) {
                Exam exam = parseSummary(json.getJSONObject(i));
                if (exam != null) exams.add(exam);
            }

        return exams;
    }

    public Exam() {
    }

    public void setQuestions(ArrayList<Question> questions) {
        this.questions = questions;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTotalCorrect(int totalCorrect) {
        this.totalCorrect = totalCorrect;
    }

    public void setTotalQuestion(int totalQuestion) {
        this.totalQuestion = totalQuestion;
    }

    public void setTotalScore(double totalScore) {
        this.totalScore = totalScore;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDescription() {
        return description;
    }

    public long getExamTime() {
        return examTime;
    }

    public String getResultText() {
        return resultText;
    }

    public String getId() {
        return id;
    }

    public ArrayList<Question> getQuestions() {
        return questions;
    }

    public String getTitle() {
        return title;
    }

    public int getTotalCorrect() {
        return totalCorrect;
    }

    public int getTotalQuestion() {
        return totalQuestion;
    }

    public double getTotalScore() {
        return totalScore;
    }

    public int getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Stores the raw integer in isChallenge, with no conversion to a boolean.
     */
    public void setChallenge(int challenge) {
        isChallenge = challenge;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setCurrentDate(long currentDate) {
        this.currentDate = currentDate;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setExamTime(long examTime) {
        this.examTime = examTime;
    }

    public void setExamed(int examed) {
        this.examed = examed;
    }

    public void setResultText(String resultText) {
        this.resultText = resultText;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMultiplier(int multiplier) {
        this.multiplier = multiplier;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeLong(this.updated);
        dest.writeLong(this.created);
        dest.writeString(this.userId);
        dest.writeInt(this.type);
        dest.writeInt(this.totalQuestion);
        dest.writeDouble(this.totalScore);
        dest.writeInt(this.totalCorrect);
        dest.writeInt(this.examed);
        dest.writeString(this.refId);
        dest.writeString(this.description);
        dest.writeString(this.title);
        dest.writeLong(this.currentDate);
        dest.writeLong(this.examTime);
        dest.writeInt(this.isChallenge);
        dest.writeInt(this.resultCode);
        dest.writeInt(this.multiplier);
        dest.writeDouble(this.price);
        dest.writeString(this.resultText);
        // A null question list is written as a null marker and read back as null by
        // createTypedArrayList.
        dest.writeTypedList(this.questions);
    }

    public Exam(Parcel in) {
        this.id = in.readString();
        this.updated = in.readLong();
        this.created = in.readLong();
        this.userId = in.readString();
        this.type = in.readInt();
        this.totalQuestion = in.readInt();
        this.totalScore = in.readDouble();
        this.totalCorrect = in.readInt();
        this.examed = in.readInt();
        this.refId = in.readString();
        this.description = in.readString();
        this.title = in.readString();
        this.currentDate = in.readLong();
        this.examTime = in.readLong();
        this.isChallenge = in.readInt();
        this.resultCode = in.readInt();
        this.multiplier = in.readInt();
        this.price = in.readDouble();
        this.resultText = in.readString();
        this.questions = in.createTypedArrayList(Question.CREATOR);
    }

    public static final Creator<Exam> CREATOR = new Creator<Exam>() {
        @Override
        public Exam createFromParcel(Parcel source) {
            return new Exam(source);
        }

        @Override
        public Exam[] newArray(int size) {
            return new Exam[size];
        }
    };

    /**
     * Exams from here carry only id, type, description and title; totals, questions and prices
     * stay at their defaults.
     */
    public static ArrayList<Exam> fromJsonArray(JSONArray array) throws JSONException { return parseSummaryList(array); }
    // Exams carry no image of their own, so callers fall back to their type icon.
    public String getImageUrl() { return null; }
}

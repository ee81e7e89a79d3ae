/*
 * Represents one quiz question with its choices, correct index, score, subject and review
 * bookkeeping. fromJson parses one server object and returns null when it has no id key, and
 * fromJsonArray drops those nulls. fromReviewJson parses a review payload, then attachSubjects
 * links each question to a subject by its review reference id. reviewCount and answered are never
 * set from JSON. writeToParcel and the Parcel constructor must list the sixteen fields in the same
 * order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Question implements Parcelable {

    public String id;
    public String text;
    public String userId;
    public String subjectId;
    public ContentItem subject;
    public int correctChoiceIndex;
    public ArrayList<String> choices;
    public int page;
    public float score;
    public float multiplierDueDate;
    public int reviewCount;
    public int reviewType;
    public int reviewPage;
    public String reviewRefId;
    public int userChoiceIndex;
    public boolean answered;

    public Question() {
    }

    public Question(String id, float score, ArrayList<String> choices, String questionText, int correctChoiceIndex) {
        this.id = id;
        this.score = score;
        this.choices = choices;
        this.text = questionText;
        this.correctChoiceIndex = correctChoiceIndex;
    }

    public static ArrayList<Question> fromJsonArray(JSONArray questionsArray) throws JSONException {
        ArrayList<Question> questions = new ArrayList<>();
        if (questionsArray != null && questionsArray.length() > 0) {
            for (int i = 0; i < questionsArray.length(); i++) {

                Question question = fromJson(questionsArray.getJSONObject(i));
                // fromJson returns null for an object without _id or question_id. Such entries are
                // skipped, so the list can be shorter than the array.
                if (question != null) {
                    questions.add(question);
                }
            }
        }
        return questions;
    }

    /**
     * Null input yields an empty list. Otherwise the object must hold both a reviewQuestions array
     * and a subject array, or getJSONArray throws JSONException.
     */
    public static ArrayList<Question> fromReviewJson(JSONObject object) throws JSONException {
        ArrayList<Question> questions = new ArrayList();
        if (object != null) {
            questions = fromJsonArray(object.getJSONArray("reviewQuestions"));
            attachSubjects(questions, ContentItem.listFromJson(object.getJSONArray("subject")));
        }
        return questions;
    }

    /**
     * For each question, the first subject whose id equals its reviewRefId replaces any subject
     * already set, such as the placeholder fromJson builds from subject_id. Questions with a null
     * or unmatched reviewRefId keep what they had. The cost is one comparison per question and
     * subject pair.
     */
    public static void attachSubjects(ArrayList<Question> questions, ArrayList<ContentItem> subjects) {
        if (questions.size() > 0 && subjects.size() > 0) {
            for (Question question : questions) {
                for (ContentItem subject : subjects) {
                    if (question.getReviewRefId() != null && question.getReviewRefId().equals(subject.getId())) {
                        question.setSubject(subject);
                        break;
                    }
                }
            }
        }
    }

    public static Question fromJson(JSONObject object) throws JSONException {
        Question question = new Question();
        // _id takes priority; question_id is read only when _id is absent.
        if (object.has("_id")) {
            question.setId(object.getString("_id"));
        } else if (object.has("question_id")) {
            question.setId(object.getString("question_id"));
        }

        if (object.has("question")) {
            String text = object.getString("question");
            // Trimming runs before newline removal, so only the ends lose whitespace and inner
            // line feeds are deleted without a space: " a\nb \n" becomes "ab". Inner carriage
            // returns stay.
            text = text != null ? text.trim().replaceAll("\n", "") : text;
            question.setText(text);
        }

        if (object.has("subject_id")) {
            question.setSubjectId(object.getString("subject_id"));
            // A ContentItem holding only the subject id is attached here. The subject title below
            // can be set only because this step runs first, so a subject key without subject_id is
            // ignored.
            question.setSubject(new ContentItem(object.getString("subject_id")));
        }
        if (object.has("subject") && question.getSubject() != null) {
            question.getSubject().setTitleDr(object.getString("subject"));
        }
        if (object.has("user_id")) {
            question.setUserId(object.getString("user_id"));
        }

        if (object.has("score")) {
            question.setScore((float) object.getDouble("score"));
        }
        // multiplier is also stored in score and overrides it. With score 2 and multiplier 1.5,
        // the question ends with score 1.5.
        if (object.has("multiplier")) {
            question.setScore((float) object.getDouble("multiplier"));
        }

        if (object.has("multiplier_duedate")) {
            question.setMultiplierDueDate(object.getLong("multiplier_duedate"));
        }

        if (object.has("correct_choice_index")) {
            question.setCorrectChoiceIndex(object.getInt("correct_choice_index"));
        }

        if (object.has("user_choice_index")) {
            question.setUserChoiceIndex(object.getInt("user_choice_index"));
        }

        if (object.has("review_type")) {
            question.setReviewType(object.getInt("review_type"));
        }

        if (object.has("review_page")) {
            question.setReviewPage(object.getInt("review_page"));
        }

        if (object.has("review_ref_id")) {
            question.setReviewRefId(object.getString("review_ref_id"));
        }

        if (object.has("choices")) {
            JSONArray choicesArray = object.getJSONArray("choices");
            ArrayList<String> choices = new ArrayList<>();
            // Each choice is cleaned the same way as the question text. An empty choices array
            // still sets an empty list, while a missing key leaves choices null.
            if (choicesArray != null && choicesArray.length() > 0) {
                for (int i = 0; i < choicesArray.length(); i++) {
                    String text = choicesArray.getString(i);
                    text = text != null ? text.trim().replaceAll("\n", "") : text;
                    choices.add(text);
                }
            }
            question.setChoices(choices);
        }

        if (object.has("page")) {
            question.setPage(object.getInt("page"));
        }
        // fromJsonArray relies on this null return to filter out questions that have no id.
        return question.getId() != null ? question : null;
    }

    public ArrayList<String> getChoices() {
        return choices;
    }

    public int getCorrectChoiceIndex() {
        return correctChoiceIndex;
    }

    public String getId() {
        return id;
    }

    public float getScore() {
        return score;
    }

    public int getPage() {
        return page;
    }

    public int getReviewCount() {
        return reviewCount;
    }

    public String getText() {
        return text;
    }

    public int getReviewPage() {
        return reviewPage;
    }

    public String getReviewRefId() {
        return reviewRefId;
    }

    public int getReviewType() {
        return reviewType;
    }

    public ContentItem getSubject() {
        return subject;
    }

    public int getUserChoiceIndex() {
        return userChoiceIndex;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public void setChoices(ArrayList<String> choices) {
        this.choices = choices;
    }

    public void setCorrectChoiceIndex(int correctChoiceIndex) {
        this.correctChoiceIndex = correctChoiceIndex;
    }

    public void setId(String value) {
        id = value;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public void setMultiplierDueDate(float time) {
        multiplierDueDate = time;
    }

    public void setPage(int value) {
        page = value;
    }

    public void setReviewCount(int value) {
        reviewCount = value;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setReviewPage(int reviewPage) {
        this.reviewPage = reviewPage;
    }

    public void setReviewRefId(String reviewRefId) {
        this.reviewRefId = reviewRefId;
    }

    public void setReviewType(int reviewType) {
        this.reviewType = reviewType;
    }

    public void setSubject(ContentItem subject) {
        this.subject = subject;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setUserChoiceIndex(int userChoiceIndex) {
        this.userChoiceIndex = userChoiceIndex;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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
        // Sixteen values are written in declaration order, and the Parcel constructor reads them
        // back in the same order. Adding a field means changing both places at the same position.
        // answered is encoded as one byte, 1 or 0.
        dest.writeString(this.id);
        dest.writeString(this.text);
        dest.writeString(this.userId);
        dest.writeString(this.subjectId);
        dest.writeParcelable(this.subject, flags);
        dest.writeInt(this.correctChoiceIndex);
        dest.writeStringList(this.choices);
        dest.writeInt(this.page);
        dest.writeFloat(this.score);
        dest.writeFloat(this.multiplierDueDate);
        dest.writeInt(this.reviewCount);
        dest.writeInt(this.reviewType);
        dest.writeInt(this.reviewPage);
        dest.writeString(this.reviewRefId);
        dest.writeInt(this.userChoiceIndex);
        dest.writeByte(this.answered ? (byte) 1 : 0);
    }

    /**
     * The creator instance required by the Parcel interface.
     */
    public static final Creator<Question> CREATOR = new Creator<Question>() {
        @Override
        public Question createFromParcel(Parcel in) {return new Question(in);}

        @Override
        public Question[] newArray(int size) {return new Question[size];}
    };

    /**
     * Constructor from Parcel, reads back fields IN THE ORDER they were written
     * @param in the parcel to read from
     */
    public Question(Parcel in) {
        this.id = in.readString();
        this.text = in.readString();
        this.userId = in.readString();
        this.subjectId = in.readString();
        this.subject = in.readParcelable(ContentItem.class.getClassLoader());
        this.correctChoiceIndex = in.readInt();
        // createStringArrayList returns null when writeStringList was given null, so a null
        // choices list comes back as null rather than as an empty list.
        this.choices = in.createStringArrayList();
        this.page = in.readInt();
        this.score = in.readFloat();
        this.multiplierDueDate = in.readFloat();
        this.reviewCount = in.readInt();
        this.reviewType = in.readInt();
        this.reviewPage = in.readInt();
        this.reviewRefId = in.readString();
        this.userChoiceIndex = in.readInt();
        this.answered = in.readByte() != 0;
    }

    /**
     * Compares ids as strings in reverse, so the order is lexicographic rather than numeric: "9"
     * sorts before "10". A question with a null id makes the comparison throw
     * NullPointerException.
     */
    public static final Comparator<Question> BY_ID_DESCENDING = (q1, q2) -> q2.getId().compareTo(q1.getId());

    /**
     * getAnswers, getQuestion, setQuestion and both correct-index getters are aliases for choices,
     * text and correctChoiceIndex.
     */
    public ArrayList<String> getAnswers() { return getChoices(); }
    public String getQuestion() { return getText(); }
    public void setQuestion(String question) { setText(question); }
    public int getCorrectIndex() { return getCorrectChoiceIndex(); }
    public int getCorrectAnswerIndex() { return getCorrectChoiceIndex(); }
    /**
     * Pin state shares storage with reviewCount, so setting one changes the other.
     */
    public int getPinState() { return getReviewCount(); }
    public void setPinState(int state) { setReviewCount(state); }
}

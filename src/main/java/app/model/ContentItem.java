/*
 * Holds one content record whose titles and descriptions come in three variants (En, Dr, Ps),
 * built from server JSON by fromJson or listFromJson and passed between Android components as a
 * Parcelable. fromJson fills only the keys present, so missing keys keep Java defaults.
 * writeToParcel and the Parcel constructor share one fixed field order. getIconUrl resolves a
 * relative icon path against the API base from PrefManager and stores the result back in the
 * field.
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

public class ContentItem implements Parcelable {
    public String id;
    public String titleEn;
    public String titleDr;
    public String titlePs;
    public String descriptionEn;
    public String descriptionDr;
    public String descriptionPs;
    public String iconUrl;
    public String userId;
    public String categoryId;
    /**
     * Read with getLong from "updated"; stays 0 when the key is absent.
     */
    public long updated;
    /**
     * Stays 0.0 unless "question_score" is present; there is no getter, only the public field and
     * a setter.
     */
    public double questionScore;
    public int count;
    /**
     * Never set by fromJson; filled only through setOwner or setProgress.
     */
    public ReferenceProgress owner;
    /**
     * Starts empty, so items without a "review" key still have a non-null list; setReviews
     * replaces this reference.
     */
    public ArrayList<String> reviews = new ArrayList<>();

    public ContentItem() {
    }

    /**
     * Each key is checked with has() first, so missing keys are skipped; a present value the
     * org.json getter cannot convert still throws and aborts the whole item.
     */
    public static ContentItem fromJson(JSONObject object) throws JSONException {
        ContentItem item = new ContentItem();

        if (object.has("_id"))
            item.setId(object.getString("_id"));

        if (object.has("title_en"))
            item.setTitleEn(object.getString("title_en"));


        if (object.has("description_en"))
            item.setDescriptionEn(object.getString("description_en"));


        if (object.has("title_dr"))
            item.setTitleDr(object.getString("title_dr"));


        if (object.has("description_dr"))
            item.setDescriptionDr(object.getString("description_dr"));


        if (object.has("title_ps"))
            item.setTitlePs(object.getString("title_ps"));


        if (object.has("description_ps"))
            item.setDescriptionPs(object.getString("description_ps"));


        if (object.has("icon_url"))
            item.setIconUrl(object.getString("icon_url"));


        if (object.has("user_id"))
            item.setUserId(object.getString("user_id"));


        if (object.has("category_id"))
            item.setCategoryId(object.getString("category_id"));


        if (object.has("updated"))
            item.setUpdated(object.getLong("updated"));


        if (object.has("count"))
            item.setCount(object.getInt("count"));


        if (object.has("question_score"))
            item.setQuestionScore(object.getDouble("question_score"));

        // Builds a fresh list of the array's elements read with getString; an empty JSON array
        // gives an empty list.
        if (object.has("review")) {
            JSONArray jsonArray = object.getJSONArray("review");
            ArrayList<String> arr = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                arr.add(jsonArray.getString(i));
            }
            item.setReviews(arr);
        }

        return item;
    }

    /**
     * Returns an empty list for null or empty input; a JSONException from any element propagates,
     * so one bad object discards the whole batch.
     */
    public static ArrayList<ContentItem> listFromJson(JSONArray jsonArray) throws JSONException {
        ArrayList<ContentItem> items = new ArrayList<>();

        if (jsonArray != null && jsonArray.length() > 0)
            for (int i = 0; i < jsonArray.length(); i++) {
                items.add(ContentItem.fromJson(jsonArray.getJSONObject(i)));
            }

        return items;
    }

    public int getCount() {
        return count;
    }

    public String getDescriptionDr() {
        return descriptionDr;
    }

    public String getDescriptionEn() {
        return descriptionEn;
    }

    public String getDescriptionPs() {
        return descriptionPs;
    }

    /**
     * A relative path is prefixed with the API base, e.g. "/icons/a.png" becomes base +
     * "/icons/a.png"; null and values starting with "http" (including "https") pass unchanged. The
     * combined value is stored back into iconUrl, so what writeToParcel later sends depends on
     * whether this getter ran first.
     */
    public String getIconUrl() {
        if (iconUrl != null && !iconUrl.startsWith("http"))
            iconUrl = PrefManager.getInstance(Milera.getInstance()).getApi() + iconUrl;
        return iconUrl;
    }

    public String getId() {
        return id;
    }

    public ReferenceProgress getOwner() {
        return owner;
    }

    public ArrayList<String> getReviews() {
        return reviews;
    }

    public String getTitleDr() {
        return titleDr;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public String getTitlePs() {
        return titlePs;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDescriptionDr(String descriptionDr) {
        this.descriptionDr = descriptionDr;
    }

    public void setDescriptionEn(String descriptionEn) {
        this.descriptionEn = descriptionEn;
    }

    public void setDescriptionPs(String descriptionPs) {
        this.descriptionPs = descriptionPs;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOwner(ReferenceProgress owner) {
        this.owner = owner;
    }

    public void setQuestionScore(double questionScore) {
        this.questionScore = questionScore;
    }

    public void setReviews(ArrayList<String> reviews) {
        this.reviews = reviews;
    }

    public void setTitleDr(String titleDr) {
        this.titleDr = titleDr;
    }

    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    public void setTitlePs(String titlePs) {
        this.titlePs = titlePs;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Sets only the id; every other field keeps its default, with reviews an empty list.
     */
    public ContentItem(String id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the Parcel constructor's read order exactly; adding or moving a field on one
        // side only shifts every later read.
        dest.writeString(this.id);
        dest.writeString(this.titleEn);
        dest.writeString(this.titleDr);
        dest.writeString(this.titlePs);
        dest.writeString(this.descriptionEn);
        dest.writeString(this.descriptionDr);
        dest.writeString(this.descriptionPs);
        dest.writeString(this.iconUrl);
        dest.writeString(this.userId);
        dest.writeString(this.categoryId);
        dest.writeLong(this.updated);
        dest.writeDouble(this.questionScore);
        dest.writeInt(this.count);
        // Read back with ReferenceProgress's class loader; a null owner round-trips as null.
        dest.writeParcelable(this.owner, flags);
        // A null reviews list round-trips as null from createStringArrayList, not as an empty
        // list.
        dest.writeStringList(this.reviews);
    }

    public ContentItem(Parcel in) {
        this.id = in.readString();
        this.titleEn = in.readString();
        this.titleDr = in.readString();
        this.titlePs = in.readString();
        this.descriptionEn = in.readString();
        this.descriptionDr = in.readString();
        this.descriptionPs = in.readString();
        this.iconUrl = in.readString();
        this.userId = in.readString();
        this.categoryId = in.readString();
        this.updated = in.readLong();
        this.questionScore = in.readDouble();
        this.count = in.readInt();
        this.owner = in.readParcelable(ReferenceProgress.class.getClassLoader());
        this.reviews = in.createStringArrayList();
    }

    /**
     * Used by Android to rebuild items from a Parcel; newArray only allocates, leaving every slot
     * null.
     */
    public static final Creator<ContentItem> CREATOR = new Creator<ContentItem>() {
        @Override
        public ContentItem createFromParcel(Parcel source) {
            return new ContentItem(source);
        }

        @Override
        public ContentItem[] newArray(int size) {
            return new ContentItem[size];
        }
    };

    /**
     * Fa names alias the Dr fields and progress aliases owner, so each pair reads and writes the
     * same state.
     */
    public String getTitleFa() { return getTitleDr(); }
    public String getDescriptionFa() { return getDescriptionDr(); }
    public ReferenceProgress getProgress() { return getOwner(); }
    public void setProgress(ReferenceProgress progress) { setOwner(progress); }
}

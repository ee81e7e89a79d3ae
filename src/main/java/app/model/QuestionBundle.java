/*
 * Describes a bundle of questions with a price, subscription and ownership flags, a review list
 * and optional progress. fromJson maps server JSON and sets bought from a subscription or a zero
 * price. fromJsonWithSubscription repeats that parsing, then overwrites subscribed with a value
 * from the caller, and fromJsonArray applies it to every element. getIconUrl turns a relative icon
 * path into an absolute one using the server URL from PrefManager. writeToParcel and the Parcel
 * constructor must keep one field order.
 */
package app.model;

import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionBundle implements Parcelable {

    public String id;

    public String title;

    public String description;

    public String iconUrl;

    public String userId;

    public long updated;

    public double price;

    public int multiplier;

    public boolean subscribed;


    /**
     * Set true by a subscribe value of 1 or by a price of exactly 0. Parsing never resets it to
     * false.
     */
    public boolean bought;


    public int count;

    /**
     * Neither JSON parser fills this field.
     */
    public ReferenceProgress progress;
    /**
     * Starts as an empty list, so a bundle without a review key has an empty list. setReviews, or
     * a Parcel that holds null, can replace it with null.
     */
    public ArrayList<String> reviews = new ArrayList<>();

    public static QuestionBundle fromJson(JSONObject object) throws JSONException {
        QuestionBundle qBundle=new QuestionBundle();
        if(object.has("_id")) {
            qBundle.setId(object.getString("_id"));
        }
        if(object.has("title")) {
            qBundle.setTitle(object.getString("title"));
        }

        if(object.has("description")) {
            qBundle.setDescription(object.getString("description"));
        }

        // has() is true for an explicit JSON null, so isNull is checked as well; a JSON null
        // leaves iconUrl unset.
        if(object.has("icon_url")
                && !object.isNull("icon_url")) {
            qBundle.setIconUrl(object.getString("icon_url"));
        }
        if(object.has("user_id")) {
            qBundle.setUserId(object.getString("user_id"));
        }

        if(object.has("updated")) {
            qBundle.setUpdated(object.getLong("updated"));
        }

        if(object.has("count")) {
            qBundle.setCount(object.getInt("count"));
        }

        if(object.has("subscribe")) {
            Log.d("FORM", "parseQuestionBundle: subscribe: " + object.getInt("subscribe"));
            // Only the integer 1 counts as subscribed, and a subscription also marks the bundle
            // bought. The Log.d calls only trace these values.
            qBundle.setSubscribed(object.getInt("subscribe") == 1);
            if (qBundle.isSubscribed()) {
                Log.d("FORM", "parseQuestionBundle: isSubscribed: " + qBundle.isSubscribed());
                qBundle.setBought(true);
                Log.d("FORM", "parseQuestionBundle: isBought: " + qBundle.isBought());
            }
        }

        if(object.has("review")) {
            JSONArray reviewArray=object.getJSONArray("review");
            ArrayList<String> reviews=new ArrayList<>();
            // Every review entry is read as a string, and the parsed list replaces the default
            // empty one.
            for(int i=0;i<reviewArray.length();i++) {
                reviews.add(reviewArray.getString(i));
            }
            qBundle.setReviews(reviews);
        }

        if(object.has("price")) {
            qBundle.setPrice(object.getDouble("price"));
            // A free bundle is treated as bought. A price of 0 sets bought, while a non-zero price
            // leaves whatever the subscribe step decided.
            if(qBundle.getPrice() == 0d) {
                qBundle.setBought(true);
            }
        }

        if(object.has("multiplier")) {
            qBundle.setMultiplier(object.getInt("multiplier"));
        }

        return qBundle;
    }

    /**
     * Parses exactly as fromJson does, then overwrites subscribed with isSubscribed. bought is not
     * recomputed, so with subscribe 1 and isSubscribed false the result is subscribed false but
     * bought true.
     */
    public static QuestionBundle fromJsonWithSubscription(JSONObject object,boolean isSubscribed) throws JSONException {
        QuestionBundle qBundle=new QuestionBundle();
        if(object.has("_id")) {
            qBundle.setId(object.getString("_id"));
        }
        if(object.has("title")) {
            qBundle.setTitle(object.getString("title"));
        }

        if(object.has("description")) {
            qBundle.setDescription(object.getString("description"));
        }

        if(object.has("icon_url")
                && !object.isNull("icon_url")) {
            qBundle.setIconUrl(object.getString("icon_url"));
        }
        if(object.has("user_id")) {
            qBundle.setUserId(object.getString("user_id"));
        }

        if(object.has("updated")) {
            qBundle.setUpdated(object.getLong("updated"));
        }

        if(object.has("count")) {
            qBundle.setCount(object.getInt("count"));
        }

        if(object.has("subscribe")) {
            Log.d("FORM", "parseQuestionBundle: subscribe: " + object.getInt("subscribe"));
            qBundle.setSubscribed(object.getInt("subscribe") == 1);
            if (qBundle.isSubscribed()) {
                Log.d("FORM", "parseQuestionBundle: isSubscribed: " + qBundle.isSubscribed());
                qBundle.setBought(true);
                Log.d("FORM", "parseQuestionBundle: isBought: " + qBundle.isBought());
            }
        }

        if(object.has("review")) {
            JSONArray reviewArray=object.getJSONArray("review");
            ArrayList<String> reviews=new ArrayList<>();
            for(int i=0;i<reviewArray.length();i++) {
                reviews.add(reviewArray.getString(i));
            }
            qBundle.setReviews(reviews);
        }

        if(object.has("price")) {
            qBundle.setPrice(object.getDouble("price"));
            if(qBundle.getPrice() == 0d) {
                qBundle.setBought(true);
            }
        }

        if(object.has("multiplier")) {
            qBundle.setMultiplier(object.getInt("multiplier"));
        }
        // This step must stay last, because it discards the subscribe value parsed above.
        qBundle.setSubscribed(isSubscribed);
        return qBundle;
    }

    public static ArrayList<QuestionBundle> fromJsonArray(JSONArray array, boolean isSubscribed) throws JSONException {
        ArrayList<QuestionBundle> qBundles=new ArrayList<>();
        // Null or empty input yields an empty list, and every bundle gets the same isSubscribed
        // flag.
        if(array!=null && array.length() > 0) {
            for(int i = 0; i< array.length(); i++) {
                QuestionBundle qBundle = fromJsonWithSubscription(array.getJSONObject(i), isSubscribed);
                qBundles.add(qBundle);
            }
        }
        return qBundles;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getCount() {
        return count;
    }

    public String getDescription() {
        return description;
    }

    /**
     * A non-null path that does not start with "http" gets the server URL prefixed, so
     * "/img/a.png" becomes the server URL followed by "/img/a.png". The result is stored back into
     * iconUrl, so the prefix is added at most once and a later writeToParcel writes the absolute
     * value. This needs PrefManager's instance for the Milera application.
     */
    public String getIconUrl() {
        if(iconUrl!=null) {
            if (!iconUrl.startsWith("http")) {
                iconUrl = PrefManager.getInstance(Milera.getInstance()).getServerUrl() + iconUrl;
            }
        }

        return iconUrl;
    }

    public String getId() {
        return id;
    }

    public ReferenceProgress getProgress() {
        return progress;
    }

    public double getPrice() {
        return price;
    }

    public ArrayList<String> getReviews() {
        return reviews;
    }

    public String getTitle() {
        return title;
    }

    public long getUpdated() {
        return updated;
    }

    public boolean isBought() {
        return bought;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setBought(boolean bought) {
        this.bought = bought;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDescription(String value) {
        description = value;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setId(String questionBundleId) {
        id = questionBundleId;
    }

    public void setMultiplier(int multiplier) {
        this.multiplier = multiplier;
    }

    public void setProgress(ReferenceProgress progress) {
        this.progress = progress;
    }

    public void setPrice(double v) {
        price = v;
    }

    public void setReviews(ArrayList<String> reviews) {
        this.reviews = reviews;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public void setTitle(String table) {
        title = table;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public QuestionBundle() {
    }

    @Override
    public int describeContents() {return 0;}

    /**
     * Writes the object to a Parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is id, title, description, iconUrl, userId, updated, price, multiplier,
        // subscribed, bought, count, progress, reviews. Booleans are single bytes, 1 or 0, and the
        // Parcel constructor must read in exactly this order.
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.iconUrl);
        dest.writeString(this.userId);
        dest.writeLong(this.updated);
        dest.writeDouble(this.price);
        dest.writeInt(this.multiplier);
        dest.writeByte(this.subscribed ? (byte) 1 : 0);
        dest.writeByte(this.bought ? (byte) 1 : 0);
        dest.writeInt(this.count);
        dest.writeParcelable(this.progress, flags);
        dest.writeStringList(this.reviews);
    }

    /**
     * The creator instance required by the Parcel interface.
     */
    public static final Parcelable.Creator<QuestionBundle> CREATOR = new Parcelable.Creator<QuestionBundle>() {
        @Override
        public QuestionBundle createFromParcel(Parcel in) {return new QuestionBundle(in);}

        @Override
        public QuestionBundle[] newArray(int size) {return new QuestionBundle[size];}
    };

    /**
     * Constructor from Parcel, reads back fields IN THE ORDER they were written
     */
    public QuestionBundle(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.iconUrl = in.readString();
        this.userId = in.readString();
        this.updated = in.readLong();
        this.price = in.readDouble();
        this.multiplier = in.readInt();
        this.subscribed = in.readByte() != 0;
        this.bought = in.readByte() != 0;
        this.count = in.readInt();
        // ReferenceProgress's class loader lets the nested object be rebuilt, and a null progress
        // comes back as null.
        this.progress = in.readParcelable(ReferenceProgress.class.getClassLoader());
        this.reviews = in.createStringArrayList();
    }

}

/*
 * Builds category objects from a JSON response and carries them across Android components as
 * Parcelables. parseList walks the "data" array and hands each element to parse along with a
 * caller-chosen type. That type decides whether the element's "stickers" array becomes StickerPack
 * entries or ResourceLink entries. parse also derives the free flag from the price. The Parcel
 * write and read sides must list the fields in the same order, including the two typed lists.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category2 implements Parcelable {

    public String id;

    public int type;
    public String name;
    public String icon;
    public double price;
    public boolean free;
    public int length;
    public ArrayList<StickerPack> stickerPacks;
    public ArrayList<ResourceLink> stickers;

    /**
     * Returns an empty list, not null, when "data" is missing or is not an array. A non-object
     * element makes getJSONObject throw JSONException and aborts the whole list.
     */
    public static ArrayList<Category2> parseList(JSONObject json, int type) throws JSONException {

        ArrayList<Category2> categories = new ArrayList<>();

        if (json.has("data") && (json.get("data") instanceof JSONArray)) {

            JSONArray jCats = json.getJSONArray("data");

            for (int i=0; i<jCats.length(); i++) {

                Category2 category = parse(jCats.getJSONObject(i), type);
                categories.add(category);
            }
        }

        return categories;
    }

    /**
     * Every key is optional, and an absent key leaves its field at the default, so a missing
     * cat_price leaves price at 0.0. The type argument is separate from the "type" key, which is
     * stored in the type field.
     */
    public static Category2 parse(JSONObject json, int type) throws JSONException {

        Category2 category = new Category2();

        if(json.has("_id"))
            category.setId(json.getString("_id"));
        if(json.has("cat_name"))
            category.setName(json.getString("cat_name"));
        if(json.has("cat_icon"))
            category.setIcon(json.getString("cat_icon"));
        if(json.has("cat_length"))
            category.setLength(json.getInt("cat_length"));
        if(json.has("cat_price"))
            category.setPrice(json.getDouble("cat_price"));

        // The stored type has no effect on the sticker parsing below; only the type argument does,
        // and a value other than 1 or 2 leaves both lists null.
        if (json.has("type"))
            category.setType(json.getInt("type"));

        // The requested type decides how the "stickers" array is read
        if (json.has("stickers"))
            if (type == 1)
                category.setStickerPacks(StickerPack.parseList(json.getJSONArray("stickers")));
            else if (type == 2)
                category.setStickers(ResourceLink.fromJsonArray(json.getJSONArray("stickers")));

        // A price of exactly 0 marks the category free, whether cat_price was 0 or absent. A price
        // such as 1.5 leaves free false.
        if (category.getPrice() == 0) category.setFree(true);

        return category;
    }

    public Category2() {
    }

    public String getIcon() {
        return icon;
    }

    public double getPrice() {
        return price;
    }

    /**
     * Returns the ResourceLink list filled for type 2. getStickers, by contrast, returns the
     * StickerPack list.
     */
    public ArrayList<ResourceLink> getGifs() {
        return stickers;
    }

    public ArrayList<StickerPack> getStickerPacks() {
        return stickerPacks;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setStickers(ArrayList<ResourceLink> stickers) {
        this.stickers = stickers;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setStickerPacks(ArrayList<StickerPack> stickerPacks) {
        this.stickerPacks = stickerPacks;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeInt(this.type);
        dest.writeString(this.name);
        dest.writeString(this.icon);
        dest.writeDouble(this.price);
        dest.writeByte(this.free ? (byte) 1 : (byte) 0);
        dest.writeInt(this.length);
        // A null list written by writeTypedList comes back null from createTypedArrayList, so a
        // category parsed with only one list set keeps the other null after unparcelling.
        dest.writeTypedList(this.stickerPacks);
        dest.writeTypedList(this.stickers);
    }

    public Category2(Parcel in) {
        this.id = in.readString();
        this.type = in.readInt();
        this.name = in.readString();
        this.icon = in.readString();
        this.price = in.readDouble();
        this.free = in.readByte() != 0;
        this.length = in.readInt();
        this.stickerPacks = in.createTypedArrayList(StickerPack.CREATOR);
        this.stickers = in.createTypedArrayList(ResourceLink.CREATOR);
    }

    public static final Creator<Category2> CREATOR = new Creator<Category2>() {
        @Override
        public Category2 createFromParcel(Parcel source) {
            return new Category2(source);
        }

        @Override
        public Category2[] newArray(int size) {
            return new Category2[size];
        }
    };

    public ArrayList<StickerPack> getStickers() { return getStickerPacks(); }
}

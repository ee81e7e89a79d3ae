/*
 * Represents a sticker pack with a URL, name and date. It is built from JSON by parse or parseList
 * and passed between components as a Parcelable whose write and read sides both use the order url,
 * name, date.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerPack implements Parcelable {

    public String url;
    public String name;
    public long date;

    /**
     * Keys are optional: a missing "date" leaves date at 0, and a missing "url" or "name" leaves
     * that field null. The pack is returned even when the object is empty.
     */
    public static StickerPack parse(JSONObject json) throws JSONException {

        StickerPack stickerPack = new StickerPack();

        if (json.has("url"))
            stickerPack.setUrl(json.getString("url"));
        if (json.has("name"))
            stickerPack.setName(json.getString("name"));
        if (json.has("date"))
            stickerPack.setDate(json.getLong("date"));

        return stickerPack;
    }

    /**
     * A null array gives an empty list. There is no filter, so each element yields one pack, and a
     * non-object element makes getJSONObject throw and aborts the list.
     */
    public static ArrayList<StickerPack> parseList(JSONArray json) throws JSONException {

        ArrayList<StickerPack> stickerPackList = new ArrayList<>();

        if (json != null)
            for (int i=0; i<json.length(); i++) {
                stickerPackList.add(parse(json.getJSONObject(i)));
            }

        return stickerPackList;
    }

    public StickerPack() {
    }

    public String getUrl() {
        return url;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeString(this.name);
        dest.writeLong(this.date);
    }

    public StickerPack(Parcel in) {
        this.url = in.readString();
        this.name = in.readString();
        this.date = in.readLong();
    }

    public static final Creator<StickerPack> CREATOR = new Creator<StickerPack>() {
        @Override
        public StickerPack createFromParcel(Parcel source) {
            return new StickerPack(source);
        }

        @Override
        public StickerPack[] newArray(int size) {
            return new StickerPack[size];
        }
    };
}

/*
 * Builds a topic from a JSON object, keeping three title strings read from title_dr, title_ps and
 * title_en. parse checks each key with has before reading it, so an absent title leaves its field
 * null, while a present key of the wrong type throws JSONException to the caller. The class has no
 * Parcel support and no list parser.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Topic {

    public String titleDr;
    public String titlePs;
    public String titleEn;

    /**
     * Integer and long keys such as active, type, created and updated go through getInt and
     * getLong, which accept numeric strings like "3" but throw on text that is not a number.
     */
    public static Topic parse(JSONObject j) throws JSONException {
        Topic item = new Topic();
        if (j.has("active")) {
            item.setActive(j.getInt("active"));
        }
        if (j.has("_id")) {
            item.setId(j.getString("_id"));
        }
        if (j.has("title_dr")) {
            item.setTitleDr(j.getString("title_dr"));
        }
        if (j.has("title_ps")) {
            item.setTitlePs(j.getString("title_ps"));
        }
        if (j.has("title_en")) {
            item.setTitleEn(j.getString("title_en"));
        }
        if (j.has("content_dr")) {
            item.setContentDr(j.getString("content_dr"));
        }
        if (j.has("content_ps")) {
            item.setContentPs(j.getString("content_ps"));
        }
        if (j.has("content_en")) {
            item.setContentEn(j.getString("content_en"));
        }
        if (j.has("user_id")) {
            item.setUserId(j.getString("user_id"));
        }
        if (j.has("type")) {
            item.setType(j.getInt("type"));
        }
        if (j.has("created")) {
            item.setCreated(j.getLong("created"));
        }
        if (j.has("updated")) {
            item.setUpdated(j.getLong("updated"));
        }

        return item;
    }

    public String getTitleDr() {
        return titleDr;
    }

    public void setTitleDr(String titleDr) {
        this.titleDr = titleDr;
    }

    public void setTitlePs(String titlePs) {
        this.titlePs = titlePs;
    }

    public String getTitlePs() {
        return titlePs;
    }

    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public void setContentDr(String string) {
    }

    public void setContentPs(String string) {
    }

    public void setContentEn(String string) {
    }

    public void setUpdated(long l) {
    }

    public void setCreated(long l) {
    }

    public void setType(int i) {
    }

    public void setUserId(String string) {
    }

    public void setActive(int i) {
    }

    public void setId(String string) {
    }

}

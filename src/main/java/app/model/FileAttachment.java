/*
 * Converts attachment JSON into FileAttachment objects and back, and carries them through Parcels.
 * The sanitize methods build fresh JSON that holds only the four recognised keys. parseAttachment
 * maps the mimetype string to a FileType and derives position from it. writeToParcel stores the
 * FileType as its MIME string, and the Parcel constructor turns that string back through
 * FileType.fromMimeType.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileAttachment implements Parcelable {
    /**
     * Copies only originalname, mimetype, path and size. Any other key is dropped, and a missing
     * key stays absent rather than becoming null. size passes through getLong, so 12.7 becomes 12.
     */
    public static JSONObject sanitizeAttachmentJson(JSONObject jsonObject) throws JSONException {
        JSONObject object = new JSONObject();
        if (jsonObject.has("originalname"))
            object.put("originalname", jsonObject.getString("originalname"));

        if (jsonObject.has("mimetype"))
            object.put("mimetype", jsonObject.getString("mimetype"));

        if (jsonObject.has("path"))
            object.put("path", jsonObject.getString("path"));

        if (jsonObject.has("size"))
            object.put("size", jsonObject.getLong("size"));
        return object;
    }

    /**
     * Each element must be a JSON object, or getJSONObject throws and no partial array is
     * returned.
     */
    public static JSONArray sanitizeAttachmentsJson(JSONArray jsonArray) throws JSONException {
        JSONArray newArr = new JSONArray();
        for (int a = 0; a < jsonArray.length(); a++)
            newArr.put(FileAttachment.sanitizeAttachmentJson(jsonArray.getJSONObject(a)));
        return newArr;
    }

    public static FileAttachment parseAttachment(JSONObject jsonObject) throws JSONException {
        FileAttachment attachment = new FileAttachment();
        if (jsonObject.has("originalname"))
            attachment.setOriginalName(jsonObject.getString("originalname"));

        if (jsonObject.has("mimetype"))
            attachment.setMimeType(FileType.fromMimeType(jsonObject.getString("mimetype")));

        if (jsonObject.has("path"))
            attachment.setPath(jsonObject.getString("path"));

        if (jsonObject.has("size"))
            attachment.setSize(jsonObject.getLong("size"));

        // position is set only when fromMimeType gave a non-null FileType; otherwise it stays 0.
        if (attachment.getMimeType()!=null)
            attachment.setPosition(FileType.iconFor(attachment.mimeType));

        return attachment;
    }

    public String path;
    public String originalName;
    /**
     * tag is never filled by the parsers here, but it is kept through Parcels.
     */
    public String tag;
    public long size;
    public FileType mimeType;
    public int position;

    public FileAttachment() {
    }

    public int getPosition() {
        return position;
    }

    public FileType getMimeType() {
        return mimeType;
    }

    public float getSize() {
        return size;
    }

    public String getOriginalName() {
        return originalName;
    }

    public String getPath() {
        return path;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setMimeType(FileType mimeType) {
        this.mimeType = mimeType;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Writes the four fields under the same keys that parseAttachment reads, with the FileType
     * turned back into its MIME string. In org.json a null value removes the key, so a null path
     * is left out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("originalname", originalName);
        jsonObject.put("mimetype", mimeType.getMimeType());
        jsonObject.put("path", path);
        jsonObject.put("size", size);
        return jsonObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor: path, originalName, tag, size, position, then
     * the MIME string, which is written as null when mimeType is null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.path);
        dest.writeString(this.originalName);
        dest.writeString(this.tag);
        dest.writeLong(this.size);
        dest.writeInt(this.position);
        dest.writeString(this.mimeType != null ? this.mimeType.getMimeType() : null);
    }

    public FileAttachment(Parcel in) {
        this.path = in.readString();
        this.originalName = in.readString();
        this.tag = in.readString();
        this.size = in.readLong();
        this.position = in.readInt();
        String mime = in.readString();
        this.mimeType = mime != null ? FileType.fromMimeType(mime) : null;
    }

    public static final Creator<FileAttachment> CREATOR = new Creator<FileAttachment>() {
        @Override
        public FileAttachment createFromParcel(Parcel source) {
            return new FileAttachment(source);
        }

        @Override
        public FileAttachment[] newArray(int size) {
            return new FileAttachment[size];
        }
    };

    /**
     * These three accessors are aliases: name and file name both return originalName, and file
     * path returns path.
     */
    public String getName() { return getOriginalName(); }
    public String getFileName() { return getOriginalName(); }
    public String getFilePath() { return getPath(); }
}

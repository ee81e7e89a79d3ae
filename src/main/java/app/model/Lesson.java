/*
 * Holds one lesson record parsed from a JSON object, with list parsing over arrays, a comparator
 * by id, and Parcelable support for passing lessons between Android components. Unlike Institute's
 * icon handling, fromJson resolves relative cover, video and exercise paths against the server URL
 * from PrefManager at parse time. The stored fields therefore already hold full URLs, and their
 * getters return them directly. The Parcel write and read methods mirror each other field for
 * field.
 */
package app.model;

import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lesson implements Parcelable {

	public static final Parcelable.Creator<Lesson> CREATOR = new Parcelable.Creator<Lesson>() {
		@Override
		public Lesson createFromParcel(Parcel in) {
			return new Lesson(in);
		}

		@Override
		public Lesson[] newArray(int size) {
			return new Lesson[size];
		}
	};

	public String id, userId, courseId, title, author, description, coverUrl, videoUrl, exerciseUrl;
	public long updated, created, videoSize;

	/**
	 * Only keys present in the object are read; missing ones leave the strings null and the
	 * timestamps and video size at 0.
	 */
	public static Lesson fromJson(JSONObject json) throws JSONException {

		Lesson destination = new Lesson();

		if (json.has("_id")) destination.setId(json.getString("_id"));
		if (json.has("user_id")) destination.setUserId(json.getString("user_id"));
		if (json.has("course_id")) destination.setCourseId(json.getString("course_id"));
		if (json.has("title")) destination.setTitle(json.getString("title"));
		if (json.has("author")) destination.setAuthor(json.getString("author"));
		if (json.has("description")) destination.setDescription(json.getString("description"));
		// A path not starting with "http" is prefixed once here with the current server URL, so
		// "/covers/l1.jpg" becomes the server URL plus "/covers/l1.jpg". Because the result is
		// stored, a later change of server URL does not alter lessons already parsed.
		if (json.has("cover_url")) {
			String coverUrl = json.getString("cover_url");
			if (coverUrl != null && !coverUrl.startsWith("http")) {
				coverUrl = PrefManager.getInstance(Milera.getInstance()).getServerUrl() + coverUrl;
			}
			destination.setCoverUrl(coverUrl);
		}
		if (json.has("video_url")) {
			String videoUrl = json.getString("video_url");
			if (videoUrl != null && !videoUrl.startsWith("http")) {
				videoUrl = PrefManager.getInstance(Milera.getInstance()).getServerUrl() + videoUrl;
			}
			destination.setVideoUrl(videoUrl);
		}
		// The exercise link is read from the key spelled "excercise_url" and gets the same server
		// prefixing as the cover and video paths.
		if (json.has("excercise_url")) {
			String exerciseUrl = json.getString("excercise_url");
			if (exerciseUrl != null && !exerciseUrl.startsWith("http")) {
				exerciseUrl = PrefManager.getInstance(Milera.getInstance()).getServerUrl() + exerciseUrl;
			}
			destination.setExerciseUrl(exerciseUrl);
		}
		if (json.has("updated")) destination.setUpdated(json.getLong("updated"));
		if (json.has("created")) destination.setCreated(json.getLong("created"));
		if (json.has("video_size")) destination.setVideoSize(json.getLong("video_size"));

		return destination;
	}

	/**
	 * A null or empty array gives an empty list; one malformed element throws JSONException and
	 * the whole call fails.
	 */
	public static ArrayList<Lesson> listFromJson(JSONArray jsonArray) throws JSONException {

		ArrayList<Lesson> destination = new ArrayList<>();

		if (jsonArray != null && jsonArray.length() > 0) {
			for (int index = 0; index < jsonArray.length(); index++) {

				Lesson source = Lesson.fromJson(jsonArray.getJSONObject(index));

				destination.add(source);
			}
		}

		return destination;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getAuthor() {
		return author;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public String getDescription() {
		return description;
	}

	public String getCourseId() {
		return exerciseUrl;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public long getUpdated() {
		return updated;
	}

	public long getVideoSize() {
		return videoSize;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setExerciseUrl(String exerciseUrl) {
		this.exerciseUrl = exerciseUrl;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setVideoSize(long videoSize) {
		this.videoSize = videoSize;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	/**
	 * Orders lessons by plain String comparison of their ids, so "10" sorts before "9" and
	 * uppercase letters before lowercase. A lesson whose id is null makes compare throw
	 * NullPointerException.
	 */
	public static Comparator<Lesson> ID_COMPARATOR = new Comparator<Lesson>() {
		@Override
		public int compare(Lesson u1, Lesson u2) {
			return u1.getId().compareTo(u2.getId());
		}
	};

	/**
	 * Writes nine strings and then three longs; the Parcel constructor must read them back in
	 * exactly this order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.userId);
		dest.writeString(this.courseId);
		dest.writeString(this.title);
		dest.writeString(this.author);
		dest.writeString(this.description);
		dest.writeString(this.coverUrl);
		dest.writeString(this.videoUrl);
		dest.writeString(this.exerciseUrl);
		dest.writeLong(this.updated);
		dest.writeLong(this.created);
		dest.writeLong(this.videoSize);
	}

	public Lesson() {
	}

	public Lesson(Parcel in) {
		this.id = in.readString();
		this.userId = in.readString();
		this.courseId = in.readString();
		this.title = in.readString();
		this.author = in.readString();
		this.description = in.readString();
		this.coverUrl = in.readString();
		this.videoUrl = in.readString();
		this.exerciseUrl = in.readString();
		this.updated = in.readLong();
		this.created = in.readLong();
		this.videoSize = in.readLong();
	}
}

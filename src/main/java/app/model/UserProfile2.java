/*
 * Builds user profiles from server JSON and passes them between Android components as a
 * Parcelable. Two parsers accept the same keys but each requires a different key, "name" or
 * "user_id", and returns null when that key is missing or JSON null. fromJsonWithStats unwraps a
 * "user" object through the by-name parser and adds counters from the outer object. The list
 * helpers run a parser over each array element, drop the nulls and can filter by id, and the
 * one-line methods at the end are aliases onto the main getters and parsers.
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

public class UserProfile2 implements Parcelable {

	public static final Parcelable.Creator<UserProfile2> CREATOR = new Parcelable.Creator<UserProfile2>() {
		@Override
		public UserProfile2 createFromParcel(Parcel in) {
			return new UserProfile2(in);
		}

		@Override
		public UserProfile2[] newArray(int size) {
			return new UserProfile2[size];
		}
	};

	/**
	 * Only fields whose keys appear in the parsed JSON are set; the rest stay null. thumbUrl and
	 * avatarUrl are both derived from the single "thumb_url" key.
	 */
	public String id, name, lastName, displayName, email, thumbUrl, avatarUrl, educationLevel, school, province, country, major, password, phone;
	public long lastUpdate, dateOfBirth, lastLogin;
	/**
	 * The follower, following, challenge and post counts come only from fromJsonWithStats; score
	 * can also come from "total_score" in either inner parser.
	 */
	public int registerMethod, followers, followings, challenges, score, postCount;
	public boolean online, busy, following;

	/**
	 * Returns null instead of a profile when "name" is absent or JSON null, so callers and the
	 * list helpers must handle a null result.
	 */
	public static UserProfile2 fromJsonByName(JSONObject json) throws JSONException {

		if (json.has("name") && !json.isNull("name")) {
			UserProfile2 userProfile = new UserProfile2();

			if (json.has("_id")) userProfile.setId(json.getString("_id"));
			// Runs after the "_id" line, so when both keys exist "user_id" wins; for example
			// {"_id":"a","user_id":"b","name":"N"} gives id "b".
			if (json.has("user_id")) userProfile.setId(json.getString("user_id"));
			if (json.has("name")) userProfile.setName(json.getString("name"));
			if (json.has("last_name")) userProfile.setLastName(json.getString("last_name"));
			if (json.has("display_name")) userProfile.setDisplayName(json.getString("display_name"));
			if (json.has("email")) userProfile.setEmail(json.getString("email"));
			if (json.has("last_update")) userProfile.setLastUpdate(json.getLong("last_update"));
			if (json.has("date_of_birth")) userProfile.setDateOfBirth(json.getLong("date_of_birth"));
			if (json.has("thumb_url")) {
				String thumbUrl = json.getString("thumb_url");
				// The lowercase check lets "HTTP..." pass as absolute. A relative path such as
				// "/up/u7/p.jpg" gives an avatar of server URL plus "/up/u7/p.jpg" and a thumb of
				// server URL plus "/up/u7/thumb_p.jpg", with "thumb_" placed after the last slash.
				// A path with no slash gives lastIndexOf -1, so the thumb becomes server URL plus
				// "thumb_" plus the whole path.
				if (thumbUrl != null && !thumbUrl.toLowerCase().startsWith("http")) {
					userProfile.setAvatarUrl(PrefManager.getInstance(Milera.getInstance()).getServerUrl() + thumbUrl);
					userProfile.setThumbUrl(PrefManager.getInstance(Milera.getInstance()).getServerUrl() + thumbUrl.substring(0, thumbUrl.lastIndexOf("/") + 1) + "thumb_" + thumbUrl.substring(thumbUrl.lastIndexOf("/") + 1));
				} else {
					// An absolute URL is used for both avatar and thumbnail, with no thumb_
					// variant derived.
					userProfile.setAvatarUrl(thumbUrl);
					userProfile.setThumbUrl(thumbUrl);
				}
			}
			if (json.has("education_level")) userProfile.setEducationLevel(json.getString("education_level"));
			if (json.has("major")) userProfile.setMajor(json.getString("major"));
			if (json.has("school")) userProfile.setSchool(json.getString("school"));
			if (json.has("province")) userProfile.setProvince(json.getString("province"));
			if (json.has("country")) userProfile.setCountry(json.getString("country"));
			if (json.has("phone")) userProfile.setPhone(json.getString("phone"));
			if (json.has("password")) userProfile.setPassword(json.getString("password"));
			if (json.has("register_method"))
				userProfile.setRegisterMethod(json.getInt("register_method"));
			if (json.has("last_login")) userProfile.setLastLogin(json.getLong("last_login"));
			// The value may be an Integer, where only 1 means true, or a Boolean. A value of any
			// other type, such as the string "1", leaves the flag false.
			if (json.has("online")) {
				if(json.get("online") instanceof Integer) {
					userProfile.setOnline((json.getInt("online") == 1));
				} else if(json.get("online") instanceof Boolean) {
					userProfile.setOnline(json.getBoolean("online"));
				}
			}
			if (json.has("busy")) {
				if(json.get("busy") instanceof Integer) {
					userProfile.setBusy((json.getInt("busy") == 1));
				} else if(json.get("busy") instanceof Boolean) {
					userProfile.setBusy(json.getBoolean("busy"));
				}
			}
			// Stored in score, which getScore and getTotalScore return; unique_key on the next
			// line goes to a setter that keeps nothing.
			if (json.has("total_score")) userProfile.setTotalScore(json.getInt("total_score"));
			if (json.has("unique_key")) userProfile.setUniqueKey(json.getString("unique_key"));
			return userProfile;
		} else
			return null;
	}

	/**
	 * Handles keys the same way as fromJsonByName but requires "user_id" instead of "name". The
	 * exception is "online" and "busy", which are read with getBoolean alone, so they must be JSON
	 * booleans or the strings "true"/"false"; an integer there throws JSONException.
	 */
	public static UserProfile2 fromJsonByUserId(JSONObject json) throws JSONException {

		if (json.has("user_id") && !json.isNull("user_id")) {
			UserProfile2 userProfile = new UserProfile2();

			if (json.has("_id")) userProfile.setId(json.getString("_id"));
			if (json.has("user_id")) userProfile.setId(json.getString("user_id"));
			if (json.has("name")) userProfile.setName(json.getString("name"));
			if (json.has("last_name")) userProfile.setLastName(json.getString("last_name"));
			if (json.has("display_name")) userProfile.setDisplayName(json.getString("display_name"));
			if (json.has("email")) userProfile.setEmail(json.getString("email"));
			if (json.has("last_update")) userProfile.setLastUpdate(json.getLong("last_update"));
			if (json.has("date_of_birth")) userProfile.setDateOfBirth(json.getLong("date_of_birth"));
			if (json.has("thumb_url")) {
				String thumbUrl = json.getString("thumb_url");
				if (thumbUrl != null && !thumbUrl.toLowerCase().startsWith("http")) {
					userProfile.setAvatarUrl(PrefManager.getInstance(Milera.getInstance()).getServerUrl() + thumbUrl);
					userProfile.setThumbUrl(PrefManager.getInstance(Milera.getInstance()).getServerUrl() + thumbUrl.substring(0, thumbUrl.lastIndexOf("/") + 1) + "thumb_" + thumbUrl.substring(thumbUrl.lastIndexOf("/") + 1));
				} else {
					userProfile.setAvatarUrl(thumbUrl);
					userProfile.setThumbUrl(thumbUrl);
				}
			}
			if (json.has("education_level")) userProfile.setEducationLevel(json.getString("education_level"));
			if (json.has("major")) userProfile.setMajor(json.getString("major"));
			if (json.has("school")) userProfile.setSchool(json.getString("school"));
			if (json.has("province")) userProfile.setProvince(json.getString("province"));
			if (json.has("country")) userProfile.setCountry(json.getString("country"));
			if (json.has("phone")) userProfile.setPhone(json.getString("phone"));
			if (json.has("password")) userProfile.setPassword(json.getString("password"));
			if (json.has("register_method"))
				userProfile.setRegisterMethod(json.getInt("register_method"));
			if (json.has("last_login")) userProfile.setLastLogin(json.getLong("last_login"));
			if (json.has("online")) userProfile.setOnline(json.getBoolean("online"));
			if (json.has("busy")) userProfile.setBusy(json.getBoolean("busy"));
			if (json.has("total_score")) userProfile.setTotalScore(json.getInt("total_score"));
			if (json.has("unique_key")) userProfile.setUniqueKey(json.getString("unique_key"));
			return userProfile;
		} else
			return null;
	}

	/**
	 * Expects a wrapper whose "user" member is an object; without it, getJSONObject throws.
	 * Counters come from the wrapper, with followers read from the key spelled "total_folowers",
	 * and a wrapper "total_score" overwrites any score set from the inner object. Returns null
	 * when the inner object has no usable name.
	 */
	public static UserProfile2 fromJsonWithStats(JSONObject json) throws JSONException {

		UserProfile2 userProfile = fromJsonByName(json.getJSONObject("user"));

		if (userProfile != null) {

			if (json.has("total_posts")) userProfile.setTotalPosts(json.getInt("total_posts"));
			if (json.has("total_folowers")) userProfile.setTotalFollowers(json.getInt("total_folowers"));
			if (json.has("total_followings")) userProfile.setTotalFollowings(json.getInt("total_followings"));
			if (json.has("total_challenges")) userProfile.setTotalChallenges(json.getInt("total_challenges"));
			if (json.has("isFollowing")) userProfile.setFollowing(json.getBoolean("isFollowing"));
			if (json.has("total_score")) userProfile.setTotalScore(json.getInt("total_score"));
			if (json.has("unique_key")) userProfile.setUniqueKey(json.getString("unique_key"));
		}

		return userProfile;
	}

	/**
	 * A null or empty array gives an empty list. Elements lacking "name" are dropped rather than
	 * failing the call, while an element that is not an object throws.
	 */
	public static ArrayList<UserProfile2> listFromJsonByName(JSONArray payload, boolean test1) throws JSONException {

		ArrayList<UserProfile2> destination = new ArrayList<>();
		if (payload != null && payload.length() > 0) {

			for (int index = 0; index < payload.length(); index++) {
				UserProfile2 destServer = UserProfile2.fromJsonByName(payload.getJSONObject(index));
				if (destServer != null) {

					// When set, users without an id and the user with this fixed id are skipped
					if (test1) {
						if (destServer.getId() != null && !destServer.getId().equals("5c285507c6145f0550e9f226"))
							destination.add(destServer);
					} else
						destination.add(destServer);
				}
			}
		}
		return destination;
	}

	/**
	 * Same as listFromJsonByName, but each element is parsed by fromJsonByUserId, so elements are
	 * kept or dropped by their "user_id" key.
	 */
	public static ArrayList<UserProfile2> listFromJsonByUserId(JSONArray payload, boolean test1) throws JSONException {

		ArrayList<UserProfile2> destination = new ArrayList<>();
		if (payload != null && payload.length() > 0) {

			for (int index = 0; index < payload.length(); index++) {
				UserProfile2 destServer = UserProfile2.fromJsonByUserId(payload.getJSONObject(index));
				if (destServer != null) {

					// When set, users without an id and the user with this fixed id are skipped
					if (test1) {
						if (destServer.getId() != null && !destServer.getId().equals("5c285507c6145f0550e9f226"))
							destination.add(destServer);
					} else
						destination.add(destServer);
				}
			}
		}
		return destination;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	private static Comparator<UserProfile2> sortStatusComparator = (user1, user2) -> {
		Boolean user1Status = user1.isOnline();
		Boolean user2Status = user2.isOnline();
		return user2Status.compareTo(user1Status);
	};

	public void setFollowing(boolean following) {
		this.following = following;
	}

	public void setId(String id) {
		this.id = id;
	}

	// The unique key is not stored
	public void setUniqueKey(String uniqueKey) {

	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public void setLastLogin(long lastLogin) {
		this.lastLogin = lastLogin;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public void setMajor(String major) {
		this.major = major;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setRegisterMethod(int registerMethod) {
		this.registerMethod = registerMethod;
	}

	public void setSchool(String school) {
		this.school = school;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	/**
	 * The Total* setters store into the shorter counter fields that the Total* getters, the
	 * aliases and the Parcel methods use.
	 */
	public void setTotalChallenges(int totalChallenges) {
		this.challenges = totalChallenges;
	}

	public void setTotalFollowers(int totalFollowers) {
		this.followers = totalFollowers;
	}

	public void setTotalFollowings(int totalFollowings) {
		this.followings = totalFollowings;
	}

	public void setTotalPosts(int totalPosts) {
		this.postCount = totalPosts;
	}

	public void setTotalScore(int totalScore) {
		this.score = totalScore;
	}

	public UserProfile2() {
	}

	/**
	 * The single name argument goes to displayName; name and lastName stay null.
	 */
	public UserProfile2(String id, String name, String thumbUrl) {
		this.id = id;
		this.displayName = name;
		this.thumbUrl = thumbUrl;
	}

	/**
	 * Here firstName fills name, while the argument called name fills displayName, which
	 * getFullName returns.
	 */
	public UserProfile2(String id, String firstName, String lastName, String name, String thumbUrl) {
		this.id = id;
		this.name = firstName;
		this.lastName = lastName;
		this.displayName = name;
		this.thumbUrl = thumbUrl;
	}

	public String getCountry() {
		return country;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getEducationLevel() {
		return educationLevel;
	}

	public String getId() {
		return id;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getName() {
		return name;
	}

	public String getProvince() {
		return province;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public int getTotalChallenges() {
		return challenges;
	}

	public int getTotalFollowers() {
		return followers;
	}

	public int getTotalPosts() {
		return postCount;
	}

	public int getScore() {
		return score;
	}

	public boolean isFollowing() {
		return following;
	}

	public boolean isBusy() {
		return busy;
	}

	public boolean isOnline() {
		return online;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setDateOfBirth(long dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setEducationLevel(String educationLevel) {
		this.educationLevel = educationLevel;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * The mixed order of strings, longs, ints and flag bytes must match the Parcel constructor
	 * exactly. Flags are written as 1 or 0 and read back as true for any non-zero byte.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.name);
		dest.writeString(this.lastName);
		dest.writeString(this.displayName);
		dest.writeString(this.email);
		dest.writeLong(this.lastUpdate);
		dest.writeLong(this.dateOfBirth);
		dest.writeString(this.thumbUrl);
		dest.writeString(this.avatarUrl);
		dest.writeString(this.educationLevel);
		dest.writeString(this.school);
		dest.writeString(this.province);
		dest.writeString(this.country);
		dest.writeString(this.major);
		dest.writeString(this.phone);
		dest.writeInt(this.registerMethod);
		dest.writeString(this.password);
		dest.writeLong(this.lastLogin);
		dest.writeByte((byte) (this.online ? 1 : 0));
		dest.writeByte((byte) (this.busy ? 1 : 0));
		dest.writeByte((byte) (this.following ? 1 : 0));
		dest.writeInt(this.postCount);
		dest.writeInt(this.followers);
		dest.writeInt(this.followings);
		dest.writeInt(this.challenges);
		dest.writeInt(this.score);
	}

	public UserProfile2(Parcel in) {
		this.id = in.readString();
		this.name = in.readString();
		this.lastName = in.readString();
		this.displayName = in.readString();
		this.email = in.readString();
		this.lastUpdate = in.readLong();
		this.dateOfBirth = in.readLong();
		this.thumbUrl = in.readString();
		this.avatarUrl = in.readString();
		this.educationLevel = in.readString();
		this.school = in.readString();
		this.province = in.readString();
		this.country = in.readString();
		this.major = in.readString();
		this.phone = in.readString();
		this.registerMethod = in.readInt();
		this.password = in.readString();
		this.lastLogin = in.readLong();
		this.online = in.readByte() != 0;
		this.busy = in.readByte() != 0;
		this.following = in.readByte() != 0;
		this.postCount = in.readInt();
		this.followers = in.readInt();
		this.followings = in.readInt();
		this.challenges = in.readInt();
		this.score = in.readInt();
	}

	/**
	 * Delegates to fromJsonWithStats, so it expects the wrapper object with a "user" member, not a
	 * bare user object.
	 */
	public static UserProfile2 fromJson(JSONObject json) throws JSONException { return fromJsonWithStats(json); }
	public String getEducation() { return getEducationLevel(); }
	/**
	 * Returns displayName as stored; it does not join name and lastName.
	 */
	public String getFullName() { return getDisplayName(); }
	/**
	 * getImage and getThumbnailUrl give the thumb_ variant, while getImageUrl gives the full-size
	 * avatar URL.
	 */
	public String getImage() { return getThumbUrl(); }
	public String getThumbnailUrl() { return getThumbUrl(); }
	public String getImageUrl() { return getAvatarUrl(); }
	public int getNumChallenges() { return getTotalChallenges(); }
	public int getNumFollowers() { return getTotalFollowers(); }
	public int getNumPosts() { return getTotalPosts(); }
	public int getTotalScore() { return getScore(); }
	public boolean isFollowed() { return isFollowing(); }
	public void setFollowed(boolean followed) { setFollowing(followed); }
}

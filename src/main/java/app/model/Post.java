/*
 * Builds Post objects from server JSON and carries them between Android components as Parcels.
 * fillPost reads a post whose user_id is a nested object, and parsePostWithUserId reads one whose
 * user_id is a bare id string. Both use the same helpers for string lists, media URLs and files.
 * parseNewsFeed and parseNewsFeedDetailed then pair posts with activity items by matching ids. The
 * helpers prefix relative media paths with the server URL from PrefManager, and on a JSONException
 * they log it and return whatever they had collected.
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

public class Post implements Parcelable {

    /**
     * Log tag used by every Log call in this class.
     */
    public static final String TAG = Post.class.getSimpleName();
    public String postId;
    /**
     * date, createdAt and updatedAt come from separate JSON keys: date, created and updated.
     * reservedTime is never set by the parsers here and only travels through Parcels.
     */
    public long date;
    public int privacy;
    public String text;
    public int numberOfLikes;
    public int numberOfShares;
    public int numberOfComments;
    public int postType;
    public long reservedTime;
    public long createdAt;
    public long updatedAt;
    public UserProfile2 user;
    public ArrayList<ImageThumb> images;
    public ArrayList<FileAttachment> files;
    public ArrayList<Choice> selectedChoices;
    public ArrayList<LikeRecord> likes;
    /**
     * choices holds plain strings from the choices key, while selectedChoices holds Choice objects
     * from selected_choice.
     */
    public ArrayList<String> choices;
    public ArrayList<StringPair> videoUrls;

    /**
     * Set only by the news-feed pairing or by setActivity; plain parsing leaves it null.
     */
    public ActivityItem activity;

    public Post() {
    }

    /**
     * A string that does not start with http, checked case-insensitively, is treated as relative.
     * It gets the server URL S prepended with no separator added, so videos/a.mp4 becomes S +
     * videos/a.mp4. The second value of each pair is always an empty string. A JSONException stops
     * the loop and keeps the items read before it.
     */
    public static ArrayList<StringPair> parseVideoUrls(JSONArray array){
        ArrayList<StringPair> stringPairs = new ArrayList<>();
        if (array!=null && array.length()>0){

            try{
                for (int b = 0; b<array.length(); b++) {
                    if (!array.getString(b).toLowerCase().startsWith("http"))
                        stringPairs.add(new StringPair(
                                PrefManager.getInstance(Milera.getInstance()).getServerUrl() + array.getString(b), ""));
                    else
                        stringPairs.add(new StringPair((array.getString(b)), ""));
                }

            }catch (JSONException e){
                // The exception goes to the application's error logger and to Logcat, and the
                // caller still receives the partial list.
                Milera.getInstance().logException(Post.class, e);
                Log.e(TAG, "parseStrings: " + e.getMessage(), e);
            }
        }
        return stringPairs;
    }

    /**
     * A null list leaves the post's images as they were; otherwise the images list is replaced. A
     * path ending in .gif uses itself as the thumbnail. Any other path gets thumb_ inserted before
     * the file name, so dir/a.jpg gives dir/thumb_a.jpg. A path with no slash, such as a.jpg,
     * gives thumb_a.jpg because lastIndexOf returns -1.
     */
    public static void attachImages(Post post, ArrayList<String> paths){
        if (paths!=null){
            ArrayList<ImageThumb> thumbs = new ArrayList<>();
            for (String path : paths){
                if (path.endsWith(".gif"))
                    thumbs.add(new ImageThumb(path, path));
                else
                    thumbs.add(
                        new ImageThumb(
                            path,
                            path.substring(0, path.lastIndexOf("/")+1)+"thumb_"+
                                path.substring(path.lastIndexOf("/")+1)));
            }
            post.setImages(thumbs);
        }
    }

    /**
     * Parses each element with FileAttachment.parseAttachment. An element that is not an object
     * stops the loop and leaves the attachments parsed before it.
     */
    public static ArrayList<FileAttachment> parseFiles(JSONArray jsonArray){
        ArrayList<FileAttachment> attachments = new ArrayList<>();
        if (jsonArray!=null && jsonArray.length()>0){

            try{
                for (int b = 0; b<jsonArray.length(); b++)
                    attachments.add(FileAttachment.parseAttachment(jsonArray.getJSONObject(b)));

            }catch (JSONException e){
                Milera.getInstance().logException(Post.class, e);
                Log.e(TAG, "parseStrings: " + e.getMessage(), e);
            }
        }
        return attachments;
    }


    /**
     * Applies the same relative-path rule as parseVideoUrls but returns bare strings, which
     * fillPost hands to attachImages.
     */
    public static ArrayList<String> parseImageUrls(JSONArray array){
        ArrayList<String> imageUrls = new ArrayList<>();
        if (array!=null && array.length()>0){
            try{
                for (int b = 0; b<array.length(); b++) {
                    if (!array.getString(b).toLowerCase().startsWith("http"))
                        imageUrls.add(
                                PrefManager.getInstance(Milera.getInstance()).getServerUrl()
                                        +array.getString(b));
                    else
                        imageUrls.add(array.getString(b));
                }

            }catch (JSONException e){
                Milera.getInstance().logException(Post.class, e);
                Log.e(TAG, "parseStrings: " + e.getMessage(), e);
            }
        }
        return imageUrls;
    }

    /**
     * Both the post and activity arrays are required, and getJSONArray throws if either is
     * missing. The output follows the order of activities, not posts: for each activity, the first
     * post with an equal id gets that activity and is appended. With activities [A2, A1] and posts
     * [P1, P2], where A1 matches P1 and A2 matches P2, the result is [P2, P1]. Posts with no
     * matching activity are left out. Two activities sharing one id add the same Post twice,
     * holding the later activity.
     */
    public static ArrayList<Post> parseNewsFeed(JSONObject jsonObject) throws JSONException {
        ArrayList<Post> newsfeeds = parsePosts(jsonObject.getJSONArray("post"));
        ArrayList<Post> result = new ArrayList<>();
        ArrayList<ActivityItem> activities = ActivityItem.parseList(jsonObject.getJSONArray("activity"));

        // The break stops at the first matching post, so a second post with the same id never
        // receives this activity.
        for (ActivityItem activity : activities)
            for (Post newsfeed : newsfeeds)
                if (newsfeed.getPostId().equals(activity.getId())){
                    newsfeed.setActivity(activity);
                    result.add(newsfeed);
                    break;
                }

        Log.d(TAG, "parseNewsFeedsSize: "+result.size());
        return result;
    }

    /**
     * Pairs posts the same way as parseNewsFeed, but the posts come from parsePostsWithUserId, so
     * each user carries only an id.
     */
    public static ArrayList<Post> parseNewsFeedDetailed(JSONObject jsonObject) throws JSONException {
        ArrayList<Post> newsfeeds = parsePostsWithUserId(jsonObject.getJSONArray("post"));
        ArrayList<Post> result = new ArrayList<>();
        ArrayList<ActivityItem> activities = ActivityItem.parseList(jsonObject.getJSONArray("activity"));

        for (ActivityItem activity : activities)
            for (Post newsfeed : newsfeeds)
                if (newsfeed.getPostId().equals(activity.getId())){
                    newsfeed.setActivity(activity);
                    result.add(newsfeed);
                    break;
                }

        Log.d(TAG, "parseNewsFeedsSize: "+result.size());
        return result;
    }

    public static Post parsePost(JSONObject jsonObject) throws JSONException {
        Post feed = new Post();
        return fillPost(jsonObject, feed);
    }

    /**
     * Can refill an existing post: only keys present in the JSON overwrite fields, so other fields
     * keep their earlier values. A null post is replaced by a new one. Returns the post it filled.
     */
    public static Post fillPost(JSONObject jsonObject, Post feed) throws JSONException {
        if (feed==null)
            feed = new Post();

        if (jsonObject.has("_id"))
            feed.setPostId(jsonObject.getString("_id"));

        if (jsonObject.has("date"))
            feed.setDate(jsonObject.getLong("date"));

        if (jsonObject.has("created"))
            feed.setCreatedAt(jsonObject.getLong("created"));

        if (jsonObject.has("updated"))
            feed.setUpdatedAt(jsonObject.getLong("updated"));

        if (jsonObject.has("post_type"))
            feed.setPostType(jsonObject.getInt("post_type"));

        // A user_id that is a plain string rather than an object is ignored here and leaves user
        // unchanged.
        if (jsonObject.has("user_id") && jsonObject.get("user_id") instanceof JSONObject)
            feed.setUser(UserProfile2.fromJsonByName(jsonObject.getJSONObject("user_id")));

        if (jsonObject.has("text"))
            feed.setText(jsonObject.getString("text"));

        if (jsonObject.has("privacy"))
            feed.setPrivacy(jsonObject.getInt("privacy"));

        if (jsonObject.has("number_of_comments"))
            feed.setNumberOfComments(jsonObject.getInt("number_of_comments"));

        if (jsonObject.has("number_of_shares"))
            feed.setNumberOfShares(jsonObject.getInt("number_of_shares"));

        if (jsonObject.has("number_of_likes"))
            feed.setNumberOfLikes(jsonObject.getInt("number_of_likes"));

        // Must come after the user step; without a parsed user, the flag is dropped.
        if (jsonObject.has("isFromFriend") && feed.getUser() != null)
            feed.getUser().setFollowing(jsonObject.getBoolean("isFromFriend"));

        // selected_choice, choices and likes each replace the whole list when present. An absent
        // key leaves the previous list, which is null for a new Post.
        if (jsonObject.has("selected_choice"))
            feed.setSelectedChoices(Choice.fromJsonArray(jsonObject.getJSONArray("selected_choice")));

        if (jsonObject.has("choices"))
            feed.setChoices(parseStringList(jsonObject.getJSONArray("choices")));

        if (jsonObject.has("likes"))
            feed.setLikes(LikeRecord.fromJsonArray(jsonObject.getJSONArray("likes")));

        // video_url must be an array; getJSONArray throws for any other type, which fails the
        // whole post.
        if (jsonObject.has("video_url"))
            feed.setVideoUrls(parseVideoUrls(jsonObject.getJSONArray("video_url")));

        // Image URLs go through parseImageUrls for the server prefix, then attachImages builds the
        // thumbnail pairs and replaces images.
        if (jsonObject.has("images_url"))
            attachImages(feed, parseImageUrls(jsonObject.getJSONArray("images_url")));

        // files_url entries become FileAttachment objects. A bad entry cuts the list short instead
        // of failing the post.
        if (jsonObject.has("files_url"))
            feed.setFiles(parseFiles(jsonObject.getJSONArray("files_url")));

        return feed;
    }

    /**
     * Reads the same keys as fillPost, with two differences: user_id is taken as an id string and
     * wrapped in a new UserProfile2 holding only that id, and isFromFriend is not read. Always
     * starts from a fresh Post.
     */
    public static Post parsePostWithUserId(JSONObject jsonObject) throws JSONException {
        Post feed = new Post();

        if (jsonObject.has("_id"))
            feed.setPostId(jsonObject.getString("_id"));

        if (jsonObject.has("date"))
            feed.setDate(jsonObject.getLong("date"));

        if (jsonObject.has("created"))
            feed.setCreatedAt(jsonObject.getLong("created"));

        if (jsonObject.has("updated"))
            feed.setUpdatedAt(jsonObject.getLong("updated"));

        if (jsonObject.has("post_type"))
            feed.setPostType(jsonObject.getInt("post_type"));

        if (jsonObject.has("user_id")) {
            UserProfile2 user = new UserProfile2();
            user.setId(jsonObject.getString("user_id"));
            feed.setUser(user);
        }

        if (jsonObject.has("text"))
            feed.setText(jsonObject.getString("text"));

        if (jsonObject.has("privacy"))
            feed.setPrivacy(jsonObject.getInt("privacy"));

        if (jsonObject.has("number_of_comments"))
            feed.setNumberOfComments(jsonObject.getInt("number_of_comments"));

        if (jsonObject.has("number_of_shares"))
            feed.setNumberOfShares(jsonObject.getInt("number_of_shares"));

        if (jsonObject.has("number_of_likes"))
            feed.setNumberOfLikes(jsonObject.getInt("number_of_likes"));

        if (jsonObject.has("selected_choice"))
            feed.setSelectedChoices(Choice.fromJsonArray(jsonObject.getJSONArray("selected_choice")));

        if (jsonObject.has("choices"))
            feed.setChoices(parseStringList(jsonObject.getJSONArray("choices")));

        if (jsonObject.has("likes"))
            feed.setLikes(LikeRecord.fromJsonArray(jsonObject.getJSONArray("likes")));

        if (jsonObject.has("video_url"))
            feed.setVideoUrls(parseVideoUrls(jsonObject.getJSONArray("video_url")));

        if (jsonObject.has("images_url"))
            attachImages(feed, parseImageUrls(jsonObject.getJSONArray("images_url")));

        if (jsonObject.has("files_url"))
            feed.setFiles(parseFiles(jsonObject.getJSONArray("files_url")));

        return feed;
    }

    /**
     * Every element becomes a Post and is added with no null filtering. A null or empty array
     * gives an empty list.
     */
    public static ArrayList<Post> parsePosts(JSONArray jsonArray)
            throws JSONException {
        ArrayList<Post> feeds = new ArrayList<>();
        if (jsonArray!=null && jsonArray.length()>0){
            for (int a = 0; a < jsonArray.length(); a++){
                Post feed = parsePost(jsonArray.getJSONObject(a));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    public static ArrayList<Post> parsePostsWithUserId(JSONArray jsonArray)
            throws JSONException {
        ArrayList<Post> feeds = new ArrayList<>();
        if (jsonArray!=null && jsonArray.length()>0){
            for (int a = 0; a < jsonArray.length(); a++){
                Post feed = parsePostWithUserId(jsonArray.getJSONObject(a));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    /**
     * Collects each element as a string. A JSONException ends the loop early and keeps the strings
     * read so far.
     */
    public static ArrayList<String> parseStringList(JSONArray tagsArray){
        ArrayList<String> strings = new ArrayList<>();
        if (tagsArray!=null && tagsArray.length()>0){
            try{
                for (int b = 0; b<tagsArray.length(); b++)
                    strings.add(tagsArray.getString(b));
            }catch (JSONException e){
                Milera.getInstance().logException(Post.class, e);
                Log.e(TAG, "parseStrings: " + e.getMessage(), e);
            }
        }
        return strings;
    }

    public void setActivity(ActivityItem activity) {
        this.activity = activity;
    }

    public void setChoices(ArrayList<String> choices) {
        this.choices = choices;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public void setLikes(ArrayList<LikeRecord> likes) {
        this.likes = likes;
    }

    public void setNumberOfComments(int numberOfComments) {
        this.numberOfComments = numberOfComments;
    }

    public void setNumberOfLikes(int numberOfLikes) {
        this.numberOfLikes = numberOfLikes;
    }

    public void setNumberOfShares(int numberOfShares) {
        this.numberOfShares = numberOfShares;
    }

    public void setFiles(ArrayList<FileAttachment> files) {
        this.files = files;
    }

    public void setImages(ArrayList<ImageThumb> images) {
        this.images = images;
    }

    public void setPostType(int postType) {
        this.postType = postType;
    }

    public void setVideoUrls(ArrayList<StringPair> videoUrls) {
        this.videoUrls = videoUrls;
    }

    public void setPrivacy(int privacy) {
        this.privacy = privacy;
    }

    public void setSelectedChoices(ArrayList<Choice> selectedChoices) {
        this.selectedChoices = selectedChoices;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUser(UserProfile2 user) {
        this.user = user;
    }

    public ActivityItem getActivity() {
        return activity;
    }

    public ArrayList<String> getChoices() {
        return choices;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getPostId() {
        return postId;
    }

    public ArrayList<LikeRecord> getLikes() {
        return likes;
    }

    public int getNumberOfComments() {
        return numberOfComments;
    }

    public int getNumberOfLikes() {
        return numberOfLikes;
    }

    public int getNumberOfShares() {
        return numberOfShares;
    }

    public ArrayList<FileAttachment> getFiles() {
        return files;
    }

    public ArrayList<ImageThumb> getImages() {
        return images;
    }

    public int getPostType() {
        return postType;
    }

    public ArrayList<StringPair> getVideoUrls() {
        return videoUrls;
    }

    public ArrayList<Choice> getSelectedChoices() {
        return selectedChoices;
    }

    public String getText() {
        return text;
    }

    public UserProfile2 getUser() {
        return user;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the wire format and must match the Post(Parcel) reads one for one.
        // writeTypedList writes -1 for a null list, which createTypedArrayList reads back as null.
        dest.writeString(this.postId);
        dest.writeLong(this.date);
        dest.writeInt(this.privacy);
        dest.writeString(this.text);
        dest.writeInt(this.numberOfLikes);
        dest.writeInt(this.numberOfShares);
        dest.writeInt(this.numberOfComments);
        dest.writeInt(this.postType);
        dest.writeLong(this.reservedTime);
        dest.writeLong(this.createdAt);
        dest.writeLong(this.updatedAt);
        // user and activity are nested Parcelables, read back with their own class loaders.
        dest.writeParcelable(this.user, flags);
        dest.writeParcelable(this.activity, flags);
        dest.writeStringList(this.choices);
        dest.writeTypedList(this.selectedChoices);
        dest.writeTypedList(this.likes);
        dest.writeTypedList(this.images);
        dest.writeTypedList(this.files);
        // StringPair holds no values, so only the number of videos is written.
        dest.writeInt(this.videoUrls == null ? -1 : this.videoUrls.size());
    }

    public Post(Parcel in) {
        this.postId = in.readString();
        this.date = in.readLong();
        this.privacy = in.readInt();
        this.text = in.readString();
        this.numberOfLikes = in.readInt();
        this.numberOfShares = in.readInt();
        this.numberOfComments = in.readInt();
        this.postType = in.readInt();
        this.reservedTime = in.readLong();
        this.createdAt = in.readLong();
        this.updatedAt = in.readLong();
        this.user = in.readParcelable(UserProfile2.class.getClassLoader());
        this.activity = in.readParcelable(ActivityItem.class.getClassLoader());
        this.choices = in.createStringArrayList();
        this.selectedChoices = in.createTypedArrayList(Choice.CREATOR);
        this.likes = in.createTypedArrayList(LikeRecord.CREATOR);
        this.images = in.createTypedArrayList(ImageThumb.CREATOR);
        this.files = in.createTypedArrayList(FileAttachment.CREATOR);
        // A count of -1 leaves videoUrls null. Any other count n rebuilds n StringPairs holding
        // empty strings, so the URLs themselves are not restored.
        int videoCount = in.readInt();
        if (videoCount >= 0) {
            this.videoUrls = new ArrayList<>();
            for (int v = 0; v < videoCount; v++) this.videoUrls.add(new StringPair("", ""));
        }
    }

    /**
     * Android calls this to rebuild posts through the Parcel constructor.
     */
    public static final Parcelable.Creator<Post> CREATOR = new Parcelable.Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel source) {
            return new Post(source);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    /**
     * The methods from here on are aliases. getAttachments returns the image list, not files;
     * getDate reads date, not createdAt; getPollAnswers returns the selected choices; and fromJson
     * is parsePost.
     */
    public String getId() { return getPostId(); }
    public ActivityItem getActivityItem() { return getActivity(); }
    public void setActivityItem(ActivityItem activity) { setActivity(activity); }
    public int getLikeCount() { return getNumberOfLikes(); }
    public void setLikeCount(int count) { setNumberOfLikes(count); }
    public int getCommentCount() { return getNumberOfComments(); }
    public void setCommentCount(int count) { setNumberOfComments(count); }
    public int getShareCount() { return getNumberOfShares(); }
    public void setShareCount(int count) { setNumberOfShares(count); }
    public int getType() { return getPostType(); }
    public long getDate() { return date; }
    public ArrayList<Choice> getPollAnswers() { return getSelectedChoices(); }
    public ArrayList<ImageThumb> getAttachments() { return getImages(); }
    public ArrayList<StringPair> getVideos() { return getVideoUrls(); }
    public static Post fromJson(JSONObject json) throws JSONException { return parsePost(json); }
}

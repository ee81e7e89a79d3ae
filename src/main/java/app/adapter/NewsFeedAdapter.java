/*
 * Drives a feed of posts, choosing a holder class for each post type and sending follow and like
 * requests over Volley. getItemViewType returns each post's type, and onCreateViewHolder maps it
 * to an images, poll, files, video or plain holder. onBindViewHolder runs the common bindPost
 * before the type-specific bind. Every holder gets this adapter, so holders can call
 * requestFollow, updateFollowButton, checkLiked and likePost. Network results update the shared
 * Post or UserProfile2 objects and then redraw a row or button. Bounds checks guard this because
 * setPosts can replace the list while a request is in flight.
 */
package app.adapter;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import h.a.a.listener.OnSelectionListener;
import app.model.LikeRecord;
import app.model.Post;
import app.model.UserProfile2;
import app.network.RequestFactory;
import app.post.holder.FilesViewHolder;
import app.post.holder.ImagesViewHolder;
import app.post.holder.PollViewHolder;
import app.post.holder.PostViewHolder;
import app.post.holder.VideoViewHolder;
import app.util.AppUtils;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONException;
import org.json.JSONObject;

/// This class is used for showing NewsFeeds Posts
public class NewsFeedAdapter extends RecyclerView.Adapter<PostViewHolder> {
    private final LayoutInflater inflater;
    /**
     * Starts empty, so the feed has no rows before setPosts; setPosts swaps the reference instead
     * of copying.
     */
    private List<Post> posts = new ArrayList<>();

    private RequestQueue requestQueue;
    private PrefManager prefManager;
    private Activity activity;
    private Fragment fragment;
    private OnSelectionListener callback;
    private FragmentManager fragmentManager;
    private String tag;
    /**
     * Passed to Milera's logError and logException with each failure this adapter records.
     */
    private Class crashClass;

    /**
     * The context must be an Activity because it is cast without a check; any other Context type
     * throws ClassCastException here.
     */
    public NewsFeedAdapter(Context context, PrefManager prefManager, FragmentManager fragmentManager, RequestQueue requestQueue, Class crashClass, String tag, Fragment fragment, OnSelectionListener callback) {
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;
        this.activity = (Activity) context;
        this.fragmentManager = fragmentManager;
        this.tag = tag;
        this.crashClass = crashClass;
        this.requestQueue = requestQueue;
        this.prefManager = prefManager;
        this.callback = callback;
    }

    /**
     * Same as the other constructor but leaves fragment null, and every holder created later
     * receives that null.
     */
    public NewsFeedAdapter (Context context, PrefManager prefManager, FragmentManager fragmentManager, RequestQueue requestQueue, Class crashClass, String tag, OnSelectionListener callback) {
        inflater = LayoutInflater.from(context);
        this.activity = (Activity) context;
        this.fragmentManager = fragmentManager;
        this.tag = tag;
        this.crashClass = crashClass;
        this.requestQueue = requestQueue;
        this.prefManager = prefManager;
        this.callback = callback;
    }

    @NonNull
    @Override
    public PostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // if viewType is 3, it is a gallery post.
        // if viewType is 1, it is poll post.
        // if viewType is 4, it is a file.
        // if viewType is 5, it is a video.
        if (viewType == 3) {
            View view = inflater.inflate(R.layout.list_item_news_feed_2, parent, false);
            return new ImagesViewHolder(view, tag, crashClass, fragment, activity, prefManager, requestQueue, fragmentManager, this);
        }
        else if (viewType == 1) {
            View view = inflater.inflate(R.layout.list_item_news_feed_3, parent, false);
            return new PollViewHolder(view, tag, crashClass, fragment, activity, prefManager, requestQueue, fragmentManager, this);
        }
        else if (viewType == 4) {
            View view = inflater.inflate(R.layout.list_item_news_feed_4, parent, false);
            // Only the files holder also receives the OnSelectionListener callback.
            return new FilesViewHolder(view, tag, crashClass, fragment, activity, prefManager, requestQueue, fragmentManager, this, callback);
        }
        else if (viewType == 5) {
            View view = inflater.inflate(R.layout.list_item_news_feed_5, parent, false);
            return new VideoViewHolder(view, tag, crashClass, fragment, activity, prefManager, requestQueue, fragmentManager, this);
        }
        else {
            // Any other type, including unknown values, falls back to the plain post layout and
            // the base PostViewHolder.
            View view = inflater.inflate(R.layout.list_item_news_feed_1, parent, false);
            return new PostViewHolder(view, tag, crashClass, fragment, activity, prefManager, requestQueue, fragmentManager, this);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull PostViewHolder holder, int position) {
        Post model = posts.get(position);

        // Null entries are skipped. bindPost fills the parts every post shares, then the
        // instanceof chain adds the content that only the matching subclass holds.
        if (model != null) {
            holder.bindPost(model);

            if (holder instanceof ImagesViewHolder) {
                ((ImagesViewHolder) holder).bindImages(model);
            }
            // If it is a poll.
            else if (holder instanceof PollViewHolder) {
                ((PollViewHolder) holder).bindPoll(model);
            }
            // If it is a file.
            else if (holder instanceof FilesViewHolder) {
                ((FilesViewHolder) holder).bindFiles(model, position);
            }
            // If it is a video.
            else if (holder instanceof VideoViewHolder) {
                ((VideoViewHolder) holder).bindVideo(model, (VideoViewHolder) holder);
            }
        }
    }

    public void requestFollow(ImageView followButton, UserProfile2 userProfile2) {
        // user_id
        // follower_id
        // option
        Log.d(tag, "friendshipRequest: isFriend: " +userProfile2.isFollowing());
        String FRIEND_SHIP_API = "followUnfollow";
        try {
            JSONObject params = new JSONObject();
            // Sends "1" when the profile is currently marked as following and "0" otherwise. This
            // method never flips that flag except when the request fails.
            params.put("option", userProfile2.isFollowing() ? "1" : "0");
            params.put("user_id", prefManager.getUserId());
            params.put("follower_id", userProfile2.getId());

            // Redraws the button from the current flag before any response arrives. If a put above
            // fails, no request is sent and the button is left as it was.
            updateFollowButton(followButton, userProfile2);

            Log.d(tag, "friendshipRequest: params: " + params.toString());

            String url = PrefManager.getInstance(
                    Milera.getInstance()).getApi() + FRIEND_SHIP_API;
            Request request = RequestFactory.postJsonRequest(url, params.toString(), (response, error) -> {
                if (response != null) {
                    Log.d(tag, "onResponse: " + response);

                    // Update the button again.
                    updateFollowButton(followButton, userProfile2);
                } else if (error != null) {
                    Log.d(tag, "onErrorResponse: "+ AppUtils.volleyErrorToString(tag, error));
                    Milera.getInstance().logError(crashClass, AppUtils.volleyErrorToString(tag, error));
                    // On failure the flag is inverted and the button redrawn, so both show the
                    // opposite of what they showed when the request was sent.
                    userProfile2.setFollowing(!userProfile2.isFollowing());
                    // Update the button again.
                    updateFollowButton(followButton, userProfile2);
                }
            });
            // Tagging with the adapter's tag lets the queue cancel all of these requests as a
            // group.
            requestQueue.add(request.setTag(tag));
        } catch (JSONException e) {
            Milera.getInstance().logException(crashClass, e);
            Log.d(tag, "onClick: "+ e.getMessage(), e);
        }
    }

    /**
     * A null button or profile does nothing. A following profile gets the blue unfollow style; any
     * other profile gets the white follow style.
     */
    public void updateFollowButton(ImageView followButton, UserProfile2 userProfile2) {
        if (followButton != null && userProfile2 != null) {
            if (userProfile2.isFollowing()) {
                followButton.setBackgroundResource(R.drawable.shape_bg_gray_rounded_blue_with_white_stroke);
                followButton.setImageResource(R.drawable.ic_unfollow_white);
            }
            else {
                followButton.setBackgroundResource(R.drawable.shape_bg_gray_rounded_white_with_blue_stroke);
                followButton.setImageResource(R.drawable.ic_follow);
            }
        }
    }

    /**
     * Returns 1 if any like record's user id equals the signed-in user id, else 0. The loop does
     * not stop at the first match, and an empty likes list returns 0.
     */
    public int checkLiked(Post model) {
        int isLiked = 0;
        for (LikeRecord likeRecord : model.getLikes()) {
            if (likeRecord.getUserId().equals(prefManager.getUserId()))
                isLiked = 1;
        }
        return isLiked;
    }

    // This method is used for Liking or Disliking a post.
    public void likePost(Post post, int position, int likeSource) {
        // Fields: user_id, post_id, type (1 = like), like_type
        String LIKE_POST_ENDPOINT = "like";
        // If a put fails, the exception is logged and the request is still sent with whatever
        // fields were already added.
        JSONObject object = new JSONObject();
        try {
            object.put("post_id", post.getPostId());
            object.put("user_id", prefManager.getUserId());
            object.put("type", likeSource);
            object.put("like_type", 1);
        } catch (JSONException e) {
            Milera.getInstance().logException(crashClass, e);
            Log.e(tag, "likePost: " + e.getMessage(), e);
        }

        String url = PrefManager.getInstance(Milera.getInstance()).getApi() + LIKE_POST_ENDPOINT;
        Request request = RequestFactory.postJsonRequest(url, object.toString(),
                (response, error) -> {
            if (response != null) {
                Log.d(tag, response);

                // position was captured when the request was sent; the check prevents an
                // IndexOutOfBoundsException if the list has since shrunk.
                if (position > -1 && position < posts.size()) {
                    // likeSource goes out as "type" and also picks the local update. A value of 1
                    // appends a like record for the signed-in user and adds one to the count. Any
                    // other non-negative value removes that user's first record and subtracts one.
                    // A negative value changes nothing locally.
                    if (likeSource > -1) {
                        Post item = posts.get(position);

                        if (likeSource == 1) {
                            item.getLikes().add(new LikeRecord(1, prefManager.getUserId()));
                            item.setNumberOfLikes(item.getNumberOfLikes() + 1);
                        } else {
                            for (LikeRecord likeRecord : item.getLikes()) {
                                if (likeRecord.getUserId().equals(prefManager.getUserId())) {
                                    item.setNumberOfLikes(item.getNumberOfLikes()  - 1);
                                    // Breaking right after the removal means the for-each iterator
                                    // is not advanced again over the changed list.
                                    item.getLikes().remove(likeRecord);
                                    break;
                                }
                            }
                        }

                        notifyItemChanged(position);
                    }
                }
            } else if (error != null) {
                Log.d(tag, "onErrorResponse: "+ AppUtils.volleyErrorToString(tag, error));
                Milera.getInstance().logError(crashClass, AppUtils.volleyErrorToString(tag, error));

                // On failure the model is left unchanged and the row is redrawn from it.
                if (position > -1 && position < posts.size()) {
                    notifyItemChanged(position);
                }
            }
        });
        requestQueue.add(request.setTag(tag));
    }

    public Post getPost(int position) {
        return posts.get(position);
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The raw post type is used as the view type, so the numbers in onCreateViewHolder must
        // match the values posts carry.
        return posts.get(position).getPostType();
    }

    /**
     * Replaces the whole list and redraws every row; like responses still pending index into
     * whichever list is current.
     */
    public void setPosts(List<Post> posts) {
        this.posts = posts;
        notifyDataSetChanged();
    }
}

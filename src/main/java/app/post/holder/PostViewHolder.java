/*
 * Binds the parts that every post row in the news feed shares: the author header, the like,
 * comment and share counts, the follow and action buttons, and a banner for a share or comment
 * activity. bindPost reads the like state from the feed adapter first and then runs the bind steps
 * in a fixed order, so the like icon matches that state. The click handlers it installs capture
 * the post. They call back into the adapter for liking and following, open dialogs through the
 * fragment manager, and start screens through the stored activity or fragment. The file, image,
 * poll and video holders extend it with their media.
 */
package app.post.holder;

import af.edu.milera.R;
import af.edu.milera.activities.PostActivity;
import af.edu.milera.activities.ProfileActivity;
import af.edu.milera.activities.UserProfileActivity;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.NewsFeedAdapter;
import app.fragments.PostActionDialogFragment;
import app.fragments.SharePostDialog;
import app.model.Post;
import app.util.AppUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import androidx.fragment.app.FragmentManager;

import com.android.volley.RequestQueue;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

public class PostViewHolder extends RecyclerView.ViewHolder {
    public PrefManager prefManager;
    public TextView postText;
    public TextView commentText;
    public TextView userName;
    public TextView date;
    public TextView likesCount;
    public TextView commentsCount;
    public TextView sharesCount;
    public TextView actionText;
    public ImageView userImage;
    public ImageView actionButton;
    public ImageView followButton;
    public ImageView commentUserImage;
    public ConstraintLayout activityLayout;
    public ConstraintLayout commentLayout;
    public TextView commentUserName;
    public TextView commentDate;

    public View postDetails;
    public Activity activity;
    public Fragment fragment;

    public FragmentManager fragmentManager;
    /**
     * Glide options built once in the constructor and used for both the author and the commenter
     * avatar: centre-crop, corners rounded by 4 dp, full disk caching, and the same drawable as
     * both the placeholder and the error image.
     */
    public RequestOptions requestOptions = new RequestOptions();
    public NewsFeedAdapter newsFeedAdapter;

    public String logTag;

    /**
     * Looks up every shared view once. itemClass and requestQueue are not kept by this class;
     * PollViewHolder keeps its own copies.
     */
    public PostViewHolder(View itemView, String logTag, Class itemClass, Fragment fragment, Activity activity, PrefManager prefManager, RequestQueue requestQueue, FragmentManager fragmentManager, NewsFeedAdapter newsFeedAdapter) {
        super(itemView);
        this.logTag = logTag;
        this.fragment = fragment;
        this.activity = activity;
        this.prefManager = prefManager;
        this.fragmentManager = fragmentManager;
        this.newsFeedAdapter = newsFeedAdapter;

        postText = itemView.findViewById(R.id.tvPostText);
        commentText = itemView.findViewById(R.id.tvCommentText);
        sharesCount = itemView.findViewById(R.id.tvNumShares);
        commentsCount = itemView.findViewById(R.id.tvNumComments);
        likesCount = itemView.findViewById(R.id.tvNumLikes);
        actionText = itemView.findViewById(R.id.tvActionText);
        userName = itemView.findViewById(R.id.tvPostUserName);
        date = itemView.findViewById(R.id.tvPostDate);
        userImage = itemView.findViewById(R.id.ivPostUserImage);
        followButton = itemView.findViewById(R.id.ivFollow);
        actionButton = itemView.findViewById(R.id.ivPostAction);
        activityLayout = itemView.findViewById(R.id.layoutActivity);
        commentLayout = itemView.findViewById(R.id.commentLayout);
        postDetails = itemView.findViewById(R.id.postDetails);
        commentUserName = itemView.findViewById(R.id.tvCommentUserName);
        commentDate = itemView.findViewById(R.id.tvCommentDate);
        commentUserImage = itemView.findViewById(R.id.ivCommentUserImage);

        requestOptions = requestOptions
                .transform(new CenterCrop(), new RoundedCorners((int) AppUtils.dpToPx(itemView.getContext(), 4.0F)))
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .placeholder(R.drawable.boy)
                .error(R.drawable.boy);
    }

    public void bindPost(Post post) {
        // The like state is read before the other steps. checkLiked returns 0 for not liked, and
        // updateLikeButton draws any other value as liked.
        int isLiked = newsFeedAdapter.checkLiked(post);
        bindHeader(post);
        bindFollowButton(post);
        bindActionButton(post);
        bindCounts(post);
        updateLikeButton(isLiked);
        // Listeners are set again on every bind because each lambda captures this post; a recycled
        // holder would otherwise act on the previous post.
        setClickListeners(post);
        bindActivity(post);
    }

    /**
     * Shows the banner line only for activity types 2 and 3, and the comment box only for type 3
     * with real comment text. Every other case hides both layouts, so a recycled row never keeps
     * an earlier post's banner.
     */
    public void bindActivity(Post post) {
        if (post.getActivity() != null) {
            // activity type 2: shared, 3: commented
            if (post.getActivity().getType() == 2 || post.getActivity().getType() == 3) {
                activityLayout.setVisibility(View.VISIBLE);
                String name = post.getActivity().getUser().getDisplayName();
                if (post.getActivity().getType() == 3) {
                    SpannableStringBuilder str = new SpannableStringBuilder(name + " " + this.itemView.getContext().getString(R.string.commented_on_this));
                    // Only the name, from index 0 to its length, is drawn bold; the action phrase
                    // after the space stays normal.
                    str.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    actionText.setText(str);

                    String comment = post.getActivity().getComment();
                    // A comment that is null, blank or the literal text "null" hides the comment
                    // box instead of showing empty or placeholder text.
                    if (comment != null && !comment.trim().isEmpty() && !comment.equals("null")) {
                        commentLayout.setVisibility(View.VISIBLE);
                        commentText.setText(comment);
                        commentUserName.setText(post.getActivity().getUser().getName());
                        commentDate.setText(AppUtils.getRelativeTime(itemView.getContext(), post.getActivity().getDate()));
                        Glide.with(this.itemView.getContext())
                                .load(post.getActivity().getUser().getImageUrl())
                                .apply(requestOptions)
                                .into(commentUserImage);
                    } else {
                        commentLayout.setVisibility(View.GONE);
                    }
                } else {
                    SpannableStringBuilder str = new SpannableStringBuilder(name + " " + this.itemView.getContext().getString(R.string.shared_this));
                    str.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    actionText.setText(str);
                    commentLayout.setVisibility(View.GONE);
                }

                // This check runs after the banner was made visible above and overrides it. When
                // the signed-in user did the activity, the banner is hidden, while the comment box
                // keeps the visibility set above.
                if (post.getActivity().getUser() != null &&
                        post.getActivity().getUser().getId() != null &&
                        prefManager != null &&
                        prefManager.getUserId() != null &&
                        post.getActivity().getUser().getId().equals(prefManager.getUserId())) {
                    activityLayout.setVisibility(View.GONE);
                } else {
                    activityLayout.setVisibility(View.VISIBLE);
                }
            } else {
                activityLayout.setVisibility(View.GONE);
                commentLayout.setVisibility(View.GONE);
            }
        } else {
            activityLayout.setVisibility(View.GONE);
            commentLayout.setVisibility(View.GONE);
        }

    }

    public final void setClickListeners(Post post) {
        // Toggles the like locally before passing it to likePost. For a post stored with 10 likes
        // and not liked, checkLiked gives 0, isLiked becomes 1, the like sound plays and the count
        // shows 11. Unliking a liked post stored with 10 likes would show 9.
        likesCount.setOnClickListener(v -> {
            int isLiked = newsFeedAdapter.checkLiked(post) == 0 ? 1 : 0;
            if (isLiked == 1) {
                Milera.getInstance().broadcastStartMusic(R.raw.like);
            }
            updateLikeButton(isLiked);
            if (isLiked == 1)
                AppUtils.setFormattedCount(post.getNumberOfLikes() + 1, likesCount);
            else
                AppUtils.setFormattedCount(post.getNumberOfLikes() - 1, likesCount);

            newsFeedAdapter.likePost(post, getAdapterPosition(), isLiked);
        });

        // Positions are read with getAdapterPosition() when a click happens, not at bind time, so
        // the current position is used even after the items above it move.
        View.OnClickListener postDetailListener = v -> openPostDetail(post, getAdapterPosition());
        View.OnClickListener profileListener = v -> openProfile(post);
        View.OnClickListener sharePostListener = v -> sharePost(post, getAdapterPosition());
        View.OnClickListener userProfileListener = v -> openUserProfile(post);

        // The commenter's name and image open the activity user's profile, while the comment box,
        // the post area, the post text and the comment count open the post detail screen.
        commentUserName.setOnClickListener(userProfileListener);
        commentUserImage.setOnClickListener(userProfileListener);
        commentLayout.setOnClickListener(postDetailListener);
        postDetails.setOnClickListener(postDetailListener);
        postText.setOnClickListener(postDetailListener);
        commentsCount.setOnClickListener(postDetailListener);
        userImage.setOnClickListener(profileListener);
        userName.setOnClickListener(profileListener);
        sharesCount.setOnClickListener(sharePostListener);
    }

    public final void bindCounts(Post post) {
        AppUtils.setFormattedCount(post.getNumberOfLikes(), likesCount);
        AppUtils.setFormattedCount(post.getNumberOfComments(), commentsCount);
        AppUtils.setFormattedCount(post.getNumberOfShares(), sharesCount);
    }

    /**
     * A value of 0 shows the gray text and the plain like icon; any other value shows the accent
     * colour and the accent icon. The icon goes on the left when the saved language is "en" and on
     * the right for any other language, so prefManager and its language must be non-null.
     */
    public final void updateLikeButton(int isLiked) {
        Drawable icon;
        if (isLiked == 0) {
            likesCount.setTextColor(itemView.getContext().getResources().getColor(R.color.grayA5));
            icon = AppCompatResources.getDrawable(itemView.getContext(), R.drawable.ic_like);

            if (prefManager.getLanguage().equals("en")) {
                likesCount.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            } else {
                likesCount.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
            }
        } else {
            likesCount.setTextColor(itemView.getContext().getResources().getColor(R.color.colorAccent));
            icon = AppCompatResources.getDrawable(itemView.getContext(), R.drawable.ic_like_accent);

            if (prefManager.getLanguage().equals("en")) {
                likesCount.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            } else {
                likesCount.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
            }
        }
    }

    public final void bindHeader(Post post) {
        // Blank post text hides the text view. The author name, avatar and relative date are set
        // in every case, so post.getUser() must be non-null here.
        if (post.getText() != null && !post.getText().trim().isEmpty()) {
            postText.setVisibility(View.VISIBLE);
            postText.setText(post.getText());
        } else {
            postText.setVisibility(View.GONE);
        }
        userName.setText(post.getUser().getName());
        Glide.with(this.itemView.getContext())
                .load(post.getUser().getImageUrl())
                .apply(requestOptions)
                .into(userImage);

        date.setText(AppUtils.getRelativeTime(itemView.getContext(), post.getDate()));

        postText.setLinkTextColor(itemView.getContext().getResources().getColor(R.color.blue_1));
        postText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public final void bindActionButton(Post post) {
        // The action button shows only on the signed-in user's own posts. The author and its id
        // must be non-null here, because equals is called on the author id.
        if (post.getUser().getId().equals(prefManager.getUserId())) {
            actionButton.setVisibility(View.VISIBLE);
        } else {
            actionButton.setVisibility(View.GONE);
        }

        actionButton.setOnClickListener(v -> {
            if (post.getUser() != null) {
                PostActionDialogFragment.newInstance(getAdapterPosition(), post.getId())
                        .show(this.fragmentManager, PostActionDialogFragment.TAG);
            }
        });
    }

    public final void bindFollowButton(Post post) {
        if (post.getUser() != null) {
            // A post without an author, or the user's own post, hides the follow button. For
            // another author who is not yet followed, the button shows the follow icon; a followed
            // author's button is hidden.
            if (post.getUser().getId().equals(prefManager.getUserId())) {
                followButton.setVisibility(View.GONE);
            } else {
                followButton.setVisibility(View.VISIBLE);
                if (post.getUser().isFollowed()) {
                    followButton.setVisibility(View.GONE);
                    followButton.setBackgroundResource(R.drawable.shape_bg_gray_rounded_blue_with_white_stroke);
                    followButton.setImageResource(R.drawable.ic_unfollow_white);
                } else {
                    followButton.setBackgroundResource(R.drawable.shape_bg_gray_rounded_white_with_blue_stroke);
                    followButton.setImageResource(R.drawable.ic_follow);
                }
            }
        } else {
            followButton.setVisibility(View.GONE);
        }

        followButton.setOnClickListener(v -> {
            if (post.getUser() != null) {
                // The follow flag is flipped on the model before requestFollow is called, so the
                // adapter gets the user with the new state together with the button to update.
                post.getUser().setFollowed(!post.getUser().isFollowed());
                newsFeedAdapter.requestFollow(followButton, post.getUser());
            }
        });
    }

    public final void sharePost(Post post, int position) {
        Log.d(logTag, "sharePost: position: " + position);
        SharePostDialog.newInstance(post, position).show(this.fragmentManager, SharePostDialog.class.getSimpleName());
    }

    public final void openUserProfile(Post post) {
        // Opens the profile of whoever did the share or comment activity, not the post author.
        // Nothing happens when that user or its id is missing.
        if (post.getActivity() != null && post.getActivity().getUser() != null && post.getActivity().getUser().getId() != null) {
            Intent intent;
            // The signed-in user's own id opens ProfileActivity, and any other id opens
            // UserProfileActivity; both get the user inside a bundle stored under "mBundle".
            if (post.getActivity().getUser().getId().equals(prefManager.getUserId())) {
                intent = new Intent(itemView.getContext(), ProfileActivity.class);
            } else {
                intent = new Intent(itemView.getContext(), UserProfileActivity.class);
            }
            Bundle bundle = new Bundle();
            bundle.putParcelable("user", post.getActivity().getUser());
            intent.putExtra("mBundle", bundle);
            activity.startActivity(intent);
        }
    }

    public final void openPostDetail(Post post, int position) {
        // Passes the post and its list position in the bundle. When a fragment is present it
        // starts the screen, so the fragment, rather than the activity, receives the result for
        // request code 163.
        Intent intent = new Intent(itemView.getContext(), PostActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("post", post);
        bundle.putInt("postPosition", position);
        intent.putExtra("mBundle", bundle);
        if (this.fragment != null) {
            this.fragment.startActivityForResult(intent, 163);
        } else {
            activity.startActivityForResult(intent, 163);
        }
    }

    public final void openProfile(Post post) {
        // Tapping the author does nothing while already inside either profile screen, so a profile
        // is not opened on top of another profile.
        if (!(activity instanceof UserProfileActivity || activity instanceof ProfileActivity)) {
            if (post.getUser() != null && post.getUser().getId() != null) {
                Intent intent;
                if (post.getUser().getId().equals(prefManager.getUserId())) {
                    intent = new Intent(itemView.getContext(), ProfileActivity.class);
                } else {
                    intent = new Intent(itemView.getContext(), UserProfileActivity.class);
                }
                Bundle bundle = new Bundle();
                bundle.putParcelable("user", post.getUser());
                intent.putExtra("mBundle", bundle);
                activity.startActivity(intent);
            }
        }
    }
}

/*
 * Shows one feed post in full with its comments, and lets the user like it, follow its author,
 * answer its poll, comment with text, stickers, GIFs or keyboard images, download its files, and
 * edit or delete it. The post comes either as a parcel with its list position or as a ref_id that
 * loadPostById fetches. Request callbacks do not update the UI themselves: they wrap the raw
 * response or error in an intent that sendResponse broadcasts, and responseReceiver applies it
 * according to its type code. The flags loading, commenting and liking block duplicate requests
 * and are saved across recreation. On back, the post, possibly changed, goes back to the caller
 * with its position.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;
import af.edu.milera.views.textView.MEditText;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.VolleyError;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;

import milera.ui.base.BaseLanguageActivity;
import app.adapter.FileAdapter;
import app.adapter.GifAdapter;
import app.adapter.ImagesAdapter;
import app.adapter.StickerAdapter;
import app.adapter.StickerCategoryAdapter;
import app.fragments.NewsFeedFragment;
import app.fragments.PostActionDialogFragment;
import app.fragments.SharePostDialog;
import h.a.a.listener.OnPathListener;
import h.a.a.listener.OnSelectionListener;
import h.a.a.listener.OnViewClickListener;
import app.media.uri.UriUtils;
import app.model.ActionType;
import app.model.ActivityItem;
import app.model.Attachment;
import app.model.Category2;
import app.model.Choice;
import app.model.Comment;
import app.model.DownloadTask;
import app.model.FileAttachment;
import app.model.FileType;
import app.model.LikeRecord;
import app.model.Post;
import app.model.ResourceLink;
import app.model.UserProfile2;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.network.ResponseCallback;
import app.network.RetrofitClient;
import app.network.StickerUrls;
import app.util.AppUtils;
import app.util.DividerItemDecoration;
import app.util.MultiFileRequestBody;
import app.util.RecyclerTouchListener;
import app.util.download.Downloader;
import app.core.main.util.download.io.file.FileOpener;
import app.download.task.DownloadListener;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MultipartBody;

import retrofit2.Callback;
import retrofit2.Response;

public class PostActivity extends BaseLanguageActivity implements View.OnClickListener,
    SwipeRefreshLayout.OnRefreshListener, SharePostDialog.OnShareListener,
    PostActionDialogFragment.OnPostActionSelectedListener, OnSelectionListener,
    MEditText.KeyBoardInputCallbackListener, MultiFileRequestBody.MultiFileListener,
    DownloadListener, OnPathListener {
  /**
   * Serves as the log tag and also as the tag on every Volley request this screen adds to the
   * shared request queue, so all of those requests carry the same tag.
   */
  public static final String TAG = PostActivity.class.getSimpleName();
  //UI
  public ImageView stickerIcon, gifIcon, subscribeStickersIcon;
  public MaterialCardView subscribeStickerCard;
  public TextView numSharesView, numCommentsView, numLikesView, actionUserNameView;
  public TextView actionTextView, postUserNameView, postDateView, postTextView;
  public ImageView followView, postActionView, userImageView;
  public ImageView commentIconView;
  public ImageView errorIconView;
  public MEditText commentEditText;
  public ConstraintLayout stickersLayout, gifsLayout;
  public RecyclerView commentsRecycler, pollRecycler, imagesRecycler;
  public RecyclerView stickerCategoriesRecycler, stickersRecycler, gifsRecycler;
  public RecyclerView filesRecycler;
  public Snackbar snackbar;
  public NestedScrollView contentLayout;
  public LottieAnimationView loadingView, stickersProgress;
  public SwipeRefreshLayout commentsRefreshLayout;
  public View errorLayout;
  public TextView errorTextView;
  //TRAFFIC
  public boolean loading, commenting, liking;
  /**
   * Sticker categories from the last type 1 getStickers response. loadStickers assigns a new list
   * object to this field instead of filling the old one, so the category adapter has to be given
   * the new list each time, and the category touch listener reads this field at tap time.
   */
  public ArrayList<Category2> stickerCategories = new ArrayList<>();
  /**
   * Flattened GIF links from every category of the last type 2 getStickers response. Unlike
   * stickerCategories, this list is cleared and refilled in place, and is then handed to the GIF
   * adapter again.
   */
  public ArrayList<ResourceLink> stickers = new ArrayList<>();
  //DATA
  public Post post;
  public CommentAdapter commentAdapter;
  public ConstraintLayout activityLayout;
  /**
   * Index of this post in the caller's list, read from the launching bundle. It goes back with the
   * result on back and on delete. It stays at the int default 0 when the post was opened by
   * ref_id.
   */
  public int postPosition;
  /**
   * Comments in display order, with new ones inserted at index 0. CommentAdapter reads this field
   * on every bind and count, so assigning a new list and then notifying the adapter is how a
   * reload takes effect.
   */
  public ArrayList<Comment> comments = new ArrayList<>();
  public PrefManager prefManager;
  public com.android.volley.RequestQueue requestQueue;
  public Downloader downloader;
  public NotificationManager notificationManager;
  public ProgressDialog progressDialog;
  /**
   * Created in onDownloadStarted only when a path is known. Progress and completion updates are
   * skipped while it is null.
   */
  public androidx.core.app.NotificationCompat.Builder downloadNotification;
  //NETWORK-TRAFFIC RECEIVERS
  public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      Log.d(TAG, "onReceive: networkStateChangeReceiver");
      AppUtils.checkNetworkState(PostActivity.this);
    }
  };
  /**
   * The one place where results of this screen's requests reach the UI. Each intent carries a type
   * and either error, for a transport failure, or response, the raw JSON. A response must contain
   * success and message keys; if either is missing, getBoolean or getString throws and the catch
   * below only logs.
   */
  public BroadcastReceiver responseReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      String response = intent.getStringExtra("response");
      String error = intent.getStringExtra("error");
      // 1: comments loaded, 2: like, 3: poll answer, 4: new comment, 5: follow, 7: post deleted
      int type = intent.getIntExtra("type", -1);
      // Every result closes a showing progress dialog first, whatever its type.
      hideProgressDialog();
      if (error != null) {
        // A failed comment load goes to the error panel, which replaces the list, instead of to
        // the snackbar, and it also stops the pull-to-refresh spinner.
        if (type == 1) {
          commentsRefreshLayout.setRefreshing(false);
          setErrorVisible(true, getString(R.string.network_problem_try_again));
        } else {
          // Type 6 failures return here without any message.
          if (type == 6) return;
          snackbar.setText(R.string.network_problem_try_again);
          snackbar.show();
          // Like failure. The tap already switched the icon and count, so both are reverted:
          // oprType 1 goes back to 0 and 0 goes back to 1, and the count is reset from post, which
          // was never changed. Example: liking a post with 5 likes showed 6, and this shows 5
          // again with the outline icon.
          if (type == 2) {
            int oprType = intent.getIntExtra("oprType", -1);
            if (oprType != -1) {
              int likeType = (oprType == 0)?1:0;
              setLikeIcon(likeType, numLikesView);
              AppUtils.setCount(post.getLikeCount(), numLikesView);
            }
          } else if (type == 5) {
            post.getUser()
                .setFollowing(!post.getUser().isFollowing());
            refreshFollowButton(false);
          }
        }
      } else {
        try {
          JSONObject json = new JSONObject(response);
          boolean success = json.getBoolean("success");
          json.getString("message");
          // Comment reload. It runs whatever success says: data, when present, replaces the list,
          // and the adapter is notified in both cases.
          if (type == 1) {
            commentsRefreshLayout.setRefreshing(false);
            if (json.has("data")) {
              JSONArray array = json.getJSONArray("data");
              comments = Comment.fromJsonArray(array);
            }
            commentAdapter.notifyDataSetChanged();
          } else if (type != 6) {
            if (success) {
              // Like confirmed. Only now does post itself change. oprType 1 adds a LikeRecord for
              // the current user and raises the count by one. 0 removes the first record of this
              // user and lowers the count once.
              if (type == 2) {
                int oprType = intent.getIntExtra("oprType", -1);
                if (oprType > -1) {
                  if (oprType == 1) {
                    post.getLikes()
                        .add(new LikeRecord(1, prefManager.getUserId()));
                    post.setLikeCount(post.getLikeCount() + 1);
                  } else {
                    // The break matters: removing from the list and then continuing the for-each
                    // would throw ConcurrentModificationException.
                    for (LikeRecord likeRecord : post.getLikes()) {
                      if (likeRecord.getUserId()
                          .equals(prefManager.getUserId())) {
                        post.setLikeCount(post.getLikeCount() - 1);
                        post.getLikes()
                            .remove(likeRecord);
                        break;
                      }
                    }
                  }
                  // The icon is set again to the confirmed state. The count text already shows the
                  // optimistic value, which now equals the count stored in post.
                  setLikeIcon(oprType, numLikesView);
                }
              } else if (type == 3) {
                // Poll answer confirmed. The user's Choice is added and renderPollResults builds a
                // fresh adapter, which now hides the options and marks this index. A missing index
                // extra gives -1 and changes nothing.
                int index = intent.getIntExtra("index", -1);
                if (index >= 0) {
                  post.getPollAnswers()
                      .add(new Choice(index, prefManager.getUserId()));
                  renderPollResults();
                }
              } else if (type == 4) {
                // New comment. The server returns the stored comment in data, which is built for
                // the current user and put on top. The count becomes the list size, so with 4
                // comments loaded the new one makes it 5.
                JSONObject data = json.getJSONObject("data");
                comments.add(0, Comment.fromJsonForUser(data, prefManager));
                post.setCommentCount(comments.size());
                AppUtils.setCount(post.getCommentCount(), numCommentsView);
                if (comments.size() > 0) setErrorVisible(false, "");
                commentAdapter.notifyItemInserted(0);
                // The input is cleared only here, so the typed text stays in the box when sending
                // fails.
                commentEditText.setText("");
              } else if (type == 7) {
                // Delete confirmed. The receiver builds the result itself, so the screen closes
                // only after the server agrees.
                Toast.makeText(PostActivity.this, R.string.post_deleted, Toast.LENGTH_SHORT)
                    .show();
                Intent mIntent = new Intent();
                mIntent.putExtra("post_id", post.getId());
                mIntent.putExtra("postPosition", postPosition);
                mIntent.putExtra("post", post);
                // RESULT_OK with postPosition and post is what the feed reads; post_id tells it which
                // list entry to drop. This runs only when the server reports success.
                PostActivity.this.setResult(RESULT_OK, mIntent);
                PostActivity.this.finish();
              }
            } else if (type == 1) {
              setErrorVisible(true, getString(R.string.network_problem_try_again));
            } else {
              if (type == 2) {
                int oprType = intent.getIntExtra("oprType", -1);
                if (oprType != -1) {
                  int likeType = (oprType == 0)?1:0;
                  setLikeIcon(likeType, numLikesView);
                  AppUtils.setCount(post.getLikeCount(), numLikesView);
                }
              } else if (type == 5) {
                post.getUser()
                    .setFollowing(!post.getUser().isFollowing());
                refreshFollowButton(false);
              }
              snackbar.setText(R.string.network_problem_try_again);
              snackbar.show();
            }
          }
        } catch (JSONException e) {
          Milera.getInstance()
              .logException(PostActivity.class, e);
          Log.d(TAG, "onReceive: " + e.getMessage(), e);
          // A parse failure shows the error panel only for type 6; for the other types it is only
          // logged.
          if (type == 6)
            setErrorVisible(true, getString(R.string.network_problem_try_again));
        }
      }
    }
  };

  //USER-ACTION-PERFORMERS
  @Override public void onPostActionSelected(ActionType actionType, int position,
      String postId) {
    // A null postId means there is no post to act on, so nothing happens.
    if (postId == null) return;
    switch (actionType) {
      // Deletion runs only after the user confirms with yes. deletePost then shares the loading
      // flag with the loaders.
      case DELETE:
        com.google.android.material.dialog.MaterialAlertDialogBuilder dialog = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this);
        dialog.setTitle(R.string.delete);
        dialog.setMessage(R.string.delete_post_message);
        dialog.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
          deletePost(postId);
          dialogInterface.dismiss();
        });
        dialog.setNegativeButton(R.string.no, (dialogInterface, i) -> dialogInterface.dismiss());
        dialog.show();
        break;
      case EDIT:
        // Edit opens EditPostActivity1 with the post in mBundle under request code 567.
        // onActivityResult takes the edited post back when the result is RESULT_OK.
        Intent mIntent = new Intent(this, EditPostActivity1.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("post", post);
        mIntent.putExtra("mBundle", bundle);
        startActivityForResult(mIntent, 567);
        break;
      default:
        break;
    }
  }

  @Override
  public void onDownloadCanceled() {
    if (notificationManager != null) {
      notificationManager.cancel(731);
    }
    Toast.makeText(Milera.getInstance(),"Download canceled",Toast.LENGTH_SHORT).show();
  }


  /**
   * Adapter to show Comments of the Post
   */
  public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {
    public final LayoutInflater inflater;

    public CommentAdapter(Context context) {
      inflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
      // A row whose comment or user is null returns before binding, so it keeps whatever the
      // recycled view last showed.
      Comment comment = comments.get(position);
      if (comment == null || comment.getUser() == null) return;
      if (comment.getUser()
          .getName() != null) holder.userNameText.setText(comment.getUser()
          .getName());
      // Avatars skip both Glide caches, so every bind loads the image again. The corner radius is
      // 4dp converted to pixels for this screen.
      com.bumptech.glide.request.RequestOptions picOptions = new com.bumptech.glide.request.RequestOptions().transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
          new com.bumptech.glide.load.resource.bitmap.RoundedCorners((int) AppUtils.dpToPx(PostActivity.this, 4.0F)))
          .skipMemoryCache(true)
          .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);
      if (comment.getUser()
          .getImage() != null) try {
        com.bumptech.glide.Glide.with(PostActivity.this)
            .load(comment.getUser()
                .getImage())
            .apply(picOptions.placeholder(R.drawable.boy)
                .error(R.drawable.boy))
            .into(holder.userImageView);
      } catch (Exception e) {
        Log.e(TAG, "onBindViewHolder: " + e.getMessage(), e);
      }
      // The literal text null counts as no sticker, just like null or blank. The image is also
      // cleared so that a recycled row does not keep showing an earlier sticker.
      if (comment.getSticker() == null || comment.getSticker().trim()
          .isEmpty() || comment.getSticker()
          .equals("null")) {
        holder.stickerLayout.setVisibility(View.GONE);
        holder.stickerImage.setImageBitmap(null);
      } else {
        holder.stickerLayout.setVisibility(View.VISIBLE);
        // Stickers are cached on disk as decoded resources, unlike avatars, so repeated stickers
        // load without a new download.
        com.bumptech.glide.request.RequestOptions stickerOptions = new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
            .skipMemoryCache(false);
        String stickerUrl = comment.getSticker();
        // Sticker paths are relative. Paths under public/images/ are appended to this app's server
        // URL, and any other path is appended to StickerUrls.BASE_URL. Example:
        // public/images/s1.png becomes the server URL followed by public/images/s1.png.
        if (stickerUrl.startsWith("public/images/")) {
          stickerUrl = PrefManager.getInstance(Milera.getInstance()).getServerUrl() + stickerUrl;
          Log.d(TAG, "onBindViewHolder: sticker: " + stickerUrl);
        } else {
          stickerUrl = StickerUrls.BASE_URL + stickerUrl;
          Log.d(TAG, "onBindViewHolder: sticker: " + stickerUrl);
        }
        // URLs ending in .gif are decoded as animated GifDrawable, and all others as static
        // images.
        if (stickerUrl.endsWith(".gif")) {
          com.bumptech.glide.RequestBuilder<com.bumptech.glide.load.resource.gif.GifDrawable> request = com.bumptech.glide.Glide.with(PostActivity.this)
              .asGif();
          request.load(stickerUrl);
          request.apply(stickerOptions)
              .into(holder.stickerImage);
        } else {
          com.bumptech.glide.Glide.with(PostActivity.this)
              .load(stickerUrl)
              .apply(stickerOptions)
              .into(holder.stickerImage);
        }
      }
      // Comment text follows the same rule as stickers: null, blank or the literal null hides the
      // view and clears it for recycling.
      if (comment.getText() == null || comment.getText()
          .trim()
          .isEmpty() || comment.getText()
          .equals("null")) {
        holder.commentText.setVisibility(View.GONE);
        holder.commentText.setText("");
      } else {
        holder.commentText.setVisibility(View.VISIBLE);
        holder.commentText.setText(comment.getText());
      }
      holder.dateText.setText(AppUtils.formatDate(PostActivity.this, comment.getDate()));
      // Listeners are set on each bind so they capture this row's comment and not one from a
      // recycled row.
      holder.userImageView.setOnClickListener(view -> openProfile(comment));
      holder.userNameText.setOnClickListener(view -> openProfile(comment));
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new CommentViewHolder(inflater.inflate(R.layout.list_item_comment, parent, false));
    }

    /**
     * Opens the current user's own profile screen when they wrote the comment, and the public
     * profile screen for anyone else. The author goes in mBundle under user.
     */
    public final void openProfile(Comment comment) {
      Intent profileIntent;
      if (comment.getUser()
          .getId()
          .equals(prefManager.getUserId())) {
        profileIntent = new Intent(PostActivity.this, ProfileActivity.class);
      } else profileIntent = new Intent(PostActivity.this, UserProfileActivity.class);
      Bundle bundle = new Bundle();
      bundle.putParcelable("user", comment.getUser());
      profileIntent.putExtra("mBundle", bundle);
      PostActivity.this.startActivity(profileIntent);
    }

    @Override
    public int getItemCount() {
      return comments.size();
    }

    public class CommentViewHolder extends RecyclerView.ViewHolder {
      public TextView userNameText, commentText, dateText;
      public ImageView userImageView, stickerImage;
      public CardView stickerLayout;

      public CommentViewHolder(View itemView) {
        super(itemView);
        userNameText = itemView.findViewById(R.id.tvCommentUserName);
        userImageView = itemView.findViewById(R.id.ivCommentUserImage);
        commentText = itemView.findViewById(R.id.tvCommentText);
        dateText = itemView.findViewById(R.id.tvCommentDate);
        stickerLayout = itemView.findViewById(R.id.layoutSticker);
        stickerImage = itemView.findViewById(R.id.ivSticker);
      }
    }
  }

  @Override
  public void onProgress(int percent) {
    Log.d(TAG, "onProgressUpdate: " + percent + "%");
  }

  /**
   * Poll rows for the current post. percentages matches choices index by index, selectedIndex is
   * the current user's answer or -1, and ownerId is the poll author. A row can be tapped only
   * while the user has no answer and is not the author.
   */
  public class PollAdapter extends RecyclerView.Adapter<PollAdapter.PollViewHolder> {
    /**
     * Separate from the activity's loading flag, so an answer in flight blocks only further taps
     * in this adapter.
     */
    public boolean loading;
    public final LayoutInflater inflater;
    public ArrayList<String> choices;
    public double[] percentages;
    public int selectedIndex;
    public String postId;
    public String ownerId;

    public PollAdapter(Context context, ArrayList<String> choices, double[] percentages,
        int selectedIndex, String postId, String ownerId) {
      inflater = LayoutInflater.from(context);
      this.choices = choices;
      this.percentages = percentages;
      this.selectedIndex = selectedIndex;
      this.postId = postId;
      this.ownerId = ownerId;
    }

    @Override
    public void onBindViewHolder(PollViewHolder holder, final int position) {
      String choiceText = choices.get(position);
      holder.optionText.setText(choiceText);
      holder.optionLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // getAdapterPosition is read at click time instead of the bound position, so the index
          // matches the row's current place.
          setSelectedChoice(holder.getAdapterPosition(),holder.progressBar);
        }
      });
      holder.choiceText.setText(choiceText);
      // Locale.US keeps a dot as decimal separator and Latin digits, and the pattern always shows
      // one decimal. Example: 66.666 becomes 66.7, shown as 66.7%.
      DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
      formatter.applyPattern("###,###,##0.0");
      String percentage = formatter.format(percentages[position]);
      holder.percentageText.setText(String.format("%s%%", percentage));
      // The guideline fraction sets the bar width. Any share under 10% is drawn at 3%, so a small
      // share still shows a bar. Example: 45% gives 0.45, while 5% and 0% both give 0.03.
      double percent = percentages[position] / 100.0;
      if (percent < .1) percent = .03;
      holder.guideline.setGuidelinePercent((float) percent);
      // Results-only mode applies once the user has answered or owns the poll: the tappable layer
      // is hidden and only the chosen row shows the check icon. Otherwise the tappable layer is
      // shown.
      if (selectedIndex > -1 || ownerId.equals(prefManager.getUserId())) {
        holder.optionLayout.setVisibility(View.GONE);
        if (selectedIndex == position) {
          holder.selectedChoiceIcon.setVisibility(View.VISIBLE);
        } else {
          holder.selectedChoiceIcon.setVisibility(View.INVISIBLE);
        }
      } else {
        holder.optionLayout.setVisibility(View.VISIBLE);
      }
    }

    @Override
    public PollViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = inflater.inflate(R.layout.list_item_poll_option, parent, false);
      return new PollViewHolder(view);
    }

    /**
     * Posts user_id, post_id and choice_index to pullChoiceAnswer while the row's progress bar
     * spins. A response goes to the receiver as type 3 with the index, and the bar is left as it
     * is here. A confirmed answer makes renderPollResults replace this adapter together with its
     * rows.
     */
    public final void setSelectedChoice(int choiceIndex,ProgressBar progressBar) {
      if (loading) return;
      loading = true;
      progressBar.setVisibility(View.VISIBLE);
      try {
        JSONObject object = new JSONObject();
        object.put("user_id", prefManager.getUserId());
        object.put("post_id", postId);
        object.put("choice_index", choiceIndex);
        com.android.volley.Request jsonObjectRequest = RequestFactory.post(
            PrefManager.getInstance(Milera.getInstance()).getApi() + "pullChoiceAnswer",
            new com.android.volley.Response.Listener<String>() {
              @Override
              public void onResponse(String response) {
                loading = false;
                Log.d(TAG, "onResponse: " + response);
                Intent mIntent = new Intent();
                mIntent.putExtra("response", response);
                mIntent.putExtra("index", choiceIndex);
                mIntent.putExtra("type", 3);
                sendResponse(mIntent);
              }
            }, new com.android.volley.Response.ErrorListener() {
          // Errors are logged and the row's progress bar is hidden. No broadcast is sent, so the
          // activity's poll state stays as it was.
          @Override
          public void onErrorResponse(VolleyError error) {
            loading = false;
            progressBar.setVisibility(View.GONE);
            Log.d(TAG, "onErrorResponse: " + AppUtils.getErrorMessage(TAG, error));
            String errorMessage = AppUtils.getErrorMessage(TAG, error);
            Milera.getInstance().logError(PostActivity.class, errorMessage);
          }
        }, object.toString());
        jsonObjectRequest.setTag(TAG);
        requestQueue.add(jsonObjectRequest);
      } catch (JSONException e) {
        Milera.getInstance().logException(PostActivity.class, e);
        Log.e(TAG, "setSelectedChoice: " + e.getMessage(), e);
      }
    }

    @Override
    public int getItemCount() {
      return choices.size();
    }

    public class PollViewHolder extends RecyclerView.ViewHolder {
      public TextView optionText, percentageText, choiceText;
      public View percentageView, optionLayout;
      public ImageView selectedChoiceIcon;
      public Guideline guideline;
      public ProgressBar progressBar;

      public PollViewHolder(View itemView) {
        super(itemView);
        optionText = itemView.findViewById(R.id.tvPollOption);
        percentageText = itemView.findViewById(R.id.tvPercentage);
        choiceText = itemView.findViewById(R.id.tvChoice);
        selectedChoiceIcon = itemView.findViewById(R.id.ivSelectedChoice);
        percentageView = itemView.findViewById(R.id.vPercentage);
        guideline = itemView.findViewById(R.id.guideline3);
        progressBar = itemView.findViewById(R.id.pbPollOption);
        optionLayout = itemView.findViewById(R.id.layoutPollOption);
      }
    }
  }

  @Override
  public void onShared(int scope) {
    // Adds one share to post whatever the scope, so the post returned to the caller on back
    // includes it.
    post.setShareCount(post.getShareCount() + 1);
  }

  /**
   * Sends a request result to responseReceiver. The action matches the filter registered in
   * onStart, and setPackage keeps the broadcast inside this app. The receiver is registered only
   * between onStart and onStop, and only then are results applied.
   */
  public final void sendResponse(Intent mIntent) {
    mIntent.setAction("af.edu.milera.ResponseReceiverPostDetails");
    mIntent.setPackage(getPackageName());
    sendBroadcast(mIntent);
  }

  @Override
  public void onDownloadError(String error, int type) {
    if (notificationManager != null) {
      notificationManager.cancel(731);
    }
    Toast.makeText(Milera.getInstance(),"" + error,Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onDownloadStarted(String path) {
    if (notificationManager != null && path != null) {
      downloadNotification =
          AppUtils.createDownloadNotification(this, notificationManager,
              FileOpener.getOpenIntent(new File(path), this));
    }
    Toast.makeText(Milera.getInstance(),"Download started",Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onError() {
    Log.d(TAG, "onError: ");
  }

  @Override
  public void onDownloadProgress(int percent, int downloadedSize, int totalSize) {
    if (downloadNotification != null && notificationManager != null) {
      AppUtils.updateDownloadNotification(percent, downloadNotification, notificationManager);
    }
    Log.d(TAG, String.format("onProgressUpdate: percent: %d, downloadedSize: %d, totalSize: %d",
        percent, downloadedSize, totalSize));
  }

  @Override
  public void onDownloadFinished(File file, int type) {
    if (downloadNotification != null && notificationManager != null) {
      AppUtils.completeDownloadNotification(this, downloadNotification, notificationManager);
    }
    if (filesRecycler.getAdapter() != null) filesRecycler.getAdapter().notifyDataSetChanged();
    if (file != null) FileOpener.open(file, this);
  }

  @Override
  public void onFolderSelected(FileAttachment fileAttachment, int position) {
    File folder = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    if (folder == null) return;
    Downloader.Builder downloadBuilder = new Downloader.Builder(this,
        PrefManager.getInstance(Milera.getInstance()).getServerUrl() + fileAttachment.getPath(),
        position);
    downloadBuilder.setDirectory(folder.toString());
    downloadBuilder.setFileName(AppUtils.getFileTitle(fileAttachment.getName()),
        AppUtils.getFileSuffix(fileAttachment.getName()));
    downloadBuilder.setListener(this);
    downloader = downloadBuilder.build();
    downloader.start();
  }

  /**
   * Returns early without a post or author, because every binding below reads the author. Only the
   * section for this post's type is made visible, and the other sections keep their layout
   * visibility.
   */
  public final void renderPost() {
    if (post == null || post.getUser() == null) return;
    bindPostDetails();
    // post types: 1 poll, 3 images, 4 files
    if (post.getType() == 1) {
      pollRecycler.setVisibility(View.VISIBLE);
      renderPollResults();
    } else if (post.getType() == 3) {
      imagesRecycler.setVisibility(View.VISIBLE);
      renderImages();
    } else if (post.getType() == 4) {
      filesRecycler.setVisibility(View.VISIBLE);
      // Files appear in a horizontal strip. The adapter gets this activity as listener, together
      // with the tag and position.
      filesRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
      filesRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
      filesRecycler.setHasFixedSize(true);
      filesRecycler.setNestedScrollingEnabled(false);
      if (filesRecycler.getLayoutManager() != null) {
        filesRecycler.getLayoutManager().setAutoMeasureEnabled(true);
      }
      filesRecycler.setAdapter(new FileAdapter(this, post, TAG, this, postPosition));
    }
  }

  /**
   * Fills the header, text, counters and buttons from post, and sets their click handlers. It runs
   * again after an edit, and the new listeners then replace the old ones.
   */
  public final void bindPostDetails() {
    int likeType = getLikeType(post);
    // Blank text hides the view. LinkMovementMethod makes links in the text tappable, shown in
    // blue.
    if (post.getText() != null && !post.getText().trim().isEmpty()) {
      postTextView.setVisibility(View.VISIBLE);
      postTextView.setText(post.getText());
      postTextView.setLinkTextColor(getResources().getColor(R.color.blue_1));
      postTextView.setMovementMethod(LinkMovementMethod.getInstance());
    } else {
      postTextView.setVisibility(View.GONE);
    }
    refreshFollowButton(true);
    // The flag flips before toggleFollow so the request sends the new state. The receiver flips it
    // back when the request fails. For the fixed account id checked below, a followed author is
    // not unfollowed.
    followView.setOnClickListener(view -> {
      if (post.getUser() != null) {
        // the followed official account cannot be unfollowed
        if (post.getUser().isFollowing() && post.getUser()
            .getId()
            .equals("5c285507c6145f0550e9f226")) {
          return;
        }
        post.getUser().setFollowing(!post.getUser().isFollowing());
        toggleFollow(post.getUser());
      }
    });
    // The edit and delete menu appears only on the current user's own posts.
    if (post.getUser().getId().equals(prefManager.getUserId())) {
      postActionView.setVisibility(View.VISIBLE);
    } else {
      postActionView.setVisibility(View.GONE);
    }
    postActionView.setOnClickListener(view -> {
      if (post.getUser() != null) {
        PostActionDialogFragment.newInstance(postPosition, post.getId())
            .show(getSupportFragmentManager(), PostActionDialogFragment.TAG);
      }
    });
    postUserNameView.setText(post.getUser().getName());
    com.bumptech.glide.request.RequestOptions picOptions = new com.bumptech.glide.request.RequestOptions().transforms(new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
        new com.bumptech.glide.load.resource.bitmap.RoundedCorners((int) AppUtils.dpToPx(this, 4.0F)))
        .skipMemoryCache(true)
        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);
    try {
      com.bumptech.glide.Glide.with(this)
          .load(post.getUser().getImage())
          .apply(picOptions)
          .into(userImageView);
    } catch (Exception e) {
      Log.e(TAG, "onBindViewHolder: " + e.getMessage(), e);
    }
    postDateView.setText(AppUtils.formatDate(this, post.getDate()));
    AppUtils.setCount(post.getLikeCount(), numLikesView);
    AppUtils.setCount(post.getCommentCount(), numCommentsView);
    AppUtils.setCount(post.getShareCount(), numSharesView);
    numSharesView.setOnClickListener(v -> SharePostDialog.newInstance(post, postPosition).show(getSupportFragmentManager(), SharePostDialog.TAG));
    setLikeIcon(likeType, numLikesView);
    // Each tap reads the like state from post, not from the icon, because post changes only once
    // the server confirms. The icon and count are then updated at once and the request is sent.
    // The sound plays only when liking.
    numLikesView.setOnClickListener(view -> {
      int newLikeType;
      if (getLikeType(post) == 0) {
        newLikeType = 1;
      } else {
        newLikeType = 0;
      }
      if (newLikeType == 1) {
        Milera.getInstance().playSound(R.raw.like);
      }
      setLikeIcon(newLikeType, numLikesView);
      if (newLikeType == 1) {
        AppUtils.setCount(post.getLikeCount() + 1, numLikesView);
      } else {
        AppUtils.setCount(post.getLikeCount() - 1, numLikesView);
      }
      likePost(post, newLikeType);
    });
    // For activity types 3 and 2, the header names the user who acted and says whether they
    // commented on or shared the post.
    if (post.getActivityItem() != null) {
      if (post.getActivityItem().getType() == 2 || post.getActivityItem().getType() == 3) {
        actionUserNameView.setText(post.getActivityItem().getUser().getFullName());
        if (post.getActivityItem().getType() == 3) {
          actionTextView.setText(R.string.commented_on_this);
        } else {
          actionTextView.setText(R.string.shared_this);
        }
      }
      activityLayout.setVisibility(View.GONE);
    } else {
      activityLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Two or more images use a two-column staggered grid, and a single image a plain vertical list.
   * Nested scrolling is off and auto-measure is on, so the list takes its full height inside the
   * scroll view.
   */
  public final void renderImages() {
    imagesRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
    imagesRecycler.setHasFixedSize(true);
    imagesRecycler.setNestedScrollingEnabled(false);
    if (post.getImages()
        .size() >= 2) {
      imagesRecycler.setLayoutManager(
          new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
    } else {
      imagesRecycler.setLayoutManager(
          new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
    }
    if (imagesRecycler.getLayoutManager() != null) {
      imagesRecycler.getLayoutManager().setAutoMeasureEnabled(true);
    }
    imagesRecycler.setAdapter(new ImagesAdapter(this, post, TAG));

  }

  /**
   * Counts answers per choice and turns the counts into percentages of all answers. Example with
   * three choices and answers at indexes 0, 0 and 1: counts 2, 1 and 0 over 3 participants give
   * 66.67, 33.33 and 0. With no answers every share is 0. A new PollAdapter is built each time,
   * with the user's own index from getUserChoice.
   */
  public final void renderPollResults() {
    double[] percentages;
    int[] choices;
    int desiredChoice;
    choices = new int[post.getChoices()
        .size()];
    percentages = new double[choices.length];
    int participants = post.getPollAnswers()
        .size();
    for (Choice choice : post.getPollAnswers()) {
      int ch = choice.getIndex();
      switch (ch) {
        case 0:
          choices[0]++;
          break;
        case 1:
          choices[1]++;
          break;
        case 2:
          choices[2]++;
          break;
        default:
          choices[3]++;
      }
    }
    for (int i = 0; i < percentages.length; i++) {
      if (participants > 0) {
        percentages[i] = ((double) choices[i] * 100.0) / (((double) participants) * 1.0);
      } else {
        percentages[i] = 0.0;
      }
    }
    desiredChoice = getUserChoice(post);
    pollRecycler.setLayoutManager(new LinearLayoutManager(this));
    pollRecycler.setAdapter(new PollAdapter(this, post.getChoices(), percentages, desiredChoice,
        post.getId(), post.getUser()
            .getId()));
    pollRecycler.setHasFixedSize(true);
    pollRecycler.setNestedScrollingEnabled(false);
    pollRecycler.getLayoutManager()
        .setAutoMeasureEnabled(true);
  }

  public final void openUserProfile() {
    // Opens the profile of the user in the post's activity item, not the post author's, and does
    // nothing unless that user and their id are present. bindViews attaches it to the author image
    // and name. The current user's own id opens ProfileActivity.
    if (post != null && post.getActivityItem() != null && post.getActivityItem()
        .getUser() != null && post.getActivityItem()
        .getUser()
        .getId() != null) {
      Intent profileIntent;
      if (post.getActivityItem()
          .getUser()
          .getId()
          .equals(prefManager.getUserId())) {
        profileIntent = new Intent(this, ProfileActivity.class);
      } else {
        profileIntent = new Intent(this, UserProfileActivity.class);
      }
      Bundle bundle = new Bundle();
      bundle.putParcelable("user", post.getActivityItem()
          .getUser());
      profileIntent.putExtra("mBundle", bundle);
      startActivity(profileIntent);
    }
  }

  /**
   * 0 draws the gray outline icon, and any other value the accent icon and color. For language en
   * the icon sits at the left of the count, and for any other language setting at the right.
   */
  public final void setLikeIcon(int likeType, TextView likeCountView) {
    Log.d(TAG, "setLikeIcon: LikeType = " + likeType);
    if (likeType == 0) {
      likeCountView.setTextColor(getResources().getColor(R.color.grayA5));
      Drawable likeDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(this, R.drawable.ic_like);
      if (prefManager.getLanguage()
          .equals("en")) {
        likeCountView.setCompoundDrawablesWithIntrinsicBounds(likeDrawable, null, null, null);
      } else {
        likeCountView.setCompoundDrawablesWithIntrinsicBounds(null, null, likeDrawable, null);
      }
    } else {
      likeCountView.setTextColor(getResources().getColor(R.color.colorAccent));
      Drawable likedDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(this, R.drawable.ic_like_accent);
      if (prefManager.getLanguage()
          .equals("en")) {
        likeCountView.setCompoundDrawablesWithIntrinsicBounds(likedDrawable, null, null, null);
      } else {
        likeCountView.setCompoundDrawablesWithIntrinsicBounds(null, null, likedDrawable, null);
      }
    }
  }

  /**
   * INVISIBLE keeps the list's space while the error shows. Hiding the panel resets its icon to
   * the empty-state image and leaves the old message text.
   */
  public final void setErrorVisible(boolean visible, String errorMessage) {
    if (visible) {
      commentsRecycler.setVisibility(View.INVISIBLE);
      errorLayout.setVisibility(View.VISIBLE);
      errorTextView.setText(errorMessage);
      errorIconView.setImageResource(R.drawable.ic_no_connection);
    } else {
      errorLayout.setVisibility(View.GONE);
      commentsRecycler.setVisibility(View.VISIBLE);
      errorIconView.setImageResource(R.drawable.ic_empty);
    }
  }

  /**
   * Sends post_id, user_id, type (1 like, 0 unlike) and like_type 1 to the like endpoint. liking
   * blocks a second call until the response or error clears it. Both outcomes are broadcast as
   * type 2 with oprType, and the receiver either commits the change to post or reverts the UI.
   */
  public final void likePost(Post post, int likeResult) {
    if (liking) return;
    liking = true;
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("post_id", post.getId());
      jsonObject.put("user_id", prefManager.getUserId());
      jsonObject.put("type", likeResult);
      jsonObject.put("like_type", 1);
    } catch (JSONException e) {
      Milera.getInstance()
          .logException(PostActivity.class, e);
      Log.e(TAG, "likePost: " + e.getMessage(), e);
    }
    com.android.volley.Request jsonObjectRequest = RequestFactory.post(
        PrefManager.getInstance(Milera.getInstance()).getApi() + "like",
        new com.android.volley.Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            Log.d(TAG, response);
            liking = false;
            Intent mIntent = new Intent();
            mIntent.putExtra("type", 2);
            mIntent.putExtra("oprType", likeResult);
            mIntent.putExtra("response", response);
            sendResponse(mIntent);
          }
        },
        new com.android.volley.Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            liking = false;
            String errorMessage = AppUtils.getErrorMessage(TAG, error);
            Milera.getInstance()
                .logError(PostActivity.class, errorMessage);
            Log.d(TAG, "onErrorResponse: " + errorMessage);
            Intent mIntent = new Intent();
            mIntent.putExtra("type", 2);
            mIntent.putExtra("oprType", likeResult);
            mIntent.putExtra("error", errorMessage);
            sendResponse(mIntent);
          }
        }, jsonObject.toString());
    jsonObjectRequest.setTag(TAG);
    requestQueue.add(jsonObjectRequest);
  }

  /**
   * Returns the index of the current user's first answer, or -1 if they have none. -1 keeps
   * PollAdapter's options tappable.
   */
  public final int getUserChoice(Post post) {
    int desiredIndex = -1;
    for (Choice choice : post.getPollAnswers()) {
      if (prefManager.getUserId()
          .equals(choice.getUserId())) {
        desiredIndex = choice.getIndex();
        break;
      }
    }
    return desiredIndex;
  }

  /**
   * Returns 1 if the current user liked the post, otherwise 0.
   */
  public final int getLikeType(Post post) {
    // A null list of likes counts as not liked. The loop goes on after a match, which does not
    // change the result of 1.
    ArrayList<LikeRecord> likes = post.getLikes();
    int likeType = 0;
    if (likes != null) {
      for (LikeRecord likeRecord : post.getLikes()) {
        if (likeRecord.getUserId()
            .equals(prefManager.getUserId())) {
          likeType = 1;
        }
      }
    }
    return likeType;
  }

  /**
   * The button is hidden on the current user's own post and, once followed, for the fixed account
   * id that the click handler will not unfollow. animate affects only the followed case: true,
   * from the first render, hides the button, and false, after a reverted click, shows it as
   * unfollow. An author who is not followed always gets the follow icon.
   */
  public final void refreshFollowButton(boolean animate) {
    if (followView == null) return;
    if (post.getUser().isFollowing() && post.getUser()
        .getId()
        .equals("5c285507c6145f0550e9f226")) {
      followView.setVisibility(View.GONE);
      return;
    }
    if (post.getUser() != null && !post.getUser()
        .getId()
        .equals(prefManager.getUserId())) {
      if (post.getUser()
          .isFollowing()) {
        followView.setBackgroundResource(R.drawable.shape_bg_gray_rounded_blue_with_white_stroke);
        followView.setImageResource(R.drawable.ic_unfollow_white);
        if (!animate) {
          followView.setVisibility(View.VISIBLE);
        } else {
          followView.setVisibility(View.GONE);
        }
      } else {
        followView.setBackgroundResource(R.drawable.shape_bg_gray_rounded_white_with_blue_stroke);
        followView.setImageResource(R.drawable.ic_follow);
        followView.setVisibility(View.VISIBLE);
      }
    } else {
      followView.setVisibility(View.GONE);
    }
  }

  /**
   * Expects isFollowing already flipped to the wanted state. Option 1 asks to follow and 0 to
   * unfollow, and the button shows the new state at once. Both outcomes reach the receiver as type
   * 5, which reverts the change on an error or on success false.
   */
  public final void toggleFollow(UserProfile2 userProfile) {
    if (userProfile == null) return;
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("option", userProfile.isFollowing()?"1":"0");
      jsonObject.put("user_id", prefManager.getUserId());
      jsonObject.put("follower_id", userProfile.getId());
      if (userProfile.isFollowing()) {
        followView.setBackgroundResource(R.drawable.shape_bg_gray_rounded_blue_with_white_stroke);
        followView.setImageResource(R.drawable.ic_unfollow_white);
      } else {
        followView.setBackgroundResource(R.drawable.shape_bg_gray_rounded_white_with_blue_stroke);
        followView.setImageResource(R.drawable.ic_follow);
      }
      com.android.volley.Request jsonObjectRequest = RequestFactory.post(
          PrefManager.getInstance(Milera.getInstance()).getApi() + "followUnfollow",
          new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
              Log.d(TAG, "onResponse: " + response);
              Intent mIntent = new Intent();
              mIntent.putExtra("response", response);
              mIntent.putExtra("type", 5);
              sendResponse(mIntent);
            }
          },
          new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
              String errorMessage = AppUtils.getErrorMessage(TAG, error);
              Log.d(TAG, "onErrorResponse: " + errorMessage);
              Milera.getInstance()
                  .logError(PostActivity.class, errorMessage);
              Intent mIntent = new Intent();
              mIntent.putExtra("error", errorMessage);
              mIntent.putExtra("type", 5);
              sendResponse(mIntent);
            }
          }, jsonObject.toString());
      jsonObjectRequest.setTag(TAG);
      requestQueue.add(jsonObjectRequest);
    } catch (JSONException e) {
      Milera.getInstance()
          .logException(PostActivity.class, e);
      Log.d(TAG, "onClick: " + e.getMessage(), e);
    }
  }

  /**
   * Fetches getPostById with the id for posts opened by ref_id. The data may hold post, an
   * activity array whose first entry becomes the activity item, and comment. Without a post that
   * has an id and an author the screen closes with a toast. Otherwise the post is rendered, the
   * comments are refreshed and the content is shown. On a failure the content stays hidden behind
   * the error panel.
   */
  public final void loadPostById(String postId) {
    // Shares loading with loadComments and deletePost, so while any one of them is in flight the
    // others return at once.
    if (loading) return;
    loading = true;
    contentLayout.setVisibility(View.GONE);
    loadingView.setVisibility(View.VISIBLE);
    com.android.volley.Request request = RequestFactory.get(
        String.format(PrefManager.getInstance(Milera.getInstance())
            .getApi() + "getPostById/%s", postId), (response, error) -> {
          loading = false;
          loadingView.setVisibility(View.GONE);
          if (response != null) {
            try {
              JSONObject jsonObject = new JSONObject(response);
              jsonObject.getBoolean("success");
              jsonObject.getString("message");
              if (jsonObject.has("data")) {
                jsonObject = jsonObject.getJSONObject("data");
                if (jsonObject.has("post")) {
                  post = Post.fromJson(jsonObject.getJSONObject("post"));
                }
                if (jsonObject.has("activity") && post != null && jsonObject.getJSONArray("activity")
                    .length() > 0) {
                  post.setActivityItem(ActivityItem.fromJson(jsonObject.getJSONArray("activity")
                      .getJSONObject(0)));
                }
                if (jsonObject.has("comment")) {
                  comments =
                      Comment.fromJsonArray(jsonObject.getJSONArray("comment"));
                }
              }
              if (post == null || post.getId() == null || post.getUser() == null) {
                Toast.makeText(Milera.getInstance(), R.string.post_not_available,
                    Toast.LENGTH_SHORT).show();
                PostActivity.this.finish();
                return;
              }
              renderPost();
              commentAdapter.notifyDataSetChanged();
              contentLayout.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
              Milera.getInstance()
                  .logException(PostActivity.class, e);
              Log.d(TAG, "onReceive: " + e.getMessage(), e);
              setErrorVisible(true, getString(R.string.network_problem_try_again));
            }
          } else if (error != null) {
            String errorMessage = AppUtils.getErrorMessage(TAG, error);
            Milera.getInstance()
                .logError(PostActivity.class, errorMessage);
            Log.d(TAG, "onErrorResponse: " + errorMessage);
            setErrorVisible(true, getString(R.string.network_problem_try_again));
          }
        });
    request.setTag(TAG);
    requestQueue.add(request);
  }

  /**
   * Requests page 1 of the post's comments. Locale.ENGLISH makes %d print Latin digits whatever
   * the device locale. The result reaches the receiver as type 1, which also stops the
   * pull-to-refresh spinner.
   */
  public final void loadComments() {
    if (loading) return;
    loading = true;
    com.android.volley.Request stringRequest = RequestFactory.get(
        String.format(Locale.ENGLISH, PrefManager.getInstance(Milera.getInstance())
            .getApi() + "comment/%s/%d", post.getId(), 1), new ResponseCallback() {
      @Override
      public void deliver(String response, VolleyError error) {
        loading = false;
        if (response != null) {
          Log.d(TAG, response);
          Intent mIntent = new Intent();
          mIntent.putExtra("response", response);
          mIntent.putExtra("type", 1);
          sendResponse(mIntent);
        } else if (error != null) {
          String errorMessage = AppUtils.getErrorMessage(TAG, error);
          Milera.getInstance()
              .logError(PostActivity.class, errorMessage);
          Log.d(TAG, "onErrorResponse: " + errorMessage);
          Intent mIntent = new Intent();
          mIntent.putExtra("type", 1);
          mIntent.putExtra("error", errorMessage);
          sendResponse(mIntent);
        }
      }
    });
    stringRequest.setTag(TAG);
    requestQueue.add(stringRequest);
  }

  /**
   * One path serves text and sticker comments. isSticker sends the value as sticker_url (a sticker
   * path, GIF link or uploaded image path), and otherwise it is sent as text. commenting blocks
   * overlapping posts until the response or error arrives. The outcome reaches the receiver as
   * type 4, which inserts the comment on success.
   */
  public final void addComment(String comment, boolean isSticker) {
    if (commenting) return;
    commenting = true;
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("post_id", post.getId());
      jsonObject.put("user_id", prefManager.getUserId());
      if (isSticker) {
        jsonObject.put("sticker_url", comment);
      } else {
        jsonObject.put("text", comment);
      }
    } catch (JSONException e) {
      Milera.getInstance()
          .logException(PostActivity.class, e);
      Log.e(TAG, "commentOnPost: " + e.getMessage(), e);
    }
    com.android.volley.Request jsonObjectRequest = RequestFactory.post(
        PrefManager.getInstance(Milera.getInstance()).getApi() + "comment", response -> {
          Log.d(TAG, response);
          commenting = false;
          Intent mIntent = new Intent();
          mIntent.putExtra("type", 4);
          mIntent.putExtra("response", response);
          sendResponse(mIntent);
        }, error -> {
          commenting = false;
          String errorMessage = AppUtils.getErrorMessage(TAG, error);
          Milera.getInstance()
              .logError(PostActivity.class, errorMessage);
          Log.d(TAG, "onErrorResponse: " + errorMessage);
          Intent mIntent = new Intent();
          mIntent.putExtra("type", 4);
          mIntent.putExtra("error", errorMessage);
          sendResponse(mIntent);
        }, jsonObject.toString());
    jsonObjectRequest.setTag(TAG);
    // Takes the shared queue from ImageCache when requestQueue is still null.
    if (requestQueue != null) {
      requestQueue.add(jsonObjectRequest);
    } else {
      requestQueue = ImageCache.getInstance()
          .getRequestQueue();
      requestQueue.add(jsonObjectRequest);
    }
  }

  /**
   * Sends a DELETE to deletePost with the id. The outcome reaches the receiver as type 7, which
   * sets the result and closes the screen only on success. The extra here is named postid, while
   * the result intent that the receiver builds uses post_id.
   */
  public final void deletePost(String postId) {
    if (loading) return;
    loading = true;
    com.android.volley.Request request = RequestFactory.delete(
        String.format(PrefManager.getInstance(Milera.getInstance())
            .getApi() + "deletePost/%s", postId), (response, error) -> {
          loading = false;
          if (response != null) {
            Log.d(TAG, response);
            Intent mIntent = new Intent();
            mIntent.putExtra("type", 7);
            mIntent.putExtra("postid", postId);
            mIntent.putExtra("response", response);
            sendResponse(mIntent);
          } else if (error != null) {
            String errorMessage = AppUtils.getErrorMessage(TAG, error);
            Log.d(TAG, "onErrorResponse: " + errorMessage);
            Milera.getInstance()
                .logError(PostActivity.class, AppUtils.getErrorMessage(TAG, error));
            Intent mIntent = new Intent();
            mIntent.putExtra("type", 7);
            mIntent.putExtra("postid", postId);
            mIntent.putExtra("error", errorMessage);
            sendResponse(mIntent);
          }
        });
    request.setTag(TAG);
    requestQueue.add(request);
  }

  @Override
  public void onClick(View view) {
    // Only the send icon is handled. The trimmed text is posted, and blank input is ignored.
    if (view != null && view.getId() == R.id.ivComment) {
      if (commentEditText != null && !commentEditText.getText()
          .toString()
          .trim().isEmpty()) {
        addComment(commentEditText.getText()
            .toString()
            .trim(), false);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_post);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // mBundle is required. It must hold either post or postPosition, or else a ref_id, or the
    // screen closes.
    if (!getIntent().hasExtra("mBundle") || getIntent().getBundleExtra("mBundle") == null) {
      Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_LONG)
          .show();
      finish();
      return;
    }
    Bundle bundle = getIntent().getBundleExtra("mBundle");
    Log.d(TAG, "onCreate: mBundle is not null");
    if (!bundle.containsKey("post") && !bundle.containsKey("postPosition")) {
      Log.d(TAG, "onCreate: mBundle post is null");
      if (!bundle.containsKey("ref_id")) {
        Log.d(TAG, "onCreate: mBundle ref_id is also null");
        Snackbar.make(findViewById(R.id.rootLayout), "can't load post please try again.",
            Snackbar.LENGTH_SHORT);
        finish();
        return;
      }
    }
    // After recreation the saved post, comments and request flags come back before bindViews runs,
    // so the comment adapter created there shows the saved list.
    if (savedInstanceState != null) {
      post = savedInstanceState.getParcelable("post");
      comments = savedInstanceState.getParcelableArrayList("comments");
      loading = savedInstanceState.getBoolean("isLoading");
      commenting = savedInstanceState.getBoolean("isCommenting");
      liking = savedInstanceState.getBoolean("isLiking");
    }
    requestQueue = ImageCache.getInstance()
        .getRequestQueue();
    prefManager = PrefManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    bindViews();
    // The post comes first from the launching parcel, then from restored state, then from a fetch
    // by ref_id. loading is reset before that fetch because a restored true value would make
    // loadPostById return at once.
    if (bundle.containsKey("post") && bundle.containsKey("postPosition")) {
      post = bundle.getParcelable("post");
      postPosition = bundle.getInt("postPosition", -1);
      Log.d(TAG, "onCreate: postPosition: " + postPosition);
      renderPost();
    } else if (post != null) {
      renderPost();
    } else if (savedInstanceState != null && bundle.containsKey("ref_id")) {
      loading = false;
      loadPostById(bundle.getString("ref_id"));
    }
    // Comments and the post are fetched on a fresh start. After recreation, the saved
    // comments are shown as they were, and a post opened by reference is fetched above if missing.
    if (savedInstanceState == null) {
      Log.d(TAG, "onCreate: savedInstanceState is null");
      if (bundle.containsKey("post") && bundle.containsKey("postPosition")) {
        Log.d(TAG, "onCreate: post");
        // With a parcel the post is already drawn, so a fresh start only fetches the comments.
        loadComments();
      } else if (bundle.containsKey("ref_id")) {
        Log.d(TAG, "onCreate: ref_id");
        loadPostById(bundle.getString("ref_id"));
      } else {
        Log.d(TAG, "onCreate: type unknown");
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the edit screen's result under 567 is handled. A returned post replaces the current one
    // and is drawn again, and it is also what back later returns to the caller.
    if (requestCode == 567 && resultCode == RESULT_OK &&
        data != null) {
      Post updatedPost = data.getParcelableExtra("post");
      if (updatedPost != null) {
        this.post = updatedPost;
        renderPost();
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home arrow goes through onBackPressed, so the result is set there as well.
    if (item.getItemId() == android.R.id.home) onBackPressed();
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Post, comments and all three request flags are saved, and onCreate restores them in the same
    // shape.
    outState.putParcelable("post", post);
    outState.putParcelableArrayList("comments", comments);
    outState.putBoolean("isLoading", loading);
    outState.putBoolean("isLiking", liking);
    outState.putBoolean("isCommenting", commenting);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Both receivers exist only from onStart to onStop. The response receiver is registered as not
    // exported, matching the package-targeted broadcasts from sendResponse.
    registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    app.util.compat.ContextCompat.registerReceiver(this, responseReceiver, new IntentFilter("af.edu.milera.ResponseReceiverPostDetails"), app.util.compat.ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Unregisters the receivers that onStart registered, and cancels any running download when the
    // screen stops.
    unregisterReceiver(networkReceiver);
    unregisterReceiver(responseReceiver);
    if (downloader != null) {
      downloader.cancel();
    }
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open panel, in the order subscribe card, stickers, GIFs. Only when none
    // is open does it return post and postPosition as RESULT_OK and finish.
    if (subscribeStickerCard.getVisibility() == View.VISIBLE) {
      subscribeStickerCard.setVisibility(View.GONE);
    } else if (stickersLayout.getVisibility() == View.VISIBLE) {
      stickersLayout.setVisibility(View.GONE);
    } else if (gifsLayout.getVisibility() == View.VISIBLE) {
      gifsLayout.setVisibility(View.GONE);
    } else {
      Log.d(TAG, "onBackPressed: postPosition: " + postPosition);
      Intent intent = new Intent();
      intent.putExtra("post", post);
      intent.putExtra("postPosition", postPosition);
      setResult(RESULT_OK, intent);
      finish();
    }
  }

  /**
   * Must run before any render method, because they all use these views. It also creates
   * commentAdapter, which the receiver and loadPostById notify.
   */
  public final void bindViews() {
    snackbar = Snackbar.make(findViewById(R.id.rootLayout), "", Snackbar.LENGTH_SHORT);
    contentLayout = findViewById(R.id.contentLayout);
    loadingView = findViewById(R.id.pbLoading);
    commentsRefreshLayout = findViewById(R.id.srlRefreshComments);
    errorLayout = findViewById(R.id.layoutError);
    errorTextView = findViewById(R.id.tvError);
    errorIconView = findViewById(R.id.ivError);
    commentsRecycler = findViewById(R.id.rvComments);
    postTextView = findViewById(R.id.tvPostText);
    numSharesView = findViewById(R.id.tvNumShares);
    numCommentsView = findViewById(R.id.tvNumComments);
    numLikesView = findViewById(R.id.tvNumLikes);
    actionUserNameView = findViewById(R.id.tvActionUserName);
    actionTextView = findViewById(R.id.tvActionText);
    postUserNameView = findViewById(R.id.tvPostUserName);
    postDateView = findViewById(R.id.tvPostDate);
    userImageView = findViewById(R.id.ivPostUserImage);
    postActionView = findViewById(R.id.ivPostAction);
    followView = findViewById(R.id.ivFollow);
    commentIconView = findViewById(R.id.ivComment);
    commentEditText = findViewById(R.id.etComment);
    pollRecycler = findViewById(R.id.rvPollOptions);
    activityLayout = findViewById(R.id.layoutActivity);
    imagesRecycler = findViewById(R.id.layoutImages);
    stickerCategoriesRecycler = findViewById(R.id.rvStickerCategories);
    stickersRecycler = findViewById(R.id.rvStickers);
    stickersProgress = findViewById(R.id.pbProgressGifs);
    gifsRecycler = findViewById(R.id.rvGifs);
    subscribeStickersIcon = findViewById(R.id.ivSubscribeStickers);
    subscribeStickerCard = findViewById(R.id.layoutSubscribeSticker);
    stickerIcon = findViewById(R.id.ivSticker);
    gifIcon = findViewById(R.id.ivGif);
    stickersLayout = findViewById(R.id.layoutStickers);
    gifsLayout = findViewById(R.id.layoutGifs);
    filesRecycler = findViewById(R.id.rvFiles);
    commentsRecycler.setLayoutManager(new LinearLayoutManager(this));
    commentsRecycler.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
    commentAdapter = new CommentAdapter(this);
    commentsRecycler.setAdapter(commentAdapter);
    commentIconView.setOnClickListener(this);
    userImageView.setOnClickListener(view -> openUserProfile());
    postUserNameView.setOnClickListener(view -> openUserProfile());
    subscribeStickersIcon.setOnClickListener(view -> {
      // The subscribe card toggles between shown and hidden on each tap.
      if (subscribeStickerCard.getVisibility() == View.VISIBLE) {
        subscribeStickerCard.setVisibility(View.GONE);
      } else {
        subscribeStickerCard.setVisibility(View.VISIBLE);
      }
    });
    stickerIcon.setOnClickListener(view -> {
      // The sticker and GIF panels never stay open together: opening one closes the other. Each
      // time a panel opens, page 1 is loaded again, type 1 for sticker categories and type 2 for
      // GIFs.
      if (gifsLayout.getVisibility() == View.VISIBLE) {
        gifsLayout.setVisibility(View.GONE);
      }
      if (stickersLayout.getVisibility() == View.VISIBLE) {
        stickersLayout.setVisibility(View.GONE);
      } else {
        loadStickers(1, 1);
        stickersLayout.setVisibility(View.VISIBLE);
      }
    });
    gifIcon.setOnClickListener(view -> {
      if (stickersLayout.getVisibility() == View.VISIBLE) {
        stickersLayout.setVisibility(View.GONE);
      }
      if (gifsLayout.getVisibility() == View.VISIBLE) {
        gifsLayout.setVisibility(View.GONE);
      } else {
        gifsLayout.setVisibility(View.VISIBLE);
        loadStickers(1, 2);
      }
    });
    commentsRefreshLayout.setOnRefreshListener(this);
    commentEditText.setKeyBoardInputCallbackListener(this);
    stickersRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
    // Stickers appear in a grid of 4 columns. It starts empty and gets a new StickerAdapter when
    // categories load or a category is tapped.
    stickersRecycler.setLayoutManager(new GridLayoutManager(this, 4, RecyclerView.VERTICAL, false));
    stickersRecycler.setAdapter(new StickerAdapter(this, new ArrayList<>(), TAG, this));
    gifsRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
    gifsRecycler.setLayoutManager(
        new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
    // GIFs appear in a single horizontal row. The adapter starts empty and receives the stickers
    // list after each GIF load.
    gifsRecycler.setAdapter(new GifAdapter(this, new ArrayList<>(), TAG, this));
    stickerCategoriesRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
    stickerCategoriesRecycler.setLayoutManager(
        new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
    stickerCategoriesRecycler.setAdapter(
        new StickerCategoryAdapter(this, stickerCategories, TAG));
    stickerCategoriesRecycler.addOnItemTouchListener(new RecyclerTouchListener(this,
        stickerCategoriesRecycler, new OnViewClickListener() {
      // Only a tap on a category switches the sticker grid to that category.
      @Override
      public void onViewClicked(View view, int position) {
        stickersRecycler.setAdapter(
            new StickerAdapter(PostActivity.this, stickerCategories.get(position)
                .getStickers(), TAG, PostActivity.this));
      }

      @Override
      public void onViewLongClicked(View view, int position) {}
    }));
  }

  @Override
  public void onVideoSelected(Attachment attachment, int position) {}

  /**
   * A path delivered to this listener is posted as a sticker comment.
   */
  @Override
  public void onPathSelected(String path) { onStickerInput(path); }

  @Override
  public void onStickerInput(String path) {
    addComment(path, true);
  }

  @Override
  public void onCommitContent(androidx.core.view.inputmethod.InputContentInfoCompat contentInfo, int flags, Bundle opts) {
    try {
      File file = UriUtils.getFile(this, contentInfo.getContentUri());
      if (file!=null && file.exists()) {
        uploadImage(file);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onRefresh() {
    loadComments();
  }

  /**
   * type 1 fetches sticker categories and type 2 GIFs, with page and user_id in the body. The
   * progress animation is hidden as soon as any answer arrives. Errors are only logged, and the
   * panels keep their old content.
   */
  public final void loadStickers(int page, int type) {
    JSONObject object = new JSONObject();
    try {
      object.put("page", page);
      object.put("type", type);
      object.put("user_id", prefManager.getUserId());
    } catch (JSONException e) {
      Log.e(TAG, "getStickers: " + e.getMessage(), e);
    }
    stickersProgress.setVisibility(View.VISIBLE);
    com.android.volley.Request request =
        RequestFactory.postWithCallback(PrefManager.getInstance(Milera.getInstance())
            .getApi() + "getStickers", object.toString(), (response, error) -> {
          stickersProgress.setVisibility(View.GONE);
          if (response != null) {
            if (type == 1) {
              try {
                // The old list is cleared and then replaced by the parsed one, so setCategories
                // must give the adapter the new object. A parse failure returns and leaves the
                // field pointing at the cleared list.
                stickerCategories.clear();
                JSONObject jsonObject = new JSONObject(response);
                stickerCategories =
                    Category2.parseList(jsonObject, type);
              } catch (JSONException e) {
                Log.e(TAG, "onServerResponse: " + e.getMessage(), e);
                return;
              }
              try {
                StickerCategoryAdapter adapter =
                    (StickerCategoryAdapter) stickerCategoriesRecycler.getAdapter();
                if (adapter != null) adapter.setCategories(stickerCategories);
                // The grid shows the first category's stickers by default. With no categories the
                // current grid adapter is only redrawn.
                if (stickerCategories.size() > 0) {
                  stickersRecycler.setAdapter(
                      new StickerAdapter(PostActivity.this, stickerCategories.get(0)
                          .getStickers(), TAG, this));
                } else {
                  if (stickersRecycler != null && stickersRecycler.getAdapter() != null) {
                    stickersRecycler.getAdapter()
                        .notifyDataSetChanged();
                  }
                }
              } catch (Exception e) {
                // a failed adapter refresh is ignored
              }
            } else if (type == 2) {
              try {
                stickers.clear();
                JSONObject jsonObject = new JSONObject(response);
                ArrayList<Category2> gifCategories =
                    Category2.parseList(jsonObject,
                        type);
                // The GIFs of all categories are flattened into one list, and categories without
                // GIFs are skipped.
                for (Category2 category : gifCategories) {
                  if (category.getGifs() != null) stickers.addAll(category.getGifs());
                }
              } catch (JSONException e) {
                Log.e(TAG, "onServerResponse: " + e.getMessage(), e);
                return;
              }
              try {
                GifAdapter adapter = (GifAdapter) gifsRecycler.getAdapter();
                if (adapter != null) adapter.setGifs(stickers);
              } catch (Exception e) {
                // a failed adapter refresh is ignored
              }
            }
          } else if (error != null) {
            String errorMessage = AppUtils.getErrorMessage(TAG, error);
            Log.d(TAG, "onErrorResponse: " + errorMessage);
            Milera.getInstance()
                .logError(PostActivity.class, errorMessage);
          }
        });
    request.setTag(TAG);
    requestQueue.add(request);
  }

  /**
   * Builds one multipart part per file. The form field name is the file's category from FileType,
   * the file name is kept, and the MIME type comes from the extension. The body is a
   * MultiFileRequestBody with this activity as listener, given the whole task list and this task.
   */
  public final MultipartBody.Part buildUploadPart(DownloadTask downloadTask, ArrayList<DownloadTask> downloadTasks) {
    String type = FileType.categoryOf(downloadTask.getFile()
        .getName());
    String extension = AppUtils.getExtension(downloadTask.getFile()
        .getName());
    String mimeType = FileType.fromExtension(extension)
        .getMimeType();
    MultiFileRequestBody fileBody =
        new MultiFileRequestBody(downloadTasks, downloadTask, this, mimeType);
    return MultipartBody.Part.createFormData(type, downloadTask.getFile()
        .getName(), fileBody);
  }

  /**
   * Uploads one file as a one-item batch to uploadImage with the user id and 4, numbering tasks
   * from 1. commenting stays set for the whole upload, so text and sticker comments are blocked
   * until it returns.
   */
  public final void uploadImage(File file) {
    if (commenting) return;
    commenting = true;
    ArrayList<File> files = new ArrayList<>();
    ArrayList<DownloadTask> downloadTasks = new ArrayList<>();
    List<MultipartBody.Part> parts = new ArrayList<>();
    files.add(file);
    for (int i = 0; i < files.size(); i++) {
      DownloadTask downloadTask = new DownloadTask(files.get(i), i + 1);
      downloadTasks.add(downloadTask);
    }
    for (DownloadTask downloadTask : downloadTasks) {
      parts.add(buildUploadPart(downloadTask, downloadTasks));
    }
    RetrofitClient.getService()
        .uploadImages(String.format(Locale.ENGLISH, "%suploadImage/%s/%d", PrefManager.getInstance(this)
            .getApi(), prefManager.getUserId(), 4), parts)
        .enqueue(new Callback<String>() {
      @Override
      public void onFailure(retrofit2.Call<String> call, Throwable error) {
        commenting = false;
        error.printStackTrace();
        Log.d(TAG, "" + error.getMessage());
      }

      @Override
      public void onResponse(final retrofit2.Call<String> call, final Response<String> response) {
        // commenting is cleared before addComment runs below. Otherwise addComment would find its
        // own guard set and return.
        commenting = false;
        try {
          String res;
          if (response.body() != null) {
            res = response.body();
          } else {
            // Without a body, the error body text, message and code are joined for the log.
            res = response.errorBody()
                .string() + ", response is null message: " + response.message() + ", code: " + response.code();
          }
          Log.d(TAG, res);
          JSONObject jsonObject = new JSONObject(res);
          // A comment is posted only when success is true and data is not empty; the first item's
          // path is sent as a sticker comment.
          if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
            JSONArray data = jsonObject.getJSONArray("data");
            if (data.length() > 0) {
              String filePath = data.getJSONObject(0)
                  .getString("path");
              addComment(filePath, true);
            }
          }
        } catch (Exception e) {
          Milera.getInstance()
              .logException(PostActivity.class, e);
          Log.d(TAG, e.getMessage(), e);
        }
      }
    });
  }

  /**
   * Nothing happens unless a dialog exists and is showing.
   */
  public final void hideProgressDialog() {
    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
  }
}

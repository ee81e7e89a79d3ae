/*
 * Shows one user's profile header and that user's posts, loaded from the server through Volley and
 * held in an ItemListViewModel so the list, paging and request flags outlive activity recreation.
 * onCreate reads either a user object or a reference id from the "mBundle" extra, wires the views
 * and calls fetchUserProfile, which loads the profile with its first page of posts; reaching the
 * end of the list calls loadUserPosts for later pages. Boolean fields on the ViewModel keep one
 * request of each kind in flight and carry retry state between the callbacks and onStart/onStop.
 * Follow, delete, share, edit results, online-status broadcasts and file downloads with a progress
 * notification all update the same list and header.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.services.MileraService;
import af.edu.milera.utils.PrefManager;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.himangi.imagepreview.ImagePreviewActivity;

import app.adapter.LoadingAdapter;
import app.adapter.NewsFeedAdapter;
import milera.ui.base.BaseLanguageActivity;
import app.fragments.NewsFeedFragment;
import app.fragments.PostActionDialogFragment;
import app.fragments.SharePostDialog;
import h.a.a.listener.OnSelectionListener;
import app.model.ActionType;
import app.model.Attachment;
import app.model.FileAttachment;
import app.model.Post;
import app.model.UserProfile2;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.util.AppUtils;
import app.util.download.Downloader;
import app.download.task.DownloadListener;
import app.core.main.util.download.io.file.FileOpener;
import app.viewmodel.ItemListViewModel;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for app bar scrolling, pull-to-refresh, share and post-action dialogs,
 * view clicks, attachment selection from the feed adapter and download progress, so each of these
 * callbacks edits the shared ViewModel and views directly.
 */
public class UserProfileActivity extends BaseLanguageActivity implements AppBarLayout.OnOffsetChangedListener, SwipeRefreshLayout.OnRefreshListener,
    SharePostDialog.OnShareListener, View.OnClickListener, PostActionDialogFragment.OnPostActionSelectedListener, OnSelectionListener, DownloadListener {

  /**
   * Also used as the tag on every Volley request made here, which lets onStop cancel all of them
   * with one cancelAll call.
   */
  public static final String TAG = UserProfileActivity.class.getSimpleName();
  /**
   * Starts as collapsed so that the first expanded offset reported by onOffsetChanged clears the
   * title; saved and restored across recreation.
   */
  public boolean appBarCollapsed = true;
  /**
   * Stays -1 until onOffsetChanged reads the real range from the app bar.
   */
  public int scrollRange = -1;
  public PrefManager prefManager;
  public RequestQueue requestQueue;
  public RecyclerView newsFeedRecycler;
  public NewsFeedAdapter feedAdapter;
  public RecyclerView loadingRecycler;
  public TextView responseTextView;
  public ImageView responseIconView;
  public LinearLayoutManager layoutManager;
  public Snackbar snackbar;
  public SwipeRefreshLayout refreshLayout;
  public ImageView challengeButton, followButton, profileImageView, onlineStatusView;
  public Downloader downloader;
  public NotificationCompat.Builder downloadNotification;
  public NotificationManager notificationManager;
  public CollapsingToolbarLayout collapsingToolbar;
  public TextView levelView, followersCountView, challengeCountView, postsCountView, nameView;
  public ItemListViewModel viewModel;
  /**
   * Registered in onStart and unregistered in onStop, so connectivity changes are only checked
   * while the activity is visible.
   */
  public BroadcastReceiver networkStateChangeReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      Log.d(TAG, "onReceive: networkStateChangeReceiver");
      AppUtils.checkInternetConnection(UserProfileActivity.this);
    }
  };

  /**
   * Registered on the application context for the "af.edu.milera.ReceiverCheckUserStatus" action;
   * it applies a status only when the reply is successful and its user_id equals the profile on
   * screen, so replies about other users are ignored.
   */
  public BroadcastReceiver receiverCheckUserStatus = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      String response = intent.getStringExtra("rsp");
      if (response != null) {
        try {
          JSONObject jsonResult = new JSONObject(response);
          if (jsonResult.has("success") && jsonResult.getBoolean("success")) {
            JSONObject data = jsonResult.getJSONObject("data");

            String userId = data.getString("user_id");
            boolean online = data.getBoolean("online");
            boolean busy = data.getBoolean("busy");

            // filter can still be null when the activity was opened with only a ref_id and the
            // profile fetch has not finished.
            if (viewModel.filter != null && viewModel.filter.getId().equals(userId)) {
              viewModel.filter.setOnline(online);
              viewModel.filter.setBusy(busy);
              updateOnlineStatus();
            }
          }
        } catch (JSONException e) {
          Milera.getInstance().logException(UserProfileActivity.class, e);
          Log.e(TAG, "onReceive: " + e.getMessage(), e);
        }
      }
    }
  };

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_user_profile);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    // Without the bundle there is nothing to load, so the else branch at the end shows a toast and
    // finishes the activity.
    if (getIntent().hasExtra("mBundle") && getIntent().getBundleExtra("mBundle") != null) {
      Bundle bundle = getIntent().getBundleExtra("mBundle");
      if (bundle != null) {
        // Shows a toast when the bundle lacks both a user and a ref_id, but setup continues with
        // whatever the bundle holds.
        if (!bundle.containsKey("user") && bundle.getParcelable("user") == null && !bundle.containsKey("ref_id")) {
          Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_SHORT)
              .show();
        }
      }

      if (savedInstanceState != null) {
        appBarCollapsed = savedInstanceState.getBoolean("isAppBarCollapsed");
        scrollRange = savedInstanceState.getInt("scrollRange");
      }

      // These must be set before initViews, because the feed adapter created there receives
      // prefManager and requestQueue.
      requestQueue = ImageCache.getInstance().getRequestQueue();
      prefManager = PrefManager.getInstance(this);
      viewModel = new ViewModelProvider(this).get(ItemListViewModel.class);
      notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

      // Views are bound before fillUserInfo, which writes the name, counts and picture into them.
      initViews();

      // A passed user fills the header at once and its id becomes the query; with only a ref_id
      // the header stays empty until fetchUserProfile replaces filter with the server's profile.
      if (bundle.containsKey("user")) {
        viewModel.filter = bundle.getParcelable("user");

        if (viewModel.filter != null) {
          viewModel.query = viewModel.filter.getId();
        }

        fillUserInfo();
      } else if (bundle.containsKey("ref_id")) {
        viewModel.query = bundle.getString("ref_id");
      }

      // Every list change replaces the adapter's posts; with false the empty-list icon is used,
      // and the "no recent post" text appears only when the list is empty.
      viewModel.getItems().observe(this, posts -> {
        feedAdapter.setPosts(posts);
        showErrorOrEmpty(false, R.string.no_recent_post);
      });

      viewModel.getLoadingState().observe(this, this::toggleLoading);

      // Because the ViewModel outlives configuration changes, clearing enabled here means a
      // recreated activity reuses the loaded list instead of fetching again; onStop sets it back
      // when a fetch was cut off.
      if (viewModel.enabled) {
        viewModel.enabled = false;
        fetchUserProfile();
      }

      newsFeedRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);
        }

        @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
          super.onScrollStateChanged(recyclerView, newState);

          switch (newState) {
            case RecyclerView.SCROLL_STATE_DRAGGING:
              Log.d(TAG, "onScrollStateChanged: SCROLL_STATE_DRAGGING");
              break;
            case RecyclerView.SCROLL_STATE_SETTLING:
              Log.d(TAG,
                  "onScrollStateChanged: SCROLL_STATE_SETTLING");
              break;
            case RecyclerView.SCROLL_STATE_IDLE:
              Log.d(TAG, "onScrollStateChanged: SCROLL_STATE_IDLE");
              // Paging is only tried when the list is idle, no profile fetch is running and the
              // list has items.
              if (!viewModel.loading && feedAdapter.getItemCount() > 0) {
                // <=== Scroll end Detected. ===>
                int last_visible_item_position = layoutManager.findLastVisibleItemPosition();
                // A count that is a multiple of 10 is taken to mean the last page was full. With
                // 20 items and item 19 visible, currentPage goes from 2 to 3 and page 3 is
                // requested; with 23 items the remainder is 3 and nothing more is loaded.
                int remainder = layoutManager.getItemCount() % 10;

                if ((last_visible_item_position == feedAdapter.getItemCount() - 1) &&
                    remainder == 0) {
                  viewModel.currentPage++;
                  loadUserPosts();
                }
              }
              break;
          }
        }
      });
    } else {
      Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
      finish();
    }
  }

  /**
   * Keeps the app bar state so a recreated activity does not redo the first expanded-title change.
   */
  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("isAppBarCollapsed", appBarCollapsed);
    outState.putInt("scrollRange", scrollRange);
  }

  /**
   * viewModel is null here when onCreate found no bundle, hence the null check before retrying a
   * fetch that onStop left pending.
   */
  @Override public void onStart() {
    super.onStart();
    Milera.getInstance().registerReceiver(receiverCheckUserStatus, new IntentFilter("af.edu.milera.ReceiverCheckUserStatus"));
    registerReceiver(networkStateChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    if (viewModel != null && viewModel.enabled) {
      viewModel.enabled = false;
      fetchUserProfile();
    }
  }

  @Override public void onStop() {
    // Cancelling drops the callbacks, so the in-flight flags they would reset are handled by hand
    // below.
    requestQueue.cancelAll(TAG);
    // A profile fetch that was cut off sets enabled so onStart runs it again.
    if (viewModel.loading) {
      viewModel.enabled = true;
    }
    viewModel.setLoading(false);
    // The page was raised before the cancelled posts request, so it is asked for again.
    if (viewModel.hasMore) {
      viewModel.hasMore = false;
      viewModel.currentPage--;
    }
    Milera.getInstance().unregisterReceiver(receiverCheckUserStatus);
    unregisterReceiver(networkStateChangeReceiver);
    super.onStop();
  }

  /**
   * The toolbar's up arrow behaves like the back button.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override public void onVideoSelected(Attachment file, int position) {
  }

  /**
   * Binds header, status and list views, sets up the placeholder loading list and the feed list,
   * and routes button clicks to onClick and pull-to-refresh to onRefresh. The message button is
   * hidden, so its click listener never fires from the screen.
   */
  public final void initViews() {
    collapsingToolbar = findViewById(R.id.toolbar_layout);

    AppBarLayout appBarLayout = findViewById(R.id.app_bar);
    appBarLayout.addOnOffsetChangedListener(this);

    profileImageView = findViewById(R.id.ivProfilePicture);
    nameView = findViewById(R.id.tvProfileName);
    levelView = findViewById(R.id.tvProfileText);
    challengeCountView = findViewById(R.id.tvNumChallenge);
    followersCountView = findViewById(R.id.tvNumFollowers);
    postsCountView = findViewById(R.id.tvNumPosts);
    followButton = findViewById(R.id.ivFollowUnFollow);
    challengeButton = findViewById(R.id.ivChallenge);
    ImageView messageButton = findViewById(R.id.ivMessage);
    onlineStatusView = findViewById(R.id.ivOnlineStatus);

    // The message button is hidden on this screen.
    messageButton.setVisibility(View.GONE);

    // One Snackbar is built here with empty text and reused; follow and delete errors set its text
    // before showing it.
    snackbar = Snackbar.make(findViewById(R.id.rootLayout), "", Snackbar.LENGTH_SHORT);
    refreshLayout = findViewById(R.id.srlRefresh);
    responseTextView = findViewById(R.id.tvRspText);
    responseIconView = findViewById(R.id.ivRspIcon);
    loadingRecycler = findViewById(R.id.rvLoading);
    loadingRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
    loadingRecycler.setAdapter(new LoadingAdapter(this));
    newsFeedRecycler = findViewById(R.id.rvNewsFeeds);
    layoutManager = new LinearLayoutManager(this);
    newsFeedRecycler.setLayoutManager(layoutManager);
    newsFeedRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
    // The adapter gets this activity as its listener, so share, post action, attachment and
    // download callbacks from feed rows come back to the methods below.
    feedAdapter = new NewsFeedAdapter(this, prefManager, getSupportFragmentManager(), requestQueue, UserProfileActivity.class, TAG, this);
    newsFeedRecycler.setAdapter(feedAdapter);

    messageButton.setOnClickListener(this);
    challengeButton.setOnClickListener(this);
    followButton.setOnClickListener(this);
    refreshLayout.setOnRefreshListener(this);
  }

  /**
   * Writes the current filter profile into the header; both onCreate and a successful fetch call
   * it, so it must run after initViews and only when filter is not null.
   */
  public final void fillUserInfo() {
    // Picture is cropped, given 4dp rounded corners and loaded without memory or disk caching, so
    // each call fetches the current image again.
    RequestOptions requestOptions = new RequestOptions()
        .transforms(new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(((int) AppUtils.dpToPx(this, 4F))))
        .skipMemoryCache(true)
        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);

    com.bumptech.glide.Glide.with(this).load(viewModel.filter.getThumbnailUrl()).apply(requestOptions).into(profileImageView);
    // Tapping the thumbnail opens the full-size image in a preview screen, and only when a full
    // image URL exists.
    profileImageView.setOnClickListener(view -> {
      if (viewModel.filter.getImageUrl() != null) {
        List<com.himangi.imagepreview.PreviewFile> images = new ArrayList<>();
        images.add(new com.himangi.imagepreview.PreviewFile(viewModel.filter.getImageUrl(), ""));

        Intent intent = new Intent(this, ImagePreviewActivity.class);
        intent.putExtra(ImagePreviewActivity.IMAGE_LIST, (ArrayList<com.himangi.imagepreview.PreviewFile>) images);
        startActivity(intent);
      }
    });

    nameView.setText(viewModel.filter.getName());

    Log.d(TAG, "fillUserInfo: userTotalScore: " + viewModel.filter.getTotalScore());

    // Formatting with Locale.ENGLISH keeps the numbers in ASCII digits whatever language the app
    // uses.
    String profileText = String.format(Locale.ENGLISH, getString(R.string.user_level_text),
        AppUtils.getLevelFromScore(viewModel.filter.getTotalScore()));
    levelView.setText(profileText);

    // The label and the count are split by a newline, which buildCountText needs to style the two
    // parts, for example "Posts\n7".
    String numChallenges =
        String.format(Locale.ENGLISH, getString(R.string.num_challenge) + "\n%d",
            viewModel.filter.getNumChallenges());
    challengeCountView.setText(buildCountText(numChallenges));

    String numFollowers =
        String.format(Locale.ENGLISH, getString(R.string.num_followers) + "\n%d",
            viewModel.filter.getNumFollowers());
    followersCountView.setText(buildCountText(numFollowers));

    String numPosts = String.format(Locale.ENGLISH, getString(R.string.num_posts)
        + "\n%d", viewModel.filter.getNumPosts());
    postsCountView.setText(buildCountText(numPosts));

    // Follow button state depends on filter, so it is refreshed each time the header is filled.
    updateFollowButton();

    // The challenge button is hidden for this one fixed user id; onClick and the follow logic
    // treat the same id specially.
    if (viewModel.filter.getId().equals("5c285507c6145f0550e9f226")) {
      challengeButton.setVisibility(View.GONE);
    } else {
      challengeButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Styles the text before the first newline as a dark gray normal label and the rest, from the
   * newline on, as a larger bold black count. For "Posts\n7", indexes 0 to 5 get the label style
   * and 5 to 7 the count style. The text must contain a newline, since indexOf returns -1
   * otherwise; every caller here adds one.
   */
  public final SpannableString buildCountText(String text) {
    int firstNewLineChar = text.indexOf("\n");
    SpannableString spannableString = new SpannableString(text);
    spannableString.setSpan(new RelativeSizeSpan(1.f), 0, firstNewLineChar, 0);
    spannableString.setSpan(new StyleSpan(Typeface.NORMAL), 0, firstNewLineChar, 0);
    spannableString.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, firstNewLineChar, 0);

    spannableString.setSpan(new RelativeSizeSpan(1.2f), firstNewLineChar, spannableString.length(), 0);
    spannableString.setSpan(new StyleSpan(Typeface.BOLD), firstNewLineChar, spannableString.length(), 0);
    spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), firstNewLineChar,
        spannableString.length(), 0);

    return spannableString;
  }

  /**
   * offset runs from 0 when the bar is fully expanded to -scrollRange when it is fully collapsed.
   * With a range of 300, an offset of -300 counts as collapsed. The range is read again whenever
   * the layout's differs, so a range restored from another orientation is replaced. The appBarCollapsed flag makes the else branch
   * run only once per change from collapsed to expanded. Nothing happens until a profile is known.
   */
  @Override public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
    if (appBarLayout == null || collapsingToolbar == null || viewModel == null ||
        viewModel.filter == null) {
      return;
    }

    if (scrollRange != appBarLayout.getTotalScrollRange()) {
      scrollRange = appBarLayout.getTotalScrollRange();
    }
    if (scrollRange + offset == 0) {
      collapsingToolbar.setTitle(viewModel.filter.getName());
      appBarCollapsed = true;
      collapsingToolbar.setBackgroundResource(R.color.transparent);
    } else if (appBarCollapsed) {
      collapsingToolbar.setTitle(" ");
      appBarCollapsed = false;
      collapsingToolbar.setBackgroundResource(R.color.white);
    }
  }

  /**
   * Used after list updates and fetch failures: the message replaces the list only when it is
   * empty, so an error during refresh keeps already loaded posts visible.
   */
  public final void showErrorOrEmpty(boolean noNetworkConnection, @StringRes int errorMessage) {
    if (feedAdapter.getItemCount() < 1) {
      showMessage(noNetworkConnection, getString(errorMessage));
    } else {
      toggleMessageView(false);
    }
  }

  /**
   * Picks the no-connection icon for network failures and the empty icon otherwise, then shows the
   * message in place of the list.
   */
  public final void showMessage(boolean noNetworkConnection, String message) {
    if (responseTextView != null && message != null) {
      responseTextView.setText(message);
    }
    if (responseIconView != null) {
      if (noNetworkConnection) {
        responseIconView.setImageResource(R.drawable.ic_no_connection);
      } else {
        responseIconView.setImageResource(R.drawable.ic_empty);
      }
    }
    toggleMessageView(true);
  }

  /**
   * Does nothing until all three views are bound, so it is harmless if called before initViews.
   */
  public final void toggleMessageView(boolean showMessage) {
    if (newsFeedRecycler != null && responseTextView != null && responseIconView != null) {
      if (showMessage) {
        newsFeedRecycler.setVisibility(View.GONE);
        responseTextView.setVisibility(View.VISIBLE);
        responseIconView.setVisibility(View.VISIBLE);
      } else {
        responseTextView.setVisibility(View.GONE);
        responseIconView.setVisibility(View.GONE);
        newsFeedRecycler.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Observed from the ViewModel's loading state. While loading, the placeholder list replaces both
   * the feed and any message; when done it also stops the pull-to-refresh spinner.
   */
  public final void toggleLoading(boolean loading) {
    if (loading) {
      newsFeedRecycler.setVisibility(View.GONE);
      loadingRecycler.setVisibility(View.VISIBLE);
      toggleMessageView(false);
    } else {
      loadingRecycler.setVisibility(View.GONE);
      newsFeedRecycler.setVisibility(View.VISIBLE);
      refreshLayout.setRefreshing(false);
    }
  }

  /**
   * Loads the profile and first page of posts in one POST. viewModel.loading blocks a second call
   * while one is running, including pull-to-refresh during the initial load; the flag is cleared
   * first thing in the callback for both success and error.
   */
  public final void fetchUserProfile() {
    if (!viewModel.loading) {
      try {
        JSONObject jsonBody = new JSONObject();
        // query is the profile's id, from the passed user or the ref_id extra; my_user_id tells
        // the server who is asking.
        jsonBody.put("user_id", viewModel.query);
        jsonBody.put("my_user_id", prefManager.getUserId());

        viewModel.setLoading(true);

        Request request = RequestFactory
            .postJsonRequest(PrefManager.getInstance(Milera.getInstance()).getBaseUrl() + "getUserProfile",
                jsonBody.toString(), (response, error) -> {
                  viewModel.setLoading(false);
                  if (response != null) {
                    Log.d(TAG, response);
                    try {
                      JSONObject jsonResult = new JSONObject(response);

                      // A reply with success false only ends loading; the list and header stay as
                      // they were.
                      if (jsonResult.getBoolean("success")) {
                        JSONObject jsonData = jsonResult.getJSONObject("data");
                        JSONObject userJsonObject = jsonData.getJSONObject("userProfile");

                        // The server's profile replaces the passed one, so counts and following
                        // state come from this reply.
                        viewModel.filter = UserProfile2.fromJson(userJsonObject);
                        JSONObject postsJsonObject = jsonData.getJSONObject("posts");
                        ArrayList<Post> posts = Post.parseNewsFeedDetailed(postsJsonObject);
                        for (Post post : posts) {
                          // Posts whose author is missing or nameless get this profile as author,
                          // since every post here belongs to this user.
                          if (post.getUser() == null || post.getUser().getName() == null) {
                            post.setUser(viewModel.filter);
                          }
                        }

                        viewModel.setItemList(posts);
                        // The list holds the first page again, so paging starts over.
                        viewModel.currentPage = 1;

                        // Status is asked for after filter is set, because checkUserStatus sends
                        // filter's id.
                        checkUserStatus();
                        fillUserInfo();
                      }
                    } catch (JSONException e) {
                      Milera.getInstance().logException(UserProfileActivity.class, e);
                      showErrorOrEmpty(true, R.string.network_problem_try_again);
                      Log.d(TAG, "onReceive: " + e.getMessage(), e);
                    }
                  } else if (error != null) {
                    String errorMessage = AppUtils.getVolleyErrorMessage(TAG, error);
                    Milera.getInstance().logError(UserProfileActivity.class, AppUtils.getVolleyErrorMessage(TAG, error));
                    Log.d(TAG, "onErrorResponse: " + errorMessage);
                    showErrorOrEmpty(true, R.string.network_problem_try_again);
                  }
                });

        request.setTag(TAG);
        requestQueue.add(request);
      } catch (JSONException e) {
        Milera.getInstance().logException(UserProfileActivity.class, e);
        Log.e(TAG, "getUserProfile: " + e.getMessage(), e);
      }
    }
  }

  /**
   * hasMore is used as the in-flight flag for the next-page request: set here and cleared in the
   * callback, so scroll-end events during a load send nothing. The URL carries query and the
   * already raised currentPage.
   */
  public final void loadUserPosts() {
    if (!viewModel.hasMore) {
      viewModel.hasMore = true;

      Request request = RequestFactory.getRequest(PrefManager.getInstance(Milera.getInstance()).getBaseUrl() +
              "getUserPost/" + viewModel.query + "/" + viewModel.currentPage,
          (response, error) -> {
            viewModel.hasMore = false;
            if (response != null) {
              Log.d(TAG, response);
              // Also stops the refresh spinner, since a page can finish after a pull-to-refresh
              // began.
              refreshLayout.setRefreshing(false);

              try {
                JSONObject jsonResult = new JSONObject(response);

                if (jsonResult.getBoolean("success")) {
                  JSONObject jsonData = jsonResult.getJSONObject("data");
                  JSONObject postsJsonObject = jsonData.getJSONObject("posts");
                  ArrayList<Post> posts = Post.parseNewsFeedDetailed(postsJsonObject);
                  for (Post post : posts) {
                    if (post.getUser() == null || post.getUser().getName() == null) {
                      post.setUser(viewModel.filter);
                    }
                  }

                  // Later pages are appended, unlike the first page, which replaces the list.
                  viewModel.addItems(posts);
                }
              } catch (JSONException e) {
                Milera.getInstance().logException(UserProfileActivity.class, e);
                Log.d(TAG, "onReceive: " + e.getMessage(), e);
              }
            } else if (error != null) {
              String errorMessage = AppUtils.getVolleyErrorMessage(TAG, error);
              Milera.getInstance().logError(UserProfileActivity.class, AppUtils.getVolleyErrorMessage(TAG, error));
              Log.d(TAG, "onErrorResponse: " + errorMessage);
              // Undoes the raise made by the scroll listener so the same page is asked for next
              // time; a failed page 3 leaves currentPage at 2, and the next scroll end asks for 3
              // again.
              viewModel.currentPage--;
            }
          });
      request.setTag(TAG);
      requestQueue.add(request);
    }
  }

  /**
   * Hides the button only when the profile is the fixed id and is already followed; otherwise the
   * icon and background show unfollow when following and follow when not.
   */
  public final void updateFollowButton() {
    if (viewModel.filter.isFollowing() && viewModel.filter.getId().equals("5c285507c6145f0550e9f226")) {
      followButton.setVisibility(View.GONE);
    } else {
      followButton.setVisibility(View.VISIBLE);
      if (viewModel.filter.isFollowing()) {
        followButton.setImageResource(R.drawable.ic_unfollow);
        followButton.setBackgroundResource(R.drawable.shape_bg_incorrect_circle);
      } else {
        followButton.setImageResource(R.drawable.ic_follow);
        followButton.setBackgroundResource(R.drawable.shape_bg_blue_circle);
      }
    }
  }

  /**
   * viewModel.user is the in-flight flag for follow requests, so taps while one is running are
   * ignored. The fixed id cannot be unfollowed from here. On a reply the local following state is
   * flipped and the button redrawn; on an error the state stays and a snackbar is shown.
   */
  public final void toggleFollow(UserProfile2 user) {
    if (!viewModel.user && user != null) {
      if (user.isFollowing() && user.getId().equals("5c285507c6145f0550e9f226")) {
        return;
      }

      viewModel.user = true;

      if (user.isFollowing()) {
        followButton.setImageResource(R.drawable.ic_unfollow);
        followButton.setBackgroundResource(R.drawable.shape_bg_incorrect_circle);
      } else {
        followButton.setImageResource(R.drawable.ic_follow);
        followButton.setBackgroundResource(R.drawable.shape_bg_blue_circle);
      }

      JSONObject jsonBody = new JSONObject();
      try {
        // "0" is sent when the profile is already followed and "1" when it is not, so the option
        // is the opposite of the current state.
        jsonBody.put("option", user.isFollowing() ? "0" : "1");
        jsonBody.put("user_id", prefManager.getUserId());
        jsonBody.put("follower_id", user.getId());
      } catch (JSONException e) {
        Milera.getInstance().logException(UserProfileActivity.class, e);
        Log.d(TAG, "onClick: " + e.getMessage(), e);
      }

      Request request = RequestFactory
          .postJsonRequest(PrefManager.getInstance(Milera.getInstance()).getBaseUrl() + "followUnfollow",
              jsonBody.toString(), (response, error) -> {
                viewModel.user = false;
                if (response != null) {
                  Log.d(TAG, "onResponse: " + response);
                  // The flip uses filter, not the user argument; onClick always passes filter, so
                  // they are the same object.
                  viewModel.filter.setFollowing(!viewModel.filter.isFollowing());
                  updateFollowButton();
                } else if (error != null) {
                  String errorMessage = AppUtils.getVolleyErrorMessage(TAG, error);
                  Log.d(TAG, "onErrorResponse: " + errorMessage);
                  Milera.getInstance().logError(UserProfileActivity.class, AppUtils.getVolleyErrorMessage(TAG, error));
                  snackbar.setText(R.string.network_problem_try_again);
                  snackbar.show();
                }
              });
      request.setTag(TAG);
      requestQueue.add(request);
    }
  }

  /**
   * Sends a "check-user-status" event with the app language and the profile id over the service
   * socket. If the service is not running it is started and the event is tried once more; if the
   * instance is still null the request is dropped. receiverCheckUserStatus applies any broadcast
   * status whose user_id matches this profile.
   */
  public final void checkUserStatus() {
    try {
      JSONObject requestObject = new JSONObject();
      requestObject.put("language", prefManager.getLanguageName());
      requestObject.put("user_id", viewModel.filter.getId());

      if (MileraService.getInstance() != null) {
        MileraService.getInstance().getSocket().emit("check-user-status", requestObject);
      } else {
        Milera.getInstance().startMileraService();

        if (MileraService.getInstance() != null) {
          MileraService.getInstance().getSocket().emit("check-user-status", requestObject);
        }
      }
    } catch (JSONException e) {
      Milera.getInstance().logException(UserProfileActivity.class, e);
      Log.e(TAG, "checkUserOnlineAndChallenge: " + e.getMessage(), e);
    }
  }

  /**
   * Online and busy both show the indicator; INVISIBLE rather than GONE keeps its space in the
   * layout.
   */
  public final void updateOnlineStatus() {
    if (viewModel.filter.isOnline() || viewModel.filter.isBusy()) {
      onlineStatusView.setVisibility(View.VISIBLE);
    } else {
      onlineStatusView.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Pull-to-refresh reloads profile and first page; if a fetch is already running the call does
   * nothing and the spinner is stopped when that fetch ends.
   */
  @Override public void onRefresh() {
    fetchUserProfile();
  }

  /**
   * after deleting or editing a post here this point will call
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");

    // Replaces the post at the returned position, only if that position still exists in the list.
    if (requestCode == 163 && resultCode == RESULT_OK) {
      int postPosition = data.getIntExtra("postPosition", -1);
      Post post = data.getParcelableExtra("post");
      Log.d(TAG, "onActivityResult: postPosition: " + postPosition);
      if (postPosition >= 0 && postPosition < feedAdapter.getItemCount()) {
        viewModel.replaceItem(postPosition, post);
      }
    } else if (requestCode == 567 && resultCode == RESULT_OK && data != null) {
      Post updatedPost = data.getParcelableExtra("post");
      if (updatedPost != null) {
        for (int i = 0; i < feedAdapter.getItemCount(); i++) {
          if (feedAdapter.getPost(i).getId().equals(updatedPost.getId())) {
            viewModel.replaceItem(i, updatedPost);
            Log.d(TAG, "onActivityResult: post replaced with edited post");
            return;
          }
        }
      } else {
        Log.d(TAG, "onActivityResult: edited post is null");
      }
    } else if (requestCode == 568 && resultCode == RESULT_OK && data != null) {
      Post editedPost = data.getParcelableExtra("post");
      if (editedPost != null) {
        editedPost.setUser(prefManager.getUserProfile());
        viewModel.insertItem(0, editedPost);
        newsFeedRecycler.smoothScrollToPosition(0);
      } else {
        Log.d(TAG, "onActivityResult: edited post is null");
      }
    }
  }

  /**
   * Only the challenge and follow buttons are handled; other ids fall through.
   */
  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.ivChallenge:
        // Challenges are refused for the fixed id and for busy users; otherwise the challenge
        // screen opens, marked as offline when the user is not online.
        if (viewModel.filter != null) {
          if (viewModel.filter.getId().equals("5c285507c6145f0550e9f226")) {
            Toast.makeText(Milera.getInstance(), R.string.you_cant_challenge_milera, Toast.LENGTH_SHORT).show();
          } else if (!viewModel.filter.isBusy()) {
            Intent intent = new Intent(this, ChallengeSourcesActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("isOfflineChallenge", !viewModel.filter.isOnline());
            bundle.putParcelable("user", viewModel.filter);
            intent.putExtra("mBundle", bundle);
            startActivity(intent);
          } else {
            Toast.makeText(Milera.getInstance(), R.string.user_is_busy_challenge, Toast.LENGTH_SHORT).show();
          }
        }
        break;
      case R.id.ivFollowUnFollow:
        if (viewModel.filter != null) {
          toggleFollow(viewModel.filter);
        }
        break;
    }
  }

  /**
   * Raises the share count by one locally and pushes the changed post through the ViewModel so the
   * row redraws; negative positions are ignored.
   */
  @Override public void onShared(int position) {
    Log.d(TAG, "onPostShared: position: " + position);
    if (position >= 0) {
      Post post = feedAdapter.getPost(position);
      post.setNumberOfShares(post.getNumberOfShares() + 1);
      viewModel.replaceItem(position, post);
    }
  }

  /**
   * Delete asks for confirmation before calling deletePost; edit opens the editor for result with
   * code 567, which onActivityResult handles by post id.
   */
  @Override public void onPostActionSelected(ActionType type, int position, final String postId) {
    if (position >= 0 && postId != null) {
      switch (type) {
        case DELETE:
          com.google.android.material.dialog.MaterialAlertDialogBuilder alertDialogBuilder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this);
          alertDialogBuilder.setTitle(R.string.delete);
          alertDialogBuilder.setMessage(R.string.delete_post_message);
          alertDialogBuilder.setPositiveButton(R.string.yes, (dialog, which) -> {
            deletePost(postId, position);
            dialog.dismiss();
          });
          alertDialogBuilder.setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
          alertDialogBuilder.show();
          break;
        case EDIT:
          Intent intent = new Intent(this, EditPostActivity1.class);
          Bundle bundle = new Bundle();
          bundle.putParcelable("post", feedAdapter.getPost(position));
          intent.putExtra("mBundle", bundle);
          startActivityForResult(intent, 567);
          break;
      }
    }
  }

  /**
   * viewModel.refreshing is the in-flight flag for deletes, so a second delete is ignored until
   * the first replies. The row is removed only when the server reports success and the saved
   * position is still inside the list.
   */
  public final void deletePost(String postId, final int position) {
    if (!viewModel.refreshing && postId != null) {
      viewModel.refreshing = true;

      Request request = RequestFactory
          .deleteRequest(String.format(PrefManager.getInstance(Milera.getInstance()).getBaseUrl() + "deletePost/%s", postId),
              (response, error) -> {
                viewModel.refreshing = false;
                if (response != null) {
                  Log.d(TAG, response);
                  try {
                    JSONObject jsonResult = new JSONObject(response);
                    if (jsonResult.getBoolean("success") && position > -1 &&
                        position < feedAdapter.getItemCount()) {
                      viewModel.removeItem(position);
                    }
                  } catch (JSONException e) {
                    Milera.getInstance().logException(UserProfileActivity.class, e);
                    Log.d(TAG, "onReceive: " + e.getMessage(), e);
                  }
                } else if (error != null) {
                  String errorMessage = AppUtils.getVolleyErrorMessage(TAG, error);
                  Log.d(TAG, "onErrorResponse: " + errorMessage);
                  Milera.getInstance().logError(UserProfileActivity.class, AppUtils.getVolleyErrorMessage(TAG, error));
                  snackbar.setText(R.string.network_problem_try_again);
                  snackbar.show();
                }
              });

      request.setTag(TAG);
      requestQueue.add(request);
    }
  }

  /**
   * Downloads the selected attachment from the files base URL into the app's own external
   * Downloads folder, keeping its name and extension. A null folder, which happens when that
   * storage is unavailable, means nothing is started. Progress comes back through the
   * DownloadListener methods below.
   */
  @Override public void onFolderSelected(final FileAttachment file, final int position) {
    File downloadFolder = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    if (downloadFolder != null) {
      Downloader.Builder taskBuilder =
          new Downloader.Builder(this, PrefManager.getInstance(Milera.getInstance()).getFilesBaseUrl() + file.getPath(), position);
      taskBuilder.setDestination(downloadFolder.toString());
      taskBuilder.setFileName(AppUtils.getNameWithoutExtension(file.getName()), AppUtils.getFileExtension(file.getName()));
      taskBuilder.setListener(this);
      downloader = taskBuilder.build();
      downloader.start();
    }
  }

  /**
   * The notification exists only after onDownloadStarted got a destination path, so progress
   * before that only logs.
   */
  @Override public void onDownloadProgress(int percent, int downloadedSize, int totalSize) {
    if (downloadNotification != null && notificationManager != null) {
      AppUtils.updateDownloadNotification(percent, downloadNotification,
          notificationManager);
    }
    Log.d(TAG, String.format("onProgressUpdate: percent: %d, " +
        "downloadedSize: %d, totalSize: %d", percent, downloadedSize, totalSize));
  }

  /**
   * Redraws the attachment's row so it can show the finished state, then opens the file when one
   * was returned.
   */
  @Override public void onDownloadFinished(File downloadedFile, final int position) {
    if (downloadNotification != null && notificationManager != null) {
      AppUtils.completeDownloadNotification(this, downloadNotification,
          notificationManager);
    }

    feedAdapter.notifyItemChanged(position);

    if (downloadedFile != null) {
      FileOpener.Companion.openFile(downloadedFile, this);
    }
  }

  /**
   * Notification id 731 is cancelled here and on error, so both end states clear the download
   * notification.
   */
  @Override public void onDownloadCanceled() {
    if (notificationManager != null) {
      notificationManager.cancel(731);
    }
    Toast.makeText(Milera.getInstance(), "Download canceled", Toast.LENGTH_SHORT).show();
  }

  @Override public void onDownloadError(String error, final int position) {
    if (notificationManager != null) {
      notificationManager.cancel(731);
    }
    Toast.makeText(Milera.getInstance(), "" + error, Toast.LENGTH_SHORT).show();
  }

  /**
   * Creates the notification whose tap opens the destination file; without a path no notification
   * is made, and later progress updates are skipped.
   */
  @Override public void onDownloadStarted(String notificationDestinationFilePath) {
    if (notificationManager != null && notificationDestinationFilePath != null) {
      Intent notificationIntent = FileOpener.Companion.getOpenFileIntent(new File(notificationDestinationFilePath),
          this);
      downloadNotification = AppUtils.createDownloadNotification(this, notificationManager,
          notificationIntent);
    }
    Toast.makeText(Milera.getInstance(), "Download started", Toast.LENGTH_SHORT).show();
  }
}

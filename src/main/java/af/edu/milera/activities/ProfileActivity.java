/*
 * Shows the profile of the user whose id is stored in PrefManager: a collapsing header with
 * picture, name, level and three counters, above a paged list of that user's posts. Volley
 * requests fill the shared ModuleState ViewModel, and LiveData observers push its post list into
 * NewsFeedAdapter and swap the feed for a skeleton list while the profile loads. Changing the
 * picture runs a chain: camera or gallery, then a Retrofit multipart upload, then a PUT of the
 * returned path, then new PrefManager values. Attachment downloads report progress through a
 * notification. Busy flags in the ViewModel keep requests of one kind from overlapping; onStop
 * resets them after cancelling queued requests, and onStart reissues an interrupted profile load.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.himangi.imagepreview.ImagePreviewActivity;

import milera.ui.base.BaseLanguageActivity;
import app.adapter.LoadingAdapter;
import app.adapter.NewsFeedAdapter;
import app.util.download.Downloader;
import app.core.main.util.download.io.file.FileOpener;
import app.download.task.DownloadListener;
import app.fragments.ImagePickerDialog;
import app.fragments.NewsFeedFragment;
import app.fragments.PostActionDialogFragment;
import app.fragments.SharePostDialog;
import app.model.ActionType;
import app.model.Attachment;
import app.model.DownloadTask;
import app.model.FileAttachment;
import app.model.FileAttachment2;
import app.model.FileType;
import app.model.Post;
import app.model.UserProfile2;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.network.RetrofitClient;
import app.util.AppUtils;
import app.util.MultiFileRequestBody;
import app.viewmodel.ModuleState;
import h.a.a.listener.OnSelectionListener;

import androidx.core.app.NotificationCompat;

import com.android.volley.RequestQueue;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MultipartBody;

import retrofit2.Call;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the listener for the app bar offset, swipe refresh, sharing, clicks, uploads, the image
 * picker, post actions, attachment selection and downloads. Each callback either changes the
 * ViewModel, which the observers then redraw, or starts one of the requests below.
 */
public class ProfileActivity extends BaseLanguageActivity implements AppBarLayout.OnOffsetChangedListener,
        SwipeRefreshLayout.OnRefreshListener, SharePostDialog.OnShareListener, View.OnClickListener,
        MultiFileRequestBody.MultiFileListener, ImagePickerDialog.ImagePickedListener,
        PostActionDialogFragment.OnPostActionSelectedListener, OnSelectionListener,
        DownloadListener {

    /**
     * Also the tag put on every Volley request queued here, so that onStop's cancelAll(TAG) drops
     * all of them together.
     */
    public static final String TAG = ProfileActivity.class.getSimpleName();

    public PrefManager prefManager;
    public RequestQueue requestQueue;

    public TextView nameText, levelText, challengeText, followersText, postsText, responseText;
    public ImageView profilePicture, responseIcon;
    public Snackbar snackbar;

    public SwipeRefreshLayout refreshLayout;
    public NewsFeedAdapter postAdapter;

    /**
     * Comes from ViewModelProvider, so after a configuration change the post list, page number,
     * busy flags, selected image and captured photo path carry over to the new instance. Every
     * request guard in this class reads and writes its flags.
     */
    public ModuleState viewModel;

    public LinearLayoutManager layoutManager;

    public CollapsingToolbarLayout collapsingToolbar;
    /**
     * Starts true so that the first offset that is not fully collapsed switches the toolbar to its
     * expanded look. It is saved and restored together with scrollRange.
     */
    public boolean appBarCollapsed = true;
    /**
     * Stays -1 until onOffsetChanged first reads the app bar's total scroll range.
     */
    public int scrollRange = -1;

    public RecyclerView feedRecycler, loadingRecycler;

    public NotificationManager notificationManager;
    /**
     * Set only in onDownloadStarted. The progress and finish callbacks skip the notification while
     * it is still null.
     */
    public NotificationCompat.Builder downloadNotification;

    /**
     * Holds only the most recently started download; starting another one replaces the reference.
     */
    public Downloader downloader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // The screen needs an "mBundle" extra. Without it the else branch at the end shows a toast
        // and closes the activity.
        if (getIntent().hasExtra("mBundle") && getIntent().getBundleExtra("mBundle") != null) {
            Bundle args = getIntent().getBundleExtra("mBundle");
            // The screen closes only when the bundle has neither a "user" nor a "ref_id" key;
            // either key alone lets it continue.
            if (!args.containsKey("user") && args.getParcelable("user") == null
                    && !args.containsKey("ref_id")) {
                Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // Restores the header state saved in onSaveInstanceState, so the collapse logic
            // resumes where it was before a rotation.
            if (savedInstanceState != null) {
                appBarCollapsed = savedInstanceState.getBoolean("isAppBarCollapsed");
                scrollRange = savedInstanceState.getInt("scrollRange");
            }

            // Must be set before bindViews, because the NewsFeedAdapter built there receives both
            // requestQueue and prefManager.
            requestQueue = ImageCache.getInstance().getRequestQueue();
            prefManager = PrefManager.getInstance(this);

            viewModel = new androidx.lifecycle.ViewModelProvider(this).get(ModuleState.class);

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Initialize UI
            bindViews();

            // A user passed in the bundle fills the header at once, before any network response
            // arrives.
            if (args.containsKey("user")) {
                viewModel.user = args.getParcelable("user");
                fillUserInfo();
            }

            // Clearing the flag before loading keeps onStart, which runs right after onCreate,
            // from sending the same profile request a second time. Otherwise the adapter that
            // bindViews already set is attached again and shows the list the ViewModel still
            // holds.
            if (viewModel.pendingProfileLoad) {
                viewModel.pendingProfileLoad = false;
                loadUserProfile();
            } else {
                feedRecycler.setAdapter(postAdapter);
            }

            // Every new post list goes to the adapter. With showEmptyState(false, ...) the empty
            // icon and the no_recent_post text appear only when the adapter then has no items.
            viewModel.getFlashcards().observe(this, posts -> {
                postAdapter.setPosts(posts);
                showEmptyState(false, R.string.no_recent_post);
            });

            // hasFlashcards serves as the loading flag of the profile request: true swaps the feed
            // for the skeleton list, false swaps it back and stops the swipe indicator.
            viewModel.getHasFlashcards().observe(this, this::showLoading);

            feedRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // The values 0, 1 and 2 are RecyclerView's SCROLL_STATE_IDLE,
                    // SCROLL_STATE_DRAGGING and SCROLL_STATE_SETTLING; only the idle state can
                    // load more.
                    switch (newState) {
                        case 0:
                            Log.d(TAG, "onScrollStateChanged: SCROLL_STATE_IDLE");
                            // Here we can load the next batch
                            if (!getViewModel(ProfileActivity.this).isBusy
                                    && getPostAdapter(ProfileActivity.this).getItemCount() > 0) {
                                // Despite the variable name, this is the last visible position,
                                // compared below with the last adapter index.
                                int firstVisibleItem = getLayoutManager(ProfileActivity.this).findLastVisibleItemPosition();

                                // Pages hold ten posts, so a count that divides by ten suggests
                                // another page may follow. For example, 20 items give 0 and allow
                                // a request, while 17 give 7, which means the last page came back
                                // short.
                                int pageNumber = getLayoutManager(ProfileActivity.this).getItemCount() % 10;
                                // With 20 items and position 19 visible, both tests pass and page
                                // 2 becomes page 3; with position 15 visible nothing happens until
                                // the user reaches the end.
                                if (firstVisibleItem == getPostAdapter(ProfileActivity.this).getItemCount() - 1 && pageNumber == 0) {
                                    // The page is raised before the request. loadUserPosts lowers
                                    // it again on a network error, and onStop lowers it if the
                                    // request gets cancelled.
                                    getViewModel(ProfileActivity.this).page++;
                                    refreshPosts(ProfileActivity.this);
                                }
                            }
                            break;
                        case 1:
                            Log.d(TAG, "onScrollStateChanged: SCROLL_STATE_DRAGGING");
                            break;
                        case 2:
                            Log.d(TAG, "onScrollStateChanged: SCROLL_STATE_SETTLING");
                            break;
                    }

                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        } else {
            Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * These static accessors let the anonymous scroll listener above reach the instance's fields
     * and methods through an explicit instance.
     */
    public static ModuleState getViewModel(ProfileActivity instance) {
        return instance.viewModel;
    }

    public static NewsFeedAdapter getPostAdapter(ProfileActivity instance) {
        return instance.postAdapter;
    }

    public static LinearLayoutManager getLayoutManager(ProfileActivity instance) {
        return instance.layoutManager;
    }

    public static void refreshPosts(ProfileActivity instance) {
        instance.loadUserPosts();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back button; the call still falls through to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permissionGranted = grantResults.length > 0;
        // Every result must be granted, except that for 124 only the WRITE_EXTERNAL_STORAGE
        // result counts, since the gallery picker needs only storage. An empty result array
        // leaves the flag false.
        for (int i = 0; i < permissions.length; i++) {
            // For example, code 124 with permissions WRITE_EXTERNAL_STORAGE and CAMERA and results
            // granted and denied skips CAMERA, so the flag stays true and the picker opens.
            if (requestCode == 124 && !Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                continue;
            }
            // Android 13 and later grant no storage permission, so there only the others count.
            if (Build.VERSION.SDK_INT >= 33 && permissions[i].endsWith("_EXTERNAL_STORAGE")) {
                continue;
            }
            permissionGranted &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        // Code 126 comes from the camera option and 124 from the gallery option. Results for any
        // other code are ignored even when granted.
        if (permissionGranted) {
            if (requestCode == 126) {
                captureCameraImage();
            } else if (requestCode == 124) {
                showPickerDialog();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header takes the name and thumbnail from PrefManager instead of viewModel.user, so
        // values stored there by updateProfileThumb or elsewhere appear each time the screen
        // returns to the foreground.
        bindUserHeader(prefManager.getUserName(), prefManager.getUserThumbUrl());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads both keys back when it gets a non-null savedInstanceState.
        outState.putBoolean("isAppBarCollapsed", appBarCollapsed);
        outState.putInt("scrollRange", scrollRange);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregisterReceiver call in onStop, so the receiver is registered only
        // between start and stop.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Reloads a profile request that onStop cancelled.
        if (viewModel != null && viewModel.pendingProfileLoad) {
            viewModel.pendingProfileLoad = false;
            loadUserProfile();
        }
    }

    @Override
    public void onStop() {
        // Only Volley requests are cancelled here. The Retrofit upload in uploadProfileImage is
        // not on this queue and keeps running.
        requestQueue.cancelAll(TAG);
        // Cancelled requests never call back, so their flags are cleared here.
        if (Boolean.TRUE.equals(viewModel.getHasFlashcards().getValue())) {
            viewModel.pendingProfileLoad = true;
        }
        // The hasFlashcards observer reacts by hiding the skeleton list and showing the feed
        // again.
        viewModel.setHasFlashcards(false);
        // The page was raised before the cancelled posts request, so it is asked for again.
        if (viewModel.isLoadingPosts) {
            viewModel.page--;
        }
        // Without these resets a request cut off by cancelAll would leave its guard set, and the
        // next delete, update or page load would be skipped.
        viewModel.isLoadingPosts = false;
        viewModel.isDeleting = false;
        viewModel.isUpdating = false;
        // Unregistering here matches the single registration in onStart; unregistering a receiver
        // that was never registered would throw.
        unregisterReceiver(networkReceiver);
        super.onStop();
    }

    /**
     * Sends the profile request, which returns both the user with statistics and the first page of
     * posts. It does nothing while viewModel.isBusy is set. On success it replaces the whole post
     * list and resets paging to page 1; on failure it shows the error empty state.
     */
    public final void loadUserProfile() {
        if (!viewModel.isBusy) {

            // Request body json params
            try {
                JSONObject params = new JSONObject();
                // The same stored id goes into both fields, so the profile shown is always the
                // signed-in user's own.
                params.put("user_id", prefManager.getUserId());
                params.put("my_user_id", prefManager.getUserId());

                // Set before the request is queued so the skeleton appears at once; the callback
                // clears it whatever the outcome.
                viewModel.setHasFlashcards(true);
                com.android.volley.Request request = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera.getInstance()).getBaseUrl() + "getUserProfile",

                        params.toString(), (response, error) -> {
                    viewModel.setHasFlashcards(false);
                    if (response != null) {
                        Log.d(TAG, response);

                        try {
                            JSONObject resp = new JSONObject(response);
                            if (resp.getBoolean("success")) {
                                JSONObject data = resp.getJSONObject("data");

                                // Replaces any user that came from the bundle with the server's
                                // copy, which includes the score and counters that fillUserInfo
                                // shows.
                                viewModel.user = UserProfile2.fromJsonWithStats(data.getJSONObject("userProfile"));
                                ArrayList<Post> posts = Post.parseNewsFeedDetailed(data.getJSONObject("posts"));
                                // Posts without a user or display name are attributed to the
                                // profile owner, so each feed row has a name and picture to show.
                                for (Post post : posts)
                                    // Set user where post user is null
                                    if (post.getUser() == null || post.getUser().getDisplayName() == null) {
                                        post.setUser(viewModel.user);
                                    }
                                // Replaces the list instead of appending, so pull-to-refresh never
                                // duplicates posts; the observer then redraws the feed.
                                viewModel.setFlashcards(posts);
                                // The list holds the first page again, so paging starts over.
                                viewModel.page = 1;
                                // Runs after viewModel.user has been replaced, so the header shows
                                // the new counters and level.
                                fillUserInfo();
                            }
                        } catch (JSONException e) {
                            Milera.getInstance().logException(ProfileActivity.class, e);
                            // Because showEmptyState checks the adapter first, a parse error over
                            // an already filled list leaves the posts visible.
                            showEmptyState(true, R.string.network_problem_try_again);
                            Log.d(TAG, "onReceive: " + e.getMessage(), e);
                        }
                    } else if (error != null) {
                        String errorMessage = AppUtils.volleyErrorToString(TAG, error);
                        Milera.getInstance().logError(ProfileActivity.class, AppUtils.volleyErrorToString(TAG, error));
                        Log.d(TAG, "onErrorResponse: " + errorMessage);
                        showEmptyState(true, R.string.network_problem_try_again);
                    }
                });
                // Tagged so onStop's cancelAll can drop it if the screen stops before the response
                // arrives.
                request.setTag(TAG);
                requestQueue.add(request);
            } catch (JSONException e) {
                Milera.getInstance().logException(ProfileActivity.class, e);
                Log.e(TAG, "getUserProfile: " + e.getMessage(), e);
            }

        }
    }

    @Override
    public void onClick(View v) {

        // Only the edit button and the profile picture register this listener, in bindViews; other
        // ids fall through.
        switch (v.getId()) {
            case R.id.btnEditProfile:
                startActivity(new Intent(this, EditProfileActivity.class));
                break;
            case R.id.ivProfilePicture:
                showImageOptions();
                break;

        }
    }

    @Override
    public void onRefresh() {
        // The swipe indicator stops when the hasFlashcards observer calls showLoading(false).
        loadUserProfile();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // -1 means the range hasn't been measured yet. The value restored with the instance state
        // may be another orientation's, so it is read again whenever the layout's differs.
        if (scrollRange != appBarLayout.getTotalScrollRange()) {
            scrollRange = appBarLayout.getTotalScrollRange();
        }
        // The bar is fully collapsed when the offset equals minus the range. For example, a range
        // of 300 with offset -300 shows the user's name as the title on a transparent background.
        if (scrollRange + offset == 0) {
            collapsingToolbar.setTitle(viewModel.user.getDisplayName());
            appBarCollapsed = true;
            collapsingToolbar.setBackgroundResource(R.color.transparent);
        } else if (appBarCollapsed) {
            // Sets the title to a single space rather than the user's name while the header is
            // expanded.
            collapsingToolbar.setTitle(" ");
            appBarCollapsed = false;
            collapsingToolbar.setBackgroundResource(R.color.white);
        }
    }

    public final void bindViews() {

        // Looks up every view and attaches the listeners. It reads prefManager and requestQueue
        // for the adapter, so onCreate calls it only after setting those two fields.
        collapsingToolbar = findViewById(R.id.toolbar_layout);

        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        appBarLayout.addOnOffsetChangedListener(this);

        TextView editProfile = findViewById(R.id.btnEditProfile);

        profilePicture = findViewById(R.id.ivProfilePicture);
        nameText = findViewById(R.id.tvProfileName);
        levelText = findViewById(R.id.tvProfileText);
        challengeText = findViewById(R.id.tvNumChallenge);
        followersText = findViewById(R.id.tvNumFollowers);
        postsText = findViewById(R.id.tvNumPosts);
        // A single Snackbar is created here and reused; deletePost only changes its text before
        // showing it.
        snackbar = Snackbar.make((CoordinatorLayout) findViewById(R.id.rootLayout), "", Snackbar.LENGTH_SHORT);
        refreshLayout = findViewById(R.id.srlRefresh);
        responseText = findViewById(R.id.tvRspText);
        responseIcon = findViewById(R.id.ivRspIcon);
        feedRecycler = findViewById(R.id.rvNewsFeeds);
        loadingRecycler = findViewById(R.id.rvLoading);

        // The skeleton list is fixed content from LoadingAdapter; showLoading swaps it with the
        // feed.
        loadingRecycler.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));
        loadingRecycler.setAdapter(new LoadingAdapter(this));

        // Kept in a field because the paging scroll listener reads its item count and last visible
        // position.
        layoutManager = new LinearLayoutManager(this);
        feedRecycler.setLayoutManager(layoutManager);
        feedRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        // Later calls to setAdapter in onCreate reuse this same adapter instance, so the observers
        // and the layout always refer to one adapter.
        postAdapter = new NewsFeedAdapter(this, prefManager, getSupportFragmentManager(), requestQueue, ProfileActivity.class, TAG, this);
        feedRecycler.setAdapter(postAdapter);
        refreshLayout.setOnRefreshListener(this);

        editProfile.setOnClickListener(this);
        profilePicture.setOnClickListener(this);
    }

    /**
     * Needs viewModel.user to be non-null and the views to be bound; onCreate calls it only after
     * bindViews and only when a user is present.
     */
    public final void fillUserInfo() {

        bindUserHeader(viewModel.user.getDisplayName(), viewModel.user.getThumbUrl());

        Log.d(TAG, "fillUserInfo: userTotalScore: " + viewModel.user.getScore());
        // The level number is whatever AppUtils.getSampleSize returns for the user's score;
        // Locale.ENGLISH keeps the digits Western in any app language.
        levelText.setText(String.format(Locale.ENGLISH, getString(R.string.user_level_text),
                AppUtils.getSampleSize(viewModel.user.getScore())));

        // The format string is the localized label followed by "\n%d", so the number always sits
        // after a newline, which buildStatText uses to split the text.
        challengeText.setText(buildStatText(String.format(Locale.ENGLISH, getString(R.string.num_challenge)
                + "\n%d", viewModel.user.getTotalChallenges())));

        followersText.setText(buildStatText(String.format(Locale.ENGLISH, getString(R.string.num_followers)
                + "\n%d", viewModel.user.getTotalFollowers())));

        postsText.setText(buildStatText(String.format(Locale.ENGLISH, getString(R.string.num_posts)
                + "\n%d", viewModel.user.getTotalPosts())));
    }

    /**
     * Styles a "label\nnumber" string: the label stays normal dark gray text, the part from the
     * newline on becomes bold black at 1.2 times the size. For "Posts\n42", indexOf gives 5, so
     * characters 0 to 5 are the label and 5 to 8 the number. The text must contain a newline,
     * since an index of -1 would be an invalid span start; fillUserInfo always adds one.
     */
    public final SpannableString buildStatText(String text) {
        int startIndex = text.indexOf("\n");

        SpannableString ss = new SpannableString(text);
        // Spans with flag 0 are set on a SpannableString that is never edited afterwards, so their
        // behavior when text is inserted does not matter.
        ss.setSpan(new RelativeSizeSpan(1), 0, startIndex, 0);
        ss.setSpan(new StyleSpan(Typeface.NORMAL), 0, startIndex, 0);
        ss.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, startIndex, 0);

        ss.setSpan(new RelativeSizeSpan(1.2f), startIndex, ss.length(), 0);
        ss.setSpan(new StyleSpan(Typeface.BOLD), startIndex, ss.length(), 0);
        ss.setSpan(new ForegroundColorSpan(Color.BLACK), startIndex, ss.length(), 0);
        return ss;
    }

    /**
     * Fetches one page of the user's posts and appends it to the ViewModel list. isLoadingPosts
     * keeps a second scroll from sending the same page while one request is in flight.
     */
    public final void loadUserPosts() {

        if (!viewModel.isLoadingPosts) {
            viewModel.isLoadingPosts = true;
            // The page number goes into the path; with page 3 the request asks for
            // getUserPost/<userId>/3 relative to the base URL.
            com.android.volley.Request request = RequestFactory.getRequest(PrefManager.getInstance(Milera.getInstance()).getBaseUrl() + "getUserPost/" + prefManager.getUserId() + "/"
                    + viewModel.page, (response, error) -> {
                // Cleared first, on every outcome, so the next scroll to the bottom can request
                // again.
                viewModel.isLoadingPosts = false;
                if (response != null) {
                    Log.d(TAG, response);
                    // Stops a swipe indicator that might still be spinning, since this callback
                    // does not go through showLoading.
                    refreshLayout.setRefreshing(false);
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        if (jsonObject.getBoolean("success")) {
                            JSONObject dataObj = jsonObject.getJSONObject("data");

                            ArrayList<Post> posts = Post.parseNewsFeedDetailed(dataObj.getJSONObject("posts"));
                            // Posts whose user is missing
                            for (Post post : posts) {
                                if (post.getUser() == null || post.getUser().getDisplayName() == null) {
                                    // set user info
                                    post.setUser(viewModel.user);
                                }
                            }
                            // Appends instead of replacing, so earlier pages stay in place below
                            // the ones already shown.
                            viewModel.addAllFlashcards(posts);
                        }
                    } catch (JSONException e) {
                        Milera.getInstance().logException(ProfileActivity.class, e);
                        Log.d(TAG, "onReceive: " + e.getMessage(), e);
                    }
                } else if (error != null) {
                    String errorMessage = AppUtils.volleyErrorToString(TAG, error);
                    Milera.getInstance().logError(ProfileActivity.class, AppUtils.volleyErrorToString(TAG, error));
                    Log.d(TAG, "onErrorResponse: " + errorMessage);
                    // Rolls back the increment made by the scroll listener. For example, page 3
                    // fails and returns to 2, so the next scroll to the end asks for 3 again.
                    viewModel.page--;
                }
            });
            request.setTag(TAG);
            requestQueue.add(request);
        }
    }

    /**
     * Decides whether an empty list deserves a message. With any posts in the adapter it hides the
     * empty view instead, so errors during refresh never cover existing posts.
     */
    public final void showEmptyState(boolean isError, int message) {
        // Show empty view only if there is no post to show
        if (postAdapter.getItemCount() < 1) {
            showErrorMessage(isError, getString(message));
        } else {
            toggleEmptyView(false);
        }
    }

    /**
     * Null checks let it run even when the response views are missing; the icon distinguishes a
     * connection error from an empty result.
     */
    public final void showErrorMessage(boolean isError, String s) {
        if (responseText != null && s != null) {
            responseText.setText(s);
        }
        if (responseIcon != null) {
            if (isError) {
                responseIcon.setImageResource(R.drawable.ic_no_connection);
            } else {
                responseIcon.setImageResource(R.drawable.ic_empty);
            }
        }
        toggleEmptyView(true);
    }

    /**
     * The two recyclers are shown one at a time. Showing the skeleton also hides the empty view so
     * the two never overlap; hiding it stops the pull-to-refresh indicator.
     */
    public final void showLoading(boolean flag) {
        if (flag) {
            feedRecycler.setVisibility(View.GONE);
            loadingRecycler.setVisibility(View.VISIBLE);
            toggleEmptyView(false);
        } else {
            loadingRecycler.setVisibility(View.GONE);
            feedRecycler.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Does nothing until bindViews has set all three views. Showing the empty view hides the feed,
     * and hiding it shows the feed again.
     */
    public final void toggleEmptyView(boolean flag) {
        if (feedRecycler != null && responseText != null && responseIcon != null) {
            if (flag) {
                feedRecycler.setVisibility(View.GONE);
                responseText.setVisibility(View.VISIBLE);
                responseIcon.setVisibility(View.VISIBLE);
            } else {
                responseText.setVisibility(View.GONE);
                responseIcon.setVisibility(View.GONE);
                feedRecycler.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onShared(int postPosition) {
        Log.d(TAG, "onPostShared: position: " + postPosition);
        if (postPosition >= 0) {
            Post post = postAdapter.getPost(postPosition);
            post.setNumberOfShares(post.getNumberOfShares() + 1);
            viewModel.replaceFlashcard(postPosition, post);
        }
    }

    @Override
    public void onFolderSelected(FileAttachment attachment, int position) {

        File storageDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when shared storage is unavailable; then no download
        // starts and the user sees nothing.
        if (storageDir == null) return;

        // Attachment paths are relative, so the file base URL from PrefManager is prefixed.
        String url = PrefManager.getInstance(Milera.getInstance()).getFileBaseUrl() + attachment.getFilePath();

        Downloader.Builder downloadTask = new Downloader.Builder(this, url, position);
        downloadTask.setDirectory(storageDir.toString());
        // The file name is split into base and extension with AppUtils helpers before it is handed
        // to the builder.
        downloadTask.setFileName(AppUtils.getBaseName(attachment.getFileName()), AppUtils.getExtension(attachment.getFileName()));
        downloadTask.setListener(this);

        downloader = downloadTask.build();

        downloader.start();
    }

    @Override
    public void onDownloadStarted(String filePath) {
        // The notification's intent opens the target file, so tapping it once the download is done
        // shows the file.
        if (notificationManager != null && filePath != null) {
            downloadNotification = AppUtils.createDownloadNotification(this,
                    notificationManager, FileOpener.createOpenIntent(new File(filePath), this));
        }

        Toast.makeText(Milera.getInstance(), "Download started", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDownloadCanceled() {
        // Removes the notification with id 731 when the user cancels the download.
        if (notificationManager != null) {
            notificationManager.cancel(731);
        }

        Toast.makeText(Milera.getInstance(), "Download canceled", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError() { }


    @Override
    public void onProgress(int percentage) {
        Log.d(TAG, "onProgressUpdate: percentage = " + percentage);
    }

    @Override
    public void onDownloadError(String message, int position) {
        if (notificationManager != null) {
            notificationManager.cancel(731);
        }
        Toast.makeText(Milera.getInstance(), "" + message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDownloadProgress(int percentage, int downloadedSize, int totalSize) {
        // Stays silent until onDownloadStarted has built the notification.
        if (downloadNotification != null && notificationManager != null) {
            AppUtils.updateDownloadProgress(percentage, downloadNotification, notificationManager);
        }

        Log.d(TAG, String.format("onProgressUpdate: percent: %d, downloadedSize: %d, totalSize: %d", percentage,
                downloadedSize, totalSize));
    }

    @Override
    public void onDownloadFinished(File file, int position) {
        if (downloadNotification != null && notificationManager != null) {
            AppUtils.showDownloadComplete(this, downloadNotification,
                    notificationManager);
        }

        postAdapter.notifyItemChanged(position);

        if (file != null) {
            FileOpener.openFile(file, this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        Log.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = ["
                + resultCode + "], data = [" + data + "]");

        if (requestCode == 163 && resultCode == Activity.RESULT_OK && data != null) {
            // The default of -1 fails the range check below, so a result without a position
            // changes nothing.
            int position = data.getIntExtra("postPosition", -1);
            Post post = data.getParcelableExtra("post");

            Log.d(TAG, "onActivityResult: postPosition: " + position);
            if (position >= 0 && position < postAdapter.getItemCount()) {
                // A "post_id" extra means the post was deleted elsewhere, so its row is removed;
                // otherwise the returned post replaces the old copy.
                if (data.hasExtra("post_id")) viewModel.removeFlashcard(position); else viewModel.replaceFlashcard(position, post);
            }

        } else if (requestCode == 567 && resultCode == Activity.RESULT_OK && data != null) {
            // Result of the edit screen started from onPostActionSelected. The post is matched by
            // id instead of position, since the list may have changed meanwhile.
            Post editedPost = data.getParcelableExtra("post");
            if (editedPost != null) {
                for (int i = 0; i < postAdapter.getItemCount(); i++) {
                    // Stops at the first match. For example, if the edited post's id matches the
                    // item at index 4, only index 4 is replaced and the loop ends.
                    if (postAdapter.getPost(i).getPostId().equals(editedPost.getPostId())) {
                        viewModel.replaceFlashcard(i, editedPost);
                        Log.d(TAG, "onActivityResult: post replaced with edited post");
                        break;
                    }
                }
            } else {
                Log.d(TAG, "onActivityResult: edited post is null");
            }

        } else if (requestCode == 568 && resultCode == Activity.RESULT_OK && data != null) {
            Post editedPost = data.getParcelableExtra("post");
            if (editedPost != null) {
                // Add edited post to top of news feeds
                editedPost.setUser(prefManager.getUser());
                viewModel.insertFlashcard(0, editedPost);
                // The new post is inserted at index 0, so scrolling there makes it visible.
                feedRecycler.smoothScrollToPosition(0);
            } else {
                Log.d(TAG, "onActivityResult: edited post is null");
            }

        } else if (requestCode == 321) {
            if (resultCode == Activity.RESULT_OK) {

                if (viewModel.capturedImagePath != null) {
                    try {
                        // The captured photo is read honoring its EXIF orientation, scaled,
                        // cropped to a square and saved as a new file; a null bitmap or file leads
                        // to the no_file_found toast.
                        Bitmap bitmap = Milera.loadBitmapWithExif(viewModel.capturedImagePath);
                        File file = null;
                        if (bitmap != null) {
                            file = Milera.saveImageToFiles(Milera.cropToSquare(Milera.scaleBitmapTo728(bitmap)));
                        }
                        if (file != null) {
                            FileAttachment2 image = new FileAttachment2(Uri.fromFile(file), file.getAbsolutePath(), file.getName());
                            viewModel.selectedImage = image;
                            // The temp file's path is cleared once a processed copy exists, so a
                            // later cancelled capture cannot act on it.
                            viewModel.capturedImagePath = null;

                            // Glide's memory and disk caches are off, so the preview always reads
                            // the new file instead of an earlier cached image.
                            RequestOptions requestOptions = new RequestOptions()
                                    .transform(new CenterCrop(),
                                            new RoundedCorners((int) AppUtils.dpToPx(this, 4)))
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);

                            com.bumptech.glide.Glide.with(this).load(viewModel.selectedImage.getUri()).apply(requestOptions).into(profilePicture);

                            // The preview appears before the upload finishes; updateProfileThumb
                            // later reloads the picture from the server URL.
                            uploadProfileImage();
                        } else {
                            Toast.makeText(Milera.getInstance(), R.string.no_file_found, Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException | NullPointerException e) {
                        Milera.getInstance().logException(ProfileActivity.class, e);
                        Log.e(TAG, e.getMessage(), e);
                    }
                } else {
                    // capturedImagePath is null here, so there is no file to process.
                    Toast.makeText(this, R.string.error_while_capturing_image, Toast.LENGTH_LONG).show();
                }

            } else if ((requestCode == 321 && viewModel != null) && viewModel.capturedImagePath != null) {
                // Capturing image was not successful. Delete any empty file saved
                File f = new File(viewModel.capturedImagePath);
                // createTempFile made this file before the camera opened; a cancelled capture
                // leaves it behind, so it is deleted.
                if (f.exists()) {
                    if (f.delete()) {
                        Log.d(TAG, "onActivityResult: file deleted");
                    }
                }
            }
        }
    }

    @Override
    public void onImagePicked(FileAttachment2 image) {
        viewModel.selectedImage = image;
        if (viewModel.selectedImage != null) {
            RequestOptions requestOptions = new RequestOptions()
                    .transform(new CenterCrop(),
                            new RoundedCorners((int) AppUtils.dpToPx(this, 4)))
                    .skipMemoryCache(true)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);

            com.bumptech.glide.Glide.with(this).load(viewModel.selectedImage.getUri()).apply(requestOptions).into(profilePicture);

            uploadProfileImage();
        }
    }

    /**
     * Sends a PUT to userUpdate/<userId> with the new thumbnail path and stores the URLs the
     * server returns in PrefManager. isUpdating keeps a second update from overlapping.
     */
    public final void updateProfileThumb(String thumbUrl) {
        if (!viewModel.isUpdating) {
            viewModel.isUpdating = true;
            JSONObject jsonObject = new JSONObject();
            try {
                // With a null thumbUrl the body is an empty JSON object.
                if (thumbUrl != null) {
                    jsonObject.put("thumb_url", thumbUrl);
                }

                String url = PrefManager.getInstance(Milera.getInstance()).getBaseUrl() + "userUpdate"
                        + "/" + prefManager.getUserId();
                Log.d(TAG, "Params: " + jsonObject.toString());
                Log.d(TAG, "Url: " + url);
                com.android.volley.Request request = RequestFactory.putRequest(url, jsonObject.toString(),
                        (response, error) -> {
                    // Cleared on every outcome so the next picture change is not blocked.
                    viewModel.isUpdating = false;
                    if (response != null) {
                        Log.d(TAG, response);
                        try {
                            JSONObject responseJson = new JSONObject(response);
                            // Checking has("success") first keeps a response without that key from
                            // throwing.
                            if (responseJson.has("success")
                                    && responseJson.getBoolean("success")) {
                                JSONObject data = responseJson.getJSONObject("data");

                                if (AppUtils.isValidText(data.getString("thumb_url"))) {
                                    String newImageUrl = data.getString("thumb_url");

                                    // Relative paths get a thumbnail path with the file name prefixed by "thumb_"
                                    if (newImageUrl != null && !newImageUrl.toLowerCase().startsWith("http")) {
                                        prefManager.setUserImage(newImageUrl);
                                        prefManager.setUserThumbUrl(newImageUrl.substring(0, newImageUrl.lastIndexOf("/") + 1) + "thumb_" + newImageUrl.substring(newImageUrl.lastIndexOf("/") + 1));
                                    } else {
                                        prefManager.setUserImage(newImageUrl);
                                        prefManager.setUserThumbUrl(newImageUrl);
                                    }
                                }

                                Log.d(TAG, "onResponse: prefs.setUserImage(): "
                                        + prefManager.getUserThumbUrl());

                                // Reloads the picture from the stored thumbnail URL with caching
                                // off, so it shows the server copy instead of the local preview.
                                if (profilePicture != null) {
                                    RequestOptions requestOptions = new RequestOptions()
                                            .transform(new CenterCrop(),
                                                    new RoundedCorners((int) AppUtils.dpToPx(this, 4)))
                                            .skipMemoryCache(true)
                                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);

                                    com.bumptech.glide.Glide.with(this).load(prefManager.getUserThumbUrl()).apply(requestOptions).into(profilePicture);
                                }
                            }
                        } catch (Exception e) {
                            Milera.getInstance().logException(ProfileActivity.class, e);
                            Log.d(TAG, e.getMessage(), e);
                        }
                    } else if (error != null) {
                        Milera.getInstance().logError(ProfileActivity.class, AppUtils.volleyErrorToString(TAG, error));
                        Log.d(TAG, "onErrorResponse: " + AppUtils.volleyErrorToString(TAG, error));
                    }
                });
                request.setTag(TAG);
                requestQueue.add(request);

            } catch (JSONException e) {
                Milera.getInstance().logException(ProfileActivity.class, e);
                Log.e(TAG, "completeProfile: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Uploads viewModel.selectedImage as a multipart request and, on success, passes the returned
     * path to updateProfileThumb. Both callers set selectedImage before calling, and isUpdating
     * blocks a second upload while one is running.
     */
    public final void uploadProfileImage() {
        if (!viewModel.isUpdating) {
            viewModel.isUpdating = true;

            ArrayList<File> filePaths = new ArrayList<>();
            ArrayList<DownloadTask> downloadTasks = new ArrayList<>();
            List<MultipartBody.Part> parts = new ArrayList<>();

            // Only one file is uploaded, but it still goes through the list-based task and part
            // building.
            filePaths.add(new File(viewModel.selectedImage.getPath()));

            // Wrap each file with its 1-based index
            for (int i = 0; i < filePaths.size(); i++) {
                // The 1-based index goes with each file into its DownloadTask, which
                // buildUploadPart hands on to MultiFileRequestBody together with the whole task
                // list.
                downloadTasks.add(new DownloadTask(filePaths.get(i), i + 1));
            }

            // Build parts
            for (DownloadTask downloadTask : downloadTasks) {
                parts.add(buildUploadPart(downloadTask, downloadTasks));
            }

            // The URL reads <base>uploadImage/<userId>/2; Locale.ENGLISH keeps the %d digits
            // Western.
            RetrofitClient.getService().uploadImages(String.format(Locale.ENGLISH, "%suploadImage/%s/%d",
                    PrefManager.getInstance(this).getBaseUrl(),
                    prefManager.getUserId(), 2),
                    parts).enqueue(new retrofit2.Callback<String>() {
                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // On failure the flag is cleared and the error logged; the user gets no toast.
                    t.printStackTrace();
                    Log.d(TAG, t.getMessage() + "");
                    viewModel.isUpdating = false;
                }

                @Override
                public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                    // Must be cleared before sendThumbUpdate runs below, because
                    // updateProfileThumb checks this same flag and would otherwise skip the
                    // update.
                    viewModel.isUpdating = false;

                    try {
                        // When there is no body, the error body text plus the HTTP message and
                        // code is logged and parsed instead; a null errorBody or text that is not
                        // JSON ends in the catch below.
                        String body = response.body() != null
                                ? response.body() : response.errorBody().string()
                                + ", response is null message: " + response.message() + ", code: " + response.code();
                        Log.d(TAG, body);
                        JSONObject jsonObject = new JSONObject(body);

                        if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                            JSONArray paths = new JSONArray();
                            JSONArray dataArray = jsonObject.getJSONArray("data");
                            if (dataArray.length() > 0) {
                                // Only the first returned path is used, and only when the server
                                // sent at least one entry.
                                sendThumbUpdate(ProfileActivity.this, dataArray.getJSONObject(0).getString("path"));
                            }

                            for (int i = 0; i < paths.length(); i++) {
                                Log.d(TAG, "onResponse: path: " + paths.getString(i));
                            }
                        }
                    } catch (Exception e) {
                        // Any parsing failure shows the upload_image_failed toast; the local
                        // preview stays as it was.
                        Milera.getInstance().logException(ProfileActivity.class, e);
                        Log.d(TAG, e.getMessage(), e);
                        Toast.makeText(Milera.getInstance(), R.string.upload_image_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Static bridge that lets the Retrofit callback call updateProfileThumb on an explicit
     * instance.
     */
    public static void sendThumbUpdate(ProfileActivity instance, String thumbUrl) {
        instance.updateProfileThumb(thumbUrl);
    }

    /**
     * Builds one multipart part for a file: the form field name comes from FileType.categoryOf for
     * the file name and the MIME type from its dotted extension. This activity is the body's
     * MultiFileListener.
     */
    public final MultipartBody.Part buildUploadPart(DownloadTask task, ArrayList<DownloadTask> tasks) {

        String loopId = FileType.categoryOf(task.getFile().getName());
        String contentType = FileType.fromExtension(AppUtils.getFileExtensionWithDot(task.getFile().getName())).getMimeType();
        MultiFileRequestBody requestFile = new MultiFileRequestBody(tasks, task,
                this, contentType);

        // MultipartBody.Part is used to send also the actual file name
        return MultipartBody.Part.createFormData(loopId, task.getFile().getName(), requestFile);
    }

    @Override
    public void onVideoSelected(Attachment attachment, int position) {
        // Do nothing
    }

    /**
     * Checks runtime permissions, then goes straight to the camera (126) or picker (124), or
     * requests them; granted results come back through onRequestPermissionsResult with the same
     * code.
     */
    public final void requestMediaPermissions(int requestCode) {
        // The gallery path checks only storage, yet requests storage and camera together;
        // onRequestPermissionsResult then counts only the storage result for 124.
        if (requestCode == 124) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                showPickerDialog();
            } else if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale branch and the plain branch make the same request with the same
                // code.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA}, 124);
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA}, 124);
            }
        } else if (requestCode == 126) {
            // The camera path needs both camera and storage, because captureCameraImage writes the
            // photo to shared external storage.
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                captureCameraImage();
            } else if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                    || androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA}, 126);
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA}, 126);
            }
        }
    }

    /**
     * Shows a small popup under the profile picture with options to view the current avatar, take
     * a photo or pick from the gallery. Each option closes the popup after it starts its action.
     */
    public void showImageOptions() {
        PopupWindow popup = new PopupWindow(this);
        View layout = getLayoutInflater().inflate(R.layout.popup_menu_profile, null);
        Button browse = layout.findViewById(R.id.iBrowse);
        Button pickCamera = layout.findViewById(R.id.iPickCamera);
        Button pickGallery = layout.findViewById(R.id.iPickGallery);

        // The view option is hidden when the user has no avatar URL, since the preview would have
        // nothing to show.
        if (viewModel.user.getAvatarUrl() == null) {
            browse.setVisibility(View.GONE);
        } else {
            browse.setVisibility(View.VISIBLE);
        }

        browse.setOnClickListener(v -> {
            // The preview screen gets a list holding just the avatar URL with an empty second
            // argument.
            ArrayList<com.himangi.imagepreview.PreviewFile> images = new ArrayList<>();
            images.add(new com.himangi.imagepreview.PreviewFile(viewModel.user.getAvatarUrl(), ""));

            Intent intent = new Intent(this,  ImagePreviewActivity.class);
            intent.putExtra(ImagePreviewActivity.IMAGE_LIST, images);
            startActivity(intent);

            popup.dismiss();
        });
        pickCamera.setOnClickListener(view -> {
            // Runtime permissions exist only from Android 6 (API 23); older versions grant them at
            // install, so the camera opens directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestMediaPermissions(126);
            } else {
                captureCameraImage();
            }
            popup.dismiss();
        });
        pickGallery.setOnClickListener(view -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestMediaPermissions(124);
            } else {
                showPickerDialog();
            }
            popup.dismiss();
        });

        // A focusable popup with a background drawable closes on a touch outside it or on back.
        popup.setFocusable(true);

        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setContentView(layout);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // The showAsDropDown overload with a gravity argument exists only from API 19; older
        // versions use the three-argument form.
        if (Build.VERSION.SDK_INT >= 19) {
            popup.showAsDropDown(profilePicture, -90, 10, 1);
        } else {
            popup.showAsDropDown(profilePicture, -90, 10);
        }
    }

    // In case file is selected from gallery or other media pickers
    public final void showPickerDialog() {
        ImagePickerDialog.newInstance().show(getSupportFragmentManager(), ImagePickerDialog.class.getSimpleName());
    }

    @Override
    public void onPostActionSelected(ActionType actionType, int position, String postId) {
        // Ignores actions without a valid position or post id; action types other than DELETE and
        // EDIT do nothing.
        if (position >= 0 && postId != null) {
            switch (actionType) {
                case DELETE:
                    com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this);
                    builder.setTitle(R.string.delete);
                    builder.setMessage(R.string.delete_post_message);
                    // Deletion waits for the user to confirm; choosing no only closes the dialog.
                    builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                        deletePost(postId, position);
                        dialog.dismiss();
                    });
                    builder.setNegativeButton(R.string.no, (dialog, which) -> {
                        dialog.dismiss();
                    });
                    builder.show();
                    break;
                case EDIT:
                    Intent intent = new Intent(this, EditPostActivity1.class);
                    Bundle bundle = new Bundle();
                    // The post is passed inside "mBundle", the same extra this activity expects
                    // itself.
                    bundle.putParcelable("post", postAdapter.getPost(position));
                    intent.putExtra("mBundle", bundle);

                    // The edited post comes back under code 567 and is matched by id in
                    // onActivityResult.
                    startActivityForResult(intent, 567);
                    break;
            }
        }
    }

    /**
     * Sends a DELETE for the post and, on success, removes it from the ViewModel list. isDeleting
     * allows one deletion at a time, so a second confirm during a pending delete is ignored.
     */
    public final void deletePost(String postId, int postPosition) {
        if (!viewModel.isDeleting && postId != null) {
            viewModel.isDeleting = true;
            com.android.volley.Request request = RequestFactory.deleteRequest(String.format(PrefManager.getInstance(Milera.getInstance()).getBaseUrl() + "deletePost/%s", postId),
                    (response, error) -> {
                        viewModel.isDeleting = false;
                        if (response != null) {
                            Log.d(TAG, response);
                            try {
                                JSONObject resp = new JSONObject(response);
                                if (resp.getBoolean("success")) {
                                    // The position is checked again because the list may have
                                    // shrunk or been replaced while the request was pending.
                                    if (postPosition > -1 && postPosition < postAdapter.getItemCount()) {
                                        viewModel.removeFlashcard(postPosition);
                                    }
                                }
                            } catch (JSONException e) {
                                Milera.getInstance().logException(ProfileActivity.class, e);
                                Log.d(TAG, "onReceive: " + e.getMessage(), e);
                            }
                        } else if (error != null) {
                            String errorMessage = AppUtils.volleyErrorToString(TAG, error);
                            Log.d(TAG, "onErrorResponse: " + errorMessage);
                            Milera.getInstance().logError(ProfileActivity.class, AppUtils.volleyErrorToString(TAG, error));
                            // Errors show on the shared Snackbar from bindViews instead of the
                            // empty view, since the list still has posts.
                            snackbar.setText(R.string.network_problem_try_again);
                            snackbar.show();
                        }
                    });
            request.setTag(TAG);
            requestQueue.add(request);
        }
    }

    /**
     * Opens the camera app with an output file under shared external storage and records that
     * file's path, so onActivityResult (code 321) can process or delete it.
     */
    public final void captureCameraImage() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A failed mkdirs is only logged; createTempFile below then throws IOException, which the
        // catch logs, and the camera never opens.
        File dir = new File(Environment.getExternalStorageDirectory(), "Milera/Pictures/Temp");
        if (!dir.exists()) {
            Log.d(TAG, "captureCameraImage: !dir.exists()");
            if (dir.mkdirs()) {
                Log.d(TAG, "captureCameraImage: dir.mkdirs()");
            } else {
                Log.d(TAG, "captureCameraImage: couldn't dir.mkdirs()");
            }
        }

        try {
            Log.d(TAG, "captureCameraImage: Dir: " + dir.toString());
            // createTempFile adds its own random part between the timestamp prefix and ".jpg", so
            // two captures in the same millisecond still get distinct names.
            File f = File.createTempFile("M_" + Calendar.getInstance().getTimeInMillis(),
                    ".jpg", dir);
            Log.d(TAG, "captureCameraImage: File: " + f.toString());
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));

            // Kept in the ViewModel so the path outlives a configuration change while the camera
            // app is in front.
            viewModel.capturedImagePath = f.getAbsolutePath();

            // Reset the VM policy so the file:// Uri can be handed to the camera app
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

            startActivityForResult(captureIntent, 321);
        } catch (IOException e) {
            Milera.getInstance().logException(ProfileActivity.class, e);
            Log.e(TAG, "captureCameraImage: " + e.getMessage(), e);
        }
    }

    /**
     * Loads the picture with caching off and sets the name text; onResume passes PrefManager
     * values and fillUserInfo passes the profile user's.
     */
    public final void bindUserHeader(String name, String imageUrl) {
        RequestOptions requestOptions = new RequestOptions()
                .transform(new CenterCrop(),
                        new RoundedCorners((int) AppUtils.dpToPx(this, 4)))
                .skipMemoryCache(true)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);

        com.bumptech.glide.Glide.with(this).load(imageUrl).apply(requestOptions).into(profilePicture);

        // The log reads viewModel.user's thumbnail, not the imageUrl argument, so viewModel.user
        // must be set before this runs.
        Log.d(TAG, "fillUserInfo: user.getThumbUrl(): " + viewModel.user.getThumbUrl());
        nameText.setText(name);
    }

    /**
     * Registered in onStart and unregistered in onStop; each connectivity broadcast in between
     * leads to AppUtils.checkInternetConnection for this activity.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: networkStateChangeReceiver");
            AppUtils.checkInternetConnection(ProfileActivity.this);
        }
    };
}

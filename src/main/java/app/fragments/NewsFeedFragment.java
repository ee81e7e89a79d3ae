/*
 * Shows a post feed, a horizontal strip of followers with their live status, and a rotating active
 * message, and downloads post attachments with a progress notification. Posts, followers and the
 * loading flags live in activity-scoped view models, so they outlive the view, and each flag stops
 * a second request of its kind while one is in flight. Every HTTP request is tagged with TAG, so
 * that onDetach can cancel all of them at once. Receivers are registered in onAttach and
 * unregistered in onDetach; they react to server responses, user status changes, connectivity
 * changes and the result-button state. Other screens started for a result report back through
 * onActivityResult, which edits the shared list in place.
 */
package app.fragments;

import af.edu.milera.R;
import af.edu.milera.activities.EditPostActivity1;
import af.edu.milera.activities.KankorActivity;
import af.edu.milera.activities.MainActivity;
import af.edu.milera.activities.NewPostActivity1;
import af.edu.milera.activities.SearchUsersActivity;
import af.edu.milera.application.Milera;
import af.edu.milera.services.MileraService;
import af.edu.milera.utils.PrefManager;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;

import app.adapter.DirectChallengeAdapter;
import app.adapter.LoadingAdapter;
import app.adapter.NewsFeedAdapter;
import app.util.download.Downloader;
import app.core.main.util.download.io.file.FileOpener;
import app.download.task.DownloadListener;
import h.a.a.listener.OnSelectionListener;
import app.model.ActionType;
import app.model.Attachment;
import app.model.FileAttachment;
import app.model.Post;
import app.model.Topic;
import app.model.UserProfile2;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.util.AppUtils;
import app.viewmodel.FlagState;
import app.viewmodel.ModuleListState;

import androidx.transition.TransitionManager;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        SharePostDialog.OnShareListener,
        PostActionDialogFragment.OnPostActionSelectedListener, OnSelectionListener,
        DownloadListener {
    /**
     * Used both as the log tag and as the Volley request tag that onDetach passes to cancelAll.
     */
    private static final String TAG = NewsFeedFragment.class.getSimpleName();
    private LinearLayoutManager layoutManager;
    private ImageView newPostButton, toggleActiveMessageIcon, responseIcon;
    private TextView activeMessageText, toggleActiveMessageText, searchText, kankorResultText, responseText;
    private RequestQueue requestQueue;
    private Snackbar snackbar;
    private NewsFeedAdapter postAdapter;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private Downloader downloadTask;
    private RecyclerView newsFeedList, loadingList, challengeList;
    private LinearLayout challengeLayout;
    private ConstraintLayout newsFeedLayout, donationLayout;
    private MaterialButton donationMoreButton;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Activity-scoped state shared with DirectChallengeAdapter: the modules list, the page number
     * and the postsLoading, morePostsLoading, followersLoading and deletingPost flags.
     */
    private ModuleListState newsFeedViewModel;
    /**
     * Activity-scoped flag state; only its home-pressed-again LiveData is read here.
     */
    private FlagState homeViewModel;
    private PrefManager prefManager;
    private DirectChallengeAdapter challengeAdapter;
    private Guideline endGuideline, startGuideline;

    public static NewsFeedFragment newInstance() {
        return new NewsFeedFragment();
    }

    /**
     * Handles a status-change broadcast whose "rsp" extra is a user JSON, and keeps the follower
     * list ordered with busy users first and online users before the rest. Status for one fixed
     * user id is ignored. Any parse or list error is logged rather than thrown, because it happens
     * inside a broadcast callback.
     */
    BroadcastReceiver userStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String rsp = intent.getStringExtra("rsp");
            if (rsp != null) {
                try {
                    JSONObject jsonObject = new JSONObject(rsp);
                    if (jsonObject.has("user_id") && !jsonObject.isNull("user_id")) {
                        if (!jsonObject.getString("user_id").equals("5c285507c6145f0550e9f226")) {
                            UserProfile2 user = UserProfile2.fromJsonByUserId(jsonObject);
                            if (user != null) {
                                // Besides finding the user, indexOfPost has already copied the new
                                // online and busy flags into the existing entry, so
                                // firstNormalPostIndex below sees the updated state.
                                int index = indexOfPost(user);
                                if (index != -1) {
                                    int firstNormalPostIndex = firstNormalPostIndex();
                                    if (user.isBusy()) {
                                        // A busy user always moves to the very front of the list.
                                        newsFeedViewModel.modules.remove(index);
                                        newsFeedViewModel.modules.add(0, user);
                                    } else {
                                        if (firstNormalPostIndex != -1) {
                                            newsFeedViewModel.modules.remove(index);
                                            // Removing the entry first shifts every later index
                                            // down by one, so a target after the old slot is
                                            // reduced by one. Example: [A online, B online, C
                                            // offline] with A staying online: firstNormal is 2, A
                                            // is removed giving [B, C], then inserted at 1 giving
                                            // [B, A, C].
                                            newsFeedViewModel.modules.add(index < firstNormalPostIndex
                                                    ? firstNormalPostIndex - 1 : firstNormalPostIndex, user);
                                        }
                                    }
                                } else {
                                    // does not exists
                                    if ((user.isOnline() || user.isBusy())
                                            && user.getDisplayName() != null) {
                                        int firstNormalPostIndex = firstNormalPostIndex();
                                        // The list is held to 50 entries, the same cap
                                        // loadFollowers uses: once 50 or more are present, the new
                                        // user replaces the first non-online entry instead of
                                        // growing the list. When every entry is online (index -1),
                                        // nothing is added.
                                        if (firstNormalPostIndex != -1 && newsFeedViewModel.modules.size() >= 50) {
                                            newsFeedViewModel.modules.set(firstNormalPostIndex, user);
                                        } else {
                                            if (firstNormalPostIndex != -1) {
                                                newsFeedViewModel.modules.add(firstNormalPostIndex, user);
                                            }
                                        }
                                    }
                                }
                            }
                            // Runs even when the user could not be parsed, redrawing the whole
                            // strip.
                            challengeAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    Milera.getInstance().logException(NewsFeedFragment.class, e);
                    Log.e(TAG, "onReceive: " + e.getMessage(), e);
                }
            }

        }
    };

    /**
     * Finds a follower by id and, as a side effect, copies the incoming online and busy flags onto
     * the stored entry before returning its index. Returns -1 when the id is absent or the list is
     * empty.
     */
    private int indexOfPost(UserProfile2 user) {
        for (int n = 0; n < newsFeedViewModel.modules.size(); n++) {
            if (newsFeedViewModel.modules.get(n).getId().equals(user.getId())) {
                newsFeedViewModel.modules.get(n).setOnline(user.isOnline());
                newsFeedViewModel.modules.get(n).setBusy(user.isBusy());
                return n;
            }
        }
        return -1;
    }

    /**
     * Looks up every view and builds the three lists. It needs newsFeedViewModel (set in
     * onCreate), and requestQueue and prefManager (set in onViewCreated before this call), because
     * the adapters receive them.
     */
    private void initViews(View root) {
        endGuideline = root.findViewById(R.id.guideline4);
        startGuideline = root.findViewById(R.id.guideline3);
        // One Snackbar is made here and reused; each caller sets its text before show().
        snackbar = Snackbar.make((CoordinatorLayout) root.findViewById(R.id.rootLayout), "", Snackbar.LENGTH_SHORT);
        newPostButton = root.findViewById(R.id.newPost);
        searchText = root.findViewById(R.id.svSearch);
        activeMessageText = root.findViewById(R.id.tvActiveMessage);
        kankorResultText = root.findViewById(R.id.tvKankorResult);
        donationLayout = root.findViewById(R.id.layoutDonation);
        donationMoreButton = root.findViewById(R.id.mbtnDntMore);
        toggleActiveMessageIcon = root.findViewById(R.id.ivToggleActiveMessage);
        toggleActiveMessageText = root.findViewById(R.id.tvToggleActiveMessage);
        challengeLayout = root.findViewById(R.id.layoutChallenge);
        newsFeedLayout = root.findViewById(R.id.newsFeedParent);
        responseText = root.findViewById(R.id.tvRspText);
        responseIcon = root.findViewById(R.id.ivRspIcon);
        refreshLayout = root.findViewById(R.id.srlRefreshPosts);
        challengeList = root.findViewById(R.id.rvFriendsToChallenge);
        // The follower strip scrolls horizontally, unlike the two vertical lists below.
        LinearLayoutManager request_layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        challengeList.setLayoutManager(request_layoutManager);
        challengeList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        challengeAdapter = new DirectChallengeAdapter(getContext(), newsFeedViewModel);
        challengeList.setAdapter(challengeAdapter);

        loadingList = root.findViewById(R.id.rvLoading);
        loadingList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // Placeholder rows that setLoading shows in place of the feed while posts load.
        loadingList.setAdapter(new LoadingAdapter(getContext()));

        newsFeedList = root.findViewById(R.id.rvNewsFeeds);
        layoutManager = new LinearLayoutManager(getContext());
        newsFeedList.setLayoutManager(layoutManager);
        newsFeedList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        // This fragment is passed for two of the adapter's listener parameters, so share, action,
        // selection and download callbacks from rows come back to the methods here.
        postAdapter = new NewsFeedAdapter(getContext(), prefManager, getChildFragmentManager(),
                requestQueue,NewsFeedFragment.class,
                TAG,
                this, this);
        newsFeedList.setAdapter(postAdapter);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so the list and flags survive when this fragment's view is
        // destroyed and rebuilt.
        newsFeedViewModel = new ViewModelProvider(getActivity()).get(ModuleListState.class);
        notificationManager = (NotificationManager)
                getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {


        // Only inflates; all wiring happens in onViewCreated, after the view exists.
        return inflater.inflate(R.layout.fragment_news_feed, container, false);
    }

    @Override
    public void onPostActionSelected(final ActionType action, final int position, final String postId) {
        // A negative position or a missing id means there is no valid row to act on, so the action
        // is dropped.
        if (position < 0 || postId == null) {
            return;
        }
        switch (action) {
            case EDIT: {
                Intent intent = new Intent(getContext(), EditPostActivity1.class);
                Bundle mBundle = new Bundle();
                // The post travels as a Parcelable inside a nested Bundle under "mBundle", not as
                // a direct extra.
                mBundle.putParcelable("post", postAdapter.getPost(position));
                intent.putExtra("mBundle", mBundle);
                // Request codes 567 (edit), 568 (new post) and 569 (search) must match the
                // branches in onActivityResult.
                startActivityForResult(intent, 567);
                break;
            }
            case DELETE: {
                // Deletion needs a confirmation; only the positive button calls deletePost.
                com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(getContext());
                builder.setTitle(R.string.delete);
                builder.setMessage(R.string.delete_post_message);
                builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                    deletePost(postId, position);
                    dialog.dismiss();
                });
                builder.setNegativeButton(R.string.no, (dialog, which) -> {
                    dialog.dismiss();
                });

                builder.show();
                break;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Every request in this class sets TAG, so this one call cancels all pending feed,
        // follower, message, delete and paging requests.
        requestQueue.cancelAll(TAG);
        // A cancelled followers request never answers, so the next view may load them again.
        newsFeedViewModel.followersLoading = false;
        // Each receiver registered in onAttach is unregistered here on the same context it was
        // registered with. connectivityReceiver uses the same null guard as its registration.
        Milera.getInstance().unregisterReceiver(responseReceiver);
        Milera.getInstance().unregisterReceiver(kankorButtonReceiver);
        Milera.getInstance().unregisterReceiver(userStatusReceiver);
        if (getActivity() != null) {
            getActivity().unregisterReceiver(connectivityReceiver);
        }
    }


    @Override
    public void onShared(int position) {
        Log.d(TAG, "onPostShared: position: " + position);
        // A negative position means no row, so nothing is counted.
        if (position >= 0) {
            Post post = postAdapter.getPost(position);
            // The share count is raised locally by one and written back through the view model, so
            // observers redraw the row without a reload.
            post.setNumberOfShares(post.getNumberOfShares() + 1);
            newsFeedViewModel.replaceModule(position, post);
        }
    }

    /**
     * Decides between the list and the message panel from the adapter's current count. With no
     * items, it shows the given message; otherwise it hides the panel and shows the list.
     */
    private void updateEmptyState(boolean hasConnection, int errorMessageId) {
        if (postAdapter.getItemCount() < 1) {
            showErrorMessage(hasConnection, getString(errorMessageId));
        } else {
            toggleResponseView(false);
        }
    }

    @Override
    public void onCancelled() {
        // Removes the download notification, id 731, before telling the user.
        if (notificationManager != null) notificationManager.cancel(731);
        Toast.makeText(Milera.getInstance(), "Download canceled", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFolderSelected(FileAttachment file, int position) {
        if (getContext() != null) {
            // This can be null when shared storage is not available; the download is then skipped.
            File myDir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (myDir == null) return;
            // The download URL is the server URL followed by the attachment's path, and the file
            // keeps its original base name and extension in the app's Downloads folder.
            Downloader.DownloadTask task = new Downloader.DownloadTask(getContext(),
                    PrefManager.getInstance(Milera.getInstance()).getServerUrl() + file.getPath(), position);
            task.setDirectory(myDir.toString());
            task.setFileName(AppUtils.getFileNameWithoutExtension(file.getOriginalName()), AppUtils.getFileExtension(file.getOriginalName()));
            task.setListener(this);
            // The built task is kept in a field so it stays reachable while it runs.
            downloadTask = task.build();
            downloadTask.start();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requestQueue and prefManager must be set before initViews, which hands them to
        // NewsFeedAdapter.
        requestQueue = ImageCache.getInstance().getRequestQueue();
        prefManager = PrefManager.getInstance(getContext());
        homeViewModel = new ViewModelProvider(getActivity()).get(FlagState.class);
        initViews(view);

        newsFeedList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Checks run only when scrolling stops, not on every scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (layoutManager != null) {
                        if (postAdapter.getItemCount() > 0) {
                            // The toggle text and challenge strip stay visible only while the first
                            // visible position is 0. Otherwise they are hidden.
                            if (layoutManager.findFirstVisibleItemPosition() == 0) {
                                TransitionManager.beginDelayedTransition(newsFeedLayout);
                                toggleActiveMessageText.setVisibility(View.VISIBLE);
                                challengeLayout.setVisibility(View.VISIBLE);
                            } else {
                                toggleActiveMessageText.setVisibility(View.GONE);
                                challengeLayout.setVisibility(View.GONE);
                            }
                        }

                        // Paging is skipped while a full reload or a previous page is still
                        // loading, so page numbers cannot be doubled up.
                        if (!newsFeedViewModel.postsLoading
                                && !newsFeedViewModel.morePostsLoading
                                && postAdapter.getItemCount() > 0) {
                            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                            int totalItemCount = layoutManager.getItemCount();
                            // A count that is a multiple of 10 is taken to mean more pages may
                            // exist. Example: 20 rows with the last one visible starts page 3. 23
                            // rows never pages, because 23 % 10 is 3.
                            int itemRemaining = totalItemCount % 10;
                            Log.d(TAG, "onScrollStateChanged: lastVisibleItem: " + lastVisibleItem + ", "
                                    + "totalItemCount: " + totalItemCount + ", totalItemRemaining: "
                                    + itemRemaining);
                            if (lastVisibleItem == postAdapter.getItemCount() - 1
                                    && itemRemaining == 0) {
                                // The page is raised before the request; loadMorePosts lowers it
                                // again if the request fails.
                                newsFeedViewModel.page++;
                                loadMorePosts();
                            }
                        }
                    }
                }
            }
        });
        // Request code 568 is handled in onActivityResult, which puts the new post at the top.
        newPostButton.setOnClickListener(v -> {
            startActivityForResult(new Intent(getActivity(), NewPostActivity1.class), 568);
        });
        // Switches the header between the weekly message and the follower strip, with an animated
        // layout change.
        toggleActiveMessageIcon.setOnClickListener(v -> {
            TransitionManager.beginDelayedTransition(challengeLayout);
            if (activeMessageText.getVisibility() == View.VISIBLE) {
                // Followers are fetched only when the strip is about to show and the list is still
                // null or empty.
                if (newsFeedViewModel.modules == null || newsFeedViewModel.modules.size() < 1)
                    loadFollowers();
                activeMessageText.setVisibility(View.GONE);
                challengeList.setVisibility(View.VISIBLE);
                toggleActiveMessageIcon.setImageResource(R.drawable.ic_challenge);
                toggleActiveMessageText.setText(R.string.challengee_message);
            } else {
                challengeList.setVisibility(View.GONE);
                activeMessageText.setVisibility(View.VISIBLE);
                toggleActiveMessageIcon.setImageResource(R.drawable.ic_qoute);
                toggleActiveMessageText.setText(R.string.weekly_message);
            }
        });
        // On tablets the content is narrowed between two guidelines: 15% to 85% in landscape (70%
        // width), 10% to 90% in portrait (80% width).
        if (getContext() != null && AppUtils.isTablet(getContext())) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                startGuideline.setGuidelinePercent(0.15f);
                endGuideline.setGuidelinePercent(0.85f);
            } else {
                startGuideline.setGuidelinePercent(0.1f);
                endGuideline.setGuidelinePercent(0.9f);
            }
        }

        // Request code 569 makes onActivityResult reload followers after a search.
        searchText.setOnClickListener(v -> {
            startActivityForResult(new Intent(getActivity(), SearchUsersActivity.class), 569);
        });
        kankorResultText.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), KankorActivity.class));
        });
        donationLayout.setOnClickListener(v -> {
        });
        donationMoreButton.setOnClickListener(v -> {
        });
        refreshLayout.setOnRefreshListener(this);
        if (getActivity() != null) {
            // A second press on home scrolls to the top if the list is scrolled down. If it is
            // already at the top, it reloads the feed.
            homeViewModel.getHomePressedAgain().observe(getViewLifecycleOwner(), isHomePressedAgain -> {
                Log.d(TAG, "observe: isHomePressedAgain: " + isHomePressedAgain);
                if (isHomePressedAgain && postAdapter.getItemCount() > 0) {
                    if (layoutManager.findFirstVisibleItemPosition() != 0) {
                        newsFeedList.smoothScrollToPosition(0);
                    } else {
                        loadPosts();
                    }
                }
            });
            // hasModules is true while loadPosts is in flight, so this observer swaps the
            // placeholder list in and out.
            newsFeedViewModel.getHasModules().observe(getViewLifecycleOwner(), this::setLoading);
            newsFeedViewModel.getModules().observe(getViewLifecycleOwner(),
                    posts -> {
                        Log.d(TAG, "observe: posts: " + posts.size());
                        postAdapter.setPosts(posts);
                        // An empty post list shows the no-recent-post text with the empty icon.
                        updateEmptyState(false, R.string.no_recent_post);
                    });
        }
        // The flag is cleared before loading, so a rebuilt view does not fetch again. Otherwise
        // the cached list is shown as it is.
        if (newsFeedViewModel.needsRefresh) {
            newsFeedViewModel.needsRefresh = false;
            loadFollowers();
            loadPosts();
        }
        // Shows the last stored message at once; onResume then fetches a fresh one.
        showActiveMessage();

    }

    @Override
    public void onError(String errorMessage, int type) {
        // Removes notification 731 and shows the error text; the trailing "" turns a null message
        // into the text "null" instead of failing.
        if (notificationManager != null) notificationManager.cancel(731);
        Toast.makeText(Milera.getInstance(), errorMessage + "", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onStarted(String taskTag) {
        if (getContext() != null && notificationManager != null) {
            // taskTag is used as the downloaded file's path, so tapping the notification opens
            // that file.
            notificationBuilder = AppUtils.createDownloadNotification(getContext(),
                    notificationManager,
                    FileOpener.createOpenFileIntent(new File(taskTag), getContext()));
        }
    }

    @Override
    public void onProgress(int progress, int downloadedSize, int totalSize) {
        if (notificationBuilder != null && notificationManager != null) {
            // Skipped when onStarted could not build the notification.
            AppUtils.updateDownloadProgress(progress, notificationBuilder, notificationManager);
        }
        Log.d(TAG, String.format("onProgressUpdate: percent: %d, downloadedSize: %d, totalSize: %d",
                progress,
                downloadedSize,
                totalSize));
    }

    @Override
    public void onCompleted(File file, int position) {
        if (notificationBuilder != null && notificationManager != null) {
            // Marks the notification done, redraws all rows, then opens the file if there is both
            // a file and a context.
            AppUtils.completeDownloadNotification(getContext(), notificationBuilder, notificationManager);
        }
        postAdapter.notifyDataSetChanged();
        if (file != null && getContext() != null) {
            FileOpener.openFile(file, getContext());
        }
    }

    @Override
    public void onVideoSelected(Attachment files, int position) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Three receivers are registered on the application object and the connectivity one on the
        // activity; onDetach unregisters each on the same one.
        Milera.getInstance().registerReceiver(responseReceiver,
                new IntentFilter("af.edu.milera.ResponseReceiverNewsFeed"));
        Milera.getInstance().registerReceiver(kankorButtonReceiver,
                new IntentFilter("KankorButtonStatusReceiver"));
        Milera.getInstance().registerReceiver(userStatusReceiver,
                new IntentFilter("af.edu.milera.ReceiverUserStatusChanged"));
        if (getActivity() != null)
            getActivity().registerReceiver(connectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause() {
        // Called before the view stops, so the stored time marks when the feed was last seen.
        super.onPause();
        // Records the time that onResume later compares against to decide whether the feed is stale.
        prefManager.setLastNewsFeedPageTime(Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Reacts to a broadcast carrying either an "error" or a "response" extra. An error shows the
     * network-problem Snackbar; a response only stops the pull-to-refresh spinner.
     */
    BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String response = intent.getStringExtra("response");
            String error = intent.getStringExtra("error");
            int type = intent.getIntExtra("type", -1);
            Log.d(TAG, "onReceive: type: " + type + ", response: " + response
                    + ", error: " + error);
            // The error is checked first, so a broadcast with both extras counts as an error.
            if (error != null) {
                snackbar.setText(R.string.network_problem_try_again);
                snackbar.show();
            } else if (response != null) {
                refreshLayout.setRefreshing(false);
            }
        }
    };

    private void showErrorMessage(boolean hasConnection, String message) {
        responseText.setText(message);
        // Callers pass true with the network-problem text, which shows the no-connection icon. The
        // no-recent-post path passes false and gets the empty icon.
        if (hasConnection) {
            responseIcon.setImageResource(R.drawable.ic_no_connection);
        } else {
            responseIcon.setImageResource(R.drawable.ic_empty);
        }
        toggleResponseView(true);
    }

    /**
     * Swaps the feed list and the message panel; exactly one of the two is visible afterwards.
     */
    private void toggleResponseView(boolean show) {
        if (show) {
            newsFeedList.setVisibility(View.GONE);
            responseText.setVisibility(View.VISIBLE);
            responseIcon.setVisibility(View.VISIBLE);
        } else {
            responseText.setVisibility(View.GONE);
            responseIcon.setVisibility(View.GONE);
            newsFeedList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "onRefresh: onRefresh");
        // A refresh always reloads posts, but followers only when none are held yet.
        loadPosts();
        if (newsFeedViewModel.modules == null || newsFeedViewModel.modules.size() < 1)
            loadFollowers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getting the time difference between the last time and now
        long lastTime = Calendar.getInstance().getTimeInMillis() -
                prefManager.getLastNewsFeedPageTime();
        Log.d(TAG, "onResume: lastTime: " + lastTime);
        // 600000 ms is 10 minutes. Example: leaving at 12:00 and returning at 12:11 gives 660000,
        // which reloads. Returning at 12:05 keeps the cached feed.
        if (lastTime >= (600000)) {
            Log.d(TAG, "onResume: 10Minute: " + (600000));
            loadPosts();
        }
        // The active message is fetched on every resume, stale or not.
        loadActiveMessage();
    }

    @Override
    public void onStart() {
        super.onStart();
        // shows the feature showcase only once
        if (!prefManager.isShowcaseShown()) {
            // The 2500 ms delay lets the layout settle before the highlighted views are measured.
            new Handler().postDelayed(() -> {
                if (getActivity() != null) {
                    ((MainActivity) getActivity())
                            .addShowcase(AppUtils.createShowcase(((MainActivity) getActivity()).spaceNavigationView.getCenterButton(),
                            getString(R.string.sc_main_menu_title),
                            getString(R.string.sc_main_menu_description)));
                    ((MainActivity) getActivity())
                            .addShowcase(AppUtils.createShowcase(newPostButton, getString(R.string.sc_new_post_title),
                            getString(R.string.sc_new_post_description)));
                    // The result showcase step is added only when the host activity has that
                    // feature enabled.
                    if (((MainActivity) getActivity()).kankorResultEnabled) {
                        ((MainActivity) getActivity())
                                .addShowcase(AppUtils.createShowcase(kankorResultText, getString(R.string.sc_kankor_title),
                                getString(R.string.sc_kankor_description)));
                    }
                    ((MainActivity) getActivity()).startShowcase();
                    prefManager.setShowcaseShown(true);
                }
            }, 2500L);
        }
    }

    /**
     * Parses the stored message JSON and shows the title for the app language: "fa" uses the Dr
     * title, "ps" the Ps title, and any other language the En title. The title is rendered as
     * HTML. A bad stored value is logged and the old text stays.
     */
    private void showActiveMessage() {
        if (prefManager.getActiveMessage() != null) {
            Log.d(TAG, "onReceive: " + prefManager.getActiveMessage());
            try {

                Topic topic = Topic.parse(new JSONObject(prefManager.getActiveMessage()));
                String text = "";
                if (prefManager.getAppLanguage().equals("fa")) {
                    text = text + topic.getTitleDr();
                } else if (prefManager.getAppLanguage().equals("ps")) {
                    text = text + topic.getTitlePs();
                } else {
                    text = text + topic.getTitleEn();
                }
                activeMessageText.setText(Html.fromHtml(text));
            } catch (Exception e) {
                Milera.getInstance().logException(NewsFeedFragment.class, e);
                Log.e(TAG, "onReceive: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    private void updateKankorVisibility() {
        // Assumes the host is MainActivity; the button shows only when its kankorResultEnabled
        // flag is set.
        if (getActivity() != null && ((MainActivity) getActivity()).kankorResultEnabled) {
            kankorResultText.setVisibility(View.VISIBLE);
        } else {
            kankorResultText.setVisibility(View.GONE);
        }

    }

    /**
     * Driven by the hasModules observer. True hides the message panel and the feed and shows the
     * placeholder rows; false reverses that and stops the spinner.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            toggleResponseView(false);
            newsFeedList.setVisibility(View.GONE);
            loadingList.setVisibility(View.VISIBLE);
        } else {
            loadingList.setVisibility(View.GONE);
            newsFeedList.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(loading);
        }
    }

    /**
     * On each connectivity change with a network up, retries whichever of the followers and posts
     * has not yet loaded with success.
     */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Milera.getInstance().isNetworkConnected()) {
                if (!newsFeedViewModel.followersLoaded) loadFollowers();
                if (!newsFeedViewModel.postsLoaded) {
                    Log.d(TAG, "onReceive: networkStateChangeReceiver");
                    loadPosts();
                }
            }
        }
    };

    /**
     * Any broadcast on this action just re-reads the flag through updateKankorVisibility; its
     * extras are ignored.
     */
    BroadcastReceiver kankorButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateKankorVisibility();
        }
    };

    /**
     * Fetches page 1 of the feed for the current user and replaces the whole list with it.
     */
    private void loadPosts() {
        // A reload resets paging to page 1. setHasModules(true) drives setLoading through the
        // observer registered in onViewCreated, and the response callback clears it again, whether the
        // request succeeds or fails.
        if (!newsFeedViewModel.postsLoading) {
            newsFeedViewModel.setHasModules(true);
            newsFeedViewModel.page = 1;
            String API_URL = String.format(Locale.ENGLISH, "%s/%s/%d",
                    PrefManager.getInstance(Milera.getInstance()).getApi() + "getPosts",
                    prefManager.getUserId(),
                    newsFeedViewModel.page);
            Request request = RequestFactory.getRequest(API_URL,
                    (response, error) -> {
                        // These steps run for success and failure alike, so the loading views and
                        // spinner are always cleared.
                        newsFeedViewModel.setHasModules(false);
                        refreshLayout.setRefreshing(false);
                        loadingList.setVisibility(View.GONE);
                        newsFeedList.setVisibility(View.VISIBLE);
                        if (response != null) {
                            Log.d(TAG, response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.getBoolean("success")) {
                                    if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                                        JSONObject data = jsonObject.getJSONObject("data");
                                        // setModules replaces the list. postsLoaded stops
                                        // connectivityReceiver from reloading again.
                                        newsFeedViewModel.setModules(Post.parseNewsFeed(data));
                                        newsFeedViewModel.postsLoaded = true;
                                    }
                                }
                            } catch (JSONException e) {
                                Milera.getInstance().logException(NewsFeedFragment.class, e);
                                Log.d(TAG, "onReceive: " + e.getMessage(), e);
                                // Unparsable JSON is treated like a network failure, but the
                                // message shows only if the list is empty.
                                updateEmptyState(true, R.string.network_problem_try_again);
                            }
                        } else if (error != null) {
                            String errorMessage = AppUtils.volleyErrorToString(TAG, error);
                            Milera.getInstance().logError(NewsFeedFragment.class, AppUtils.volleyErrorToString(TAG, error));
                            Log.d(TAG, "onErrorResponse: " + errorMessage);
                            updateEmptyState(true, R.string.network_problem_try_again);
                        }
                    });
            request.setTag(TAG);
            requestQueue.add(request);
        }
    }

    /**
     * Fetches the current active message without a loading guard. On success it stores the data
     * JSON, shows it, and broadcasts a message-changed intent for other listeners. Failures are
     * only logged.
     */
    private void loadActiveMessage() {

        Request request = RequestFactory.getRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "getActiveMessage",
                (response, error) -> {
                    if (response != null) {
                        Log.d(TAG, response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Both a present and a true "success" are required, so a missing key
                            // is not an error here.
                            if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                                if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                                    prefManager.setActiveMessage(jsonObject.getJSONObject("data").toString());
                                    showActiveMessage();
                                    Intent intent = new Intent("af.edu.milera.ReceiverMessageChangedStatus");
                                    Milera.getInstance().sendBroadcast(intent);
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "getActiveMessage: " + e.getMessage(), e);
                        }
                    } else if (error != null) {
                        String errorMessage = AppUtils.volleyErrorToString(TAG, error);
                        Milera.getInstance().logError(NewsFeedFragment.class, AppUtils.volleyErrorToString(TAG, error));
                        Log.d(TAG, "onErrorResponse: " + errorMessage);
                    }
                });
        request.setTag(TAG);
        requestQueue.add(request);
    }

    /**
     * Reorders the list in place into busy, then online, then the rest, keeping the order within
     * each group. Online is checked first, so a user flagged both online and busy goes with the
     * online group. Example: [C, A online, B busy] becomes [B, A, C].
     */
    private void sortPosts(ArrayList<UserProfile2> userProfiles) {
        if (userProfiles.size() > 0) {
            ArrayList<UserProfile2> others = new ArrayList<>();
            ArrayList<UserProfile2> onlines = new ArrayList<>();
            ArrayList<UserProfile2> busy = new ArrayList<>();
            for (UserProfile2 userProfile2 : userProfiles) {
                if (userProfile2.isOnline()) {
                    onlines.add(userProfile2);
                } else if (userProfile2.isBusy()) {
                    busy.add(userProfile2);
                } else {
                    others.add(userProfile2);
                }
            }
            userProfiles.clear();
            userProfiles.addAll(busy);
            userProfiles.addAll(onlines);
            userProfiles.addAll(others);
        }
    }

    /**
     * Requests followers with status over HTTP, guarded by followersLoading. It also asks the
     * socket for the same data. The socket part runs even when the HTTP request was skipped.
     */
    private void loadFollowers() {
        if (!newsFeedViewModel.followersLoading) {
            // Set before the request is queued, so a second call in the meantime skips the HTTP
            // part.
            newsFeedViewModel.followersLoading = true;
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("user_id", prefManager.getUserId());
            } catch (JSONException e) {
                Log.e(TAG, "getFollowedFriends: " + e.getMessage(), e);
            }

            Request request = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "getFollowersWithStatus",
                    jsonObject.toString(), (response, error) -> {
                        // Cleared at the start of the callback, so any outcome allows a later
                        // retry.
                        newsFeedViewModel.followersLoading = false;
                        if (response != null) {
                            Log.d(TAG, response);
                            try {

                                JSONObject jsonObject1 = new JSONObject(response);
                                if (jsonObject1.has("success") && jsonObject1.getBoolean("success")) {
                                    // Success marks followers loaded even when no data comes back,
                                    // which stops connectivityReceiver from retrying.
                                    newsFeedViewModel.followersLoaded = true;
                                    if (jsonObject1.has("data") && !jsonObject1.isNull("data")) {
                                        JSONObject data = jsonObject1.getJSONObject("data");
                                        if (data.has("followers") && !data.isNull("followers")) {
                                            // The old list is cleared and the strip redrawn before
                                            // refilling, so the adapter never sees stale rows
                                            // during the rebuild.
                                            newsFeedViewModel.modules.clear();
                                            challengeAdapter.notifyDataSetChanged();
                                            ArrayList<UserProfile2> userProfiles =
                                                    UserProfile2.listFromJsonByName(data.getJSONArray("followers"), true);
                                            sortPosts(userProfiles);
                                            try {
                                                if (userProfiles.size() > 0) {
                                                    // At most the first 50 sorted followers are kept, so
                                                    // busy and online users win the limited slots.
                                                    if (userProfiles.size() >= 50) {
                                                        for (int n = 0; n < 50; n++) {
                                                            newsFeedViewModel.modules.add(userProfiles.get(n));
                                                        }
                                                    } else {
                                                        newsFeedViewModel.modules.addAll(userProfiles);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                Log.e(TAG, "onReceive: " + e.getMessage(), e);
                                            }
                                        }

                                    }
                                }
                                challengeAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                Milera.getInstance().logException(NewsFeedFragment.class, e);
                                Log.e(TAG, "onReceive: " + e.getMessage(), e);
                            }
                        } else if (error != null) {
                            String errorMessage = AppUtils.volleyErrorToString(TAG, error);
                            Milera.getInstance().logError(NewsFeedFragment.class, AppUtils.volleyErrorToString(TAG, error));
                            Log.d(TAG, "onErrorResponse: " + errorMessage);
                        }


                    });
            request.setTag(TAG);
            requestQueue.add(request);

        }
        // When the service or its socket is missing, the service is started instead and no socket
        // request is sent.
        if (MileraService.getInstance() != null && MileraService.getInstance().getSocket() != null) {
            io.socket.client.Socket socketClient =
                    MileraService.getInstance().getSocket();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_id", prefManager.getUserId());
                jsonObject.put("language", prefManager.getLanguageName());
                Log.d(TAG, String.format("%s: getFollowedFriends() called params: %s", "get-followers-with-status", jsonObject.toString()));
                // The emit comes before connect(); the payload carries the user id and the
                // language name.
                socketClient.emit("get-followers-with-status", jsonObject);
                socketClient.connect();
            } catch (JSONException e) {
                Milera.getInstance().logException(NewsFeedFragment.class, e);
                Log.e(TAG, "getFollowedFriends: " + e.getMessage(), e);
            }
        } else {
            Milera.getInstance().startMileraService();
        }
    }

    /**
     * Deletes a post on the server and, on success, removes it from the local list. The
     * deletingPost flag allows only one delete at a time, and any other call returns at once.
     */
    private void deletePost(String postId, final int pos) {
        if (newsFeedViewModel.deletingPost) return;
        newsFeedViewModel.deletingPost = true;
        // The post id is placed into the URL through the %s after "deletePost/".
        Request request = RequestFactory.deleteRequest(String.format(PrefManager.getInstance(Milera.getInstance()).getApi() + "deletePost/%s", postId),
                (response, error) -> {
                    // Cleared first, so a failed delete does not block later ones.
                    newsFeedViewModel.deletingPost = false;
                    if (response != null) {
                        Log.d(TAG, response);

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getBoolean("success")) {
                                // The post is looked up by id because the list can change while
                                // the request is pending. A post no longer in the list is skipped.
                                for (int n = 0; n < postAdapter.getItemCount(); n++) {
                                    if (postId.equals(postAdapter.getPost(n).getPostId())) {
                                        newsFeedViewModel.removeModule(n);
                                        break;
                                    }
                                }

                            }
                        } catch (Exception e) {
                            // Any parse failure, not only a JSON one, shows the network-problem
                            // Snackbar.
                            snackbar.setText(R.string.network_problem_try_again);
                            snackbar.show();

                        }

                    } else if (error != null) {
                        String errorMessage = AppUtils.volleyErrorToString(TAG, error);
                        Log.d(TAG, "onErrorResponse: " + errorMessage);
                        Milera.getInstance().logError(NewsFeedFragment.class, AppUtils.volleyErrorToString(TAG, error));
                        snackbar.setText(R.string.network_problem_try_again);
                        snackbar.show();
                    }
                });
        request.setTag(TAG);
        requestQueue.add(request);
    }


    /**
     * Fetches the page that the scroll listener already raised and appends it to the list.
     * morePostsLoading keeps this to one page request at a time.
     */
    private void loadMorePosts() {
        if (newsFeedViewModel.morePostsLoading) return;
        newsFeedViewModel.morePostsLoading = true;
        String API_URL = String.format(Locale.ENGLISH, "%s/%s/%d",
                PrefManager.getInstance(Milera.getInstance()).getApi() + "getPosts",
                prefManager.getUserId(),
                newsFeedViewModel.page);
        Request request = RequestFactory.getRequest(API_URL, (response, error) -> {
            newsFeedViewModel.morePostsLoading = false;
            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            // addAll appends, unlike setModules in loadPosts, which replaces.
                            newsFeedViewModel.addAll(Post.parseNewsFeed(data));
                        }
                    }
                } catch (JSONException e) {
                    Milera.getInstance().logException(NewsFeedFragment.class, e);
                    Log.d(TAG, "onReceive: " + e.getMessage(), e);
                    snackbar.setText(R.string.network_problem_try_again);
                    snackbar.show();
                }
            } else if (error != null) {
                String errorMessage = AppUtils.volleyErrorToString(TAG, error);
                Milera.getInstance().logError(NewsFeedFragment.class, AppUtils.volleyErrorToString(TAG, error));
                Log.d(TAG, "onErrorResponse: " + errorMessage);
                // Undoes the increment from the scroll listener, so the same page is asked for
                // again on the next scroll.
                newsFeedViewModel.page--;
            }
        });
        request.setTag(TAG);
        requestQueue.add(request);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], "
                + "resultCode = [" + resultCode + "], data = [" + data + "]");
        // Results with code 163 carry a position and a post. The position must be within the
        // adapter's count.
        if (requestCode == 163 && resultCode == Activity.RESULT_OK) {
            int position = data.getIntExtra("postPosition", -1);
            Post post = data.getParcelableExtra("post");
            Log.d(TAG, "onActivityResult: postPosition: " + position);
            if (position >= 0 && position < postAdapter.getItemCount()) {
                // A "post_id" extra means the post was removed, so the row is dropped; otherwise
                // the row is replaced with the returned post.
                if (data.hasExtra("post_id")) newsFeedViewModel.removeModule(position); else
                newsFeedViewModel.replaceModule(position, post);
            }
        }
        // The edited post is matched by id, not by position, so a list that changed meanwhile
        // still updates the right row; no match leaves the list as it is.
        if (requestCode == 567 && resultCode == Activity.RESULT_OK && data != null) {
            Post post = data.getParcelableExtra("post");
            if (post != null) {
                for (int n = 0; n < postAdapter.getItemCount(); n++) {
                    if (postAdapter.getPost(n).getPostId().equals(post.getPostId())) {
                        newsFeedViewModel.replaceModule(n, post);
                        Log.d(TAG, "onActivityResult: post replaced with edited post");
                        break;
                    }
                }
            } else {
                Log.d(TAG, "onActivityResult: edited post is null");
            }
        }

        if (requestCode == 568 && resultCode == Activity.RESULT_OK && data != null) {
            Post post = data.getParcelableExtra("post");
            if (post != null) {
                // The new post's author is set from the stored user, then the post is put at index
                // 0 and the list scrolls there.
                post.setUser(prefManager.getUser());
                newsFeedViewModel.insertModule(0, post);
                newsFeedList.smoothScrollToPosition(0);
            } else {
                Log.d(TAG, "onActivityResult: edited post is null");
            }
        }
        // Any successful search reloads followers, since follows may have changed.
        if (requestCode == 569 && resultCode == Activity.RESULT_OK) {
            loadFollowers();
        }
    }

    /**
     * Returns the index of the first entry whose online flag is false, or -1 when all are online
     * or the list is empty. Busy entries that are not online also count.
     */
    private int firstNormalPostIndex() {
        for (int n = 0; n < newsFeedViewModel.modules.size(); n++) {
            if (!newsFeedViewModel.modules.get(n).isOnline())
                return n;
        }
        return -1;
    }
}

/*
 * Shows the signed-in user's notifications as a paged list and keeps the list, page number and
 * loading flags in a FeedState view model so they survive activity recreation. fetchNotifications
 * loads one page: page 1 replaces the list and later pages are appended. It then calls
 * fetchExamDetails, which requests exam data for challenge-type entries and attaches it to the
 * matching notifications. Scrolling to the end of a list whose length is a multiple of ten
 * requests the next page, and pull-to-refresh resets to page 1. The loading flag blocks
 * overlapping fetches. onStop cancels every request tagged with TAG and, if a fetch was cut short,
 * sets firstLoad so onStart fetches again.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import milera.ui.base.BaseLanguageActivity;
import app.adapter.NotificationAdapter;
import app.model.ActivityNotification;
import app.model.Exam;
import app.model.NotificationType;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.util.AppUtils;
import app.viewmodel.FeedState;
import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Locale;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends BaseLanguageActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Used both as the log tag and as the Volley request tag, so onStop can cancel all of this
     * screen's requests with one cancelAll call.
     */
    public static final String TAG = NotificationsActivity.class.getSimpleName();
    public LinearLayoutManager layoutManager;
    public NotificationAdapter adapter;
    public RequestQueue requestQueue;
    public LottieAnimationView progressAnimation;
    public SwipeRefreshLayout refreshLayout;
    public PrefManager prefManager;
    public RecyclerView recyclerView;
    public ImageView responseIcon;
    public TextView responseText;
    /**
     * Holds the notification list, the current page, and the loading and firstLoad flags; the same
     * instance is handed to the adapter.
     */
    public FeedState viewModel;
    /**
     * Created once with empty text; each caller sets the text before calling show.
     */
    public Snackbar snackbar;
    /**
     * Registered in onStart and unregistered in onStop, so it only runs while the activity is
     * visible.
     */
    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // check internet connection
            AppUtils.checkInternetConnection(NotificationsActivity.this);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        // setup action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // enable up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // create view model
        prefManager = PrefManager.getInstance(this);
        // Every request from this screen is added to this queue and tagged with TAG.
        requestQueue = ImageCache.getInstance().getRequestQueue();
        // An activity-scoped ViewModelProvider returns the same FeedState after a configuration
        // change, so the loaded list and page number are kept.
        viewModel = new ViewModelProvider(this).get(FeedState.class);
        CoordinatorLayout rootLayout = findViewById(R.id.rootLayout);
        snackbar = Snackbar.make(rootLayout, "", Snackbar.LENGTH_SHORT);
        refreshLayout = findViewById(R.id.srlRefresh);
        progressAnimation = findViewById(R.id.pbProgress);
        responseText = findViewById(R.id.tvRspText);
        responseIcon = findViewById(R.id.ivRspIcon);
        recyclerView = findViewById(R.id.rvNotifications);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        refreshLayout.setOnRefreshListener(this);
        // recycler view adapter
        adapter = new NotificationAdapter(this, prefManager, snackbar, viewModel, requestQueue, NotificationsActivity.class, TAG);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (adapter.getItemCount() > 0) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        Log.d(TAG, "onScrollStateChanged: isLoading: " + viewModel.loading + ", notificationsSize: " + adapter.getItemCount());
                        if (!viewModel.loading && adapter.getItemCount() > 0) {
                            // The position of the last visible row is compared with the adapter
                            // count to detect that the user has reached the end of the list.
                            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                            int totalItemCount = layoutManager.getItemCount();
                            // Remainder of the item count divided by ten. For example, 20 items
                            // gives 0, so the next page is requested; 23 items gives 3, so no
                            // request is made and paging stops.
                            int i = totalItemCount % 10;
                            Log.d(TAG, "onScrollStateChanged: lastVisibleItem: " + lastVisibleItem + ", totalItemCount: " + totalItemCount + ", totalItemCount: " + i);
                            // load the next page once the last item of a full page is visible
                            if (lastVisibleItem == adapter.getItemCount() - 1 && i == 0) {
                                // The page is advanced before the fetch so the URL carries the new
                                // number; showLoadError steps it back if the request fails.
                                viewModel.page++;
                                fetchNotifications();
                            }
                        }
                    }
                }
            }
        });

        // notifications list observer
        viewModel.getNotificationsLiveData().observe(this, notifications -> {
            // Each emission replaces the adapter's whole list; an empty list shows the empty-state
            // icon and text instead of the RecyclerView.
            adapter.setNotifications(notifications);
            Log.d(TAG, "onReceive: notificationsSize: " + notifications.size());
            if (notifications.size() < 1) {
                showMessage(false, getString(R.string.no_comment_found));
            } else {
                toggleEmptyView(false);
            }
        });
        // loading observer
        viewModel.getLoadingLiveData().observe(this, this::setLoadingState);
        // Skipped when the view model already loaded data before a recreation, so a rotation
        // reuses the kept list instead of refetching it.
        if (viewModel.firstLoad) {
            viewModel.firstLoad = false;
            // call api
            fetchNotifications();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_notifications, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // The home (up) button behaves like back; both branches still fall through to the
        // superclass call.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_read_all) {
            // mark all notification as read
            markAllAsRead();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a body of the user id and the exam ids of CHALLENGE and OPP_COMPLETED_CHALLENGE
     * notifications from this batch only. Each returned Exam is attached to every notification in
     * the full view-model list with the same exam id. An empty batch, or a batch with no challenge
     * entries, sends no request.
     */
    public final void fetchExamDetails(ArrayList<ActivityNotification> notifications) {
        if (notifications.size() > 0) {
            JSONObject body = new JSONObject();
            JSONArray ids = new JSONArray();
            try {
                for (ActivityNotification notification : notifications) {
                    if (notification.getType() == NotificationType.CHALLENGE.getValue() || notification.getType() == NotificationType.OPP_COMPLETED_CHALLENGE.getValue()) {
                        ids.put(notification.getExamId());
                    }
                }
                body.put("exam_id", ids);
                body.put("user_id", prefManager.getUserId());
            } catch (JSONException e) {
                Log.e(TAG, "onReceive: " + e.getMessage(), e);
            }

            // Avoids a request when the batch contains no challenge notifications.
            if (ids.length() == 0) {
                return;
            }

            // create exam details request
            Request request = RequestFactory.post(PrefManager.getInstance(Milera.getInstance()).getBaseUrl() + "getExamSubjecOrBundle", body.toString(), (response, error) -> {
                if (response != null) {
                    Log.d(TAG, response);
                    try {
                        JSONObject rspBody = new JSONObject(response);
                        if (rspBody.getBoolean("success") && rspBody.has("data")) {
                            JSONArray examArray = rspBody.getJSONArray("data");
                            ArrayList<Exam> exams = Exam.fromJsonArray(examArray);
                            if (exams != null && viewModel.notifications != null) {
                                // Each notification is checked against the returned exams,
                                // stopping at the first match. Every match republishes the list,
                                // so the observer refreshes the adapter once per match.
                                for (int index = 0; index < viewModel.notifications.size(); index++) {
                                    for (Exam exam : exams) {
                                        if (viewModel.notifications.get(index).getExamId().equals(exam.getId())) {
                                            viewModel.notifications.get(index).setExam(exam);
                                            viewModel.setNotifications(viewModel.notifications);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any parse or matching failure is only logged; notifications that were
                        // already updated keep their exams.
                        Milera.getInstance().logException(NotificationsActivity.class, e);
                        Log.d(TAG, "onReceive: " + e.getMessage(), e);
                    }
                } else if (error != null) {
                    // On a network error nothing is shown to the user; the message is only logged.
                    String errorMsg = AppUtils.getErrorMessage(TAG, error);
                    Milera.getInstance().logError(NotificationsActivity.class, AppUtils.getErrorMessage(TAG, error));
                    Log.d(TAG, "onErrorResponse: " + errorMsg);
                }
            });
            // add request to the queue
            request.setTag(TAG);
            requestQueue.add(request);
        }
    }

    /**
     * Does nothing while a fetch is in flight. Locale.ENGLISH keeps the %d page number in ASCII
     * digits whatever the device locale.
     */
    public final void fetchNotifications() {
        if (!viewModel.loading) {
            // update flag
            viewModel.setLoading(true);
            // create request
            Request request = RequestFactory.get(String.format(Locale.ENGLISH, PrefManager.getInstance(Milera.getInstance()).getBaseUrl() + "getUserNotification/%s/%d", prefManager.getUserId(), viewModel.page), (response, error) -> {
                // update flag
                viewModel.setLoading(false);
                // The loading flag was cleared first, so both the success and the error paths
                // leave the next fetch free to run.
                if (response != null) {
                    Log.d(TAG, response);
                    try {
                        JSONObject rspBody = new JSONObject(response);
                        // Stops the pull-to-refresh spinner once any response arrives; the error
                        // path relies on setLoadingState instead.
                        refreshLayout.setRefreshing(false);
                        // A response without a data array leaves the current list and page
                        // unchanged.
                        if (rspBody.has("data")) {
                            JSONArray notificationsArray = rspBody.getJSONArray("data");
                            ArrayList<ActivityNotification> notifications = ActivityNotification.fromJsonArray(notificationsArray);

                            // set new messages to the view model
                            if (viewModel.page == 1) {
                                // replace previous messages
                                viewModel.setNotifications(notifications);
                            } else {
                                // append the next page
                                viewModel.addNotifications(notifications);
                            }
                            // fetch exams data
                            fetchExamDetails(notifications);
                        }
                    } catch (Exception e) {
                        Milera.getInstance().logException(NotificationsActivity.class, e);
                        Log.d(TAG, "onReceive: " + e.getMessage(), e);
                        // A malformed response is treated the same as a network error.
                        showLoadError();
                    }
                } else if (error != null) {
                    showLoadError();
                    String errorMsg = AppUtils.getErrorMessage(TAG, error);
                    Milera.getInstance().logError(NotificationsActivity.class, AppUtils.getErrorMessage(TAG, error));
                    Log.d(TAG, "onErrorResponse: " + errorMsg);
                }
            });
            // add request to the queue
            request.setTag(TAG);
            requestQueue.add(request);
        }
    }

    /**
     * On a later page, the page number is stepped back so the next scroll to the end retries the
     * same page, and a snackbar keeps the loaded list visible. On page 1, the list is replaced by
     * the no-connection message.
     */
    private void showLoadError() {
        if (viewModel.page > 1) {
            // step back to the failed page and keep the loaded list visible
            viewModel.page--;
            snackbar.setText(R.string.network_problem_try_again);
            snackbar.show();
        } else {
            showMessage(true, getString(R.string.network_problem_try_again));
        }
    }

    /**
     * Only the first page shows loading UI, driving both the refresh spinner and the Lottie
     * animation. For example, while page 3 loads, neither indicator changes.
     */
    public final void setLoadingState(Boolean isLoading) {
        if (viewModel.page == 1) {
            refreshLayout.setRefreshing(isLoading);
            if (isLoading) {
                // Hides any earlier empty or error message so the animation shows over the list
                // area.
                toggleEmptyView(false);
                progressAnimation.setVisibility(View.VISIBLE);
            } else {
                progressAnimation.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The list and the response icon and text are always shown in opposite states.
     */
    public final void toggleEmptyView(boolean show) {
        if (show) {
            recyclerView.setVisibility(View.GONE);
            responseText.setVisibility(View.VISIBLE);
            responseIcon.setVisibility(View.VISIBLE);
        } else {
            responseText.setVisibility(View.GONE);
            responseIcon.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        // Resetting to page 1 makes the response replace the whole list. A pull while a request is
        // already in flight is ignored.
        if (viewModel.loading) {
            // SwipeRefreshLayout starts its spinner on the pull itself, so it must be stopped here
            // when the pull is ignored.
            refreshLayout.setRefreshing(false);
            return;
        }
        viewModel.page = 1;
        fetchNotifications();
    }

    /**
     * networkProblem only chooses the icon; the text is shown in both cases.
     */
    public final void showMessage(boolean networkProblem, String message) {
        responseText.setText(message);
        if (networkProblem) {
            responseIcon.setImageResource(R.drawable.ic_no_connection);
        } else {
            responseIcon.setImageResource(R.drawable.ic_empty);
        }
        toggleEmptyView(true);
    }

    /**
     * Sends all=1 and read=true for the user. On a successful response, every locally held
     * notification is marked read and the list is republished so the adapter redraws it.
     */
    public final void markAllAsRead() {
        JSONObject body = new JSONObject();
        try {
            body.put("all", 1);
            body.put("user_id", prefManager.getUserId());
            body.put("read", true);
        } catch (JSONException e) {
            Milera.getInstance().logException(NotificationsActivity.class, e);
            Log.e(TAG, "likePost: " + e.getMessage(), e);
        }

        // create request
        Request request = RequestFactory.put(PrefManager.getInstance(Milera.getInstance()).getBaseUrl() + "changeNotificationReadStatus", body.toString(), (response, error) -> {
            if (response != null) {
                Log.d(TAG, response);
                try {
                    JSONObject rspBody = new JSONObject(response);
                    // Local state only changes when the server reports success; a false success
                    // leaves the list as it was.
                    if (rspBody.getBoolean("success")) {
                        for (ActivityNotification notification : viewModel.notifications) {
                            notification.setRead(true);
                        }
                        // update adapter
                        viewModel.setNotifications(viewModel.notifications);
                    }
                } catch (Exception e) {
                    Milera.getInstance().logException(NotificationsActivity.class, e);
                    Log.d(TAG, "onReceive: " + e.getMessage(), e);
                    // A malformed reply asks the user to retry, while a network error is only
                    // logged.
                    snackbar.setText(R.string.retry);
                    snackbar.show();
                }
            } else if (error != null) {
                String errorMsg = AppUtils.getErrorMessage(TAG, error);
                Milera.getInstance().logError(NotificationsActivity.class, errorMsg);
                Log.d(TAG, "onErrorResponse: " + errorMsg);
            }
        });
        // request tag
        request.setTag(TAG);
        requestQueue.add(request);
    }

    @Override
    public void onStart() {
        super.onStart();
        // register connectivity broadcast receiver
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // Re-fetches when onStop cut off an earlier fetch and set firstLoad back to true.
        if (viewModel.firstLoad) {
            viewModel.firstLoad = false;
            fetchNotifications();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelled Volley requests deliver no callback, so a fetch in flight would leave the
        // loading flag stuck at true without the reset below.
        requestQueue.cancelAll(TAG);
        if (viewModel.loading) {
            viewModel.setLoading(false);
            // Marks the interrupted load for a retry in the next onStart.
            viewModel.firstLoad = true;
        }
        // unregister connectivity broadcast receiver
        unregisterReceiver(connectivityReceiver);
    }
}

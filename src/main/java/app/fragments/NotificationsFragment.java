/*
 * Shows the user's notifications in a paged list with pull-to-refresh, a mark-all-as-read action
 * and an empty or error state. The list, the current page and the loading flags live in a
 * FeedState view model scoped to this fragment, so they outlive view recreation; its LiveData
 * observers push the list into NotificationAdapter and the loading flag into showLoading.
 * loadNotifications fetches one page through the shared Volley queue: page 1 replaces the list and
 * later pages append, then fetchExamSubjects requests exam details for challenge notifications and
 * attaches them to matching entries. Every request carries TAG and is cancelled in onDetach, where
 * the connectivity receiver registered in onAttach is also removed.
 */
package app.fragments;

import af.edu.milera.R;
import af.edu.milera.activities.ExamResultDetailsActivity;
import af.edu.milera.activities.NotificationsActivity;
import af.edu.milera.activities.PostActivity;
import af.edu.milera.activities.QuestionsActivity;
import af.edu.milera.activities.ResourcesActivity;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.NotificationAdapter;
import app.model.ActivityNotification;
import app.model.Exam;
import app.model.NotificationType;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.util.AppUtils;
import app.viewmodel.FeedState;
import app.viewmodel.FlagState;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.snackbar.Snackbar;

import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.Locale;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NotificationsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NotificationsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Every request is tagged with this value through setTag, and the same value is passed to
     * requestManager.cancelAll in onDetach.
     */
    public static final String TAG = NotificationsActivity.class.getSimpleName();
    public SwipeRefreshLayout swipeRefresh;
    public RecyclerView notificationsList;
    public LinearLayoutManager layoutManager;
    public ImageView emptyIcon;
    public NotificationAdapter adapter;
    public TextView emptyText;
    /**
     * A queue obtained from ImageCache rather than created here, so only cancelAll(TAG) separates
     * this fragment's requests from others in it.
     */
    public RequestQueue requestManager;
    public LottieAnimationView progressView;
    public Snackbar snackbar;
    public PrefManager prefManager;
    /**
     * Scoped to this fragment; userViewModel below is scoped to the activity, so any other
     * component using the activity as owner gets the same FlagState instance.
     */
    public FeedState notificationsViewModel;
    public FlagState userViewModel;

    public NotificationsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment NotificationsFragment.
     */
    public static NotificationsFragment newInstance() {
        return new NotificationsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefManager = PrefManager.getInstance(getActivity());
        requestManager = ImageCache.getInstance().getRequestQueue();
        
        notificationsViewModel = new ViewModelProvider(this).get(FeedState.class);
        // getActivity() is used as the owner here, so this must run while the fragment is
        // attached.
        userViewModel = new ViewModelProvider(getActivity()).get(FlagState.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling by tag stops Volley from delivering responses for pending requests, so their
        // callbacks no longer touch views or the view model after detach.
        requestManager.cancelAll(TAG);
        // This pairs with registerReceiver in onAttach. Both calls are guarded by getActivity() != null, so
        // a registration made against one getActivity() must be undone on the same one.
        if (getActivity() != null) getActivity().unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onRefresh() {
        // Resetting to page 1 makes the response replace the list. If a load is already running,
        // loadNotifications does nothing here, but that running response sees the changed page and
        // starts the page 1 load itself.
        notificationsViewModel.page = 1;
        loadNotifications();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root view must be a CoordinatorLayout or the cast throws; -1 is
        // Snackbar.LENGTH_SHORT, and the empty text is replaced before each show.
        snackbar = Snackbar.make((CoordinatorLayout) view.findViewById(R.id.rootLayout), "", -1);
        swipeRefresh = view.findViewById(R.id.srlRefresh);
        progressView = view.findViewById(R.id.pbProgress);
        emptyText = view.findViewById(R.id.tvRspText);
        emptyIcon = view.findViewById(R.id.ivRspIcon);
        notificationsList = view.findViewById(R.id.rvNotifications);
        layoutManager = new LinearLayoutManager(getContext());
        notificationsList.setLayoutManager(layoutManager);
        swipeRefresh.setOnRefreshListener(this);
        view.findViewById(R.id.tvReadAll).setOnClickListener(v -> markAllAsRead());
        // The adapter receives the same snackbar, view model, queue and TAG, so its requests are
        // cancelled with this fragment's.
        adapter = new NotificationAdapter(getContext(), prefManager, snackbar, notificationsViewModel, requestManager, NotificationsActivity.class, TAG);
        notificationsList.setAdapter(adapter);

        notificationsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Paging only runs once the list has rows and scrolling has come to rest, and
                // never while a load is in progress.
                if (adapter.getItemCount() > 0) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        Log.d(TAG, "onScrollStateChanged: isLoading: " + notificationsViewModel.isLoading + ", notificationsSize: " + adapter.getItemCount());
                        if (!notificationsViewModel.isLoading) {
                            if (adapter.getItemCount() > 0) {
                                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                                int totalItemCount = layoutManager.getItemCount();
                                // A remainder of zero means the item count is a multiple of ten,
                                // which is taken as a full last page; with 20 items and item 19
                                // visible the next page loads, while with 15 items the remainder
                                // is 5 and nothing loads.
                                int currentPage = totalItemCount % 10;
                                Log.d(TAG, "onScrollStateChanged: lastVisibleItem: " + lastVisibleItem +
                                        ", totalItemCount: " + totalItemCount +
                                        ", totalItemCount: " + currentPage);
                                // Load the next page once the last item of a full page is reached
                                if (lastVisibleItem == adapter.getItemCount() - 1 && currentPage == 0) {
                                    // The page is advanced before the request so the URL carries
                                    // the new number; if that load fails, showLoadError moves it
                                    // back.
                                    notificationsViewModel.page = notificationsViewModel.page + 1;
                                    loadNotifications();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Bound to the view lifecycle, so the observer is removed when the view is destroyed and
        // added again on recreation; an empty list shows no_comment_found with the plain empty
        // icon.
        notificationsViewModel.getNotifications().observe(getViewLifecycleOwner(), notifications -> {
            adapter.setNotifications(notifications);

            Log.d(TAG, "onReceive: notificationsSize: " + notifications.size());

            if (notifications.size() < 1) {
                showEmptyState(false, getString(R.string.no_comment_found));
            } else {
                setEmptyStateVisible(false);
            }
        });

        notificationsViewModel.getLoading().observe(getViewLifecycleOwner(), this::showLoading);

        // The flag is cleared before loading so that a later view recreation does not load again.
        if (notificationsViewModel.refreshPending) {
            notificationsViewModel.refreshPending = false;
            loadNotifications();
        }
    }

    /**
     * Gathers the ref ids of CHALLENGE and OPP_COMPLETED_CHALLENGE notifications from the given
     * page and posts them with the user id. Matching, however, runs over the whole view-model
     * list, so an exam can attach to any loaded notification whose ref id equals its id.
     */
    public final void fetchExamSubjects(ArrayList<ActivityNotification> examList) {
        if (examList.size() > 0) {
            JSONObject postData = new JSONObject();
            JSONArray examIds = new JSONArray();

            try {
                for (ActivityNotification activityNotification : examList) {
                    if (activityNotification.getType() == NotificationType.CHALLENGE.getValue() ||
                            activityNotification.getType() == NotificationType.OPP_COMPLETED_CHALLENGE.getValue()) {
                        examIds.put(activityNotification.getRefId());
                    }
                }

                postData.put("exam_id", examIds);
                postData.put("user_id", prefManager.getUserId());
            } catch (JSONException e) {
                Log.e(TAG, "onReceive: " + e.getMessage(), e);
            }

            // When the page holds no challenge notifications, no request is sent.
            if (examIds.length() == 0) return;

            Request getExamsRequest = RequestFactory.postRequest(PrefManager.getInstance(Milera.getInstance()).getBaseUrl() + "getExamSubjecOrBundle",
                    postData.toString(),
                    (response, error) -> {
                        if (response != null) {
                            Log.d(TAG, response);

                            try {
                                JSONObject jObj = new JSONObject(response);

                                if (jObj.getBoolean("success") &&
                                        jObj.has("data")) {
                                    final ArrayList<Exam> retrievedExamList = Exam.fromJsonArray(jObj.getJSONArray("data"));
                                    // Each notification takes the first exam whose id equals its
                                    // ref id, and the inner loop breaks after that match.
                                    if (retrievedExamList != null && notificationsViewModel.notifications != null) {
                                        for (int i = 0; i < notificationsViewModel.notifications.size(); i++) {
                                            for (Exam exam : retrievedExamList) {
                                                if (notificationsViewModel.notifications.get(i).getRefId().equals(exam.getId())) {
                                                    notificationsViewModel.notifications.get(i).setExam(exam);
                                                    // The list is published again after every match, so
                                                    // observers are notified once per matched
                                                    // notification.
                                                    notificationsViewModel.setCategories(notificationsViewModel.notifications);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Milera.getInstance().reportException(ExamResultDetailsActivity.class, e);
                                Log.d(TAG, "onReceive: " + e.getMessage(), e);
                            }
                        } else if (error != null) {
                            String errorStr = AppUtils.getErrorMessage(TAG, error);
                            Milera.getInstance().reportError(QuestionsActivity.class, AppUtils.getErrorMessage(TAG, error));
                            Log.d(TAG, "onErrorResponse: " + errorStr);
                        }
                    }
            );
            getExamsRequest.setTag(TAG);
            requestManager.add(getExamsRequest);
        }
    }

    /**
     * Does nothing while a load is in progress; the refresh and scroll paths rely on this to avoid
     * overlapping page requests.
     */
    public final void loadNotifications() {
        if (!notificationsViewModel.isLoading) {
            notificationsViewModel.setHasCategories(true);
            // Captured so the response can tell whether the page changed while the request was in
            // flight.
            final int requestedPage = notificationsViewModel.page;
            // Locale.ENGLISH keeps %d as ASCII digits on any device locale; user id 42 and page 3
            // give a path ending in getUserNotification/42/3.
            Request commentsRequest = RequestFactory.getRequest(
                    String.format(Locale.ENGLISH,
                            PrefManager.getInstance(Milera.getInstance()).getBaseUrl() + "getUserNotification/%s/%d", prefManager.getUserId(), notificationsViewModel.page),
                    (response, error) -> {
                        // Runs on every outcome, including error responses, before any other
                        // handling.
                        notificationsViewModel.setHasCategories(false);

                        // A refresh made while this page was loading set page 1, so that page is
                        // loaded now and this response is not applied.
                        if (requestedPage != notificationsViewModel.page) {
                            loadNotifications();
                            return;
                        }

                        if (response != null) {
                            Log.d(TAG, response);
                            try {
                                final JSONObject jObj = new JSONObject(response);

                                swipeRefresh.setRefreshing(false);
                                // A response without a "data" key leaves the list unchanged and
                                // triggers no exam lookup.
                                if (jObj.has("data")) {
                                    final ArrayList<ActivityNotification> notifications = ActivityNotification.fromJsonArray(jObj.getJSONArray("data"));

                                    // Page 1 replaces the list, as after a refresh; any higher
                                    // page is appended to what is already loaded.
                                    if (notificationsViewModel.page == 1) {
                                        notificationsViewModel.setCategories(notifications);
                                    } else {
                                        notificationsViewModel.addCategories(notifications);
                                    }

                                    // Receives only the newly parsed page, so exam ids are
                                    // requested just for that page's challenge entries.
                                    fetchExamSubjects(notifications);
                                }
                            } catch (Exception e) {
                                Milera.getInstance().reportException(QuestionsActivity.class, e);
                                Log.d(TAG, "onReceive: " + e.getMessage(), e);
                                // On page 1, a parse failure and a network error both show the
                                // no-connection icon with the network_problem_try_again text.
                                showLoadError(requestedPage);
                            }
                        } else if (error != null) {
                            showLoadError(requestedPage);
                            String errorStr = AppUtils.getErrorMessage(TAG, error);
                            Milera.getInstance().reportError(QuestionsActivity.class, AppUtils.getErrorMessage(TAG, error));
                            Log.d(TAG, "onErrorResponse: " + errorStr);
                        }
                    }
            );
            commentsRequest.setTag(TAG);
            requestManager.add(commentsRequest);
        }
    }

    /**
     * On page 1 the list is swapped for the no-connection empty state. On a later page the page
     * number steps back so the next scroll to the end asks for the same page again; for example, a
     * failed page 3 sets page to 2, and the next full-page scroll moves it back to 3.
     */
    private void showLoadError(int requestedPage) {
        if (requestedPage == 1) {
            showEmptyState(true, getString(R.string.network_problem_try_again));
        } else {
            notificationsViewModel.page = requestedPage - 1;
            snackbar.setText(R.string.network_problem_try_again);
            snackbar.show();
        }
    }

    /**
     * Only page 1 loads show the spinner and the refresh indicator; loads of later pages run with
     * no visible indicator here.
     */
    public final void showLoading(Boolean isLoading) {
        if (notificationsViewModel.page == 1) {
            swipeRefresh.setRefreshing(isLoading);

            if (isLoading) {
                // Hiding the empty state during a page 1 load clears a previous error before new
                // results arrive.
                setEmptyStateVisible(false);
                progressView.setVisibility(View.VISIBLE);
            } else {
                progressView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True hides the list and shows the empty text and icon; false does the reverse, so exactly
     * one of the two is on screen.
     */
    public final void setEmptyStateVisible(boolean visibility) {
        if (visibility) {
            notificationsList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            emptyIcon.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
            emptyIcon.setVisibility(View.GONE);
            notificationsList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The icon tells a network problem (true) apart from a plain empty result (false); the message
     * is set before the state is made visible.
     */
    public final void showEmptyState(boolean forNetworkResponse, String msg) {
        emptyText.setText(msg);

        if (forNetworkResponse) {
            emptyIcon.setImageResource(R.drawable.ic_no_connection);
        } else {
            emptyIcon.setImageResource(R.drawable.ic_empty);
        }

        setEmptyStateVisible(true);
    }

    /**
     * Asks the server to mark all of the user's notifications as read. Only when the response
     * reports success are the local entries marked read, the list republished and the
     * activity-scoped FlagState told. A response that fails to parse shows a retry snackbar, while
     * a network error is only reported and logged.
     */
    public final void markAllAsRead() {
        JSONObject postData = new JSONObject();

        try {
            postData.put("all", 1);
            postData.put("user_id", prefManager.getUserId());
            postData.put("read", true);
        } catch (JSONException e) {
            Milera.getInstance().reportException(PostActivity.class, e);
            Log.e(TAG, "likePost: " + e.getMessage(), e);
        }

        Request markAllReadRequest = RequestFactory.updateRequest(
                PrefManager.getInstance(Milera.getInstance()).getBaseUrl() + "changeNotificationReadStatus",
                postData.toString(),
                (response, error) -> {
                    if (response != null) {
                        Log.d(TAG, response);

                        try {
                            final JSONObject jObj = new JSONObject(response);
                            if (jObj.getBoolean("success")) {
                                for (ActivityNotification activityNotification : notificationsViewModel.notifications) {
                                    activityNotification.setRead(true);
                                }
                                // Publishing the same list again makes the observer rebind rows
                                // with their new read state.
                                notificationsViewModel.setCategories(notificationsViewModel.notifications);
                                userViewModel.setNotificationsRead(true);
                            }
                        } catch (Exception e) {
                            Milera.getInstance().reportException(ResourcesActivity.class, e);
                            Log.d(TAG, "onReceive: " + e.getMessage(), e);
                            snackbar.setText(R.string.retry);
                            snackbar.show();
                        }
                    } else if (error != null) {
                        String errorStr = AppUtils.getErrorMessage(TAG, error);
                        Milera.getInstance().reportError(NotificationsActivity.class, errorStr);
                        Log.d(TAG, "onErrorResponse: " + errorStr);
                    }
                }
        );
        markAllReadRequest.setTag(TAG);
        requestManager.add(markAllReadRequest);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registering against the activity, not the fragment context, is what lets onDetach remove
        // the receiver through getActivity().
        if (getActivity() != null)
            getActivity().registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Created together with the fragment instance, so the same receiver object is registered in
     * onAttach and unregistered in onDetach.
     */
    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every connectivity broadcast triggers a connection check against getActivity().
            AppUtils.checkNetworkConnection(getActivity());
        }
    };
}

/*
 * Shows a user's exam sources, which are subjects and question bundles fetched from the server, in
 * a two-tab list, and starts an exam when one is tapped. Each Volley response or error is wrapped
 * in an Intent with a "type" extra (1 for the source list, 2 for an exam) and rebroadcast inside
 * the app. examResponseReceiver, which is registered only between onStart and onStop, handles
 * those broadcasts. The fetched lists are kept in subjects and forms, and refreshList copies the
 * selected tab's list into currentSources, which both the adapter and the click handler index. The
 * flags isLoading, isLoadingExam and pendingReload stop duplicate requests and bring a load back
 * after onStop cancels it.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import milera.ui.base.BaseLanguageActivity;
import h.a.a.listener.OnViewClickListener;
import app.model.ContentItem;
import app.model.Exam;
import app.model.QuestionBundle;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.util.AppUtils;
import app.util.DividerItemDecoration;
import app.util.RecyclerTouchListener;

import androidx.recyclerview.widget.DefaultItemAnimator;

import java.util.ArrayList;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the swipe-to-refresh and tab listener, so pulling down reloads the
 * sources and switching tabs rebuilds the visible list.
 */
public class ExamSourcesActivity extends BaseLanguageActivity implements SwipeRefreshLayout.OnRefreshListener, TabLayout.OnTabSelectedListener {

    public static final String TAG = ExamSourcesActivity.class.getSimpleName();
    /**
     * Subjects parsed from the response's "subjects" array; these are shown for every tab position
     * other than 1.
     */
    public ArrayList<ContentItem> subjects = new ArrayList<>();
    /**
     * Question bundles parsed from the response's "bundles" array; these are shown when the tab at
     * position 1 is selected.
     */
    public ArrayList<QuestionBundle> forms = new ArrayList<>();
    /**
     * Backing list for the adapter and the click handler, rebuilt only by refreshList. It holds
     * ContentItem or QuestionBundle values typed as Parcelable, so one list can be saved into the
     * state Bundle.
     */
    public ArrayList<Parcelable> currentSources = new ArrayList<>();
    /**
     * Shared queue from ImageCache. Every request added here is tagged with TAG, so onStop can
     * cancel them all with one call.
     */
    public RequestQueue requestQueue;
    public RecyclerView recyclerView;
    public SourceAdapter adapter;
    /**
     * Built once in onCreate and applied to every icon that onBindViewHolder loads.
     */
    public RequestOptions imageRequestOptions;
    /**
     * isLoading blocks a second sources request while one is pending. isLoadingExam does the same
     * for exam requests. Both flags are saved with the state, but a request pending at that time was
     * cancelled in onStop, so on recreation it is cleared or sent again.
     */
    public boolean isLoading = false;
    public boolean isLoadingExam;
    /**
     * Set in onStop when a sources load is cancelled, and consumed in onStart to send it again. It
     * also counts as loading when the state is saved.
     */
    private boolean pendingReload;
    /**
     * Created once with empty text; the text is set just before each show.
     */
    public Snackbar snackbar;
    public TabLayout tabLayout;
    public SwipeRefreshLayout refreshLayout;
    public LottieAnimationView progressView;
    public TextView responseText;
    public ImageView responseIcon;
    public PrefManager prefManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_sources);

        // Set up the toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // Show the Up button in the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // All three list keys are always written by onSaveInstanceState, so a restored Bundle
        // holds them.
        if (savedInstanceState != null) {
            subjects = savedInstanceState.getParcelableArrayList("subjects");
            forms = savedInstanceState.getParcelableArrayList("forms");
            currentSources = savedInstanceState.getParcelableArrayList("currentSource");

            // restore activity state
            isLoading = savedInstanceState.getBoolean("isLoading");
            // A pending exam request was cancelled in onStop, so no exam is loading any more.
            isLoadingExam = false;
        }

        // requestQueue, prefManager and the views below must all be set before
        // requestChallengeSources runs further down, because it uses the queue and the preferences
        // and redraws the refresh and progress views.
        requestQueue = ImageCache.getInstance().getRequestQueue();
        prefManager = PrefManager.getInstance(this);

        // init snackbars
        CoordinatorLayout rootLayout = findViewById(R.id.rootLayout);
        snackbar = Snackbar.make(rootLayout, "", Snackbar.LENGTH_SHORT);

        // icon request options
        imageRequestOptions = RequestOptions
                .bitmapTransform(new RoundedCorners((int) AppUtils.dpToPx(this, 2)))
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_subject);

        // tab layout
        tabLayout = findViewById(R.id.tabs);

        // swipeRefreshLayout
        refreshLayout = findViewById(R.id.srlRefresh);

        // refresh indicator
        progressView = findViewById(R.id.pbProgress);

        // messages
        responseText = findViewById(R.id.tvRspText);
        responseIcon = findViewById(R.id.ivRspIcon);

        // sources list
        recyclerView = findViewById(R.id.rvSources);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        adapter = new SourceAdapter(this);
        recyclerView.setAdapter(adapter);

        // After recreation the restored lists are shown as they were. A load that was pending when
        // the state was saved had been cancelled, so it is sent again.
        if (savedInstanceState == null || isLoading) {
            // The restored flag is cleared first, because requestChallengeSources does nothing
            // while isLoading is true and would otherwise skip the resend.
            isLoading = false;
            requestChallengeSources();
        }

        // set refresh listener
        refreshLayout.setOnRefreshListener(this);
        // The listeners are attached only after the first load has been started.
        tabLayout.addOnTabSelectedListener(this);

        // add the click listener
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this,
                recyclerView, new OnViewClickListener() {
            @Override
            public void onViewClicked(View view, int position) {
                // The position indexes currentSources, the same list the adapter draws. A subject
                // is requested with type 2 and a bundle with type 3.
                Parcelable source = currentSources.get(position);
                if (source != null) {
                    if (source instanceof ContentItem) {
                        ContentItem subject = (ContentItem) source;
                        // For a subject, the localized title comes from getSubjectSubtitle and the
                        // localized description from getSubjectTitle.
                        String title = getSubjectSubtitle(subject);
                        String description = getSubjectTitle(subject);
                        requestExam(subject.getId(), title, description, 2);
                    } else if (source instanceof QuestionBundle) {
                        QuestionBundle exam = (QuestionBundle) source;
                        String title = exam.getTitle();
                        String description = exam.getDescription();
                        requestExam(exam.getId(), title, description, 3);
                    } else {
                        // Any element that is neither a ContentItem nor a QuestionBundle only
                        // raises a toast.
                        Toast.makeText(Milera.getInstance(), R.string.incorrect_type, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onViewLongClicked(View view, int position) {

            }
        }));
    }

    /**
     * Posts the user's id to the sources endpoint. The flag is set before refreshLoadingIndicator
     * so the spinner and the progress view appear at once. A call made while a load is pending
     * does nothing. The result is delivered later to examResponseReceiver as a type 1 broadcast.
     */
    public final void requestChallengeSources() {
        if (!isLoading) {
            isLoading = true;
            refreshLoadingIndicator();

            try {
                JSONObject params = new JSONObject();
                params.put("user_id", prefManager.getUserId());

                // The URL is the API base stored in the preferences followed by the endpoint name.
                Request<String> request = RequestFactory.postRequest(
                        PrefManager.getInstance(Milera.getInstance()).getApi() + "getUserChallengeSources",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d(TAG, response);
                                // The flag is cleared before broadcasting because the receiver
                                // calls refreshLoadingIndicator, which reads isLoading to stop the
                                // spinner.
                                isLoading = false;
                                Intent intent = new Intent();
                                intent.putExtra("response", response);
                                intent.putExtra("type", 1);
                                broadcastResponse(intent);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On failure the readable error text goes into the "error" extra.
                                // The receiver checks this extra before it reads any response.
                                isLoading = false;
                                String errorString = AppUtils.volleyErrorToString(TAG, error);
                                Milera.getInstance().logError(ExamSourcesActivity.class, errorString);
                                Log.d(TAG, "onErrorResponse: " + errorString);
                                Intent intent = new Intent();
                                intent.putExtra("type", 1);
                                intent.putExtra("error", errorString);
                                broadcastResponse(intent);
                            }
                        },
                        params.toString()
                );

                // tag the request and add it to the queue
                request.setTag(TAG);
                requestQueue.add(request);

            } catch (JSONException e) {
                Milera.getInstance().logException(ExamSourcesActivity.class, e);
                Log.e(TAG, "getChallengeSources: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Returns the subject's description in the app language: "fa" and "ps" get their own fields,
     * and any other code, such as "de", falls back to English.
     */
    public final String getSubjectTitle(ContentItem subject) {
        switch (prefManager.getAppLanguage()) {
            case "fa":
                return subject.getDescriptionFa();
            case "ps":
                return subject.getDescriptionPs();
            default:
                return subject.getDescriptionEn();
        }
    }

    /**
     * Returns the subject's title in the app language, following the same rule as getSubjectTitle.
     * It is used for the list rows and as the exam title.
     */
    public final String getSubjectSubtitle(ContentItem subject) {
        switch (prefManager.getAppLanguage()) {
            case "fa":
                return subject.getTitleFa();
            case "ps":
                return subject.getTitlePs();
            default:
                return subject.getTitleEn();
        }
    }

    /**
     * Requests a 20-question exam, not flagged as a challenge, for the given source id and type.
     * The exam's response arrives as a type 2 broadcast. While one exam request is pending,
     * further taps are ignored, and no progress indicator is shown for it.
     */
    public final void requestExam(String refId, String subjectText, String subjectTextDescription, int type) {
        if (!isLoadingExam) {
            try {
                JSONObject params = new JSONObject();
                params.put("user_id", prefManager.getUserId());
                params.put("ref_id", refId);
                params.put("title", subjectText);
                params.put("description", subjectTextDescription);
                params.put("is_challenge", 0);
                params.put("type", type);
                params.put("total_question", 20);

                // toggle loading state
                isLoadingExam = true;

                // proceed with request
                Request<String> request = RequestFactory.postRequest(
                        PrefManager.getInstance(Milera.getInstance()).getApi() + "exam",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d(TAG, response);
                                // The flag is cleared on both success and error, so after a failed
                                // request the user can tap again.
                                isLoadingExam = false;
                                Intent intent = new Intent();
                                intent.putExtra("response", response);
                                intent.putExtra("type", 2); // 2 for exam
                                broadcastResponse(intent);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                isLoadingExam = false;
                                String errorString = AppUtils.volleyErrorToString(TAG, error);
                                Milera.getInstance().logError(ExamSourcesActivity.class, errorString);
                                Log.d(TAG, "onErrorResponse: " + errorString);
                                Intent intent = new Intent();
                                intent.putExtra("type", 2); // 2 for exam
                                intent.putExtra("error", errorString);
                                broadcastResponse(intent);
                            }
                        },
                        params.toString()
                );

                // tag the exam request and add it to the queue
                request.setTag(TAG);
                requestQueue.add(request);

            } catch (JSONException e) {
                Milera.getInstance().logException(ExamSourcesActivity.class, e);
                Log.e(TAG, "loadExam: " + e.getMessage(), e);
            }
        }
    }

    /**
     * The action must match the filter registered in onStart. setPackage limits delivery to
     * receivers in this app's own package.
     */
    public final void broadcastResponse(Intent intent) {
        intent.setAction("af.edu.milera.ResponseReceiverChallengeSource");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // After navigating back, the call still falls through to the superclass, which handles
            // the item as well.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // saving state
        outState.putParcelableArrayList("subjects", subjects);
        outState.putParcelableArrayList("forms", forms);
        outState.putParcelableArrayList("currentSource", currentSources);

        // A load that is pending, or that was cancelled in onStop, is saved as loading, so
        // onCreate sends it again after recreation.
        outState.putBoolean("isLoading", isLoading || pendingReload);
        outState.putBoolean("isLoadingExam", isLoadingExam);
    }

    @Override
    public void onStart() {
        super.onStart();

        // register message receiver
        IntentFilter networkStateIFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkReceiver, networkStateIFilter);

        // register response receiver
        IntentFilter filter = new IntentFilter("af.edu.milera.ResponseReceiverChallengeSource");
        // From API 33 a receiver for non-system broadcasts is given an export flag;
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(examResponseReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(examResponseReceiver, filter);
        }
        // The reload is sent only after the response receiver is registered, so its result has
        // somewhere to arrive.
        if (pendingReload) {
            pendingReload = false;
            requestChallengeSources();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending requests are cancelled before the receivers are removed, because a response
        // broadcast sent after onStop would find no receiver.
        requestQueue.cancelAll(TAG);
        // Cancelled requests never call their listeners, so the loading flags are cleared here,
        // and a cancelled sources load is sent again on start.
        if (isLoading) {
            pendingReload = true;
        }
        // Both flags are cleared so that requests are accepted again after a restart; the sources
        // load has already been marked with pendingReload above.
        isLoading = false;
        isLoadingExam = false;
        // With isLoading now false, this call hides the spinner and the progress view.
        refreshLoadingIndicator();
        unregisterReceiver(examResponseReceiver);
        unregisterReceiver(networkReceiver);
    }

    /**
     * Handles the rebroadcast responses. An "error" extra takes priority; otherwise the "type"
     * extra selects the sources path (1) or the exam path (2), and any other type is ignored.
     */
    public BroadcastReceiver examResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String response = intent.getStringExtra("response");
            String errorResponse = intent.getStringExtra("error");
            int type = intent.getIntExtra("type", -1);

            if (errorResponse != null) {
                // A failed sources load replaces the list with the offline message. Failures of
                // both types also show the snackbar.
                if (type == 1) {
                    // stop refresh animation
                    refreshLoadingIndicator();
                    showMessage(true, getString(R.string.network_problem_try_again));
                }

                snackbar.setText(R.string.network_problem_try_again);
                snackbar.show();
            } else {
                if (type == 1) {
                    // stop refresh animation
                    refreshLoadingIndicator();

                    try {

                        // "success" and "message" must be present, or the get calls throw and the
                        // catch shows the offline message. A response without "data" leaves the
                        // previous lists unchanged.
                        JSONObject responseJson = new JSONObject(response);
                        boolean success = responseJson.getBoolean("success");
                        String message = responseJson.getString("message");

                        if (responseJson.has("data")) {
                            JSONObject data = responseJson.getJSONObject("data");
                            // Both lists are replaced, and refreshList then copies whichever one
                            // belongs to the selected tab.
                            subjects = ContentItem.listFromJson(data.getJSONArray("subjects"));
                            forms = QuestionBundle.fromJsonArray(data.getJSONArray("bundles"), true);
                        }

                        // refresh adapter
                        refreshList();

                        // set message depending on size
                        if (currentSources.size() < 1) {
                            showMessage(false, getString(R.string.no_subject_found));
                        } else {
                            setContentVisible(false);
                        }

                    } catch (JSONException e) {
                        Milera.getInstance().logException(ExamSourcesActivity.class, e);
                        Log.d(TAG, "onReceive: " + e.getMessage(), e);
                        showMessage(true, getString(R.string.network_problem_try_again));
                    }
                } else if (type == 2) {
                    // exam
                    try {
                        // Newlines are stripped from the raw text before it is parsed.
                        response = response.replace("\n", "");
                        JSONObject responseJson = new JSONObject(response);
                        boolean success = responseJson.getBoolean("success");
                        String message = responseJson.getString("message");
                        // The test opens only when "success" is true and "data" is present; any
                        // other answer shows the snackbar.
                        if (success && responseJson.has("data")) {
                            JSONObject data = responseJson.getJSONObject("data");
                            Log.d(TAG, "onReceive: exam: " + data.toString());
                            Exam.parseFull(data);

                            Intent examIntent = new Intent(ExamSourcesActivity.this, TestActivity.class);
                            Bundle bundle = new Bundle();
                            // The exam data is passed as a JSON string inside a nested Bundle
                            // under "mBundle". finish() then removes this screen from the back
                            // stack.
                            bundle.putString("data", data.toString());
                            examIntent.putExtra("mBundle", bundle);
                            startActivity(examIntent);
                            finish();

                        } else {
                            snackbar.setText(R.string.network_problem_try_again);
                            snackbar.show();
                        }
                    } catch (JSONException e) {
                        Milera.getInstance().logException(ExamSourcesActivity.class, e);
                        Log.d(TAG, "onReceive: " + e.getMessage(), e);
                        snackbar.setText(R.string.network_problem_try_again);
                        snackbar.show();
                    }
                }
            }
        }
    };
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: networkStateChangeReceiver");
            // Connectivity changes are handed to AppUtils; this receiver does not reload the list
            // itself.
            AppUtils.checkInternetConnection(ExamSourcesActivity.this);
        }
    };

    @Override
    public void onRefresh() {
        requestChallengeSources();
    }

    @Override
    public void onTabSelected(TabLayout.Tab g) {
        refreshList();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab g) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab g) {

    }

    /**
     * Holds the row's title and icon views, looked up once when the row is inflated.
     */
    public class SourceViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView icon;

        public SourceViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.ivIcon);
            title = itemView.findViewById(R.id.tvTitle);
        }
    }

    /**
     * Rebuilds currentSources from the list for the selected tab and redraws the whole adapter.
     * Tab position 1 takes forms; any other position, including -1 when no tab is selected, takes
     * subjects.
     */
    public final void refreshList() {
        currentSources.clear();
        if (tabLayout.getSelectedTabPosition() == 1) {
            currentSources.addAll(forms);
        } else {
            currentSources.addAll(subjects);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The spinner and the full-screen progress view follow isLoading. While loading, any message
     * is hidden so that the progress view shows alone.
     */
    public final void refreshLoadingIndicator() {
        // sync refresh indicator with loading state
        refreshLayout.setRefreshing(isLoading);

        // show progress while loading
        if (isLoading) {
            setContentVisible(false);
            progressView.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * true shows the message text and icon in place of the list; false hides them and shows the
     * list.
     */
    public final void setContentVisible(boolean showMessage) {
        if (showMessage) {
            recyclerView.setVisibility(View.GONE);
            responseText.setVisibility(View.VISIBLE);
            responseIcon.setVisibility(View.VISIBLE);
        } else {
            responseText.setVisibility(View.GONE);
            responseIcon.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the message text and chooses the no-connection icon when isOffline is true, or the
     * empty icon otherwise, then switches the screen to the message.
     */
    public final void showMessage(boolean isOffline, String message) {
        responseText.setText(message);
        if (isOffline) {
            responseIcon.setImageResource(R.drawable.ic_no_connection);
        } else {
            responseIcon.setImageResource(R.drawable.ic_empty);
        }
        setContentVisible(true);
    }

    /**
     * Reads the outer currentSources directly rather than keeping its own copy, so any change to
     * that list must be followed by a notify call, as refreshList does.
     */
    public class SourceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public final LayoutInflater inflater;

        public SourceAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return currentSources.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // An element of any other type keeps an empty title and an empty icon URL.
            Parcelable source = currentSources.get(position);
            String title = "";
            String iconUrl = "";

            if (source instanceof ContentItem) {
                ContentItem subject = (ContentItem) source;
                title = getSubjectSubtitle(subject);
                iconUrl = subject.getIconUrl();
            } else if (source instanceof QuestionBundle) {
                QuestionBundle exam = (QuestionBundle) source;
                title = exam.getTitle();
                iconUrl = exam.getIconUrl();
            }

            // The cast holds because onCreateViewHolder creates only SourceViewHolder instances.
            SourceViewHolder sourceViewHolder = (SourceViewHolder) holder;
            sourceViewHolder.title.setText(title);
            // Glide is tied to this activity's lifecycle and loads the icon with 2dp rounded
            // corners, full disk caching and the subject placeholder.
            com.bumptech.glide.Glide.with(ExamSourcesActivity.this)
                    .load(iconUrl)
                    .apply(imageRequestOptions)
                    .into(sourceViewHolder.icon);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // attachToRoot is false because the RecyclerView adds the row view to its parent
            // itself.
            return new SourceViewHolder(inflater.inflate(R.layout.list_item_challenge_source, viewGroup, false));
        }
    }
}

/*
 * Fetches the signed-in user's subjects from the server, shows them in a list with per-subject
 * progress, and lets the user create an exam for a subject or open its questions. loadSubjects and
 * createExam queue POST requests on a shared Volley queue. Their callbacks do no list work
 * themselves: they clear a busy flag and re-send the result as an in-app broadcast with a numeric
 * "type". responseReceiver, registered only between onStart and onStop, parses that broadcast and
 * either refreshes the list (type 1) or starts TestActivity (type 3). The adapter reads the
 * subjects field directly, while isLoading and isCreatingExam keep duplicate requests from being
 * queued. onStop cancels every tagged request and resets both flags.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Guideline;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.android.material.snackbar.Snackbar;

import h.a.a.listener.OnViewClickListener;
import app.model.ContentItem;
import app.model.ReferenceProgress;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.util.AppUtils;
import app.util.RecyclerTouchListener;
import milera.ui.base.BaseLanguageActivity;

import androidx.recyclerview.widget.DefaultItemAnimator;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Swipe-to-refresh is routed to onRefresh, which reloads through the same isLoading guard as every
 * other load. Row taps are handled by per-button listeners set in the adapter.
 */
public class LearnActivity extends BaseLanguageActivity implements OnViewClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Serves both as the log tag and as the Volley request tag, so cancelAll(TAG) in onStop
     * cancels every request this activity queued.
     */
    public static final String TAG = LearnActivity.class.getSimpleName();

    /**
     * Backing list for the adapter. It is replaced as a whole on each parsed type 1 response and
     * restored from saved state, so code must not hold an older reference to it.
     */
    public ArrayList<ContentItem> subjects = new ArrayList<>();

    public SubjectAdapter adapter;
    public PrefManager prefManager;
    public RequestQueue requestQueue;
    public RecyclerView recyclerView;
    public TextView responseText;
    public ImageView responseIcon;
    public ProgressDialog progressDialog;
    public Snackbar snackbar;
    public LottieAnimationView progressAnimation;
    public SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set by createExam and cleared by both of its callbacks and by onStop. While it is true,
     * further exam taps do nothing.
     */
    public boolean isCreatingExam;
    /**
     * True from the moment loadSubjects queues a request until a callback or onStop clears it.
     * updateLoadingState turns it into the spinner and animation, and it is saved across
     * recreation.
     */
    public boolean isLoading;

    /**
     * Broadcast receiver for response broadcast
     */
    public BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        // The "error" extra takes precedence over "response". "position" is only sent with type 3
        // and defaults to -1.
        @Override
        public void onReceive(Context context, Intent intent) {
            String response = intent.getStringExtra("response");
            String error = intent.getStringExtra("error");
            int position = intent.getIntExtra("position", -1);
            int type = intent.getIntExtra("type", -1);

            // For type 1, an error ends the loading display and switches to the no-connection
            // empty state. The snackbar is shown whatever the type.
            if (error != null) {
                if (type == 1) {
                    updateLoadingState();
                    showMessage(true, getString(R.string.network_problem_try_again));
                }

                snackbar.setText(R.string.network_problem_try_again).show();
            } else {
                if (type == 1) {
                    updateLoadingState();
                    // A response is applied only while no newer load is running. If a refresh
                    // started after the callback cleared isLoading but before this broadcast
                    // arrived, the flag is true again and this result is dropped in favour of the
                    // newer one.
                    if (!isLoading) {
                        swipeRefreshLayout.setRefreshing(false);

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // required fields; a missing one throws
                            jsonObject.getBoolean("success");
                            jsonObject.getString("message");

                            // Without a "data" object the previous list stays and goes through the
                            // same emptiness check below.
                            if (jsonObject.has("data")) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                subjects = ContentItem.listFromJson(data.getJSONArray("subjects"));
                                // Runs after subjects is replaced, because applyPinnedSubjects
                                // walks the new list.
                                applyPinnedSubjects(ReferenceProgress.parseList(data.getJSONArray("pinned")));
                            }

                            // An empty but well-formed result shows the empty icon with a "no
                            // subject" message rather than the no-connection state.
                            if (subjects.size() < 1) {
                                showMessage(false, getString(R.string.no_subject_found));
                            } else {
                                toggleEmptyState(false);
                            }

                            // Needed because reassigning the subjects field does not notify the
                            // adapter on its own.
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            Milera.getInstance().logException(LearnActivity.class, e);
                            Log.d(TAG, "onReceive: " + e.getMessage(), e);
                            showMessage(true, getString(R.string.network_problem_try_again));
                        }
                    }
                } else if (type == 3) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Only success true together with a "data" object opens the test.
                        // Otherwise a long snackbar is shown.
                        boolean success = jsonObject.getBoolean("success");
                        // required field; a missing one throws
                        jsonObject.getString("message");

                        if (success && jsonObject.has("data")) {
                            Intent intent1 = new Intent(LearnActivity.this, TestActivity.class);
                            Bundle bundle = new Bundle();
                            // position is the adapter position captured when the button was
                            // tapped. The title is always the Dr variant, whatever the app
                            // language is. The fallback is used when the position is out of range
                            // or the element itself is null.
                            bundle.putString("title", position >= 0 && position < subjects.size() && subjects.get(position) != null ? subjects.get(position).getTitleDr() : "Exam Title");
                            // The exam payload is passed on as a JSON string under "data", inside
                            // the "mBundle" bundle that TestActivity receives.
                            bundle.putString("data", jsonObject.getJSONObject("data").toString());
                            intent1.putExtra("mBundle", bundle);

                            startActivity(intent1);
                        } else {
                            snackbar.setText(R.string.network_problem_try_again);
                            snackbar.setDuration(Snackbar.LENGTH_LONG);
                            snackbar.show();
                        }
                    } catch (JSONException e) {
                        Milera.getInstance().logException(LearnActivity.class, e);
                        Log.d(TAG, "onReceive: " + e.getMessage(), e);
                        snackbar.setText(R.string.network_problem_try_again).show();
                    }
                }
            }
        }
    };

    /**
     * Broadcast receiver to check network state change
     */
    public BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: networkStateChangeReceiver");
            // Runs on every connectivity-change broadcast, passing this activity to AppUtils for
            // the check.
            AppUtils.checkInternetConnection(LearnActivity.this);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views must be looked up before loadSubjects at the end, because updateLoadingState
        // touches swipeRefreshLayout and progressAnimation.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learn);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState != null) {
            // Restored before the adapter is created, so its first getItemCount already sees the
            // saved list.
            subjects = savedInstanceState.getParcelableArrayList("subjects");
            isLoading = savedInstanceState.getBoolean("isLoading");
        }

        // The queue comes from a shared singleton, so onStop cancels by TAG rather than stopping
        // the whole queue.
        requestQueue = ImageCache.getInstance().getRequestQueue();
        prefManager = PrefManager.getInstance(this);

        CoordinatorLayout rootLayout = findViewById(R.id.rootLayout);
        // Duration -1 is Snackbar.LENGTH_SHORT. The text is set each time the snackbar is shown.
        snackbar = Snackbar.make(rootLayout, "", -1);

        swipeRefreshLayout = findViewById(R.id.srlRefresh);
        progressAnimation = findViewById(R.id.pbProgress);
        responseText = findViewById(R.id.tvRspText);
        responseIcon = findViewById(R.id.ivRspIcon);

        adapter = new SubjectAdapter(this);
        recyclerView = findViewById(R.id.rvSubjects);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // This activity is passed in as the touch listener. Its click methods are empty, so the
        // buttons bound in onBindViewHolder do the real work.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this,
                recyclerView, this));
        swipeRefreshLayout.setOnRefreshListener(this);

        // onResume also calls loadSubjects right after this. The isLoading guard turns that second
        // call into a no-op while this request is in flight.
        // A restored isLoading means the old request did not survive, so the load starts over.
        if (savedInstanceState == null || isLoading) {
            isLoading = false;
            loadSubjects();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the activity returns to the foreground. When onCreate has just queued
        // a load, the isLoading guard makes this call return at once.
        loadSubjects();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list is saved even when it is empty, so a restored activity skips its load unless
        // isLoading was also saved as true.
        outState.putParcelableArrayList("subjects", subjects);
        outState.putBoolean("isLoading", isLoading);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both receivers live only between onStart and onStop. Results broadcast while the
        // activity is stopped are lost, and the load in onResume refills the list.
        registerReceiver(networkStateReceiver,
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // Registered as not exported, and sendResponseBroadcast also sets this package, so these
        // results travel only inside the app.
        app.util.compat.ContextCompat.registerReceiver(this, responseReceiver,
                new IntentFilter("af.edu.milera.ResponseReceiverNewQuestionBundles"),
                Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Must run before the flags are reset, because cancelled requests never call back to clear
        // them.
        requestQueue.cancelAll(TAG);
        // Cancelled requests never call back, so their state is cleared here. onResume loads again.
        isLoading = false;
        isCreatingExam = false;
        // createExam's callbacks will not run after the cancel, so the dialog they would have
        // closed is closed here.
        dismissProgressDialog();
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(responseReceiver);
    }

    @Override
    public void onRefresh() {
        // While a load is in flight, this pull is ignored by loadSubjects and the spinner keeps
        // showing that load.
        loadSubjects();
    }

    @Override
    public void onViewClicked(View view, int position) {

    }

    @Override
    public void onViewLongClicked(View view, int position) {

    }

    /**
     * Each subject takes the first entry whose getRefId equals its id. Subjects with no match keep
     * any owner they already had, and a null or empty list changes nothing. Example: subject ids A
     * and B with pinned refIds B and C give B an owner, leave A alone, and never use C.
     */
    public final void applyPinnedSubjects(ArrayList<ReferenceProgress> ownerList) {
        if (ownerList != null && ownerList.size() > 0) {
            for (ContentItem subject : subjects) {
                for (ReferenceProgress owner : ownerList) {
                    if (owner.getRefId().equals(subject.getId())) {
                        subject.setOwner(owner);
                        break;
                    }
                }
            }
        }
    }

    /**
     * get title of subject in app language
     *
     * @param subject subject object
     * @return localized title
     */
    public final String getLocalizedTitle(ContentItem subject) {
        // "en" selects the En title and "ps" the Ps title. Any other language value falls through
        // to the Dr title.
        String title;
        if (prefManager.getAppLanguage().equals("en")) {
            title = subject.getTitleEn();
        } else if (prefManager.getAppLanguage().equals("ps")) {
            title = subject.getTitlePs();
        } else {
            title = subject.getTitleDr();
        }

        return title;
    }

    /**
     * get description of subject in app language
     *
     * @param subject subject object
     * @return localized description
     */
    public final String getLocalizedDescription(ContentItem subject) {
        // Uses the same language branches as getLocalizedTitle, so a row's title and description
        // always come from the same variant.
        String description;
        if (prefManager.getAppLanguage().equals("en")) {
            description = subject.getDescriptionEn();
        } else if (prefManager.getAppLanguage().equals("ps")) {
            description = subject.getDescriptionPs();
        } else {
            description = subject.getDescriptionDr();
        }

        return description;
    }

    public final void dismissProgressDialog() {
        // Does nothing when no dialog was ever created or the current one is already hidden, so
        // onStop can call it unconditionally.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public final void loadSubjects() {
        // The flag is set before the request is queued, so a second call arriving before a
        // callback returns at once.
        if (!isLoading) {
            isLoading = true;
            // Starts the spinner and animation and hides any empty-state message left from an
            // earlier result.
            updateLoadingState();

            try {
                JSONObject params = new JSONObject();
                // The request body is a JSON object holding only user_id. It is sent to the
                // configured API base with "getUserSubjects" appended.
                params.put("user_id", prefManager.getUserId());

                Request postRequest = RequestFactory.postRequest(
                        PrefManager.getInstance(Milera.getInstance()).getApi() + "getUserSubjects",
                                response -> {
                                    Log.d(TAG, response);
                                    // Cleared here rather than in the receiver, so the receiver's
                                    // updateLoadingState already sees the load as finished.
                                    isLoading = false;

                                    Intent intent = new Intent();
                                    intent.putExtra("response", response);
                                    intent.putExtra("type", 1);
                                    sendResponseBroadcast(intent);
                                },
                                error -> {
                                    // The error path also clears the flag before broadcasting, so
                                    // a failed load never blocks the next pull-to-refresh.
                                    isLoading = false;
                                    String errorMessage = AppUtils.volleyErrorToString(TAG, error);
                                    Milera.getInstance().logError(LearnActivity.class, errorMessage);
                                    Log.d(TAG, "onErrorResponse: " + errorMessage);

                                    Intent intent = new Intent();
                                    intent.putExtra("type", 1);
                                    intent.putExtra("error", errorMessage);
                                    sendResponseBroadcast(intent);
                                }, params.toString());
                postRequest.setTag(TAG);
                requestQueue.add(postRequest);
            } catch (JSONException e) {
                Milera.getInstance().logException(LearnActivity.class, e);
                Log.e(TAG, "getSubjects: " + e.getMessage(), e);
            }
        }
    }

    public final void sendResponseBroadcast(Intent intent) {
        // The fixed action must match the filter registered in onStart, or responseReceiver never
        // sees the result.
        intent.setAction("af.edu.milera.ResponseReceiverNewQuestionBundles");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public final void showMessage(boolean isError, String message) {
        // isError only chooses the icon. Both cases hide the list and show the text and icon.
        responseText.setText(message);

        if (isError) {
            responseIcon.setImageResource(R.drawable.ic_no_connection);
        } else {
            responseIcon.setImageResource(R.drawable.ic_empty);
        }

        toggleEmptyState(true);
    }

    /**
     * shows a non-cancelable progress dialog with a message, unless one is already showing
     *
     * @param msg - The message to be showed
     */
    public final void showProgressDialog(String msg) {
        // A new dialog is created only when none is showing. While one is up, a later message is
        // ignored rather than replacing it.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Change state of views to show or hide the empty state
     *
     * @param state - true : Empty state on , false: Empty state off
     */
    public final void toggleEmptyState(boolean state) {
        // The list and the message views are always swapped together, so exactly one of them is
        // visible.
        if (state) {
            recyclerView.setVisibility(View.GONE);
            responseText.setVisibility(View.VISIBLE);
            responseIcon.setVisibility(View.VISIBLE);

        } else {
            responseText.setVisibility(View.GONE);
            responseIcon.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    public final void updateLoadingState() {
        // Starting a load also hides the empty state. Ending one leaves the list or message as it
        // is, for the caller to set.
        swipeRefreshLayout.setRefreshing(isLoading);
        if (isLoading) {
            toggleEmptyState(false);
            progressAnimation.setVisibility(View.VISIBLE);
        } else {
            progressAnimation.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the row's views. The progress bar is a Guideline whose percent position controls how
     * much of the bar is filled.
     */
    public class SubjectViewHolder extends RecyclerView.ViewHolder {

        public TextView titleText;
        public TextView descriptionText;

        public ImageView newTestButton;
        public ImageView viewFormButton;
        public ImageView subjectImage;

        public Guideline progressGuideline;
        public TextView progressText;

        public SubjectViewHolder(View view) {
            super(view);

            // This pbProgress is looked up inside the row view, so it is a different view from the
            // activity's progress animation with the same id.
            progressGuideline = view.findViewById(R.id.pbProgress);
            progressText = view.findViewById(R.id.pbText);

            subjectImage = view.findViewById(R.id.ivSubjectImage);
            titleText = view.findViewById(R.id.tvTitle);
            descriptionText = view.findViewById(R.id.tvText);
            newTestButton = view.findViewById(R.id.ivNewTest);
            viewFormButton = view.findViewById(R.id.ivViewForm);
        }
    }

    /**
     * An Adapter class to show subjects
     */
    public class SubjectAdapter extends RecyclerView.Adapter<SubjectViewHolder> {

        public final LayoutInflater inflater;

        public SubjectAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * create a new test from server using
         * subject id, name and description
         *
         * @param position - position of the title in the list
         * @param subject  - title object from which we create exam
         */
        public final void createExam(int position, ContentItem subject) {
            // Only one exam request can be in flight at a time. The body carries user_id, ref_id,
            // the Dr title and description, type 2 and total_question 20, whatever the app
            // language is.
            if (!isCreatingExam) {
                isCreatingExam = true;
                showProgressDialog(getString(R.string.creating_exam));
                try {

                    JSONObject params = new JSONObject();
                    params.put("user_id", prefManager.getUserId());
                    params.put("ref_id", subject.getId());
                    params.put("title", subject.getTitleDr());
                    params.put("description", subject.getDescriptionDr());
                    params.put("type", 2);
                    params.put("total_question", 20);

                    Log.d(TAG, "createNewTest: params: " + params.toString());

                    Request postRequest = RequestFactory.postRequest(
                            PrefManager.getInstance(Milera.getInstance()).getApi() + "exam",
                                    response -> {
                                        dismissProgressDialog();
                                        isCreatingExam = false;
                                        Log.d(TAG, "onResponse: " + response);

                                        Intent intent = new Intent();
                                        intent.putExtra("response", response);
                                        // This is the position captured at tap time. It can be -1
                                        // if the row was no longer bound, in which case the
                                        // receiver falls back to the default title.
                                        intent.putExtra("position", position);
                                        intent.putExtra("type", 3);
                                        sendResponseBroadcast(intent);
                                    },
                                    error -> {
                                        // Failures are logged and shown in the snackbar. No type 3
                                        // broadcast is sent on this path.
                                        dismissProgressDialog();
                                        isCreatingExam = false;
                                        snackbar.setText(R.string.network_problem_try_again).show();

                                        Milera.getInstance().logError(LearnActivity.class, AppUtils.volleyErrorToString(TAG, error));
                                        Log.d(TAG, "onErrorResponse: " + AppUtils.volleyErrorToString(TAG, error));
                                    }, params.toString());

                    postRequest.setTag(TAG);
                    requestQueue.add(postRequest);
                } catch (JSONException e) {
                    Milera.getInstance().logException(LearnActivity.class, e);
                    Log.e(TAG, "createNewTest: " + e.getMessage(), e);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Always reads the current subjects field, so a replaced list is picked up on the next
            // notifyDataSetChanged.
            return subjects.size();
        }

        @Override
        public void onBindViewHolder(@NonNull SubjectViewHolder holder, int position) {
            ContentItem subject = subjects.get(position);

            // The defaults are reset first because holders are reused. Otherwise a subject without
            // an owner would show the previous row's progress.
            holder.progressText.setText("0 %");
            holder.progressGuideline.setGuidelinePercent(1f);
            if (subject.getOwner() != null) {
                holder.progressText.setText(String.format(Locale.ENGLISH, "%d %%", (int) subject.getOwner().getPercentage()));
                // The guideline sits at 1 minus the fraction. Example: a percentage of 35 shows
                // "35 %" and places the guideline at 0.65.
                holder.progressGuideline.setGuidelinePercent(1f - (subject.getOwner().getPercentage() / 100.0F));
            }

            String title = getLocalizedTitle(subject);
            String description = getLocalizedDescription(subject);
            // The two-argument Html.fromHtml exists from API 24 onward, and older devices use the
            // single-argument form. Titles and descriptions are both rendered as HTML.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.titleText.setText(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.titleText.setText(Html.fromHtml(title));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.descriptionText.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.descriptionText.setText(Html.fromHtml(description));
            }

            // Listeners are replaced on every bind so they capture this row's subject. The adapter
            // position is read only when the button is tapped.
            holder.newTestButton.setOnClickListener(view -> createExam(holder.getAdapterPosition(), subject));
            holder.viewFormButton.setOnClickListener(view -> {
                // Opens the question view with the whole subject as the "questionSource"
                // parcelable and type 1, inside "mBundle".
                Intent intent = new Intent(LearnActivity.this, Questions2Activity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("questionSource", subject);
                bundle.putInt("type", 1);
                intent.putExtra("mBundle", bundle);
                startActivity(intent);
            });

            if (subject.getIconUrl() != null) {
                // Center-crops the icon and rounds its corners with a 4 dp radius, converted to
                // pixels for the current screen.
                com.bumptech.glide.request.BaseRequestOptions options = (com.bumptech.glide.request.RequestOptions) new com.bumptech.glide.request.RequestOptions().transforms(
                        new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                        new com.bumptech.glide.load.resource.bitmap.RoundedCorners((int) AppUtils.dpToPx(LearnActivity.this, 4.0F)
                        ));

                // Memory and disk caches are both skipped, so each bind downloads the icon again.
                com.bumptech.glide.Glide.with(LearnActivity.this).load(subject.getIconUrl())
                        .apply(((com.bumptech.glide.request.RequestOptions) options.skipMemoryCache(true)).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE))
                        .into(holder.subjectImage);
            } else {
                // Clearing cancels any load still pending on the reused view and removes the
                // previous row's image.
                com.bumptech.glide.Glide.with(LearnActivity.this).clear(holder.subjectImage);
            }
        }

        @NonNull
        @Override
        public SubjectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches item views itself.
            View view = inflater.inflate(R.layout.list_item_learn, parent, false);
            return new SubjectViewHolder(view);
        }
    }
}

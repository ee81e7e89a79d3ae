/*
 * Two requests share the Volley queue under the tag TAG: a sources load and an exam request, each
 * guarded by its own flag so only one of each is in flight. onStop cancels every tagged request,
 * clears both flags and records an interrupted sources load in reloadSources. onStart registers
 * the receivers and restarts that load, and onSaveInstanceState carries the pending load across
 * recreation. The receiver decodes each result by its type extra, fills subjects and forms, and
 * copies the selected tab's list into currentSource, which both the adapter and the tap handler
 * index by position. An exam with at least ten questions hands off to the next challenge screen
 * and finishes this one.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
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
import app.util.compat.ContextCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import milera.ui.base.BaseLanguageActivity;
import h.a.a.listener.OnViewClickListener;
import app.model.QuestionBundle;
import app.model.Exam;
import app.model.ContentItem;
import app.model.UserProfile2;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.util.RecyclerTouchListener;
import app.util.AppUtils;
import app.util.DividerItemDecoration;

import androidx.recyclerview.widget.DefaultItemAnimator;

import java.util.ArrayList;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the subjects and question bundles the user can challenge another user on. Tapping
 * one requests a challenge exam against the user passed in "mBundle". Every request result comes
 * back to responseReceiver through a package-local broadcast.
 */
public class ChallengeSourcesActivity extends BaseLanguageActivity implements SwipeRefreshLayout.OnRefreshListener, TabLayout.OnTabSelectedListener {

    public static final String TAG = ChallengeSourcesActivity.class.getSimpleName();

    public CoordinatorLayout rootLayout;
    public Snackbar snackbar;
    public TabLayout tabLayout;
    public SwipeRefreshLayout swipeRefresh;
    public LottieAnimationView loadingAnimation;
    public RecyclerView recyclerView;
    public TextView emptyText;
    public ImageView emptyIcon;
    public SourcesAdapter adapter;
    public ArrayList<ContentItem> subjects = new ArrayList<>();
    public ArrayList<QuestionBundle> forms = new ArrayList<>();
    /**
     * Holds what the list shows: the elements of forms when the tab at position 1 is selected,
     * otherwise those of subjects. Apart from the restore in onCreate, which runs before the
     * adapter exists, it is rebuilt only in rebuildCurrentList, which notifies the adapter
     * afterwards.
     */
    public ArrayList<Parcelable> currentSource = new ArrayList<>();
    /**
     * True from the moment a sources request is queued until its callback runs or onStop clears
     * it. loadChallengeSources uses it to skip duplicate loads, and updateLoadingIndicator shows
     * the spinner from it.
     */
    public boolean isLoading = false;
    /**
     * Read from the launching bundle; it only decides which screen follows once a valid exam
     * arrives.
     */
    public boolean isOfflineChallenge;
    public boolean isLoadingChallenge;
    /**
     * Set when onStop cuts off a running sources load, or when saved state reports one as pending.
     * onStart consumes it and issues the load again.
     */
    private boolean reloadSources;
    public UserProfile2 user;
    public RequestQueue requestQueue;
    public PrefManager prefManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_source);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        // Without the mBundle extra, or without a user in it, the activity shows a toast and
        // finishes before any field or view is set up.
        if (getIntent().hasExtra("mBundle") && getIntent().getBundleExtra("mBundle") != null) {
            Bundle mBundle = getIntent().getBundleExtra("mBundle");
            if (mBundle.containsKey("user") || mBundle.getParcelable("user") != null) {
                user = mBundle.getParcelable("user");
                isOfflineChallenge = mBundle.getBoolean("isOfflineChallenge");
                // On recreation the lists come from saved state. A sources load that was pending
                // is started again in onStart; a pending exam request is not resumed.
                if (savedInstanceState != null) {
                    subjects = savedInstanceState.getParcelableArrayList("subjects");
                    forms = savedInstanceState.getParcelableArrayList("forms");
                    currentSource = savedInstanceState.getParcelableArrayList("currentSource");
                    reloadSources = savedInstanceState.getBoolean("isLoading");
                    isLoadingChallenge = false;
                }
                // Every request this screen makes is added to this queue with the tag TAG, so
                // onStop can cancel them together.
                requestQueue = ImageCache.getInstance().getRequestQueue();
                prefManager = PrefManager.getInstance(this);
                rootLayout = findViewById(R.id.rootLayout);
                // A single Snackbar is created here and reused; the receiver only swaps its text
                // and shows it again.
                snackbar = Snackbar.make(rootLayout, "", Snackbar.LENGTH_SHORT);
                tabLayout = findViewById(R.id.tabs);
                swipeRefresh = findViewById(R.id.srlRefresh);
                loadingAnimation = findViewById(R.id.pbProgress);
                emptyText = findViewById(R.id.tvRspText);
                emptyIcon = findViewById(R.id.ivRspIcon);
                recyclerView = (RecyclerView) findViewById(R.id.rvSources);
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
                adapter = new SourcesAdapter(this);
                recyclerView.setAdapter(adapter);

                // Sources load here only on first creation. A recreated activity shows the restored
                // lists, and reloads in onStart only if a load was pending.
                if (savedInstanceState == null) {
                    loadChallengeSources();
                }

                swipeRefresh.setOnRefreshListener(this);
                tabLayout.addOnTabSelectedListener(this);

                // Taps are detected on the RecyclerView rather than in the adapter. The position
                // indexes currentSource, the same list the adapter draws from.
                recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new OnViewClickListener() {
                    @Override
                    public void onViewLongClicked(View view, int position) {

                    }

                    @Override
                    public void onViewClicked(View view, int position) {
                        Parcelable source = currentSource.get(position);
                        if (source != null) {
                            // type 2: subject, type 3: bundle
                            if (source instanceof ContentItem) {
                                ContentItem subject = ((ContentItem) source);
                                // A subject is sent with its title in the app language, as shown
                                // in the list, while a bundle is sent with its single title.
                                String subjectName = localizedSubjectName(subject);
                                startChallengeExam(subject.getId(), subjectName, 2);

                            } else if (source instanceof QuestionBundle) {
                                QuestionBundle form = ((QuestionBundle) source);
                                String formName = form.getTitle();
                                startChallengeExam(form.getId(), formName, 3);
                            } else {
                                Toast.makeText(Milera.getInstance(), R.string.incorrect_type, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }));

            } else {
                Toast.makeText(this, R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow acts like back, and the call still falls through to the superclass.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("subjects", subjects);
        outState.putParcelableArrayList("forms", forms);
        outState.putParcelableArrayList("currentSource", currentSource);
        // Saves true when a load was running or still owed, so onStart restarts it after
        // recreation. isLoadingChallenge is saved, but onCreate resets it instead of reading it
        // back.
        outState.putBoolean("isLoading", isLoading || reloadSources);
        outState.putBoolean("isLoadingChallenge", isLoadingChallenge);
    }

    /**
     * Posts the current user id to the getUserChallengeSources endpoint, unless a load is already
     * running. The callback clears isLoading and broadcasts either the raw response or the error
     * text with type 1. The spinner is switched off later, when the receiver calls
     * updateLoadingIndicator.
     */
    public final void loadChallengeSources() {
        if (!isLoading) {
            isLoading = true;
            // Turning the spinner on also hides the empty view, so the loading animation is not
            // covered by an old message.
            updateLoadingIndicator();
            String url = PrefManager.getInstance(Milera.getInstance()).getApi() + "getUserChallengeSources";

            JSONObject jsonObject = new JSONObject();
            // If the put fails, the error is logged and the request still goes out with the body
            // built so far, which here is an empty object.
            try {
                jsonObject.put("user_id", prefManager.getUserId());
            } catch (JSONException e) {
                Milera.getInstance().logException(ChallengeSourcesActivity.class, e);
                Log.e(TAG, "getChallengeSources: " + e.getMessage(), e);
            }

            Request jsonObjectRequest = RequestFactory.postJsonRequest(url, jsonObject.toString(), (response, error) -> {
                // The flag is cleared before broadcasting, so the receiver's
                // updateLoadingIndicator sees the finished state and turns the spinner off.
                isLoading = false;
                if (response != null) {
                    Log.d(TAG, response);
                    Intent intent = new Intent();
                    intent.putExtra("response", response);
                    intent.putExtra("type", 1);
                    sendResponseBroadcast(intent);
                } else if (error != null) {
                    String errorMessage = AppUtils.volleyErrorToString(TAG, error);
                    Milera.getInstance().logError(ChallengeSourcesActivity.class, errorMessage);
                    Log.d(TAG, "onErrorResponse: " + errorMessage);
                    Intent intent = new Intent();
                    intent.putExtra("type", 1);
                    intent.putExtra("error", errorMessage);
                    sendResponseBroadcast(intent);
                }
            });

            jsonObjectRequest.setTag(TAG);
            requestQueue.add(jsonObjectRequest);
        }
    }

    /**
     * Chooses the title that matches the app language: "fa" gives getTitleDr, "ps" gives
     * getTitlePs, and any other code gives getTitleEn. For example, "de" falls through to the
     * English title. getAppLanguage must not return null, because a switch on a null String throws
     * NullPointerException.
     */
    public final String localizedSubjectName(ContentItem subject) {
        String subjectName = "";
        String lang = prefManager.getAppLanguage();
        switch (lang) {
            case "fa":
                subjectName = subject.getTitleDr();
                break;
            case "ps":
                subjectName = subject.getTitlePs();
                break;
            default:
                subjectName = subject.getTitleEn();
                break;
        }
        return subjectName;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both receivers live only between onStart and onStop. The response receiver listens for
        // the custom action used by sendResponseBroadcast and is registered as not exported.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        ContextCompat.registerReceiver(this, responseReceiver, new IntentFilter("af.edu.milera.ResponseReceiverChallengeSource"), ContextCompat.RECEIVER_NOT_EXPORTED);
        if (reloadSources) {
            // The flag is cleared before the call so a later onStart does not load a second time;
            // loadChallengeSources sets isLoading itself.
            reloadSources = false;
            loadChallengeSources();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Volley does not deliver callbacks for cancelled requests, so both flags are reset here
        // by hand. A sources load that was running is remembered in reloadSources and sent again
        // by onStart. An exam request is simply dropped, and the user must tap again.
        requestQueue.cancelAll(TAG);
        if (isLoading) {
            reloadSources = true;
        }
        isLoading = false;
        isLoadingChallenge = false;
        unregisterReceiver(responseReceiver);
        unregisterReceiver(networkReceiver);
    }

    /**
     * Posts to the "exam" endpoint with the source id, its display title, the source type and both
     * user ids, marked as a challenge. The callback clears isLoadingChallenge and broadcasts
     * either the response or the error text with type 2.
     */
    public final void startChallengeExam(String sourceId, String title, int type) {
        // While an exam request is pending, further taps are ignored. The flag is cleared
        // in the response callback or when the activity stops.
        if (!isLoadingChallenge) {
            try {
                JSONObject object = new JSONObject();
                object.put("user_id", prefManager.getUserId());
                object.put("ref_id", sourceId);
                object.put("title", title);
                object.put("is_challenge", 1);
                object.put("type", type);
                object.put("to_user_id", user.getId());
                // The flag is set only after the body is fully built. A JSONException above leaves
                // it false, so a later tap can try again.
                isLoadingChallenge = true;
                Request req = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "exam", object.toString(), (response, error) -> {
                    isLoadingChallenge = false;
                    if (response != null) {
                        Log.d(TAG, response);
                        Intent intent = new Intent();
                        intent.putExtra("response", response);
                        intent.putExtra("type", 2);
                        sendResponseBroadcast(intent);
                    } else if (error != null) {
                        String errorMessage = AppUtils.volleyErrorToString(TAG, error);
                        Milera.getInstance().logError(ChallengeSourcesActivity.class, errorMessage);
                        Log.d(TAG, "onErrorResponse: " + errorMessage);
                        Intent intent = new Intent();
                        intent.putExtra("type", 2);
                        intent.putExtra("error", errorMessage);
                        sendResponseBroadcast(intent);
                    }
                });
                req.setTag(TAG);
                requestQueue.add(req);
            } catch (JSONException e) {
                Milera.getInstance().logException(ChallengeSourcesActivity.class, e);
                Log.e(TAG, "loadExam: " + e.getMessage(), e);
            }
        }
    }

    // Request results are handed to responseReceiver through a broadcast
    public final void sendResponseBroadcast(Intent intent) {
        // The action must equal the filter registered in onStart, and setPackage limits delivery
        // to receivers in this app's package.
        intent.setAction("af.edu.milera.ResponseReceiverChallengeSource");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Tab position 1 shows bundles. Any other selection, including -1 when no tab is selected,
     * shows subjects. For example, with the first tab at position 0 selected, currentSource
     * receives the elements of subjects. The lists themselves are not shared, so later
     * reassignment of subjects or forms does not change currentSource until this runs again.
     */
    public final void rebuildCurrentList() {
        currentSource.clear();
        if (tabLayout.getSelectedTabPosition() == 1) {
            currentSource.addAll(forms);
        } else {
            currentSource.addAll(subjects);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Copies isLoading to both the pull-to-refresh spinner and the loading animation. When loading
     * ends it only hides the animation; callers then choose between the list and the empty view.
     */
    public final void updateLoadingIndicator() {
        swipeRefresh.setRefreshing(isLoading);
        if (isLoading) {
            applyEmptyView(false);
            loadingAnimation.setVisibility(View.VISIBLE);
        } else {
            loadingAnimation.setVisibility(View.GONE);
        }
    }

    /**
     * Switches between the list and the empty message with its icon; after each call exactly one
     * of the two is visible.
     */
    public final void applyEmptyView(boolean isEmpty) {
        if (isEmpty) {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            emptyIcon.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
            emptyIcon.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the message, picks the no-connection icon for network problems and the generic empty
     * icon otherwise, then hides the list.
     */
    public final void displayEmptyState(boolean isNetworkProblem, String message) {
        emptyText.setText(message);
        if (isNetworkProblem) {
            emptyIcon.setImageResource(R.drawable.ic_no_connection);
        } else {
            emptyIcon.setImageResource(R.drawable.ic_empty);
        }
        applyEmptyView(true);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        rebuildCurrentList();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * A pull during a running load is ignored by the guard in loadChallengeSources, and the
     * spinner stays on until that load ends.
     */
    @Override
    public void onRefresh() {
        loadChallengeSources();
    }

    /**
     * Only the title is set in onBindViewHolder; the icon keeps whatever the item layout supplies.
     */
    public class SourceViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView title;

        public SourceViewHolder(View itemView) {
            super(itemView);
            this.icon = itemView.findViewById(R.id.ivIcon);
            this.title = itemView.findViewById(R.id.tvTitle);
        }
    }

    public class SourcesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public final LayoutInflater inflater;

        public SourcesAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SourceViewHolder(inflater.inflate(R.layout.list_item_challenge_source, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // An item of neither known type is shown with an empty title.
            Parcelable source = currentSource.get(position);
            String sourceName = "";
            SourceViewHolder sourceViewHolder = ((SourceViewHolder) holder);
            if (source instanceof ContentItem) {
                ContentItem subject = ((ContentItem) source);
                sourceName = localizedSubjectName(subject);
            } else if (source instanceof QuestionBundle) {
                QuestionBundle form = ((QuestionBundle) source);
                sourceName = form.getTitle();
            }
            sourceViewHolder.title.setText(sourceName);
        }

        @Override
        public int getItemCount() {
            return currentSource.size();
        }
    }

    // type 1: challenge sources response, type 2: exam response
    public BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String response = intent.getStringExtra("response");
            String error = intent.getStringExtra("error");
            int type = intent.getIntExtra("type", -1);
            if (error != null) {
                if (type == 1) {
                    updateLoadingIndicator();
                    displayEmptyState(true, getString(R.string.network_problem_try_again));
                }
                snackbar.setText(R.string.network_problem_try_again);
                snackbar.show();
            } else {
                if (type == 1) {
                    updateLoadingIndicator();
                    try {
                        // "success" and "message" are read only to check that they exist; if
                        // either is missing, a JSONException follows and the list turns into the
                        // network-problem empty state. Without "data", subjects and forms keep
                        // their earlier contents.
                        JSONObject jsonObject = new JSONObject(response);
                        jsonObject.getBoolean("success");
                        jsonObject.getString("message");
                        JSONObject data;
                        if (jsonObject.has("data")) {
                            data = jsonObject.getJSONObject("data");
                            subjects = ContentItem.listFromJson(data.getJSONArray("subjects"));
                            forms = QuestionBundle.fromJsonArray(data.getJSONArray("bundles"), true);
                        }

                        rebuildCurrentList();

                        // Only the selected tab is checked. For example, with no subjects but some
                        // bundles, the first tab shows the no-subject message.
                        if (currentSource.size() < 1) {
                            displayEmptyState(false, getString(R.string.no_subject_found));
                        } else {
                            applyEmptyView(false);
                        }
                    } catch (JSONException e) {
                        Milera.getInstance().logException(ChallengeSourcesActivity.class, e);
                        Log.d(TAG, "onReceive: " + e.getMessage(), e);
                        displayEmptyState(true, getString(R.string.network_problem_try_again));
                    }
                } else if (type == 2) {
                    try {
                        // Newlines are stripped before parsing. An exam is accepted only when
                        // success is true, data is present, parseFull returns an exam, and that
                        // exam has at least ten questions. An exam with nine questions gets the
                        // cannot-challenge snackbar.
                        response = response.replace("\n", "");
                        JSONObject jsonObject = new JSONObject(response);
                        boolean success = jsonObject.getBoolean("success");
                        jsonObject.getString("message");
                        JSONObject data;
                        if (success && jsonObject.has("data")) {
                            data = jsonObject.getJSONObject("data");
                            Log.d(TAG, "onReceive: exam: " + data.toString());
                            Exam exam = Exam.parseFull(data);
                            if (exam != null && exam.getQuestions() != null && exam.getQuestions().size() >= 10) {
                                Intent mIntent;
                                // When set, the flag leads to the waiting-for-opponent screen;
                                // otherwise it leads to the confirmation screen. Both screens get
                                // the same bundle with the flag, the opponent and the exam, and
                                // this activity finishes so that back does not return to the
                                // source list.
                                if (isOfflineChallenge) {
                                    mIntent = new Intent(ChallengeSourcesActivity.this, ChallengeWaitingForOpponentActivity.class);

                                } else {
                                    mIntent = new Intent(ChallengeSourcesActivity.this, ChallengeConfirmationActivity.class);
                                }
                                Bundle mBundle = new Bundle();
                                mBundle.putBoolean("isOfflineChallenge", isOfflineChallenge);
                                mBundle.putParcelable("user", user);
                                mBundle.putParcelable("exam", exam);
                                mIntent.putExtra("mBundle", mBundle);
                                startActivity(mIntent);
                                finish();
                            } else {
                                snackbar.setText(R.string.you_cant_this_subject);
                                snackbar.show();
                            }
                        } else {
                            snackbar.setText(R.string.you_cant_this_subject);
                            snackbar.show();
                        }
                    } catch (JSONException e) {
                        // A malformed exam response replaces the list with the network-problem
                        // empty state; the user can pull to refresh to bring the list back.
                        Milera.getInstance().logException(ChallengeSourcesActivity.class, e);
                        Log.d(TAG, "onReceive: " + e.getMessage(), e);
                        displayEmptyState(true, getString(R.string.network_problem_try_again));
                    }
                }
            }
        }
    };

    /**
     * Runs on each connectivity broadcast while the activity is started and leaves the check to
     * AppUtils.checkInternetConnection; it does not reload the sources.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: networkStateChangeReceiver");
            AppUtils.checkInternetConnection(ChallengeSourcesActivity.this);
        }
    };
}

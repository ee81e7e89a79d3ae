/*
 * Loads the signed-in user's exam results from the server and shows each one as a score card in a
 * grid. loadExams posts the user id through the shared Volley queue, and its listeners never touch
 * views: they pack the outcome into an app-internal broadcast, which responseReceiver turns into
 * the exams list and either the list or the empty/error view. The receivers exist only between
 * onStart and onStop. onStop cancels the tagged request and records that a load was cut short, so
 * onStart, or a recreated instance through the saved state, starts it again. Tapping a card opens
 * Questions2Activity with that exam.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;

import milera.ui.base.BaseLanguageActivity;
import app.model.Exam;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.util.AppUtils;
import app.util.RecyclerTouchListener;
import h.a.a.listener.OnViewClickListener;

import androidx.recyclerview.widget.DefaultItemAnimator;

import java.util.ArrayList;
import java.util.Locale;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ExamResultsActivity extends BaseLanguageActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Serves both as the log tag and as the Volley request tag that onStop uses to cancel this
     * screen's requests.
     */
    public static final String TAG = ExamResultsActivity.class.getSimpleName();
    public SwipeRefreshLayout refreshLayout;
    public TextView responseText;
    public ImageView responseIcon;
    public RecyclerView examsList;
    public RequestQueue requestQueue;
    /**
     * Read by the adapter on every bind and count, so replacing the whole list and calling
     * notifyDataSetChanged is enough to refresh the grid.
     */
    public ArrayList<Exam> exams = new ArrayList<>();
    /**
     * True from the start of loadExams until either Volley listener runs; it blocks a second
     * overlapping request and drives the progress views.
     */
    public boolean isLoading = false;
    /**
     * Set when onStop interrupts a running request, and restored from saved state, so onStart
     * knows to request again.
     */
    private boolean loadCancelled = false;
    public Snackbar snackbar;
    public LottieAnimationView progressView;
    public ExamAdapter adapter;
    public PrefManager prefManager;


    /**
     * Registered for connectivity changes in onStart, and on each change it hands off to
     * AppUtils.checkInternetConnection.
     */
    public BroadcastReceiver networkStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: networkStateChangeReceiver");
            AppUtils.checkInternetConnection(ExamResultsActivity.this);
        }
    };
    public BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String response = intent.getStringExtra("response");
            String error = intent.getStringExtra("error");
            // -1 when the extra is missing; only type 1, the exam list request, gets specific
            // handling.
            int type = intent.getIntExtra("type", -1);
            if (error != null) {
                switch (type) {
                    case 1:
                        refreshLayout.setRefreshing(false);
                        updateLoadingView();
                        showEmptyMessage(true, getString(R.string.network_problem_try_again));
                        break;

                }
                // The snackbar is shown for every error, whatever the type, in addition to the
                // empty-view message for type 1.
                snackbar.setText(R.string.network_problem_try_again);
                snackbar.show();
            } else {
                switch (type) {
                    case 1:
                        updateLoadingView();
                        // The listener cleared isLoading before broadcasting. If a new loadExams
                        // started before this delivery, isLoading is true again and this older
                        // response is ignored.
                        if (!isLoading) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                boolean success = jsonObject.getBoolean("success");
                                String message = jsonObject.getString("message");
                                refreshLayout.setRefreshing(false);
                                if (success) {

                                    // A success without "data" keeps the previous list, so the
                                    // checks below then describe whatever was already loaded.
                                    if (jsonObject.has("data"))
                                        exams = Exam.parseFullList(jsonObject.getJSONArray("data"));


                                }

                                // An empty list shows the "no exam" message with the empty icon
                                // (isError false) instead of a blank grid.
                                if (exams.size() < 1) {
                                    showEmptyMessage(false, getString(R.string.no_exam_found));
                                } else {

                                    setEmptyViewVisible(false);

                                }
                                adapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                Milera.getInstance().logException(ExamResultsActivity.class, e);
                                Log.d(TAG, "onReceive: " + e.getMessage(), e);
                                showEmptyMessage(true, getString(R.string.network_problem_try_again));
                            }

                        }
                        break;
                }

            }
        }
    };


    public final void loadExams() {
        // A pull-to-refresh while a request is in flight does nothing, so at most one exam request
        // is queued at a time.
        if (!isLoading) {
            isLoading = true;
            updateLoadingView();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_id", prefManager.getUserId());
                // The body is a JSON string holding only user_id, posted to the configured base
                // URL with "getUserExamDetails" appended.
                Request request = RequestFactory.postRequest(PrefManager.getInstance(Milera.getInstance()).getBaseUrl() + "getUserExamDetails", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        // Cleared before broadcasting so the receiver's isLoading check lets this
                        // response through.
                        isLoading = false;
                        Intent responseIntent = new Intent();
                        responseIntent.putExtra("response", response);
                        responseIntent.putExtra("type", 1);
                        broadcastResponse(responseIntent);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        isLoading = false;
                        String message = AppUtils.volleyErrorToString(TAG, error);
                        Milera.getInstance().logError(ExamResultsActivity.class, message);
                        Log.d(TAG, "onErrorResponse: " + message);
                        Intent responseIntent = new Intent();
                        responseIntent.putExtra("type", 1);
                        responseIntent.putExtra("error", message);
                        broadcastResponse(responseIntent);
                    }
                }, jsonObject.toString());
                // Tagging lets onStop cancel exactly this screen's requests through
                // requestQueue.cancelAll(TAG).
                request.setTag(TAG);
                requestQueue.add(request);
            } catch (JSONException e) {
                Milera.getInstance().logException(ExamResultsActivity.class, e);
                Log.e(TAG, "getExams: " + e.getMessage(), e);
            }


        }
    }

    @Override
    public void onRefresh() {
        loadExams();
    }

    public final void broadcastResponse(Intent intent) {
        // The action must match the filter registered in onStart. setPackage keeps delivery inside
        // this app, and if the receiver is unregistered because the activity is stopped, the
        // result is not handled.
        intent.setAction("af.edu.milera.ResponseReceiverExamResults");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public final void updateLoadingView() {
        // Keeps the swipe spinner in step with isLoading, so a refresh started by code or by a
        // swipe ends the same way.
        refreshLayout.setRefreshing(isLoading);
        if (isLoading) {
            setEmptyViewVisible(false);
            progressView.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.GONE);

        }
    }

    /**
     * The list and the message/icon pair are mutually exclusive: true shows only the message,
     * false shows only the list.
     */
    public final void setEmptyViewVisible(boolean visible) {
        if (visible) {
            examsList.setVisibility(View.GONE);
            responseText.setVisibility(View.VISIBLE);
            responseIcon.setVisibility(View.VISIBLE);
        } else {
            responseText.setVisibility(View.GONE);
            responseIcon.setVisibility(View.GONE);
            examsList.setVisibility(View.VISIBLE);
        }

    }

    /**
     * isError picks the no-connection icon, otherwise the empty icon; the message view becomes
     * visible either way.
     */
    public final void showEmptyMessage(boolean isError, String message) {
        responseText.setText(message);
        if (isError) {
            responseIcon.setImageResource(R.drawable.ic_no_connection);
        } else {
            responseIcon.setImageResource(R.drawable.ic_empty);
        }
        setEmptyViewVisible(true);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // A recreated activity reuses the saved list. A load that was pending is restarted in
        // onStart; only a fresh start triggers loadExams below.
        if (savedInstanceState != null) {
            exams = savedInstanceState.getParcelableArrayList("exams");
            loadCancelled = savedInstanceState.getBoolean("isLoading");
        }
        requestQueue = ImageCache.getInstance().getRequestQueue();
        prefManager = PrefManager.getInstance(this);
        View rootView = findViewById(R.id.rootLayout);
        // Created once with empty text; callers set the text before each show.
        snackbar = Snackbar.make((CoordinatorLayout) rootView, "", Snackbar.LENGTH_SHORT);
        refreshLayout = findViewById(R.id.srlRefresh);
        progressView = findViewById(R.id.pbProgress);
        responseText = findViewById(R.id.tvRspText);
        responseIcon = findViewById(R.id.ivRspIcon);
        examsList = findViewById(R.id.rvExams);
        // Portrait uses 3 columns and other orientations 5, chosen once per creation, which
        // happens again after a rotation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            examsList.setLayoutManager(new GridLayoutManager(this, 3));
        } else {
            examsList.setLayoutManager(new GridLayoutManager(this, 5));
        }
        examsList.setItemAnimator(new DefaultItemAnimator());
        adapter = new ExamAdapter(this);
        examsList.setAdapter(adapter);
        examsList.addOnItemTouchListener(new RecyclerTouchListener(this, examsList, new OnViewClickListener() {
            @Override
            public void onViewClicked(View view, int position) {
                // position indexes straight into exams, the same list the adapter binds, so the
                // tapped card and the passed exam match.
                Intent intent = new Intent(ExamResultsActivity.this, Questions2Activity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("questionSource", exams.get(position));
                // The exam goes under "questionSource" with type 3, both wrapped in a nested
                // bundle under "mBundle".
                bundle.putInt("type", 3);
                intent.putExtra("mBundle", bundle);
                startActivity(intent);
            }

            @Override
            public void onViewLongClicked(View view, int position) {
            }
        }));

        refreshLayout.setOnRefreshListener(this);

        if (savedInstanceState == null) {
            loadExams();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // After going back, control still reaches super, which receives every item.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("exams", exams);
        // Depending on the platform, this can run before or after onStop. Before it, isLoading is
        // still true; after it, onStop has moved that state into loadCancelled. OR-ing the two
        // records a pending load in either order.
        outState.putBoolean("isLoading", isLoading || loadCancelled);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Both receivers are registered here and unregistered in onStop, so responses are handled
        // only while the activity is visible.
        registerReceiver(networkStateChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Registered as not exported, so only broadcasts from inside the app, like
        // broadcastResponse's, are received.
        app.util.compat.ContextCompat.registerReceiver(this, responseReceiver, new IntentFilter("af.edu.milera.ResponseReceiverExamResults"), Context.RECEIVER_NOT_EXPORTED);
        // Restarts a load that onStop interrupted or that a saved state marked as pending; the
        // flag is cleared first so it runs once.
        if (loadCancelled) {
            loadCancelled = false;
            loadExams();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling before unregistering means the listeners of the dropped request do not
        // broadcast to a receiver that is gone.
        requestQueue.cancelAll(TAG);
        // Only an interrupted request is remembered; a finished one leaves loadCancelled false, so
        // onStart does not reload.
        if (isLoading) {
            isLoading = false;
            loadCancelled = true;
        }
        unregisterReceiver(networkStateChangeReceiver);
        unregisterReceiver(responseReceiver);
    }

    /**
     * Holds the card views looked up once from list_item_exam_result, so binding does not search
     * the layout again.
     */
    public class ExamViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText, percentageText, resultText;
        public ImageView icon, image;
        public View background;

        public ExamViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.ivIcon);
            image = itemView.findViewById(R.id.ivImage);
            titleText = itemView.findViewById(R.id.tvTitle);
            percentageText = itemView.findViewById(R.id.tvPercentage);
            resultText = itemView.findViewById(R.id.tvResultText);
            background = itemView.findViewById(R.id.bgLayout);
        }
    }

    public class ExamAdapter extends RecyclerView.Adapter<ExamViewHolder> {
        public final LayoutInflater inflater;


        public ExamAdapter(Context context) {
            inflater = LayoutInflater.from(context);

        }

        @Override
        public void onBindViewHolder(ExamViewHolder holder, int position) {
            Exam exam = exams.get(position);


            if (exam != null) {
                // These debug logs show the raw counts that feed the percentage computed below.
                Log.d(TAG, "onBindViewHolder: getTotalCorrect:" + exam.getTotalCorrect());
                Log.d(TAG, "onBindViewHolder: getTotalQuestion:" + exam.getTotalQuestion());
                Log.d(TAG, "onBindViewHolder: getTotalScore:" + exam.getTotalScore());
                // type 3 is a form rather than a titled exam
                if (exam.getType() == 3)
                    holder.titleText.setText(R.string.form);
                else
                    holder.titleText.setText(exam.getTitle());
                // Locale.ENGLISH keeps the digits ASCII whatever language the activity applies;
                // the string resource takes correct and total in that order.
                holder.resultText.setText(String.format(Locale.ENGLISH, getString(R.string.x_x_questions_answer), exam.getTotalCorrect(), exam.getTotalQuestion()));
                int percentageI = 0;
                try {
                    // Integer math that rounds down: 7 correct of 9 gives 700 / 9 = 77. With 0
                    // questions the division throws, the catch logs it, and the card shows 0 %.
                    percentageI = (exam.getTotalCorrect() * 100) / exam.getTotalQuestion();

                } catch (ArithmeticException e) {
                    Milera.getInstance().logException(ExamResultsActivity.class, e);
                    Log.e(TAG, "onBindViewHolder: ArithmeticException: " + e.getMessage(), e);
                }

                holder.percentageText.setText(String.format(Locale.ENGLISH, "%d %%", percentageI));
                // Buckets: below 50 gets the low background tilted by -8 degrees, 50 to 85 the
                // middle one, and above 85 the top one. The rotation is reset explicitly because
                // holders are recycled.
                if (percentageI < 50) {
                    holder.background.setBackgroundResource(R.drawable.shape_bg_50_lower);
                    holder.background.setRotation(-8F);
                } else {
                    holder.background.setRotation(0F);
                    if (percentageI <= 85)
                        holder.background.setBackgroundResource(R.drawable.shape_bg_50_85);
                    else
                        holder.background.setBackgroundResource(R.drawable.shape_bg_bigger_85);
                }
                // With an image URL, Glide fills the image and the tinted icon is hidden.
                // Otherwise the icon is tinted with the same three percentage buckets. INVISIBLE
                // keeps both views' space in the layout.
                if (exam.getImageUrl() != null) {
                    com.bumptech.glide.Glide.with(ExamResultsActivity.this).load(exam.getImageUrl()).into(holder.image);
                    holder.icon.setVisibility(View.INVISIBLE);
                    holder.image.setVisibility(View.VISIBLE);
                } else {
                    int color;
                    if (percentageI < 50)
                        color = R.color.color_lower_50;
                    else if (percentageI <= 85)
                        color = R.color.color_50_85;
                    else
                        color = R.color.colorPrimary;
                    holder.icon.setColorFilter(ContextCompat.getColor(ExamResultsActivity.this, color));
                    holder.image.setVisibility(View.INVISIBLE);
                    holder.icon.setVisibility(View.VISIBLE);
                }
            }


        }

        @Override
        public ExamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflated with attachToRoot false because the RecyclerView attaches the item view
            // itself.
            return new ExamViewHolder(inflater.inflate(R.layout.list_item_exam_result, parent, false));
        }


        @Override
        public int getItemCount() {
            // Follows the current exams field, so it sees the new list object after a reload
            // replaces it.
            return exams.size();
        }
    }


}

/*
 * Shows the questions of a finished exam, coloring each choice by whether the user picked it and
 * whether it was correct. The activity reads an Exam from the "mBundle" extra and posts the user
 * id, exam id and type to the getExamResult endpoint through a Volley queue. The request callback
 * does not touch views; it re-sends the raw response or error as a package-scoped broadcast, and
 * responseReceiver turns that into the questions list. Receivers live between onStart and onStop,
 * where tagged requests are cancelled and fetchCancelled records a fetch to repeat on the next
 * start. QuestionAdapter binds one row per question, and each row gets its own AnswerAdapter in a
 * two-column grid.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;

import milera.ui.base.BaseLanguageActivity;
import app.model.Exam;
import app.model.Question;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.network.ResponseCallback;
import app.util.AppUtils;

import ui.recycler.animation.RecyclerItemAnimator;

import java.util.ArrayList;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamResultDetailsActivity extends BaseLanguageActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Also used as the request tag, so onStop can cancel every request this screen queued.
     */
    public static final String TAG = ExamResultDetailsActivity.class.getSimpleName();

    public SwipeRefreshLayout refreshLayout;
    public LottieAnimationView loadingView;
    public TextView messageView;
    public ImageView messageIcon;

    /**
     * Built once with empty text and reused; callers set the text before each show.
     */
    public Snackbar snackbar;
    public QuestionAdapter adapter;
    public RecyclerView recyclerView;

    public RequestQueue requestQueue;
    public PrefManager prefManager;
    /**
     * True from the start of a fetch until its callback runs; it blocks a second fetch and is
     * saved across recreation.
     */
    public boolean isLoading = false;
    /**
     * Set when onStop cancels a fetch that was still running; onStart consumes it and fetches
     * again.
     */
    private boolean fetchCancelled = false;

    public Exam exam;
    /**
     * Replaced whole on a successful response or on restore; the adapters read this field
     * directly, so a new list shows after notifyDataSetChanged.
     */
    public ArrayList<Question> questions = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_review_questions);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Get supportActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // A missing bundle and a missing "exam" key both toast and finish; the return matters
        // because the rest of onCreate would run with exam null.
        if (getIntent().hasExtra("mBundle") && getIntent().getBundleExtra("mBundle") != null) {
            Bundle bundle = getIntent().getBundleExtra("mBundle");

            //We need the exam id and exam type in order to fetch the exam result questions
            if (bundle.containsKey("exam")) {
                exam = bundle.getParcelable("exam");
            } else {
                Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

        } else {
            Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // A fetch that was in flight when state was saved gets no callback here, so it is flagged
        // for onStart to repeat.
        if (savedInstanceState != null) {
            questions = savedInstanceState.getParcelableArrayList("questions");
            isLoading = savedInstanceState.getBoolean("isLoading");
            fetchCancelled = isLoading;
        }

        //Initialize variables
        requestQueue = ImageCache.getInstance().getRequestQueue();
        prefManager = PrefManager.getInstance(this);
        // Anchored to rootLayout; the empty text is replaced before any show.
        snackbar = Snackbar.make(findViewById(R.id.rootLayout), "", Snackbar.LENGTH_SHORT);

        //Get references to views
        refreshLayout = findViewById(R.id.srlRefresh);
        loadingView = findViewById(R.id.pbProgress);
        messageView = findViewById(R.id.tvRspText);
        messageIcon = findViewById(R.id.ivRspIcon);
        recyclerView = findViewById(R.id.rvQuestions);

        //Set recyclerView properties at runtime
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new RecyclerItemAnimator());

        adapter = new QuestionAdapter(this);
        recyclerView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(this);

        // A fresh start fetches here. A restored screen keeps its saved list until the user swipes
        // to refresh, unless its fetch was cancelled, in which case onStart fetches again.
        if (savedInstanceState == null)
            fetchExamResult();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow acts as back; super still runs so other handling is kept.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Paired with the restore in onCreate.
        outState.putParcelableArrayList("questions", questions);
        outState.putBoolean("isLoading", isLoading);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The response receiver is not exported and listens for the action that broadcastResponse
        // stamps on every result or error intent.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        app.util.compat.ContextCompat.registerReceiver(this, responseReceiver,
                new IntentFilter("af.edu.milera.ResponseReceiverExamResultDetails"),
                Context.RECEIVER_NOT_EXPORTED);

        // isLoading must be cleared first, because fetchExamResult does nothing while it is true.
        if (fetchCancelled) {
            fetchCancelled = false;
            isLoading = false;
            fetchExamResult();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Volley delivers nothing for cancelled requests, so isLoading would stay true; the flag
        // below lets onStart reset it and refetch.
        requestQueue.cancelAll(TAG);
        if (isLoading)
            fetchCancelled = true;

        // Both receivers were registered in onStart, so each start and stop pair stays balanced.
        unregisterReceiver(responseReceiver);
        unregisterReceiver(networkReceiver);
    }

    public final void fetchExamResult() {
        // Repeat calls from swipe-refresh or onStart while a request is pending are ignored.
        if (!isLoading) {
            isLoading = true;
            // Shows the spinner and hides any earlier empty or error message before the request
            // goes out.
            updateLoadingState();

            JSONObject requestData = new JSONObject();
            // A JSONException is only logged; the request is still sent with the fields that were
            // put.
            try {
                requestData.put("user_id", prefManager.getUserId());
                requestData.put("exam_id", exam.getId());
                requestData.put("type", exam.getType());

            } catch (JSONException jsonException) {
                Milera.getInstance().logException(ExamResultDetailsActivity.class, jsonException);
                Log.e(TAG, "getExamResult: " + jsonException.getMessage(), jsonException);
            }

            // The endpoint URL is the stored API base followed by the endpoint name.
            String url = PrefManager.getInstance(Milera.getInstance()).getApi() + "getExamResult";

            Request request = RequestFactory.postJsonRequest(url, requestData.toString(), new ResponseCallback() {
                @Override
                public void deliver(String response, VolleyError error) {
                    // Cleared before broadcasting so the receiver's updateLoadingState hides the
                    // spinner and its !isLoading check lets parsing run.
                    isLoading = false;

                    if (response != null) {
                        Log.d(TAG, response);

                        Intent broadcast = new Intent();
                        broadcast.putExtra("response", response);
                        // Type 1 marks the exam-result request; the receiver updates the list only
                        // for this type.
                        broadcast.putExtra("type", 1);
                        broadcastResponse(broadcast);

                    } else if (error != null) {
                        String message = AppUtils.volleyErrorToString(TAG, error);
                        Milera.getInstance().logError(ExamResultDetailsActivity.class, message);
                        Log.d(TAG, "onErrorResponse: " + message);

                        Intent broadcast = new Intent();
                        broadcast.putExtra("type", 1);
                        broadcast.putExtra("error", message);
                        broadcastResponse(broadcast);
                    }
                }
            });

            request.setTag(TAG);
            requestQueue.add(request);
        }
    }

    @Override
    public void onRefresh() {
        fetchExamResult();
    }

    /**
     * The package restriction and action match the filter registered in onStart, so this
     * activity's own receiver gets the intent.
     */
    public final void broadcastResponse(Intent response) {
        response.setAction("af.edu.milera.ResponseReceiverExamResultDetails");
        response.setPackage(getPackageName());
        sendBroadcast(response);
    }

    /**
     * The swipe indicator and the Lottie view both follow isLoading; starting a load also switches
     * back from the message to the list.
     */
    public final void updateLoadingState() {
        refreshLayout.setRefreshing(isLoading);

        if (isLoading) {
            setEmptyState(false);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    public final void setEmptyState(boolean isEmpty) {
        if (isEmpty) {
            recyclerView.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);
            messageIcon.setVisibility(View.VISIBLE);

        } else {
            messageView.setVisibility(View.GONE);
            messageIcon.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Errors use the no-connection icon and empty results the empty icon; either way the list is
     * hidden in favor of the message.
     */
    public final void showMessage(boolean isError, String message) {
        messageView.setText(message);

        if (isError) {
            messageIcon.setImageResource(R.drawable.ic_no_connection);
        } else {
            messageIcon.setImageResource(R.drawable.ic_empty);
        }

        setEmptyState(true);
    }

    public BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String response = intent.getStringExtra("response");
            String error = intent.getStringExtra("error");
            // Intents without a type read as -1; they skip list handling, though an error still
            // shows the snackbar.
            int requestType = intent.getIntExtra("type", -1);

            if (error != null) {
                if (requestType == 1) {
                    // isLoading is already false here, so updateLoadingState hides the spinner
                    // before the error message replaces the list.
                    refreshLayout.setRefreshing(false);
                    updateLoadingState();
                    showMessage(true, getString(R.string.network_problem_try_again));
                }

                snackbar.setText(R.string.network_problem_try_again);
                snackbar.show();
                return;
            }

            if (requestType == 1) {
                updateLoadingState();

                // If a newer fetch began before this broadcast arrived, isLoading is true again
                // and this response is not parsed.
                if (!isLoading) {
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        boolean success = responseObject.getBoolean("success");
                        // A response with no "message" key throws here and ends in the error
                        // message.
                        responseObject.getString("message");

                        refreshLayout.setRefreshing(false);

                        // When success is false or "data" is absent, questions keeps its previous
                        // contents. On a first load that gives an empty list and the no-questions
                        // message.
                        if (success && responseObject.has("data")) {
                            JSONObject data = responseObject.getJSONObject("data");
                            JSONArray questionObjects = data.getJSONArray("questions");

                            questions = Question.fromJsonArray(questionObjects);
                        }

                        // An empty list shows the no-questions message; otherwise the list is
                        // shown again.
                        if (questions.size() < 1)
                            showMessage(false, getString(R.string.no_question_found));
                        else
                            setEmptyState(false);

                        adapter.notifyDataSetChanged();

                    } catch (JSONException jsonException) {
                        Milera.getInstance().logException(ExamResultDetailsActivity.class, jsonException);
                        Log.d(TAG, "onReceive: " + jsonException.getMessage(), jsonException);

                        showMessage(true, getString(R.string.network_problem_try_again));
                    }
                }
            }
        }
    };

    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: networkStateChangeReceiver");
            // Each connectivity change re-runs the app's connection check against this activity.
            AppUtils.checkInternetConnection(ExamResultDetailsActivity.this);
        }
    };

    /**
     * Reads the outer questions field on every call, so it always reflects the latest list.
     */
    public class QuestionAdapter extends RecyclerView.Adapter<QuestionViewHolder> {

        public final LayoutInflater inflater;

        public QuestionAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_item_question_exam_result, parent, false);
            return new QuestionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(QuestionViewHolder holder, int position) {
            // The cleaned text is written back into the Question, so a later bind cleans already
            // cleaned text. Choices 0 to 3 are read, so a question with fewer than four choices
            // throws. Example: " A&nbsp;B\n" loses the newline to give " A&nbsp;B", loses the
            // entity to give " AB", then trims to "AB" before normalizeText.
            Question question = questions.get(position);

            question.setText(AppUtils.normalizeText(question.getText().replaceAll("\n", "").replaceAll("&nbsp;", "").trim()));
            question.getChoices().set(0, AppUtils.normalizeText(question.getChoices().get(0).replaceAll("\n", "").replaceAll("&nbsp;", "").trim()));
            question.getChoices().set(1, AppUtils.normalizeText(question.getChoices().get(1).replaceAll("\n", "").replaceAll("&nbsp;", "").trim()));
            question.getChoices().set(2, AppUtils.normalizeText(question.getChoices().get(2).replaceAll("\n", "").replaceAll("&nbsp;", "").trim()));
            question.getChoices().set(3, AppUtils.normalizeText(question.getChoices().get(3).replaceAll("\n", "").replaceAll("&nbsp;", "").trim()));

            Log.d(TAG, "onBindViewHolder: " + question.getText());
            Log.d(TAG, "onBindViewHolder: " + question.getChoices().get(0));
            Log.d(TAG, "onBindViewHolder: " + question.getChoices().get(1));
            Log.d(TAG, "onBindViewHolder: " + question.getChoices().get(2));
            Log.d(TAG, "onBindViewHolder: " + question.getChoices().get(3));

            holder.questionText.setText(question.getText());
            // Each bind creates a fresh grid manager and AnswerAdapter, so a recycled row never
            // keeps another question's choices.
            holder.choicesView.setLayoutManager(new GridLayoutManager(ExamResultDetailsActivity.this, 2));
            holder.choicesView.setAdapter(new AnswerAdapter(ExamResultDetailsActivity.this,
                    question.getChoices(),
                    question.getCorrectChoiceIndex(),
                    question.getUserChoiceIndex()));
        }

        @Override
        public int getItemCount() {
            return questions.size();
        }
    }

    public class QuestionViewHolder extends RecyclerView.ViewHolder {
        public RecyclerView choicesView;
        public TextView questionText;

        public QuestionViewHolder(View itemView) {
            super(itemView);

            //Get references to views
            choicesView = itemView.findViewById(R.id.rvChoices);
            questionText = itemView.findViewById(R.id.tvQuestion);
        }
    }

    /**
     * Holds the question's own choices list along with the correct and user-chosen indices used
     * for coloring.
     */
    public class AnswerAdapter extends RecyclerView.Adapter<AnswerAdapter.AnswerViewHolder> {

        public final LayoutInflater inflater;
        public ArrayList<String> choices;
        public int correctIndex;
        public int userChoiceIndex;

        public AnswerAdapter(Context context, ArrayList<String> choices, int correctIndex, int userChoiceIndex) {
            inflater = LayoutInflater.from(context);
            this.choices = choices;
            this.correctIndex = correctIndex;
            this.userChoiceIndex = userChoiceIndex;
        }

        @Override
        public void onBindViewHolder(AnswerViewHolder holder, int position) {
            String choice = choices.get(position);
            holder.bind(choice, position);
        }

        @Override
        public AnswerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = inflater.inflate(R.layout.list_item_question_answer, viewGroup, false);
            return new AnswerViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return choices.size();
        }

        public class AnswerViewHolder extends RecyclerView.ViewHolder {
            public TextView answerText, answerNumber;

            public AnswerViewHolder(View itemView) {
                super(itemView);

                answerText = itemView.findViewById(R.id.tvAnswer);
                answerNumber = itemView.findViewById(R.id.tvAns);
            }

            public void bind(String choice, int position) {
                // The user's pick is colored correct2 if it matches correctIndex and incorrect1 if
                // not; the correct choice is always correct2 and all others gray_3. Example: user
                // 2, correct 0 gives position 2 incorrect1, position 0 correct2, and positions 1
                // and 3 gray_3.
                if (position == userChoiceIndex) {
                    if (userChoiceIndex == correctIndex) {
                        // correct answer
                        answerText.setTextColor(getResources().getColor(R.color.correct2));
                        answerNumber.setTextColor(getResources().getColor(R.color.correct2));
                    }else{
                        // incorrect answer
                        answerText.setTextColor(getResources().getColor(R.color.incorrect1));
                        answerNumber.setTextColor(getResources().getColor(R.color.incorrect1));

                    }
                } else if (position == correctIndex){
                    answerText.setTextColor(getResources().getColor(R.color.correct2));
                    answerNumber.setTextColor(getResources().getColor(R.color.correct2));
                } else {
                    // not chosen answer, different text color
                    answerText.setTextColor(getResources().getColor(R.color.gray_3));
                    answerNumber.setTextColor(getResources().getColor(R.color.gray_3));
                }

                answerText.setText(choice);
                // The choice label comes from its position, not from the choice text.
                answerNumber.setText(AppUtils.getAnswerText(ExamResultDetailsActivity.this, position));
            }
        }
    }
}

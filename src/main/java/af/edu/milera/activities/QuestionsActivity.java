/*
 * Shows the questions of either a subject (type 1) or a question bundle (type 2), with their
 * choices, the correct answer and a pin that records how far the user has read. Every network
 * reply, from the list load, a review toggle or a pin, goes out as an app-only broadcast and comes
 * back into responseReceiver, which picks its branch by the intent's "type" extra. The list load
 * is guarded by the shared isLoading flag, which also survives rotation and onStop so an
 * unfinished load is restarted. A successful pin rewrites the source's progress and recomputes
 * every question's pin state. putResult hands the updated subject or bundle back to the caller
 * when the screen closes.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.app.Activity;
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

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;

import milera.ui.base.BaseLanguageActivity;

import app.model.ContentItem;
import app.model.Question;
import app.model.QuestionBundle;
import app.model.ReferenceProgress;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.util.AppUtils;

import androidx.recyclerview.widget.DefaultItemAnimator;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsActivity extends BaseLanguageActivity
        implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Used both as the log tag and as the Volley request tag, so cancelAll(TAG) in onStop reaches
     * the list, review and pin requests alike.
     */
    public static final String TAG = QuestionsActivity.class.getSimpleName();

    public RecyclerView recyclerView;
    public TextView responseText;
    public ImageView responseIcon;
    /**
     * Created once with empty text and reused; each message is set with setText just before show.
     */
    public Snackbar snackbar;
    public SwipeRefreshLayout swipeRefreshLayout;
    public LottieAnimationView progressBar;

    public ContentItem subject;
    public QuestionBundle questionBundle;

    public QuestionAdapter adapter;

    /**
     * Replaced wholesale by each successful load; the adapters read it directly, so every
     * replacement must be followed by notifyDataSetChanged.
     */
    public ArrayList<Question> questions = new ArrayList<>();

    public PrefManager prefManager;
    public RequestQueue requestQueue;
    /**
     * True from the moment loadQuestions sends a request until its listener runs. It also carries
     * an unfinished load across rotation and onStop so that it can be resumed.
     */
    public boolean isLoading = false;

    /**
     * 1 means the source is a subject, 2 means a question bundle; any other value closes the
     * screen in onCreate.
     */
    public int type;
    /**
     * Id of the subject or bundle, sent as subject_id, bundle_id or ref_id in every request.
     */
    public String refId;

    @Override
    public void finish() {
        // Runs before super.finish so the result is set however the activity finishes, including
        // the early exits in onCreate.
        putResult();
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_questions);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Missing launch data closes the screen at once; the return keeps the rest of setup from
        // running on null fields.
        if (!getIntent().hasExtra("mBundle") || getIntent().getBundleExtra("mBundle") == null) {
            Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Bundle bundle = getIntent().getBundleExtra("mBundle");
        if (!bundle.containsKey("type") || !bundle.containsKey("questionSource")) {
            Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // A "type" key holding neither 1 nor 2 falls to the final else below and closes the
        // screen.
        type = bundle.getInt("type", -1);

        if (type == 2) {
            questionBundle = bundle.getParcelable("questionSource");
            refId = questionBundle.getId();
        } else if (type == 1) {
            subject = bundle.getParcelable("questionSource");
            refId = subject.getId();
        } else {
            Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // After recreation the list and loading flag come from saved state. The load below runs
        // on a fresh start or when the saved load was unfinished, so a rotation refetches only then.
        if (savedInstanceState != null) {
            questions = savedInstanceState.getParcelableArrayList("questions");
            isLoading = savedInstanceState.getBoolean("isLoading");
        }

        requestQueue = ImageCache.getInstance().getRequestQueue();
        prefManager = PrefManager.getInstance(QuestionsActivity.this);

        snackbar = Snackbar.make((CoordinatorLayout) findViewById(R.id.rootLayout), "", Snackbar.LENGTH_SHORT);
        swipeRefreshLayout = findViewById(R.id.srlRefresh);
        progressBar = findViewById(R.id.pbProgress);
        responseText = findViewById(R.id.tvRspText);
        responseIcon = findViewById(R.id.ivRspIcon);

        recyclerView = findViewById(R.id.rvQuestions);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new QuestionAdapter(QuestionsActivity.this);
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout.setOnRefreshListener(this);

        // isLoading is cleared first because loadQuestions returns early while it is true.
        // Example: rotation during a load saves isLoading = true; here it becomes false and the
        // load is sent again.
        if (savedInstanceState == null || isLoading) {
            isLoading = false;
            loadQuestions(1);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // A list load cancelled in onStop is started again.
        if (isLoading) {
            isLoading = false;
            // Volley delivers nothing to a cancelled request, so isLoading is still true after
            // onStop cancelled the load; clearing it lets loadQuestions pass its guard.
            loadQuestions(1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("questions", questions);
        outState.putBoolean("isLoading", isLoading);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        putResult();
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both receivers are registered here and unregistered in onStop, so any broadcast sent
        // while the screen is stopped is lost.
        registerReceiver(
                networkStateReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        );
        // Not exported, so only this app's own broadcasts, sent by broadcastResponse, reach
        // responseReceiver.
        app.util.compat.ContextCompat.registerReceiver(this,

                responseReceiver,
                new IntentFilter("af.edu.milera.ResponseReceiverQuestions"),
                Context.RECEIVER_NOT_EXPORTED
        );
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelled requests never run their listeners, so the pending flags are cleared here;
        // otherwise the review and pin taps would stay locked for good. isLoading is left as it is
        // so onRestart can resume the list load.
        requestQueue.cancelAll(TAG);
        adapter.reviewPending = false;
        adapter.pinPending = false;
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(responseReceiver);
    }

    @Override
    public void onRefresh() {
        // Does nothing while a load is already running, because of the isLoading guard.
        loadQuestions(1);
    }

    public BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: networkStateChangeReceiver");
            AppUtils.checkInternetConnection(QuestionsActivity.this);
        }
    };

    public BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The local type is the kind of reply (1 list, 2 review, 3 pin); the activity's own
            // source kind is reached through QuestionsActivity.this.type.
            String response = intent.getStringExtra("response");
            String error = intent.getStringExtra("error");
            int type = intent.getIntExtra("type", -1);

            // Only a failed list load reports an error here; it replaces the list with the
            // no-connection message. The snackbar is shown for any error extra.
            if (error != null) {
                if (type == 1) {
                    swipeRefreshLayout.setRefreshing(false);
                    // isLoading was already cleared by the error listener, so this hides the
                    // progress animation.
                    updateLoadingState();
                    showMessage(true, getString(R.string.network_problem_try_again));
                }
                snackbar.setText(R.string.network_problem_try_again);
                snackbar.show();
                return;
            }

            if (type == 1) {
                updateLoadingState();

                // The success listener cleared isLoading before broadcasting. If it is true again,
                // a newer load started in the meantime, so this reply is dropped and the newer one
                // is awaited.
                if (isLoading) return;

                try {
                    JSONObject jInnerResponse = new JSONObject(response);
                    // The values are not used; getBoolean and getString throw JSONException when
                    // the key is missing, which sends the reply to the catch block.
                    jInnerResponse.getBoolean("success");
                    jInnerResponse.getString("message");
                    swipeRefreshLayout.setRefreshing(false);

                    // Without a "data" key the previous list is kept and only the empty or list
                    // view is refreshed.
                    if (jInnerResponse.has("data")) {
                        JSONObject jData = jInnerResponse.getJSONObject("data");
                        questions = Question.fromJsonArray(jData.getJSONArray("questions"));
                        updateQuestionStates();

                        if (questions.size() > 0) {
                            // Scrolls to the first question with pin state 2, the one saved in the
                            // source's progress.
                            for (int i = 0; i < questions.size(); i++) {
                                if (questions.get(i).getPinState() == 2) {
                                    recyclerView.scrollToPosition(i);
                                    break;
                                }
                            }
                        }
                    }

                    if (questions.size() < 1)
                        showMessage(false, getString(R.string.no_question_found_exam));
                    else
                        showEmptyView(false);
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    Milera.getInstance().logException(QuestionsActivity.class, e);
                    Log.d(TAG, "onReceive: " + e.getMessage(), e);
                    showMessage(true, getString(R.string.network_problem_try_again));
                }

            } else if (type == 2) {
                int pos = intent.getIntExtra("position", -1);
                // -1 is both the default and the value sent when the tapped row had no adapter
                // position; either way the reply is ignored.
                if (pos < 0) return;

                try {
                    JSONObject jInnerResponse = new JSONObject(response);
                    boolean success = jInnerResponse.getBoolean("success");
                    jInnerResponse.getString("message");

                    // A successful review toggle changes nothing on screen; only a refusal is
                    // reported.
                    if (!success) {
                        snackbar.setText(R.string.network_problem_try_again);
                        snackbar.show();
                    }

                } catch (JSONException e) {
                    Milera.getInstance().logException(QuestionsActivity.class, e);
                    Log.d(TAG, "onReceive: " + e.getMessage(), e);
                    snackbar.setText(e.getMessage());
                    snackbar.show();
                }

            } else if (type == 3) {
                int pos = intent.getIntExtra("position", -1);
                if (pos < 0) return;

                try {
                    JSONObject jInnerResponse = new JSONObject(response);
                    boolean success = jInnerResponse.getBoolean("success");
                    jInnerResponse.getString("message");

                    if (success) {
                        // All states are cleared first because updateQuestionStates only marks
                        // questions up to the pinned one; without the reset, questions after the
                        // new pin would keep their old marks.
                        resetQuestionStates();
                        final Question question = questions.get(pos);
                        // The progress of the current source is moved to the tapped question. If
                        // the source has no progress yet, one is created with 0.0F, the source id
                        // and the question's page and id.
                        if (QuestionsActivity.this.type == 2) {
                            if (questionBundle.getProgress() != null) {
                                questionBundle.getProgress().setPage(question.getPage());
                                questionBundle.getProgress().setQuestionId(question.getId());
                            } else
                                questionBundle.setProgress(new ReferenceProgress(0.0F, questionBundle.getId(), question.getPage(), question.getId()));
                        } else {
                            if (subject.getProgress() != null) {
                                subject.getProgress().setPage(question.getPage());
                                subject.getProgress().setQuestionId(question.getId());
                            } else
                                subject.setProgress(new ReferenceProgress(0.0F, subject.getId(), question.getPage(), question.getId()));
                        }
                        updateQuestionStates();
                        adapter.notifyDataSetChanged();
                    } else {
                        snackbar.setText(R.string.network_problem_try_again);
                        snackbar.show();
                    }

                } catch (JSONException e) {
                    Milera.getInstance().logException(QuestionsActivity.class, e);
                    Log.d(TAG, "onReceive: " + e.getMessage(), e);
                    snackbar.setText(e.getMessage());
                    snackbar.show();
                }
            }
        }
    };

    public final void loadQuestions(int page) {
        // At most one list load runs at a time; callers that clear isLoading first force a new
        // one.
        if (isLoading) return;

        isLoading = true;
        // With isLoading now true, this shows the progress animation and the swipe indicator and
        // hides any empty-state message.
        updateLoadingState();

        try {
            String url;
            JSONObject jParams = new JSONObject();
            jParams.put("user_id", prefManager.getUserId());
            jParams.put("page", page);
            // Type 2 posts to getUserBundleQuestions with bundle_id; every other type posts to
            // getUserSubjectQuestions with subject_id.
            if (type == 2) {
                url = PrefManager.getInstance(Milera.getInstance()).getBaseUrl()
                    + "getUserBundleQuestions";

                jParams.put("bundle_id", refId);
            } else {
                url = PrefManager.getInstance(Milera.getInstance()).getBaseUrl()
                        + "getUserSubjectQuestions";

                jParams.put("subject_id", refId);
            }

            Log.d(TAG, "getQuestions: Url: " + url);
            Log.d(TAG, "getQuestions: params: " + jParams.toString());

            Request request = RequestFactory.postRequest(
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, response);

                            // Cleared before broadcasting so the receiver's isLoading check treats
                            // this reply as current.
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
                            isLoading = false;

                            String errorResponse = AppUtils.volleyErrorToString(
                                    TAG,
                                    error
                            );
                            Milera.getInstance().logError(QuestionsActivity.class, AppUtils.volleyErrorToString(
                                    TAG,
                                    error
                            ));
                            Log.d(TAG, "onErrorResponse: " + errorResponse);

                            // The error text goes back as the "error" extra with type 1, which
                            // sends the receiver down its failure branch.
                            Intent intent = new Intent();
                            intent.putExtra("type", 1);
                            intent.putExtra("error", errorResponse);
                            broadcastResponse(intent);
                        }
                    },
                    jParams.toString()
            );
            request.setTag(TAG);
            requestQueue.add(request);
        } catch (JSONException e) {
            Milera.getInstance().logException(QuestionsActivity.class, e);
            Log.e(TAG, "getQuestions: " + e.getMessage(), e);
        }
    }

    public final void broadcastResponse(Intent intent) {
        // The action matches the filter registered in onStart, and setPackage keeps delivery
        // inside this app.
        intent.setAction("af.edu.milera.ResponseReceiverQuestions");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    // Marks the questions before the saved one as passed and the saved one as pinned.
    public final void updateQuestionStates() {
        // Example: progress points to q3 and the list is q1, q2, q3, q4. q1 and q2 get 1, q3 gets
        // 2, and q4 keeps its current state. If no id matches, every question gets 1; with no
        // progress, nothing changes.
        if (type == 2) {
            if (questionBundle.getProgress() != null)
                for(Question question : questions) {
                    if (question.getId().equals(questionBundle.getProgress().getQuestionId())) {
                        question.setPinState(2);
                        return;
                    }
                    else
                        question.setPinState(1);
                }
        } else {
            if (subject.getProgress() != null)
                for(Question question : questions) {
                    if (question.getId().equals(subject.getProgress().getQuestionId())) {
                        question.setPinState(2);
                        return;
                    }
                    else
                        question.setPinState(1);
                }
        }
    }

    /**
     * Used before a new pin is applied so that no mark from the previous pin survives.
     */
    public final void resetQuestionStates() {
        for(Question question : questions) {
            question.setPinState(0);
        }
    }

    public final void showEmptyView(boolean show) {
        // Shows either the list or the message and icon, never both.
        if (show) {
            recyclerView.setVisibility(View.GONE);
            responseText.setVisibility(View.VISIBLE);
            responseIcon.setVisibility(View.VISIBLE);
        }
        else {
            responseText.setVisibility(View.GONE);
            responseIcon.setVisibility(View.GONE);

            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * isNoConnection chooses the no-connection icon, otherwise the empty icon; the message view is
     * then shown in place of the list.
     */
    public final void showMessage(boolean isNoConnection, String message) {
        responseText.setText(message);

        if (isNoConnection)
            responseIcon.setImageResource(R.drawable.ic_no_connection);
        else
            responseIcon.setImageResource(R.drawable.ic_empty);

        showEmptyView(true);
    }

    public final void updateLoadingState() {
        // The swipe indicator and the progress animation both follow isLoading, so this must be
        // called after every change to that flag.
        swipeRefreshLayout.setRefreshing(isLoading);
        if (isLoading) {
            showEmptyView(false);
            progressBar.setVisibility(View.VISIBLE);
        }
        else
            progressBar.setVisibility(View.GONE);
    }

    public final void putResult() {
        Intent intent = new Intent();
        // The extra key follows the source kind: "qBundle" for bundles, "subject" otherwise. It
        // carries any progress changed by a pin, so the caller sees the new position.
        if (type == 2) {
            intent.putExtra("qBundle", questionBundle);
        } else {
            intent.putExtra("subject", subject);
        }
        // The result is always RESULT_OK; calling this again just replaces the intent with the
        // same data.
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Binds each question, its pin colouring and a nested choices grid, and sends review and pin
     * requests from the row icons.
     */
    public class QuestionAdapter extends RecyclerView.Adapter<QuestionViewHolder> {
        public final LayoutInflater inflater;

        /**
         * Each flag allows one request of its kind at a time. Taps while one is pending are
         * ignored until its success or error listener runs or the activity stops.
         */
        public boolean reviewPending;
        public boolean pinPending;

        public QuestionAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }

        @Override
        public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_item_question, parent, false);
            return new QuestionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final QuestionViewHolder holder, int position) {
            final Question question = questions.get(position);

            // Rewrites the model on every bind: newlines and "&nbsp;" are removed, then trimmed
            // and normalized. At least four choices are required, or get(3) throws
            // IndexOutOfBoundsException.
            question.setText(AppUtils.normalizeText(question.getText().replaceAll("\n", "").replaceAll("&nbsp;", "").trim()));
            question.getChoices().set(0, AppUtils.normalizeText(question.getChoices().get(0).replaceAll("\n", "").replaceAll("&nbsp;", "").trim()));
            question.getChoices().set(1, AppUtils.normalizeText(question.getChoices().get(1).replaceAll("\n", "").replaceAll("&nbsp;", "").trim()));
            question.getChoices().set(2, AppUtils.normalizeText(question.getChoices().get(2).replaceAll("\n", "").replaceAll("&nbsp;", "").trim()));
            question.getChoices().set(3, AppUtils.normalizeText(question.getChoices().get(3).replaceAll("\n", "").replaceAll("&nbsp;", "").trim()));


            // Pin state 1 (passed) or 2 (pinned) tints the row; only state 2 gets the pinned icon.
            if (question.getPinState() > 0)
                holder.mainLayout.setBackgroundResource(R.color.pinned);
            else
                holder.mainLayout.setBackgroundResource(R.color.unPinned);

            if (question.getPinState() == 2)
                holder.pinIcon.setImageResource(R.drawable.ic_pin_pinned);
            else
                holder.pinIcon.setImageResource(R.drawable.ic_pin_unpinned);

            holder.questionText.setText(question.getText());
            // Reveals the choices grid and hides the button; nothing on bind sets them back.
            holder.showChoicesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.showChoicesButton.setVisibility(View.GONE);
                    holder.choicesList.setVisibility(View.VISIBLE);
                }
            });

            // The question is captured at bind time but the position is read at click time. A row
            // being removed gives -1, which the receiver ignores.
            holder.reviewIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addRemoveReview(holder.getAdapterPosition(), question.getPage(), question.getId());
                }
            });

            holder.pinIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addRemovePin(holder.getAdapterPosition(), question.getPage(), question.getId());
                }
            });

            // Two columns; a new AnswerAdapter is made on each bind over the question's own
            // choices list.
            holder.choicesList.setLayoutManager(new GridLayoutManager(QuestionsActivity.this, 2));
            holder.choicesList.setAdapter(
                    new AnswerAdapter(
                            QuestionsActivity.this,
                            question.getChoices(),
                            question.getCorrectIndex()
                    )
            );
        }

        /**
         * The "action" is always 1 and "type" is the source kind (1 subject, 2 bundle). The
         * success reply returns as a type 2 broadcast with the row position.
         */
        public final void addRemoveReview(final int position, int page, String questionId) {
            if (reviewPending) return;
            reviewPending = true;
            Milera.getInstance().broadcastStartMusic(R.raw.bookmarked);
            try {

                JSONObject jParams = new JSONObject();
                jParams.put("user_id", prefManager.getUserId());
                jParams.put("ref_id", refId);
                jParams.put("question_id", questionId);
                jParams.put("type", type);
                jParams.put("page", page);
                jParams.put("action", 1);

                Log.d(TAG, "addRemoveReview: params: " + jParams.toString());
                Request request = RequestFactory.postRequest(
                        PrefManager.getInstance(Milera.getInstance()).getBaseUrl() + "addRemoveReview",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                reviewPending = false;
                                Log.d(TAG, "onResponse: " + response);

                                Intent intent = new Intent();
                                intent.putExtra("response", response);
                                intent.putExtra("position", position);
                                intent.putExtra("type", 2);
                                broadcastResponse(intent);
                            }
                        },
                        new Response.ErrorListener() {
                            // The error path only logs and clears the flag; no broadcast is sent,
                            // so the screen stays as it is.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                reviewPending = false;
                                Milera.getInstance().logError(QuestionsActivity.class, AppUtils.volleyErrorToString(TAG, error));
                                Log.d(TAG, "onErrorResponse: " + AppUtils.volleyErrorToString(TAG, error));
                            }
                        },
                        jParams.toString()
                );
                request.setTag(TAG);
                requestQueue.add(request);
            } catch (JSONException e) {
                Milera.getInstance().logException(QuestionsActivity.class, e);
                Log.e(TAG, "addRemoveReview: " + e.getMessage(), e);
            }
        }

        /**
         * Sends no "action" field. A successful reply returns as a type 3 broadcast, which moves
         * the saved progress to this question and recomputes every pin state.
         */
        public final void addRemovePin(final int position, int page, String questionId) {
            if (pinPending) return;
            pinPending = true;
            Milera.getInstance().broadcastStartMusic(R.raw.pinquestion);

            try {
                JSONObject jParams = new JSONObject();
                jParams.put("user_id", prefManager.getUserId());
                jParams.put("ref_id", refId);
                jParams.put("question_id", questionId);
                jParams.put("type", type);
                jParams.put("page", page);

                Log.d(TAG, "addRemovePin: params: " + jParams.toString());

                Request request = RequestFactory.postRequest(
                        PrefManager.getInstance(Milera.getInstance()).getBaseUrl() + "addRemovePin",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                pinPending = false;
                                Log.d(TAG, "onResponse: " + response);

                                Intent intent = new Intent();
                                intent.putExtra("response", response);
                                intent.putExtra("position", position);
                                intent.putExtra("type", 3);
                                broadcastResponse(intent);
                            }
                        },
                        new Response.ErrorListener() {
                            // As with reviews, a failure only logs and releases the flag; the pin
                            // shown on screen stays unchanged.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                pinPending = false;
                                Milera.getInstance().logError(QuestionsActivity.class, AppUtils.volleyErrorToString(TAG, error));
                                Log.d(TAG, "onErrorResponse: " + AppUtils.volleyErrorToString(TAG, error));
                            }
                        },
                        jParams.toString()
                );
                request.setTag(TAG);
                requestQueue.add(request);
            } catch (JSONException e) {
                Milera.getInstance().logException(QuestionsActivity.class, e);
                Log.e(TAG, "addRemovePin: " + e.getMessage(), e);
            }
        }

        @Override
        public int getItemCount() {
            // Reads the activity's list at call time, so it reflects any replacement made by the
            // receiver.
            return questions.size();
        }

    }

    /**
     * Looks up each row's views once, so binding only sets their content and listeners.
     */
    public class QuestionViewHolder extends RecyclerView.ViewHolder {
        public RecyclerView choicesList;
        public View mainLayout;
        public ImageView pinIcon, reviewIcon;
        public TextView questionText;
        public TextView showChoicesButton;

        public QuestionViewHolder(View itemView) {
            super(itemView);

            pinIcon = itemView.findViewById(R.id.ivPin);
            reviewIcon = itemView.findViewById(R.id.ivAddToReview);
            showChoicesButton = itemView.findViewById(R.id.tvShowChoices);
            choicesList = itemView.findViewById(R.id.rvChoices);
            questionText = itemView.findViewById(R.id.tvQuestion);
            mainLayout = itemView.findViewById(R.id.layoutMain);
        }
    }

    /**
     * Lists one question's choices and highlights the correct one by its position.
     */
    public class AnswerAdapter extends RecyclerView.Adapter<AnswerAdapter.AnswerViewHolder> {
        public ArrayList<String> answers;
        public int correctIndex;
        public final LayoutInflater inflater;

        public AnswerAdapter(Context context, ArrayList<String> answers, int correctIndex) {
            inflater = LayoutInflater.from(context);
            this.answers = answers;
            this.correctIndex = correctIndex;
        }

        @Override
        public void onBindViewHolder(AnswerViewHolder holder, int position) {
            final String answer = answers.get(position);

            // Only the choice whose position equals correctIndex gets the correct colour. An index
            // outside the list colours every choice gray.
            if (position == correctIndex) {
                holder.answerText.setTextColor(getResources().getColor(R.color.correct2));
                holder.answerLabel.setTextColor(getResources().getColor(R.color.correct2));
            } else {
                holder.answerText.setTextColor(getResources().getColor(R.color.gray_3));
                holder.answerLabel.setTextColor(getResources().getColor(R.color.gray_3));
            }

            holder.answerText.setText(answer);
            // The label comes from the choice's position, so its order matches the order of the
            // choices list.
            holder.answerLabel.setText(AppUtils.getAnswerText(QuestionsActivity.this, position));
        }

        @Override
        public AnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_item_question_answer, parent, false);
            return new AnswerViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // The count follows the list shared with the question, which the question adapter
            // trims and normalizes in place on each bind.
            return answers.size();
        }

        public class AnswerViewHolder extends RecyclerView.ViewHolder {
            public TextView answerText;
            public TextView answerLabel;

            /**
             * Holds the choice text and its position label, both coloured together in
             * onBindViewHolder.
             */
            public AnswerViewHolder(View itemView) {
                super(itemView);
                answerText = itemView.findViewById(R.id.tvAnswer);
                answerLabel = itemView.findViewById(R.id.tvAns);
            }
        }
    }
}

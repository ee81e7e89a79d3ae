/*
 * Shows the comments for one video, lets the user post a new one, and lets the user close the
 * screen. The video comes from the launching intent and is kept in a CourseListState view model,
 * along with the comment list and the loading, posting and first-load flags. Those flags survive
 * rotation, so they decide whether a fetch or post may start. loadComments fetches the list and
 * hands it to the view model, and the observer on getCourses() passes each list to the adapter.
 * postComment sends the text and, on success, calls loadComments again. updateRefreshState,
 * setErrorVisible and displayError switch the screen between list, spinner and message panel.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.textview.MaterialTextView;

import milera.ui.base.BaseLanguageActivity;

import app.adapter.CommentAdapter;
import app.model.Contact;
import app.network.RequestFactory;
import app.network.VolleySingleton;
import app.util.AppUtils;
import app.viewmodel.CourseListState;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoCommentsActivity extends BaseLanguageActivity {
    /**
     * Also used as the Volley request tag, so onDestroy can cancel every request this screen
     * queued.
     */
    public final String TAG = VideoCommentsActivity.class.getSimpleName();

    public CommentAdapter adapter;
    public RequestQueue requestQueue;

    public PrefManager prefManager;

    /**
     * Outlives the activity across configuration changes, so flags stored here keep their values
     * after rotation while the views are rebuilt.
     */
    public CourseListState viewModel;

    public ProgressDialog progressDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_comments);

        prefManager = PrefManager.getInstance(this);

        VolleySingleton vs = VolleySingleton.getInstance();
        requestQueue = vs.getRequestQueue();

        viewModel = new ViewModelProvider(this).get(CourseListState.class);
        // The parcelable "video" extra is copied into the view model each time the screen is
        // created, and every title, cover, author and id below is read from it.
        if (viewModel != null) viewModel.video = getIntent().getParcelableExtra("video");
        adapter = new CommentAdapter(this);

        final RecyclerView rvCourses = findViewById(R.id.rvComments);
        rvCourses.setLayoutManager(new LinearLayoutManager(this));
        rvCourses.setItemAnimator(new DefaultItemAnimator());
        rvCourses.setAdapter(adapter);

        final SimpleDraweeView image = findViewById(R.id.ivVideoImage);
        image.setImageURI(viewModel != null && viewModel.video != null ? viewModel.video.getCoverUrl() : null);

        final TextView tvVideoTitle = findViewById(R.id.tvVideoTitle);
        tvVideoTitle.setText(viewModel != null && viewModel.video != null ? viewModel.video.getTitle() : null);

        final TextView tvNumFols = findViewById(R.id.tvNumFollowers);
        tvNumFols.setText(viewModel != null && viewModel.video != null ? viewModel.video.getAuthor() : null);

        final MaterialTextView mtvConfirm = findViewById(R.id.mtvConfirm);
        // The confirm text closes the screen; a request still in flight is then cancelled by
        // onDestroy.
        mtvConfirm.setOnClickListener((p) -> VideoCommentsActivity.this.finish());

        final EditText etComment = findViewById(R.id.etComment);
        etComment.setOnEditorActionListener((textView, i, keyEvent) -> {
            // Sends on the keyboard's search or done action, or on a hardware Enter key-down;
            // returning true consumes the event so the field does not also get a newline.
            if (i == EditorInfo.IME_ACTION_SEARCH || i == EditorInfo.IME_ACTION_DONE ||
                    (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                sendComment();
                return true;
            }
            return false;
        });

        // send comment
        final ImageView btnSend = findViewById(R.id.btnSend);
        btnSend.setOnClickListener((p) -> sendComment());

        viewModel.getCourses().observe(this, courses -> {
            if (adapter != null) adapter.setComments(courses);
            // An empty list shows the no-comment message with the empty icon (enable false) rather
            // than the no-connection icon.
            if (courses.size() < 1) {
                String msg = getString(R.string.no_comment_found);
                displayError(false, msg);
            } else setErrorVisible(false);
        });

        // pull to refresh
        final SwipeRefreshLayout srlRefresh = findViewById(R.id.srlRefresh);
        srlRefresh.setOnRefreshListener(this::loadComments);

        // firstLoad is kept in the view model, so a rotated activity reuses the list it already
        // has instead of fetching again; it is cleared before loading so only the first creation
        // triggers the fetch.
        if (viewModel.firstLoad) {
            viewModel.firstLoad = false;
            loadComments();
        }
    }

    public final void loadComments() {
        // A pull-to-refresh or post-triggered reload that arrives while a fetch is pending is
        // dropped; the pending response will update the list anyway.
        if (viewModel.loading) return;
        viewModel.loading = true;
        updateRefreshState();

        // For a video with id 42 the URL becomes the API base followed by "getVideoComment/42/1";
        // with no video, String.format writes "null" in place of the id.
        final String url = String.format(PrefManager.getInstance(Milera.getInstance()).getApi() + "getVideoComment/%s/%s",
                viewModel != null && viewModel.video != null ? viewModel.video.getId() : null, "1");
        final Request request = RequestFactory.getRequest(url, (response, err) -> {
            // The flag is cleared before parsing, so a malformed response still lets the next
            // refresh start.
            if (viewModel != null) viewModel.loading = false;
            updateRefreshState();

            if (response != null) {
                Log.d(TAG, response);
                try {
                    final JSONObject jo = new JSONObject(response);
                    // A response without a "data" key leaves the current list unchanged and shows
                    // no message.
                    if (jo.has("data")) {
                        if (viewModel != null) viewModel.courses = Contact.listFromJson(jo.getJSONArray("data"));
                        if (viewModel != null) viewModel.refreshCourses();
                    }
                } catch (final JSONException e) {
                    Milera.getInstance().logException(VideoCommentsActivity.class, e);
                    Log.d(TAG, "onReceive: " + e.getMessage(), e);
                    displayError(true, getString(R.string.network_problem_try_again));
                }
            } else if (err != null) {
                String errString = AppUtils.volleyErrorToString(TAG, err);
                Milera.getInstance().logError(VideoCommentsActivity.class, AppUtils.volleyErrorToString(TAG, err));
                Log.d(TAG, "onErrorResponse: " + errString);
                displayError(true, getString(R.string.network_problem_try_again));
            }
        });
        if (requestQueue != null) {
            // The tag ties the request to cancelAll(TAG) in onDestroy, so its callback does not
            // run against destroyed views.
            request.setTag(TAG);
            requestQueue.add(request);
        }
    }

    public final void sendComment() {
        final EditText etComment = findViewById(R.id.etComment);
        final String comment = etComment.getText().toString().trim();
        // Text that is empty after trimming is ignored, so a whitespace-only comment is never
        // sent.
        if (comment.length() <= 0) return;
        AppUtils.hideKeyboard(this, findViewById(R.id.etComment));
        postComment(viewModel.video.getId(), comment);
    }

    public final void postComment(String videoId, String comment) {
        // hasError stays true while a post is pending, so repeated taps or Enter presses send only
        // one request until the callback clears it.
        if (viewModel.hasError) return;
        viewModel.hasError = true;

        showProgressDialog("");

        JSONObject jo = new JSONObject();
        try {
            jo.put("comment", comment);
            jo.put("video_id", videoId);
            // If building the body throws, the error is only logged and the request is still sent
            // with whichever fields were set.
            jo.put("user_id", prefManager != null ? prefManager.getUserId() : null);
        } catch (Exception e) {
            Log.d(TAG, "likeUnlikeCourse: " + e.getMessage(), e);
        }

        PrefManager pref = PrefManager.getInstance(Milera.getInstance());
        final Request request = RequestFactory.postJsonRequest(pref.getApi() + "commentVideo", jo.toString(), (response, err) -> {
            hideProgressDialog();
            if (viewModel != null) viewModel.hasError = false;
            if (response != null) {
                Log.d(TAG, response);
                // On success the field is emptied and unfocused, and the list is reloaded so the
                // new comment appears. On failure the text is kept so the user can retry.
                if (findViewById(R.id.etComment) != null) {
                    ((EditText) this.findViewById(R.id.etComment)).setText("");
                    ((EditText) this.findViewById(R.id.etComment)).clearFocus();
                }

                loadComments();
            } else if (err != null) {
                String errStr = AppUtils.volleyErrorToString(TAG, err);
                Milera.getInstance().logError(VideoCommentsActivity.class, AppUtils.volleyErrorToString(TAG, err));
                Log.d(TAG, "onErrorResponse: " + errStr);
                Toast.makeText(VideoCommentsActivity.this, R.string.fui_general_error, Toast.LENGTH_SHORT).show();
            }
        });

        if (requestQueue != null) {
            request.setTag(TAG);
            requestQueue.add(request);
        }
    }

    /**
     * Only one dialog exists at a time. It cannot be cancelled by the user and closes only when
     * the post callback runs or the screen is destroyed; any exception while showing it is ignored.
     */
    public final void showProgressDialog(String progMsg) {
        try {
            if (progressDialog != null && progressDialog.isShowing())
                return;

            progressDialog = new ProgressDialog(this);
            if (progressDialog != null) progressDialog.setMessage(progMsg);
            if (progressDialog != null) progressDialog.setCancelable(false);
            if (progressDialog != null) progressDialog.show();
        } catch (final Exception ignored) {
        }
    }

    /**
     * Does nothing when no dialog is showing, so onDestroy can call it whether or not a post was
     * pending.
     */
    public final void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            if (progressDialog != null) progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        if (requestQueue != null) requestQueue.cancelAll(TAG);
        hideProgressDialog();
        if (viewModel != null) {
            // A fetch cancelled mid-flight never delivers its list, so firstLoad is set again and
            // the recreated screen refetches. The flags are cleared because the cancelled
            // callbacks will not clear them.
            if (viewModel.loading) viewModel.firstLoad = true;
            viewModel.loading = false;
            viewModel.hasError = false;
        }
        super.onDestroy();
    }

    /**
     * Mirrors viewModel.loading onto the swipe spinner and the Lottie progress view; starting a
     * load also hides any message panel left from a previous failure.
     */
    public final void updateRefreshState() {
        // pull to refresh
        final SwipeRefreshLayout srlRefresh = findViewById(R.id.srlRefresh);
        if (srlRefresh != null) srlRefresh.setRefreshing(viewModel.loading);

        if (viewModel.loading) {
            setErrorVisible(false);
            final LottieAnimationView pbProgress = findViewById(R.id.pbProgress);
            if (pbProgress != null) pbProgress.setVisibility(View.VISIBLE);
        } else {
            final LottieAnimationView pbProgress = findViewById(R.id.pbProgress);
            if (pbProgress != null) pbProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the list and the message panel (text plus icon) mutually exclusive: true shows only
     * the panel, false shows only the list.
     */
    public final void setErrorVisible(boolean show) {
        if (show) {
            if (findViewById(R.id.rvComments) != null) findViewById(R.id.rvComments).setVisibility(View.GONE);

            if (findViewById(R.id.tvRspText) != null) findViewById(R.id.tvRspText).setVisibility(View.VISIBLE);
            if (findViewById(R.id.ivRspIcon) != null) findViewById(R.id.ivRspIcon).setVisibility(View.VISIBLE);
        } else {
            if (findViewById(R.id.tvRspText) != null) findViewById(R.id.tvRspText).setVisibility(View.GONE);
            if (findViewById(R.id.ivRspIcon) != null) findViewById(R.id.ivRspIcon).setVisibility(View.GONE);

            if (findViewById(R.id.rvComments) != null) findViewById(R.id.rvComments).setVisibility(View.VISIBLE);
        }
    }

    /**
     * enable true marks a network or parse failure (no-connection icon), false marks an empty
     * result (empty icon); in both cases the message replaces the list.
     */
    public final void displayError(boolean enable, String msg) {
        if (findViewById(R.id.tvRspText) != null) ((TextView) findViewById(R.id.tvRspText)).setText(msg);

        if (enable) {
            if (findViewById(R.id.ivRspIcon) != null) ((ImageView) findViewById(R.id.ivRspIcon)).setImageResource(R.drawable.ic_no_connection);
        } else {
            if (findViewById(R.id.ivRspIcon) != null) ((ImageView) findViewById(R.id.ivRspIcon)).setImageResource(R.drawable.ic_empty);
        }

        setErrorVisible(true);
    }

    public HashMap _$_findViewCache;

    /**
     * Lazily creates the map, then returns the cached view for the id or looks it up and stores
     * it. A null lookup is stored as null, so later calls for that id search again.
     */
    public View _$_findCachedViewById(final int viewId) {
        if (_$_findViewCache == null) {
            _$_findViewCache = new HashMap();
        }

        View view = (View)_$_findViewCache.get(viewId);
        if (view == null) {
            view = this.findViewById(viewId);
            _$_findViewCache.put(viewId, view);
        }

        return view;
    }
}

/*
 * Shows, in a bottom sheet dialog, the comments for the Major passed in its arguments, and lets
 * the user post a new one. loadComments() and postComment() each send a JSON POST through the
 * shared Volley queue. Their callbacks pack the reply or error into an Intent whose "type" extra
 * is 1 for a load or 2 for a post, and sendBroadcastResponse() passes it straight to
 * responseReceiver.onReceive(). That handler updates the comments list, which CommentsAdapter
 * reads directly, along with the progress, empty-state and snackbar views. Two in-flight flags
 * block a second request of the same kind, and onDetach() cancels every request tagged with TAG.
 */
package app.fragments;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;

import app.model.Major;
import app.model.MajorComment;
import app.model.UserProfile2;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.util.AppUtils;

import java.util.ArrayList;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bottom sheet dialog that lists the comments of a major and posts new ones.
 */
public class MajorCommentsFragment extends BottomSheetDialogFragment implements DialogInterface.OnShowListener {
    /**
     * Serves as the log tag and as the Volley request tag, so onDetach() can cancel the requests
     * tagged with it.
     */
    public static final String TAG = MajorCommentsFragment.class.getSimpleName();
    /**
     * True after restoring from saved state with no load in flight. onViewCreated() then keeps the saved
     * list and does not load again.
     */
    public boolean commentsRestored;
    /**
     * Set from the "major" argument in onCreate(); its id goes into both request bodies and into
     * entries added after a successful post.
     */
    public Major major;
    /**
     * Backing list for CommentsAdapter. A load replaces the whole object and a successful post
     * appends to it, so the adapter must read this field rather than keep its own reference.
     */
    public ArrayList<MajorComment> comments = new ArrayList<>();
    /**
     * Created once in onViewCreated() with empty text; each error path sets its text before
     * calling show().
     */
    public Snackbar snackbar;
    /**
     * Found in onShow() on the dialog's coordinator layout params; bottomSheetCallback uses it to
     * push the sheet back to expanded.
     */
    public BottomSheetBehavior bottomSheetBehavior;
    public LottieAnimationView progressView;
    public TextView emptyText;
    public ImageView emptyIcon;
    public PrefManager prefManager;
    public RequestQueue requestQueue;
    /**
     * Guards loadComments() against a second request and tells updateProgressVisibility() whether
     * to show the spinner; both Volley callbacks reset it, and onSaveInstanceState() saves it.
     */
    public boolean isLoadingComments;
    /**
     * Guards postComment(), so taps while a post is pending are ignored; both Volley callbacks
     * reset it.
     */
    public boolean isPostingComment;
    public EditText commentInput;
    public ImageView sendButton;
    public RecyclerView commentsList;
    public CommentsAdapter commentsAdapter;
    /**
     * Keeps the sheet fully open: the collapsed and dragging states are pushed back to expanded,
     * and a hidden sheet dismisses the dialog fragment.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
            if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
            if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }

    };
    /**
     * Handles the results of both request kinds. It is not registered as a receiver here;
     * sendBroadcastResponse() calls onReceive() directly with the Intent built in the Volley
     * callbacks.
     */
    public BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String response = intent.getStringExtra("response");
            final String error = intent.getStringExtra("error");
            // A missing type gives -1, which matches neither branch, so such an Intent only shows
            // the snackbar when it carries an error.
            final int type = intent.getIntExtra("type", -1);
            boolean hasError = false;
            // An error extra takes precedence over any response. For a load it also hides the
            // spinner and shows the no-connection empty state, and for every type it shows the
            // snackbar.
            if (error != null) {
                hasError = true;

                if (type == 1) {//get comments
                    // The error callback cleared isLoadingComments before delivery, so this call
                    // hides the spinner.
                    updateProgressVisibility();
                    showEmptyMessage(true, getString(R.string.network_problem_try_again));
                }
                snackbar.setText(R.string.network_problem_try_again);
                snackbar.show();
            }
            if (!hasError) {
                if (type == 1) //getting comments
                {
                    // onResponse() cleared isLoadingComments before delivery, so the spinner is
                    // hidden before the reply is parsed.
                    updateProgressVisibility();
                    try {
                        final JSONObject jsonObject = new JSONObject(response);
                        // getBoolean() and getString() throw JSONException when a key is missing,
                        // which lands in the catch below and shows the error state.
                        boolean isSuccessful = jsonObject.getBoolean("success");
                        String message = jsonObject.getString("message");

                        // Without a "data" key the current list is kept, and the size check below
                        // sets the empty state from it.
                        if (jsonObject.has("data")) {
                            comments = MajorComment.parseList(jsonObject.getJSONArray("data"));
                        }
                        // For example, a "data" array with 0 items shows the plain empty icon and
                        // the no_comment_found text, while 3 items hide the empty views and show
                        // the list.
                        if (comments.size() < 1) {
                            showEmptyMessage(false, getString(R.string.no_comment_found));
                        } else {
                            setEmptyStateVisible(false);
                        }
                        // The adapter reads the comments field, so after the list object is
                        // replaced above, this refresh shows the new list.
                        commentsAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        // A malformed load reply is logged and then shown as the no-connection
                        // empty state.
                        Milera.getInstance().logException(MajorCommentsFragment.class, e);
                        Log.d(TAG, "onReceive: " + e.getMessage(), e);
                        showEmptyMessage(true, getString(R.string.network_problem_try_again));
                    }
                }
                // For post results, the list changes only when the server reports success; the
                // posted text comes from the "comment" extra set in postComment()'s success
                // callback.
                if (type == 2) //post comment
                {
                    try {
                        final JSONObject jsonObject = new JSONObject(response);
                        boolean isSuccessful = jsonObject.getBoolean("success");
                        String message = jsonObject.getString("message");

                        if (isSuccessful) {
                            // The new entry is built from the stored profile and the comment text
                            // that was posted. The field is cleared afterwards.
                            comments.add(new MajorComment(
                                    new UserProfile2(
                                            prefManager.getUserId(),
                                            prefManager.getUserDisplayName(),
                                            prefManager.getUserImage()),
                                    major.getId(),
                                    intent.getStringExtra("comment")));
                            // The input is cleared only after success, so a failed post leaves the
                            // text in place for another try.
                            commentInput.setText("");
                            commentInput.clearFocus();
                            commentsAdapter.notifyDataSetChanged();
                            // The first comment on an empty list must hide the empty-state views
                            // and show the list.
                            setEmptyStateVisible(false);
                        } else {
                            snackbar.setText(R.string.network_problem_try_again);
                            snackbar.show();
                        }

                    } catch (JSONException e) {
                        // A malformed post reply is only logged: no snackbar is shown, and the
                        // input keeps its text.
                        Milera.getInstance().logException(MajorCommentsFragment.class, e);
                        Log.d(TAG, "onReceive: " + e.getMessage(), e);
                    }
                }
            }
        }
    };

    /**
     * Mandatory constructor for instantiating the fragment.
     */
    public MajorCommentsFragment() {
    }

    /**
     * Stores the Major under "major" so that onCreate() can read it back, including when the
     * framework recreates the fragment through the empty constructor.
     */
    public static MajorCommentsFragment newInstance(Major major) {
        MajorCommentsFragment fragment = new MajorCommentsFragment();
        Bundle args = new Bundle();
        args.putParcelable("major", major);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            major = getArguments().getParcelable("major");
        }
        // Restores the list saved by onSaveInstanceState(). These keys must match the ones used
        // there. A load that was in flight at save time is started again.
        if (savedInstanceState != null) {
            //restored from saved instance
            comments = savedInstanceState.getParcelableArrayList("comments");
            // For example, a save with isLoadingMajorComments true gives false here, so
            // onViewCreated() calls loadComments() again; a save with false gives true, and the
            // saved list is shown as it is.
            commentsRestored = !savedInstanceState.getBoolean("isLoadingMajorComments");
        }
        // Both requests go through this queue, taken from ImageCache; prefManager supplies the
        // user id and profile used in request bodies and in new list entries.
        requestQueue = ImageCache.getInstance().getRequestQueue();
        prefManager = PrefManager.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_major_comment_list_dialog, container, false);
        // The fragment is its own show listener, so onShow() runs once the dialog window exists
        // and the sheet container can be found.
        getDialog().setOnShowListener(this);

        return view;
    }

    /**
     * Sends a comment for the current major; type goes into the body as "type" and comes back in
     * the result Intent as "oprType", with the text as "comment" so onReceive() can build the new
     * entry. A call made while isPostingComment is set does nothing.
     */
    public final void postComment(final int type, final String comment) {
        if (!isPostingComment) {
            isPostingComment = true;
            JSONObject postData = new JSONObject();
            // A JSONException here is logged, and the request is still sent with whatever fields
            // were set.
            try {
                postData.put("major_id", major.getId());
                postData.put("user_id", prefManager.getUserId());
                postData.put("comment", comment);
                postData.put("type", type);
            } catch (JSONException e) {
                Milera.getInstance().logException(MajorCommentsFragment.class, e);
                Log.e(TAG, "likePost: " + e.getMessage(), e);
            }
            final String postDataString = postData.toString();

            // The endpoint is the API base from PrefManager plus "majorCommentOrLike", and the
            // body is the JSON string built above.
            Request postRequest = RequestFactory.createRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "majorCommentOrLike",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, response);
                            // The flag is cleared before delivery, so another post can start as
                            // soon as this result is handled.
                            isPostingComment = false;
                            Intent responseIntent = new Intent();
                            responseIntent.putExtra("type", 2);
                            responseIntent.putExtra("oprType", type);
                            responseIntent.putExtra("comment", comment);
                            responseIntent.putExtra("response", response);
                            sendBroadcastResponse(responseIntent);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors also clear the flag, so a failed post can be retried; the message
                    // goes out under "error", which onReceive() checks before anything else.
                    isPostingComment = false;
                    final String errorMsg = AppUtils.volleyErrorToString(TAG, error);
                    Milera.getInstance().logError(MajorCommentsFragment.class, AppUtils.volleyErrorToString(TAG, error));
                    Log.d(TAG, "onErrorResponse: " + errorMsg);
                    Intent responseIntent = new Intent();
                    responseIntent.putExtra("type", 2);
                    responseIntent.putExtra("oprType", type);
                    responseIntent.putExtra("error", errorMsg);
                    sendBroadcastResponse(responseIntent);
                }
            }, postDataString);
            // The same TAG is later passed to requestQueue.cancelAll() in L0().
            postRequest.setTag(TAG);
            // Add the request to the RequestQueue.
            requestQueue.add(postRequest);
        }
    }

    /**
     * Fetches the comments of the current major. isLoadingComments is set before
     * updateProgressVisibility(), so the spinner shows and the empty views hide until a callback
     * clears the flag. A call made while a load is pending does nothing.
     */
    public final void loadComments() {
        if (!isLoadingComments) {
            isLoadingComments = true;
            updateProgressVisibility();

            JSONObject postData = new JSONObject();
            try {
                postData.put("user_id", prefManager.getUserId());
                postData.put("major_id", major.getId());
                postData.put("type", 1);
            } catch (JSONException e) {
                Milera.getInstance().logException(MajorCommentsFragment.class, e);
                Log.e(TAG, "likePost: " + e.getMessage(), e);
            }
            final String postDataString = postData.toString();

            Request postRequest = RequestFactory.createRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "getMajorCommentOrLike",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, response);
                            isLoadingComments = false;
                            Intent responseIntent = new Intent();
                            responseIntent.putExtra("type", 1);
                            responseIntent.putExtra("response", response);
                            sendBroadcastResponse(responseIntent);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    isLoadingComments = false;
                    final String errorMsg = AppUtils.volleyErrorToString(TAG, error);
                    Milera.getInstance().logError(MajorCommentsFragment.class, AppUtils.volleyErrorToString(TAG, error));
                    Log.d(TAG, "onErrorResponse: " + errorMsg);
                    Intent responseIntent = new Intent();
                    responseIntent.putExtra("type", 1);
                    responseIntent.putExtra("error", errorMsg);
                    sendBroadcastResponse(responseIntent);
                }
            }, postDataString);
            // The load is tagged the same way as posts, so onDetach() also cancels a pending load.
            postRequest.setTag(TAG);
            // Add the request to the RequestQueue.
            requestQueue.add(postRequest);
        }
    }

    /**
     * Cancels this fragment's tagged requests when it leaves its activity; Volley then delivers no
     * callback for them, so no result reaches views that are gone.
     */
    @Override
    public void onDetach() {
        requestQueue.cancelAll(TAG);
        super.onDetach();
    }

    /**
     * Delivery goes straight to responseReceiver on the calling thread. The action is set on the
     * Intent, but onReceive() never checks it.
     */
    public final void sendBroadcastResponse(final Intent responseIntent) {
        // With no getActivity(), the response is not delivered. The in-flight flags were already reset by
        // the callbacks.
        if (getActivity() != null) {
            responseIntent.setAction("af.edu.milera.ResponseReceiverMajorComments");
            responseReceiver.onReceive(getActivity(), responseIntent);
        }
    }

    /**
     * Showing the spinner also hides the empty-state views and shows the list container; hiding it
     * leaves the empty state as the caller set it.
     */
    public final void updateProgressVisibility() {
        if (isLoadingComments) {
            setEmptyStateVisible(false);
            progressView.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * The list and the empty icon with its text are always shown opposite each other.
     */
    public final void setEmptyStateVisible(boolean visible) {
        if (visible) {
            commentsList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            emptyIcon.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
            emptyIcon.setVisibility(View.GONE);
            commentsList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * isError picks the no-connection image, and otherwise the empty image is used; the text is
     * the caller's message in both cases.
     */
    public final void showEmptyMessage(boolean isError, String message) {
        emptyText.setText(message);
        if (isError) {
            emptyIcon.setImageResource(R.drawable.ic_no_connection);
        } else {
            emptyIcon.setImageResource(R.drawable.ic_empty);
        }
        setEmptyStateVisible(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("comments", comments);
        // Saving the loading flag lets a restored instance start again a load that was cut off.
        outState.putBoolean("isLoadingMajorComments", isLoadingComments);
    }

    /**
     * All views are bound before loadComments() runs, because the load path touches progressView
     * and the empty views at once.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        commentsList = (RecyclerView) view.findViewById(R.id.list);
        commentsList.setLayoutManager(new LinearLayoutManager(getContext()));
        commentsAdapter = new CommentsAdapter();
        commentsList.setAdapter(commentsAdapter);

        snackbar = Snackbar.make(view.findViewById(R.id.rootLayout), "", Snackbar.LENGTH_SHORT);
        progressView = (LottieAnimationView) view.findViewById(R.id.pbProgress);
        emptyText = (TextView) view.findViewById(R.id.tvRspText);
        emptyIcon = (ImageView) view.findViewById(R.id.ivRspIcon);
        sendButton = (ImageView) view.findViewById(R.id.ivSend);
        commentInput = (EditText) view.findViewById(R.id.etComment);

        // An empty field only shows an inline error; anything else, including whitespace only, is
        // posted with operation type 1.
        sendButton.setOnClickListener(v -> {
            if (!commentInput.getText().toString().isEmpty()) {
                postComment(1, commentInput.getText().toString());
            } else {
                commentInput.setError(getString(R.string.type_comment_here));
            }
        });

        if (!commentsRestored) {
            loadComments();
        }
    }

    /**
     * Once the dialog is shown, this replaces the sheet container's background, keeps the keyboard
     * hidden at first, and attaches bottomSheetCallback to the behavior on the parent of this
     * fragment's view.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        BottomSheetDialog dialogSheet = ((BottomSheetDialog) dialog);
        if (dialogSheet != null) {
            Window window = dialogSheet.getWindow();
            if (window != null) {
                FrameLayout bottomSheet = window.findViewById(R.id.design_bottom_sheet);
                bottomSheet.setBackgroundResource(R.drawable.shape_bg_share);

                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
            if (getView() != null) {
                // The sheet behavior sits on the layout params of the view's parent container, not
                // on the fragment's own view.
                CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) ((View) getView().getParent()).getLayoutParams()).getBehavior();
                if (behavior != null && behavior instanceof BottomSheetBehavior) {
                    bottomSheetBehavior = (BottomSheetBehavior) behavior;
                    bottomSheetBehavior.setBottomSheetCallback(bottomSheetCallback);
                }
                // Opens the sheet at full height straight away.
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    /**
     * Takes the host from the parent fragment if there is one and from the context otherwise; a
     * host that does not implement MajorCommentsHost makes the cast throw ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        MajorCommentsHost host = null;
        Fragment parent = getParentFragment();
        if (parent != null) {
            host = (MajorCommentsHost) parent;
        } else {
            host = (MajorCommentsHost) context;
        }
    }

    /**
     * Declares no methods; onAttach() only requires the host to implement it.
     */
    public interface MajorCommentsHost {

    }

    /**
     * Binds each MajorComment's text, author name and author thumbnail. It reads the outer
     * comments field on every call, so replacing that list needs only notifyDataSetChanged().
     */
    public class CommentsAdapter extends RecyclerView.Adapter<CommentViewHolder> {

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CommentViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(CommentViewHolder holder, int position) {
            MajorComment comment = comments.get(position);
            if (comment != null) {
                holder.commentTextView.setText(comment.getComment());

                holder.userNameView.setText(comment.getUser().getDisplayName());

                RequestOptions requestOptions = new RequestOptions();
                // Glide loads the thumbnail with corners rounded by 4 dp, converted to pixels by
                // AppUtils.dpToPx() and cast to int.
                requestOptions = requestOptions
                        .bitmapTransform(new RoundedCorners((int) AppUtils.dpToPx(getContext(), 4.0F)));

                com.bumptech.glide.Glide.with(getContext())
                        .load(comment.getUser().getThumbUrl())
                        .apply(requestOptions)
                        .into(holder.userImageView);
            }
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }

    }

    /**
     * Looks up the row views once for each inflated item, so binding does not search the layout
     * again.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {
        public TextView userNameView, commentTextView, commentDateView;
        public ImageView userImageView;

        public CommentViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.fragment_major_comment_list_dialog_item, parent, false));
            userNameView = (TextView) itemView.findViewById(R.id.tvCommentUserName);
            userImageView = (ImageView) itemView.findViewById(R.id.ivCommentUserImage);
            commentTextView = (TextView) itemView.findViewById(R.id.tvCommentText);
            commentDateView = (TextView) itemView.findViewById(R.id.tvCommentDate);
        }

    }

}

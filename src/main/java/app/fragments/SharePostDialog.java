/*
 * Previews a post with its author next to the current user's name and picture, lets the user add
 * text, and shares the post with the server. newInstance packs the post and its list position into
 * arguments, which onCreate unpacks. onAttach resolves the listener and registers
 * responseReceiver, and onDetach unregisters it. setupDialog inflates the sheet, finds and fills
 * the views, and wires the share button to sharePost. sharePost sends one Volley request at a
 * time, guarded by isSharing. Its callbacks forward the outcome through sendResponse. On a
 * successful reply the receiver reports the position through OnShareListener and dismisses the
 * dialog; on failure it shows a snackbar.
 */
package app.fragments;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;

import app.model.Post;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.util.AppUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

import static android.content.Context.INPUT_METHOD_SERVICE;
import static android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
import static android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;

/**
 * Shares a post with optional text. The network result is not applied directly: it goes out as a
 * broadcast with action "af.edu.milera.ResponseReceiverSharePost" and comes back through
 * responseReceiver, which updates the UI.
 */
public class SharePostDialog extends BottomSheetDialogFragment {
    /**
     * Used both as the log tag and as the tag of the share request in the Volley queue.
     */
    public static final String TAG = SharePostDialog.class.getSimpleName();
    private Snackbar snackbar;
    private CoordinatorLayout rootLayout;
    private ProgressBar progressBar;
    private TextView shareButton;
    private EditText shareText;
    private TextView postTextView;
    private TextView postUserNameView;
    private TextView userNameView;
    private TextView privacyView;
    private ImageView userImage;
    private ImageView postUserImage;
    private Post post;
    private OnShareListener listener;
    /**
     * True from the moment a request is queued until either Volley callback runs, so repeated taps
     * on the share button send only one request.
     */
    private boolean isSharing;
    /**
     * Not used by the dialog itself; it is handed back unchanged through onShared.
     */
    private int position;
    private PrefManager prefManager;
    private RequestQueue requestQueue;
    private BottomSheetBehavior behavior;

    /**
     * Values kept in the arguments bundle survive the fragment being recreated, unlike fields set
     * after construction.
     */
    public static SharePostDialog newInstance(Post post, int position) {
        Log.d(TAG, "newInstance: position: " + position);
        SharePostDialog fragment = new SharePostDialog();
        Bundle args = new Bundle();
        args.putParcelable("post", post);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without these arguments post stays null, and setupDialog then calls dismiss and returns before any
        // view uses it.
        if (getArguments() != null) {
            position = getArguments().getInt("position");
            post = getArguments().getParcelable("post");
            Log.d(TAG, "onCreate: position: " + position);
        }
        // Fetched once here and reused by bindPost (user name and image) and sharePost (user id
        // and request queue).
        prefManager = PrefManager.getInstance(getContext());
        requestQueue = ImageCache.getInstance().getRequestQueue();
    }

    /**
     * Must run after findViews, because it writes into the views found there. It fills two rows:
     * the post's author and text, and the signed-in user taken from preferences.
     */
    private void bindPost() {

        // Memory and disk caching are both turned off, so each of these avatars is loaded fresh
        // every time. The corner radius is 4 dp, converted to pixels by AppUtils.dpToPx.
        RequestOptions options = new RequestOptions()
                .transforms(new CenterCrop(), new RoundedCorners((int) AppUtils.dpToPx(getContext(), 4)))
                .skipMemoryCache(true)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);

        com.bumptech.glide.Glide
                .with(getContext())
                .load(post.getUser().getImage())
                .apply(options.placeholder(R.drawable.boy).error(R.drawable.boy))
                .into(postUserImage);

        postUserNameView.setText(post.getUser().getName());

        String postText = "";


        // The post's own text wins if it is non-empty. Otherwise a type 3 post shows the
        // sharing_image label, with "s" added when it has more than one attachment (2 attachments
        // give the label plus "s", 1 gives the label alone). Any other type without text shows an
        // empty string.
        if (post.getText() != null && !post.getText().isEmpty()) {
            postText = post.getText();
        } else if (post.getType() == 3) {
            postText = String.format("%s%s", getString(R.string.sharing_image), post.getAttachments().size() > 1 ? "s" : "");
        }

        postTextView.setText(postText);

        com.bumptech.glide.Glide
                .with(getContext())
                .load(prefManager.getUserImage())
                .apply(options.placeholder(R.drawable.boy).error(R.drawable.boy))
                .into(userImage);

        userNameView.setText(prefManager.getUserName());
    }

    /**
     * Uses the window token of the given view. It does nothing without an activity or a view.
     */
    private void hideKeyboard(View v) {
        if (getActivity() != null && v != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private void findViews(View contentView) {

        rootLayout = contentView.findViewById(R.id.rootLayout);
        // Created once with empty text; the receiver sets the message before each show.
        snackbar = Snackbar.make(rootLayout, "", Snackbar.LENGTH_SHORT);

        progressBar = contentView.findViewById(R.id.pbSharing);

        userImage = contentView.findViewById(R.id.ivUserImage);
        userNameView = contentView.findViewById(R.id.tvUserName);
        privacyView = contentView.findViewById(R.id.tvPrivacy);
        shareText = contentView.findViewById(R.id.etShareText);

        postUserImage = contentView.findViewById(R.id.ivPostUserImage);

        postTextView = contentView.findViewById(R.id.tvPostText);
        postUserNameView = contentView.findViewById(R.id.tvPostUserName);

        shareButton = contentView.findViewById(R.id.btnShareNow);
    }

    // delivers the share result to responseReceiver
    private void sendResponse(Intent intent) {
        // With no activity from getActivity() the result is dropped and no UI is updated.
        if (getActivity() != null) {
            intent.setAction("af.edu.milera.ResponseReceiverSharePost");
            intent.setPackage(getActivity().getPackageName());
            getActivity().sendBroadcast(intent);
        }
    }

    @Override
    public void onDetach() {
        // The receiver registered in onAttach is unregistered here. Unregistering a receiver that is not
        // registered throws IllegalArgumentException, so each registration needs exactly one
        // matching call.
        listener = null;
        super.onDetach();
        if (getActivity() != null) {
            getActivity().unregisterReceiver(responseReceiver);
        }
    }

    /**
     * Same sheet handling as the image picker, but the window also resizes for the keyboard so the
     * share text field stays above it. The keyboard is hidden when the sheet opens.
     */
    private void setupBottomSheet(Dialog dialog, View contentView) {

        Window w = dialog.getWindow();

        if (w != null) {
            FrameLayout bottomSheet = w.findViewById(R.id.design_bottom_sheet);
            bottomSheet.setBackgroundResource(R.drawable.shape_bg_share);
            w.setSoftInputMode(SOFT_INPUT_STATE_HIDDEN | SOFT_INPUT_ADJUST_RESIZE);
        }

        //set callback for bottomsheet state changed
        View view = (View) contentView.getParent();

        CoordinatorLayout.LayoutParams params = ((CoordinatorLayout.LayoutParams) view.getLayoutParams());
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            this.behavior = (BottomSheetBehavior) behavior;
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(behaviorCallback);
        }
        // Opens the sheet at full height rather than its peek height.
        getDialog().setOnShowListener(dialog1 -> SharePostDialog.this.behavior.setState(BottomSheetBehavior.STATE_EXPANDED));
    }

    // keeps the sheet expanded and dismisses the dialog once it is hidden
    private BottomSheetBehavior.BottomSheetCallback behaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN)
                dismiss();
            if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            if (newState == BottomSheetBehavior.STATE_DRAGGING)
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };


    /**
     * Sends nothing while a share is already in flight. The text goes to the server as typed, so
     * an empty field sends "".
     */
    private void sharePost(String text) {

        if (!isSharing) {

            isSharing = true;
            progressBar.setVisibility(View.VISIBLE);

            JSONObject params = new JSONObject();

            // If building the body throws, the failure is logged and the request is still sent
            // with whatever fields were put before the error.
            try {
                params.put("post_id", post.getId())
                        .put("user_id", prefManager.getUserId())
                        .put("text", text);
            } catch (JSONException e) {
                Milera.getInstance().logException(SharePostDialog.class, e);
                Log.e(TAG, "sharePost: " + e.getMessage(), e);
            }

            // The endpoint is the base URL from preferences followed by "sharePost".
            com.android.volley.Request request = RequestFactory
                    .postRequest(PrefManager.getInstance(Milera.getInstance()).getBaseUrl() + "sharePost",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.d(TAG, response);
                                    // The flag is cleared in both callbacks before the result is
                                    // forwarded, so the user can retry after a failure.
                                    isSharing = false;
                                    Intent intent = new Intent();
                                    intent.putExtra("response", response);
                                    sendResponse(intent);
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    isSharing = false;
                                    String errorMessage = AppUtils.volleyErrorToString(TAG, error);
                                    Milera.getInstance().logError(SharePostDialog.class, AppUtils.volleyErrorToString(TAG, error));
                                    Log.d(TAG, "onErrorResponse: " + errorMessage);
                                    Intent intent = new Intent();
                                    // Only the "error" extra is set on this path; the receiver
                                    // checks it before looking at "response".
                                    intent.putExtra("error", errorMessage);
                                    sendResponse(intent);
                                }
                            }, params.toString());

            request.setTag(TAG);

            // Volley runs the request in the background and delivers both callbacks on the main
            // thread, where the UI fields are touched.
            requestQueue.add(request);
        }
    }

    private BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String response = intent.getStringExtra("response");
            String error = intent.getStringExtra("error");
            int type = intent.getIntExtra("type", -1);

            // The progress bar is hidden for every outcome, including an unparsable reply.
            progressBar.setVisibility(View.INVISIBLE);

            if (error != null) {
                snackbar.setText(R.string.network_problem_try_again);
                snackbar.show();
            } else {

                try {
                    // The reply must be JSON with a boolean "success" and a string "message". A
                    // missing key throws JSONException, which is logged, and the dialog stays open
                    // without a snackbar.
                    JSONObject jsonObject = new JSONObject(response);

                    boolean success = jsonObject.getBoolean("success");
                    String message = jsonObject.getString("message");

                    // On success the host learns the post's list position before the dialog
                    // closes. With no listener set, the dialog stays open.
                    if (success) {
                        if (listener != null) {
                            listener.onShared(position);
                            dismiss();
                        }
                    } else {
                        snackbar.setText(R.string.network_problem_try_again);
                        snackbar.show();
                    }
                } catch (JSONException e) {
                    Milera.getInstance().logException(SharePostDialog.class, e);
                    Log.d(TAG, "onReceive: " + e.getMessage(), e);
                }
            }
        }
    };

    @Override
    @SuppressLint("RestrictedApi")
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        if (getActivity() != null) {
            View contentView = getActivity().getLayoutInflater().inflate(R.layout.fragment_share_dialog, null, false);
            dialog.setContentView(contentView);

            // The content is set before this check, so the dialog closes without ever running
            // setupBottomSheet, findViews or bindPost on a missing post.
            if (post == null) {
                dismiss();
                return;
            }

            // Order matters: the sheet needs the content view already attached, and bindPost needs
            // the fields that findViews fills.
            setupBottomSheet(dialog, contentView);

            findViews(contentView);

            bindPost();

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyboard is hidden before sharing so the progress bar and any snackbar
                    // are not covered.
                    SharePostDialog.this.hideKeyboard(rootLayout);
                    SharePostDialog.this.sharePost(shareText.getText().toString());
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A nested dialog reports to its parent fragment, otherwise to the host activity.
        // Whichever is chosen must implement OnShareListener, or the cast throws
        // ClassCastException here.
        Fragment fragment = getParentFragment();
        if (fragment != null) {
            listener = (OnShareListener) fragment;
        } else {
            listener = (OnShareListener) context;
        }


        // The receiver is registered on the activity. On API 33 and later it is registered as not
        // exported, so only broadcasts from this app reach it.
        if (getActivity() != null) {
            IntentFilter filter = new IntentFilter("af.edu.milera.ResponseReceiverSharePost");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                getActivity().registerReceiver(responseReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                getActivity().registerReceiver(responseReceiver, filter);
        }
    }

    /**
     * The host receives the list position given to newInstance, so it can update that row.
     */
    public interface OnShareListener {
        void onShared(int position);
    }
}

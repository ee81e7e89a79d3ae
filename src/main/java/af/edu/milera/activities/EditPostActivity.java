/*
 * Lets the user edit an existing post that arrives in the launching intent's "mBundle" extra, in
 * one of three modes chosen by the post's type: plain text (2), text with up to three images (3),
 * or a poll with two to four choices and a length in seconds (1). Clicks change the type, and
 * refreshSections shows the matching section. submitPost then picks the request, first uploading
 * new images through Retrofit when any entry lacks a server thumbnail. Each update goes out as a
 * Volley PUT to updatePost, and its callback rebroadcasts the result inside the app.
 * responseReceiver, registered between onStart and onStop, then returns the updated post to the
 * caller and finishes. The shared isLoading flag keeps a second submit from starting while one is
 * pending.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.snackbar.Snackbar;

import milera.ui.base.BaseLanguageActivity;
import app.adapter.ImagesAdapter;
import app.fragments.ImagePickerFragment;
import app.model.Post;
import app.model.ImageThumb;
import app.model.DownloadTask;
import app.model.FileType;
import app.model.FileAttachment2;
import app.network.RequestFactory;
import app.network.ImageCache;
import app.network.RetrofitClient;
import app.util.MultiFileRequestBody;
import app.util.AppUtils;

import androidx.recyclerview.widget.DefaultItemAnimator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own click listener for every icon it wires, as the image picker's callback, and as
 * the upload-progress listener handed to each multipart request body.
 */
public class EditPostActivity extends BaseLanguageActivity implements
        ImagePickerFragment.OnImagesPickedListener, View.OnClickListener, MultiFileRequestBody.MultiFileListener {

    public static final String TAG = EditPostActivity.class.getSimpleName();

    /**
     * Poll length in seconds, read with TimeUnit.SECONDS everywhere. The default 2592000 - 60 =
     * 2591940 splits into 29 days, 23 hours and 59 minutes, which is exactly the highest value the
     * day, hour and minute pickers can show. closePoll resets the length to this value.
     */
    public long pollLength = 2592000 - 60;
    public ImageView profilePictureView, galleryIcon, cameraIcon, shareLocationIcon,
            addPostIcon, pollIcon, closeIcon, clearImageIcon, closePollIcon, addChoiceIcon;
    public View choice3Layout, choice4Layout;
    public EditText postText, choice1Text, choice2Text, choice3Text, choice4Text, pollText;
    public CoordinatorLayout rootLayout;
    public TextView pollLengthText;
    public RecyclerView imagesRecycler;
    public ProgressDialog progressDialog;
    /**
     * Images for the post. An entry with an ImageThumb is already on the server and is sent by
     * URL. An entry without one has a local path and is uploaded by uploadImagesThenPost before
     * the update. The gallery picker replaces this list object as a whole rather than adding to
     * it.
     */
    public ArrayList<FileAttachment2> selectedImages = new ArrayList<>();
    public View pickPollLengthView, imageLayout, pollLayout;
    public PrefManager prefManager;
    public RequestQueue requestManager;
    /**
     * Absolute path of the file the camera app was told to write. It is set before the camera
     * starts and saved across recreation, so onActivityResult can load the file or delete it after
     * a failed capture. It is null when no capture is pending.
     */
    public String capturedImagePath = null;
    public Snackbar snackbar;
    /**
     * Runs on each connectivity-change broadcast while registered, between onStart and onStop, and
     * leaves the handling of the connection state to AppUtils.checkInternetConnection.
     */
    public BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: networkStateChangeReceiver");
            AppUtils.checkInternetConnection(EditPostActivity.this);
        }
    };
    /**
     * True from the moment a submit or upload starts until its callback runs. Each submit method
     * returns at once while it is set, so repeated taps on the post icon send nothing extra.
     */
    public boolean isLoading = false;
    /**
     * Set only while the Retrofit image upload is pending. Volley's cancelAll in onStop does not
     * reach this call, so onStop reads the flag to leave isLoading set until the upload answers.
     */
    private boolean uploadInFlight;
    /**
     * The post being edited, taken from the intent; the activity finishes at once when it is
     * missing. Its post type is changed in place as the user switches modes, and that type is sent
     * with every update.
     */
    public Post post = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_post);

        // Restore previous state
        if (savedInstanceState != null) {
            // Restored values replace the field defaults before initViews runs, so
            // setPollLengthText inside initViews shows the saved length rather than the default.
            pollLength = savedInstanceState.getLong("key_poll_length");
            Log.d(TAG, "onCreate: " + pollLength);
            // The restored list keeps images that were added but not yet uploaded.
            // populateFromPost skips loading the post's server images when this list is non-empty.
            selectedImages = savedInstanceState.getParcelableArrayList("key_image_uri");
            // Requests of the previous instance were cancelled in onStop, so none is in flight.
            isLoading = false;
            capturedImagePath = savedInstanceState.getString("key_captured_image_path");
        }

        // Get post object
        if (getIntent().hasExtra("mBundle") && getIntent().getBundleExtra("mBundle") != null) {
            Bundle bundle = getIntent().getBundleExtra("mBundle");
            if (bundle != null && bundle.containsKey("post")) {
                post = bundle.getParcelable("post");
            }
        }

        // Display message if post is null then finish activity
        if (post == null) {
            // The application context is used for the toast because this activity finishes right
            // away. The return stops onCreate before any view is looked up, so nothing below runs
            // without a post.
            Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Volley queue obtained from ImageCache. Every update request added to it is tagged with
        // TAG so that onStop can cancel them as a group.
        requestManager = ImageCache.getInstance().getRequestQueue();
        prefManager = PrefManager.getInstance(this);

        initViews();

        // Setup listeners
        galleryIcon.setOnClickListener(this);
        cameraIcon.setOnClickListener(this);
        shareLocationIcon.setOnClickListener(this);
        pickPollLengthView.setOnClickListener(this);
        clearImageIcon.setOnClickListener(this);
        closePollIcon.setOnClickListener(this);
        pollIcon.setOnClickListener(this);
        addChoiceIcon.setOnClickListener(this);
        addPostIcon.setOnClickListener(this);
        closeIcon.setOnClickListener(this);

        // Loads the signed-in user's picture from the stored preference and crops it to a circle.
        com.bumptech.glide.Glide.with(this)
                .load(prefManager.getUserImage())
                .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                .into(profilePictureView);

        postText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String postTextString = s.toString();
                // Caps the post text at 1200 characters. Pasting 1250 characters keeps the first
                // 1200 and moves the cursor to the end. The setText call fires this watcher again,
                // but the text is then exactly 1200 long, so it stops there.
                if (postTextString.length() > 1200) {
                    postText.setText(postTextString.substring(0, 1200));
                    postText.setSelection(1200);
                    Toast.makeText(getApplicationContext(), R.string.text_limit_reached, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The four choice watchers apply the same rule with a 32-character cap: a 40-character
        // paste keeps the first 32 characters and places the cursor after them.
        choice1Text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String postTextString = s.toString();
                if (postTextString.length() > 32) {
                    choice1Text.setText(postTextString.substring(0, 32));
                    choice1Text.setSelection(32);
                    Toast.makeText(getApplicationContext(),
                            R.string.text_limit_reached, Toast.LENGTH_SHORT).show();
                }
            }
        });
        choice2Text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String postTextString = s.toString();
                if (postTextString.length() > 32) {
                    choice2Text.setText(postTextString.substring(0, 32));
                    choice2Text.setSelection(32);
                    Toast.makeText(getApplicationContext(),
                            R.string.text_limit_reached, Toast.LENGTH_SHORT).show();
                }
            }
        });
        choice3Text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String postTextString = s.toString();
                if (postTextString.length() > 32) {
                    choice3Text.setText(postTextString.substring(0, 32));
                    choice3Text.setSelection(32);
                    Toast.makeText(getApplicationContext(),
                            R.string.text_limit_reached, Toast.LENGTH_SHORT).show();
                }
            }
        });
        choice4Text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String postTextString = s.toString();
                if (postTextString.length() > 32) {
                    choice4Text.setText(postTextString.substring(0, 32));
                    choice4Text.setSelection(32);
                    Toast.makeText(getApplicationContext(),
                            R.string.text_limit_reached, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // refreshSections runs first because closePoll and showPollMode empty the text fields.
        // Filling the fields from the post afterwards keeps that text from being wiped. For a type
        // 3 post, the image list is laid out here and again as populateFromPost adds each image.
        refreshSections();
        populateFromPost();
    }

    /**
     * Rebuilds the image list with a new ImagesAdapter over selectedImages on every call. Two or
     * three images use a two-column staggered grid; zero or one use a single vertical list. The
     * recycler is hidden when the list is empty.
     */
    public final void setupImagesLayout() {
        for (FileAttachment2 f : selectedImages) {
            Log.d(TAG, "setupImagesLayout: " +
                    "\nName: " + f.getName() +
                    "\nImageUri: " + f.getUri() +
                    "\nImagePath: " + f.getPath());
        }
        Log.d(TAG, "setupImagesLayout: SelectedImagesSize: " + selectedImages.size());
        imagesRecycler.setItemAnimator(new DefaultItemAnimator());
        imagesRecycler.setHasFixedSize(true);
        imagesRecycler.setNestedScrollingEnabled(false);
        if (selectedImages.size() >= 2) {
            imagesRecycler.setLayoutManager(new StaggeredGridLayoutManager(
                    2, StaggeredGridLayoutManager.VERTICAL));
        } else {
            imagesRecycler.setLayoutManager(
                    new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        }
        if (imagesRecycler.getLayoutManager() != null) {
            imagesRecycler.getLayoutManager().setAutoMeasureEnabled(true);
        }
        imagesRecycler.setAdapter(new ImagesAdapter(this, selectedImages, TAG));
        if (selectedImages.size() > 0) {
            imagesRecycler.setVisibility(View.VISIBLE);
        } else {
            imagesRecycler.setVisibility(View.GONE);
        }
    }

    /**
     * Binds every view this activity uses, so it must run before any listener or section update
     * touches them. The location icon is hidden here and no code in this class shows it again. The
     * poll length label is filled from pollLength, which may already hold a restored value.
     */
    public final void initViews() {
        rootLayout = findViewById(R.id.rootLayout);
        // One Snackbar is created up front and reused by responseReceiver, which only changes its
        // text before showing it.
        snackbar = Snackbar.make(rootLayout, "", Snackbar.LENGTH_SHORT);
        profilePictureView = findViewById(R.id.ivProfilePicture);
        pollIcon = findViewById(R.id.ivPoll);
        shareLocationIcon = findViewById(R.id.ivShareLocation);
        cameraIcon = findViewById(R.id.ivCamera);
        galleryIcon = findViewById(R.id.ivGallery);
        postText = findViewById(R.id.etPostText);
        pollText = findViewById(R.id.etPollText);
        choice1Text = findViewById(R.id.etChoice1);
        choice2Text = findViewById(R.id.etChoice2);
        choice3Text = findViewById(R.id.etChoice3);
        choice4Text = findViewById(R.id.etChoice4);
        closePollIcon = findViewById(R.id.ivClosePoll);
        addChoiceIcon = findViewById(R.id.ivAddChoice);
        pollLengthText = findViewById(R.id.tvPollLength);
        pickPollLengthView = findViewById(R.id.pickPollLength);
        clearImageIcon = findViewById(R.id.ivClearImage);
        addPostIcon = findViewById(R.id.ivAddPost);
        closeIcon = findViewById(R.id.ivClose);
        imageLayout = findViewById(R.id.layoutImage);
        imagesRecycler = findViewById(R.id.layoutImages);
        pollLayout = findViewById(R.id.layoutPoll);
        choice3Layout = findViewById(R.id.layoutChoice3);
        choice4Layout = findViewById(R.id.layoutChoice4);
        Log.d(TAG, "initViews: " + pollLength);
        shareLocationIcon.setVisibility(View.GONE);
        setPollLengthText();
    }

    /**
     * Called by ImagePickerFragment with the full new selection, which replaces the list rather
     * than merging into it. A non-empty pick makes the post type 3 and an empty one type 2.
     * refreshSections then closes any open poll, and for type 2 it empties the image section.
     */
    @Override
    public void onImagesPicked(ArrayList<FileAttachment2> selectedImages) {
        this.selectedImages = selectedImages;
        if (selectedImages.size() > 0) {
            post.setPostType(3);
        } else {
            post.setPostType(2);
        }
        refreshSections();
    }

    /**
     * Updates the poll section first, then the images. Both read post.getPostType(): type 1 shows
     * the poll and clears the images, type 3 shows the images and closes the poll, and type 2
     * closes both.
     */
    public final void refreshSections() {
        updatePollSection();
        updateImageSection();
    }

    /**
     * Any type other than 3 empties selectedImages, so switching to a poll or clearing the images
     * drops every picked image, uploaded or not.
     */
    public final void updateImageSection() {
        if (post.getPostType() == 3) {
            imageLayout.setVisibility(View.VISIBLE);
            setupImagesLayout();
        } else {
            clearImages();
        }
    }

    /**
     * Any type other than 1 runs closePoll, which empties every poll field and resets the length,
     * so leaving poll mode loses whatever was typed there.
     */
    public final void updatePollSection() {
        if (post.getPostType() == 1) {
            showPollMode();
        } else {
            closePoll();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the icons wired in onCreate. The location icon has a listener
        // but no case here, so its taps reach the default branch.
        switch (v.getId()) {
            case R.id.ivGallery:
                // From Android 6 the storage permission is checked at run time. Older versions
                // grant it at install, so the picker opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkPermissions(124);
                } else {
                    openGalleryPicker();
                }
                break;

            case R.id.ivCamera:
                // The three-image cap is checked before any permission request, so a full
                // selection never reaches the camera.
                if (selectedImages.size() < 3) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        checkPermissions(126);
                    } else {
                        captureCameraImage();
                    }
                } else {
                    Toast.makeText(Milera.getInstance(),
                            R.string.you_cannot_select_more_than_3_images, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.pickPollLength:
                showPollLengthPicker();
                break;

            case R.id.ivClearImage:
                // Dropping the images returns the post to plain text. Only the image section is
                // touched, and the text field is left as it is.
                post.setPostType(2);
                clearImages();
                break;

            case R.id.ivClosePoll:
                // Only the poll section is updated, because the image list was already emptied
                // when poll mode began.
                post.setPostType(2);
                updatePollSection();
                break;

            case R.id.ivPoll:
                // Entering poll mode empties and hides the post text and, through
                // updateImageSection, clears every selected image.
                post.setPostType(1);
                refreshSections();
                break;

            case R.id.ivAddChoice:
                showChoice3();
                break;

            case R.id.ivAddPost:
                submitPost();
                break;

            case R.id.ivClose:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    /**
     * Reveals one extra choice row per tap. The first tap shows choice 3; the second shows choice
     * 4 and hides the add icon, so no more than four choices can be shown. closePoll restores both
     * rows and the icon.
     */
    public final void showChoice3() {
        if (choice3Layout.getVisibility() == View.GONE) {
            choice3Layout.setVisibility(View.VISIBLE);
        } else {
            choice4Layout.setVisibility(View.VISIBLE);
            addChoiceIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the screen to text mode. It hides choices 3 and 4, empties the question and all four
     * choices, resets pollLength to its default and shows the post text again. Each setText("")
     * also fires a length watcher, which does nothing for empty text.
     */
    public final void closePoll() {
        choice3Layout.setVisibility(View.GONE);
        choice4Layout.setVisibility(View.GONE);
        addChoiceIcon.setVisibility(View.VISIBLE);
        pollText.setText("");
        choice1Text.setText("");
        choice2Text.setText("");
        choice3Text.setText("");
        choice4Text.setText("");
        pollLength = 2592000 - 60;
        Log.d(TAG, "closePoll: " + pollLength);
        pollLayout.setVisibility(View.GONE);
        postText.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the post text before hiding it, so submitPost finds the text empty and falls through
     * to the poll branch.
     */
    public final void showPollMode() {
        postText.setText("");
        postText.setVisibility(View.GONE);
        pollLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the post id, the user id, the trimmed text and the current post type as a JSON PUT to
     * updatePost under the stored API base. The callback does not touch the screen itself. It
     * clears isLoading and rebroadcasts either the response or the error text, and
     * responseReceiver handles both.
     */
    public final void submitTextOnlyPost(String postText) {
        if (!isLoading) {
            isLoading = true;
            showProgressDialog(getString(R.string.posting));

            JSONObject newPost = new JSONObject();
            try {
                newPost.put("post_id", post.getPostId());
                newPost.put("user_id", prefManager.getUserId());
                newPost.put("text", postText);
                newPost.put("post_type", post.getPostType());
            } catch (JSONException e) {
                Milera.getInstance().logException(EditPostActivity.class, e);
                e.printStackTrace();
            }

            Log.d(TAG, "addTextOnlyPost: " + newPost.toString());

            // Response and error reach the same lambda. The error is turned into a readable string
            // before it is logged and broadcast.
            Request request = RequestFactory.putRequest(
                    PrefManager.getInstance(Milera.getInstance()).getApi() + "updatePost",
                    newPost.toString(),
                    (response, error) -> {
                        isLoading = false;
                        if (response != null) {
                            Log.d(TAG, response);
                            broadcastResponse("response", response);
                        } else if (error != null) {
                            String errMsg = AppUtils.volleyErrorToString(TAG, error);
                            Milera.getInstance().logError(EditPostActivity.class, errMsg);
                            Log.d(TAG, "onErrorResponse: " + errMsg);
                            broadcastResponse("error", errMsg);
                        }
                    });
            // The tag lets onStop cancel this request with cancelAll. A cancelled request does not
            // reach the lambda.
            request.setTag(TAG);
            requestManager.add(request);
        }
    }

    /**
     * Same flow as the text-only update, except that images_url holds the server-relative image
     * paths built by submitPost or by the upload callback. The server receives the paths in the
     * order of that array.
     */
    public final void submitTextWithImagesPost(String postText, JSONArray uploadedPath) {
        if (!isLoading) {
            isLoading = true;
            showProgressDialog(getString(R.string.posting));

            JSONObject newPost = new JSONObject();
            try {
                newPost.put("post_id", post.getPostId());
                newPost.put("user_id", prefManager.getUserId());
                newPost.put("text", postText);
                newPost.put("images_url", uploadedPath);
                newPost.put("post_type", post.getPostType());
            } catch (JSONException e) {
                Milera.getInstance().logException(EditPostActivity.class, e);
                e.printStackTrace();
            }

            Log.d(TAG, "addTextWithImagesPost: " + newPost.toString());

            Request request = RequestFactory.putRequest(
                    PrefManager.getInstance(Milera.getInstance()).getApi() + "updatePost",
                    newPost.toString(),
                    (response, error) -> {
                        isLoading = false;
                        if (response != null) {
                            Log.d(TAG, response);
                            broadcastResponse("response", response);
                        } else if (error != null) {
                            String errMsg = AppUtils.volleyErrorToString(TAG, error);
                            Milera.getInstance()
                                    .logError(EditPostActivity.class, errMsg);
                            Log.d(TAG, "onErrorResponse: " + errMsg);
                            broadcastResponse("error", errMsg);
                        }
                    });
            request.setTag(TAG);
            requestManager.add(request);
        }
    }

    /**
     * Same flow again for a poll. The choices list, two to four strings from submitPost, becomes
     * the choices array, and poll_length carries the length in seconds. The pollLength parameter
     * shadows the field, so the value sent is the one passed in.
     */
    public final void submitPollPost(String text, long pollLength, ArrayList<String> choices) {
        if (!isLoading) {
            isLoading = true;
            showProgressDialog(getString(R.string.posting));

            JSONObject newPost = new JSONObject();
            try {
                JSONArray choicesArray = new JSONArray();
                for (String s : choices) {
                    choicesArray.put(s);
                }
                newPost.put("post_id", post.getPostId());
                newPost.put("user_id", prefManager.getUserId());
                newPost.put("text", text);
                newPost.put("choices", choicesArray);
                newPost.put("poll_length", pollLength);
                newPost.put("post_type", post.getPostType());
            } catch (JSONException e) {
                Milera.getInstance().logException(EditPostActivity.class, e);
                e.printStackTrace();
            }

            Log.d(TAG, "addPollPost: " + newPost.toString());

            Request request = RequestFactory.putRequest(
                    PrefManager.getInstance(Milera.getInstance()).getApi() + "updatePost",
                    newPost.toString(),
                    (response, error) -> {
                        isLoading = false;
                        if (response != null) {
                            Log.d(TAG, response);
                            broadcastResponse("response", response);
                        } else if (error != null) {
                            Milera.getInstance().logError(EditPostActivity.class, AppUtils.volleyErrorToString(TAG, error));
                            String errMsg = AppUtils.volleyErrorToString(TAG, error);
                            Log.d(TAG, "onErrorResponse: " + errMsg);
                            broadcastResponse("error", errMsg);
                        }
                    });
            request.setTag(TAG);
            requestManager.add(request);
        }
    }

    /**
     * Copies the post into the fields for its type. Type 2 fills the post text. Type 3 also wraps
     * each server image in a FileAttachment2 that holds its ImageThumb, which marks it as already
     * uploaded. Type 1 fills the question and the choices, showing rows 3 and 4 only when the post
     * has that many (for example, choices A, B and C fill and show row 3 and leave row 4 hidden).
     * Any other type fills nothing.
     */
    public final void populateFromPost() {
        switch (post.getPostType()) {
            case 2: {
                postText.setText(post.getText());
                break;
            }
            case 3: {
                postText.setText(post.getText());
                // The layout is rebuilt after each added image, and choices beyond the fourth are
                // ignored.
                // Images restored from saved state are kept as they are.
                if (selectedImages.isEmpty()) {
                    for (ImageThumb imageThumb : post.getImages()) {
                        selectedImages.add(new FileAttachment2(imageThumb));
                        setupImagesLayout();
                    }
                }
                break;
            }
            case 1: {
                pollText.setText(post.getText());
                ArrayList<String> choices = post.getChoices();
                for (int i = 0; i < choices.size(); i++) {
                    switch (i) {
                        case 0:
                            choice1Text.setText(choices.get(i));
                            break;
                        case 1:
                            choice2Text.setText(choices.get(i));
                            break;
                        case 2:
                            choice3Layout.setVisibility(View.VISIBLE);
                            choice3Text.setText(choices.get(i));
                            break;
                        case 3:
                            choice4Layout.setVisibility(View.VISIBLE);
                            choice4Text.setText(choices.get(i));
                            break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Request code 124 belongs to the gallery and 126 to the camera. Both branches of each code
     * request the same pair, storage and camera, and onRequestPermissionsResult decides from the
     * code which grants count. The gallery opens directly when storage is granted; the camera
     * opens directly only when both are granted.
     */
    public final void checkPermissions(int permissionCode) {
        if (permissionCode == 124) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                openGalleryPicker();
            } else if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                // request permission
                requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA},
                        124);

            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA},
                        124);
            }
        } else if (permissionCode == 126) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED &&
                    androidx.core.content.ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                captureCameraImage();
            } else if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) ||
                    androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                // request permission
                requestPermissions(new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA},
                        126);
            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA},
                        126);
            }
        }

    }

    /**
     * Worked cases: a gallery request with storage granted and camera denied stays granted,
     * because for code 124 only the storage entry can clear the flag, so the picker opens. A
     * camera request with either permission denied fails. A dismissed dialog returns an empty
     * result, so nothing opens. On Android 13 and later a gallery request has no counted entries
     * left, so it opens whenever the result is non-empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The gallery needs storage only, and the camera needs every requested permission.
        boolean granted = grantResults.length > 0;
        for (int i = 0; i < permissions.length; i++) {
            // Android 13 and later grant no storage permission, so there only the others count.
            if (Build.VERSION.SDK_INT >= 33 && permissions[i].endsWith("_EXTERNAL_STORAGE")) {
                continue;
            }
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && (requestCode == 126
                    || Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i]))) {
                granted = false;
            }
        }

        if (granted) {
            switch (requestCode) {
                case 124: {
                    openGalleryPicker();
                    break;
                }
                case 126: {
                    captureCameraImage();
                    break;
                }
            }
        }
    }

    /**
     * Creates a uniquely named JPEG in a temp folder under external storage, records its path in
     * capturedImagePath, and asks a camera app to write the photo there. Request code 321 ties the
     * answer back to onActivityResult. If the file cannot be created, the error is logged and no
     * camera starts.
     */
    public final void captureCameraImage() {
        Intent cameraImageCaptureIntent
                = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        final File destinationDir = new File(Environment.getExternalStorageDirectory(),
                "Pictures/Milera/Temp");
        if (!destinationDir.exists()) {
            // If mkdirs cannot create the folder, createTempFile throws IOException, and the catch
            // below logs it.
            destinationDir.mkdirs();
        }
        try {
            Calendar calendar = Calendar.getInstance();
            // The time-based prefix plus createTempFile's own generated part give each capture a
            // distinct name.
            File myTempImageFile = File
                    .createTempFile("M_" + calendar.getTimeInMillis(), ".jpg",
                            destinationDir);
            Uri tempImageUri = Uri.fromFile(myTempImageFile);
            cameraImageCaptureIntent
                    .putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
            capturedImagePath = myTempImageFile.getAbsolutePath();

            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            startActivityForResult(cameraImageCaptureIntent, 321);

        } catch (IOException e) {
            Milera.getInstance().logException(EditPostActivity.class, e);
            Log.e(TAG, "captureCameraImage: " + e.getMessage(), e);
        }
    }

    /**
     * Handles the camera result. On success the photo is loaded through Milera.loadBitmapWithExif,
     * passed through the scale and square-crop helpers, and saved as a new file that joins the
     * selection. A NullPointerException from these helpers is caught together with IOException and
     * logged, leaving the selection unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (321 == requestCode && Activity.RESULT_OK == resultCode) {
            if (capturedImagePath != null) {
                try {
                    Bitmap bitmap = Milera
                            .loadBitmapWithExif(capturedImagePath);

                    File picture = null;
                    if (bitmap != null) {
                        // scale and save again
                        picture = Milera
                                .saveImageToFiles(Milera
                                        .cropToSquare(Milera
                                                .scaleBitmapTo728(bitmap)));
                    }

                    if (picture != null) {
                        // The scaled, square copy is what gets attached. The original capture is
                        // deleted and capturedImagePath is cleared so a later failed result does
                        // not delete anything.
                        selectedImages.add(new FileAttachment2(Uri.fromFile(picture),
                                picture.getAbsolutePath(), picture.getName()));
                        if (!picture.getAbsolutePath().equals(capturedImagePath)) {
                            new File(capturedImagePath).delete();
                        }
                        capturedImagePath = null;

                        // The list was appended to just above, so it is non-empty here and the
                        // post becomes type 3, which also closes any open poll.
                        if (selectedImages.size() > 0) {
                            post.setPostType(3);
                        } else {
                            post.setPostType(2);
                        }
                        refreshSections();
                    } else {
                        Toast.makeText(Milera.getInstance(), R.string.no_file_found, Toast.LENGTH_SHORT).show();
                    }

                } catch (IOException | NullPointerException e) {
                    Milera.getInstance().logException(EditPostActivity.class, e);
                    Log.e(TAG, e.getMessage(), e);
                }
            } else {
                Toast.makeText(EditPostActivity.this,
                        R.string.error_while_capturing_image,
                        Toast.LENGTH_LONG).show();
            }
        } else if (capturedImagePath != null) { // if not successful deleting captured image
            // Runs both for a cancelled capture and for any other request's result while a capture
            // path is pending. capturedImagePath itself stays set.
            File image = new File(capturedImagePath);
            if (image.exists()) {
                boolean delete = image.delete();
                if (delete) {
                    Log.d(TAG, "onActivityResult: file deleted");
                }
            }
        }
    }

    /**
     * Opens the picker seeded with the current selection and a limit of 3. The picker answers
     * through onImagesPicked with the complete new list.
     */
    public final void openGalleryPicker() {
        ImagePickerFragment.newInstance(selectedImages, 3)
                .show(getSupportFragmentManager(), ImagePickerFragment.class.getSimpleName());
    }

    /**
     * Empties the list in place and hides both the image container and its recycler. The current
     * adapter, if one was set, is told that its data changed.
     */
    public final void clearImages() {
        selectedImages.clear();
        imageLayout.setVisibility(View.GONE);
        imagesRecycler.setVisibility(View.GONE);
        if (imagesRecycler.getAdapter() != null) {
            imagesRecycler.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Chooses one request by what is filled, in this order: images, then non-empty trimmed post
     * text, then a poll with its question and first two choices, otherwise a toast. With images,
     * any entry without an ImageThumb forces the upload path. When every image is already on the
     * server, its URLs are sent directly, so editing only the text of an image post uploads
     * nothing.
     */
    public final void submitPost() {
        if (selectedImages.size() > 0) {
            String s = postText.getText().toString().trim();
            boolean needsUpload = false;
            for (FileAttachment2 f : selectedImages) {
                if (f.getImageThumb() == null) {
                    needsUpload = true;
                }
            }
            if (needsUpload) {
                uploadImagesThenPost(s);
            } else {
                JSONArray newPost = new JSONArray();
                // The prefix strip removes as many leading characters as the server URL has,
                // without comparing them. For example, a 45-character image URL under a
                // 20-character server URL keeps its last 25 characters. A URL no longer than the
                // server URL is sent whole.
                for (int i = 0; i < selectedImages.size(); i++) {
                    String imagePath = "";
                    if (selectedImages.get(i).getImageThumb() != null) {
                        imagePath = selectedImages.get(i).getImageThumb().getUrl();
                    } else if (post.getImages() != null) {
                        imagePath = post.getImages().get(i).getUrl();
                    }
                    // strip the server url prefix
                    if (imagePath != null && imagePath.length() >
                            PrefManager.getInstance(Milera.getInstance()).getServerUrl().length()) {
                        imagePath = imagePath.substring(PrefManager
                                .getInstance(Milera.getInstance()).getServerUrl().length());
                    }
                    newPost.put(imagePath);
                }

                Log.d(TAG, "newPost: " + newPost.toString());
                submitTextWithImagesPost(s, newPost);
            }
        } else if (!postText.getText().toString().trim().isEmpty()) {
            submitTextOnlyPost(postText.getText().toString().trim());
        } else if (!pollText.getText().toString().isEmpty() &&
                !choice1Text.getText().toString().isEmpty() &&
                !choice2Text.getText().toString().isEmpty()) {
            // The question is checked for emptiness before trimming, while the choices are trimmed
            // here. Choices 3 and 4 are added only when non-empty, so inputs A, B, empty, D send
            // [A, B, D].
            String text = pollText.getText().toString().trim();
            String choice1 = choice1Text.getText().toString().trim();
            String choice2 = choice2Text.getText().toString().trim();
            String choice3 = choice3Text.getText().toString().trim();
            String choice4 = choice4Text.getText().toString().trim();
            ArrayList<String> choices = new ArrayList<>();
            choices.add(choice1);
            choices.add(choice2);
            if (!choice3.isEmpty()) {
                choices.add(choice3);
            }
            if (!choice4.isEmpty()) {
                choices.add(choice4);
            }
            submitPollPost(text, pollLength, choices);
        } else {
            Toast.makeText(Milera.getInstance(), R.string.please_fill_the_fields, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uploads only the images without an ImageThumb, in one multipart Retrofit call. On success it
     * sends the update with the new server paths plus the paths of images already on the server.
     * The upload has its own progress dialog and isLoading period. The callback clears both before
     * calling submitTextWithImagesPost, whose guard would otherwise refuse to start.
     */
    public final void uploadImagesThenPost(final String text) {

        if (!isLoading) {
            isLoading = true;
            showProgressDialog(getString(R.string.uploading_profile_picture));

            ArrayList<File> files = new ArrayList<>();
            ArrayList<DownloadTask> fileTaskList = new ArrayList<>();
            List<MultipartBody.Part> parts = new ArrayList<>();

            // only images that are not uploaded yet
            for (int i = 0; i < selectedImages.size(); i++) {
                if (selectedImages.get(i).getImageThumb() == null) {
                    files.add(new File(selectedImages.get(i).getPath()));
                }
            }
            for (int i = 0; i < files.size(); i++) {
                // Tasks are numbered from 1 in file order. Every part receives the full task list,
                // which MultiFileRequestBody gets along with this activity as its progress
                // listener.
                fileTaskList.add(new DownloadTask(files.get(i), (i + 1)));
            }
            for (DownloadTask fileTask : fileTaskList) {
                parts.add(createUploadPart(fileTask, fileTaskList));
            }

            // Locale.ENGLISH keeps %d in ASCII digits whatever the device language. The URL is the
            // API base, then uploadImage, the user id and the fixed value 2.
            String api = String.format(Locale.ENGLISH, "%suploadImage/%s/%d",
                    PrefManager.getInstance(this).getApi(),
                    PrefManager.getInstance(this).getUserId(),
                    2);

            Call<String> call = RetrofitClient.getService().uploadImages(api, parts);
            // Set just before enqueue and cleared first in both callbacks, so onStop sees exactly
            // when the call is pending.
            uploadInFlight = true;
            call.enqueue(new Callback<String>() {
                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    uploadInFlight = false;
                    t.printStackTrace();
                    Log.d(TAG, "onFailure: " + t.getMessage());
                    isLoading = false;
                    dismissProgressFor(EditPostActivity.this);
                    Toast.makeText(Milera.getInstance(), R.string.upload_image_failed, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    uploadInFlight = false;
                    isLoading = false;
                    dismissProgressFor(EditPostActivity.this);
                    try {
                        String bodyStr;
                        // A response without a body is logged as its error-body text plus the
                        // status message and code. If that text is not JSON, parsing it throws,
                        // and the catch shows the failure toast.
                        if (response.body() != null) {
                            bodyStr = response.body();
                        } else {
                            bodyStr = response.errorBody().string()
                                    + ", response is null message: " + response
                                    .message() + ", code: " + response.code();
                        }
                        Log.d(TAG, bodyStr);
                        JSONObject jsonObject = new JSONObject(bodyStr);
                        if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                            // get uploaded images url
                            JSONArray newPost = new JSONArray();
                            // New paths come first, in the server's order, followed by the
                            // stripped URLs of images that were already uploaded. With one old and
                            // two new images, the array holds new, new, old.
                            JSONArray data = jsonObject.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                newPost.put(data.getJSONObject(i).getString("path"));
                            }
                            for (int i = 0; i < selectedImages.size(); i++) {
                                // only add already uploaded ones
                                if (selectedImages.get(i).getImageThumb() != null) {
                                    String imagePath = selectedImages.get(i).getImageThumb().getUrl();
                                    // strip the server url prefix
                                    if (imagePath != null && imagePath.length() >
                                            PrefManager.getInstance(Milera.getInstance()).getServerUrl().length()) {
                                        imagePath = imagePath.substring(PrefManager
                                                .getInstance(Milera.getInstance()).getServerUrl().length());
                                    }
                                    newPost.put(imagePath);
                                }
                            }
                            Log.d(TAG, "newPost: " + newPost.toString());
                            // An empty array sends nothing and shows no message.
                            if (newPost.length() > 0) {
                                submitTextWithImagesPost(text, newPost);
                            }
                            for (int i = 0; i < newPost.length(); i++) {
                                Log.d(TAG, "onResponse: path: " + newPost.getString(i));
                            }
                        } else {
                            Toast.makeText(Milera.getInstance(), R.string.upload_image_failed, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Milera.getInstance().logException(EditPostActivity.class, e);
                        Log.d(TAG, e.getMessage(), e);
                        Toast.makeText(Milera.getInstance(), R.string.upload_image_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Upload progress from MultiFileRequestBody is only logged; the dialog keeps its fixed
     * message.
     */
    @Override
    public void onProgress(int progress) {
        Log.d(TAG, "onProgressUpdate: percentage = " + progress);
    }

    @Override
    public void onError() {
    }

    /**
     * Leaves at once only when the post text, the poll question and the image list are all empty;
     * otherwise it asks whether to discard. The choice fields are not checked. The discard button
     * calls EditPostActivity.super.onBackPressed, which skips this override's check and closes
     * without asking again.
     */
    @Override
    public void onBackPressed() {
        if (postText.getText().toString().isEmpty() &&
                pollText.getText().toString().isEmpty() &&
                selectedImages.size() <= 0) {
            super.onBackPressed();
        } else {
            com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this);
            builder.setTitle(R.string.want_to_cancel_post);
            builder.setMessage(R.string.discard_post_or_continue_editing);
            builder.setPositiveButton(R.string.discard_post, (dialogInterface, i) -> {
                EditPostActivity.super.onBackPressed();
                dialogInterface.dismiss();
            });
            builder.setNegativeButton(R.string.continue_editing, (dialogInterface, i) -> dialogInterface.dismiss());
            builder.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the poll length, the image list, the loading flag and any pending capture path.
     * onCreate reads back all of these except the loading flag.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState: " + pollLength);
        outState.putLong("key_poll_length", pollLength);
        outState.putParcelableArrayList("key_image_uri", selectedImages);
        outState.putBoolean("key_is_loading", isLoading);
        outState.putString("key_captured_image_path", capturedImagePath);
    }

    /**
     * Both receivers are registered here and unregistered in onStop, so responses broadcast while
     * the activity is stopped are not received. From Android 13 the response receiver is
     * registered with RECEIVER_NOT_EXPORTED, so only broadcasts from this app reach it.
     */
    @Override
    public void onStart() {
        super.onStart();
        registerReceiver(networkStateReceiver,
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(responseReceiver, new IntentFilter("af.edu.milera.ResponseReceiver"),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(responseReceiver, new IntentFilter("af.edu.milera.ResponseReceiver"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        requestManager.cancelAll(TAG);
        // A cancelled request never answers, so the dialog is dismissed and submits are allowed
        // again, unless the image upload, which is not cancelled, still runs. The next
        // showProgressDialog therefore always builds a fresh dialog.
        if (!uploadInFlight) {
            isLoading = false;
        }
        dismissProgressDialog();
        progressDialog = null;
        // These unregister calls must match the registrations in onStart, since unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(responseReceiver);
        unregisterReceiver(networkStateReceiver);
    }

    /**
     * Receives the result that a submit callback broadcast. An error extra, or a body whose
     * success is false, shows the reused snackbar with a retry message. On success the returned
     * data is merged into the current post with Post.fillPost, the posted sound is requested, and
     * the updated post is returned to the caller as the extra "post" with RESULT_OK before the
     * activity finishes.
     */
    public BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String response = intent.getStringExtra("response");
            String error = intent.getStringExtra("error");

            // The dialog was shown by the submit method. It is dismissed before any branch, so
            // every outcome closes it.
            dismissProgressFor(EditPostActivity.this);
            if (error != null) {
                // display snackbar
                Snackbar snackbar = getSnackbar(EditPostActivity.this);
                snackbar.setText(R.string.network_problem_try_again);
                snackbar.show();
            } else {
                try {
                    // A response missing success, message or data throws JSONException. It is
                    // logged and the same snackbar is shown.
                    JSONObject jsonObject = new JSONObject(response);
                    Log.d(TAG, "onReceive: response: " + jsonObject.toString());
                    boolean success = jsonObject.getBoolean("success");
                    String message = jsonObject.getString("message");
                    JSONObject dataObject = jsonObject.getJSONObject("data");

                    if (success && dataObject != null) {
                        setPost(EditPostActivity.this, Post.fillPost(dataObject, getPost(EditPostActivity.this)));
                        // start playing success audio
                        Milera.getInstance().broadcastStartMusic(R.raw.posted);
                        // return data to parent activity
                        Intent intentToParent = new Intent();
                        intentToParent.putExtra("post", getPost(EditPostActivity.this));
                        EditPostActivity.this.setResult(Activity.RESULT_OK, intentToParent);
                        // destroy activity
                        EditPostActivity.this.finish();
                    } else {
                        // display snackbar
                        Snackbar snackbar = getSnackbar(EditPostActivity.this);
                        snackbar.setText(R.string.network_problem_try_again);
                        snackbar.show();
                    }
                } catch (JSONException e) {
                    Milera.getInstance().logException(EditPostActivity.class, e);
                    Log.d(TAG, "onReceive: " + e.getMessage(), e);
                    Snackbar snackbar = getSnackbar(EditPostActivity.this);
                    snackbar.setText(R.string.network_problem_try_again);
                    snackbar.show();
                }
            }
        }
    };

    /**
     * Builds one form-data part per file. The part name comes from FileType.getPartName on the
     * file name, and the media type from the file's extension. The body is a MultiFileRequestBody
     * given the whole task list, this task, and this activity as its listener.
     */
    public final MultipartBody.Part createUploadPart(DownloadTask fileTask, ArrayList<DownloadTask> tasks) {
        String partName = FileType.getPartName(fileTask.getFile().getName());
        String mediaType = FileType.fromExtension(
                AppUtils.getFileExtension(fileTask.getFile().getName())).getMediaType();
        MultiFileRequestBody requestBody = new MultiFileRequestBody(tasks, fileTask, this, mediaType);
        return MultipartBody.Part.createFormData(partName, fileTask.getFile().getName(), requestBody);
    }

    // Poll length picker
    public final void setupPickers(NumberPicker dayPicker, NumberPicker hourPicker,
                                   NumberPicker minutePicker) {
        // The pickers range over 0–29 days, 0–23 hours and 0–59 minutes. pollLength is split into
        // whole days, the hours left after whole days, and the minutes left after whole hours;
        // leftover seconds are dropped. The default 2591940 seconds gives 29, 23 and 59, the top
        // of every range.
        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(29);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);

        long days = TimeUnit.SECONDS.toDays(pollLength);
        long hours = TimeUnit.SECONDS.toHours(pollLength) - (TimeUnit.SECONDS.toDays(pollLength) * 24L);
        long minute = TimeUnit.SECONDS.toMinutes(pollLength) - (TimeUnit.SECONDS.toHours(pollLength) * 60);
        long seconds = TimeUnit.SECONDS.toSeconds(pollLength);
        long minutes = TimeUnit.SECONDS.toMinutes(pollLength);
        Log.d(TAG, "setDHMs: days: " + days);
        Log.d(TAG, "setDHMs: hours: " + hours);
        Log.d(TAG, "setDHMs: minutes: " + minute);
        dayPicker.setValue((int) days);
        hourPicker.setValue((int) hours);
        minutePicker.setValue((int) minute);
    }


    /**
     * Shows the three pickers preset from pollLength. Set replaces pollLength with their total in
     * seconds and refreshes the label; Cancel keeps the old value. Example: 1 day, 2 hours and 30
     * minutes give 86400 + 7200 + 1800 = 95400. The largest choice, 2591940, fits easily in an
     * int, and all zeros give 0 with an empty label.
     */
    public final void showPollLengthPicker() {
        Log.d(TAG, "showPickerPollLength: " + pollLength);
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this);
        builder.setTitle("Set length");

        View view = getLayoutInflater().inflate(R.layout.layout_poll_length_picker_dialog, null);
        NumberPicker dayPicker = view.findViewById(R.id.dayPicker);
        NumberPicker hourPicker = view.findViewById(R.id.hourPicker);
        NumberPicker minutePicker = view.findViewById(R.id.minutePicker);
        setupPickers(dayPicker, hourPicker, minutePicker);
        builder.setView(view);
        builder.setPositiveButton("Set", (dialog, which) -> {
            int dValue = dayPicker.getValue();
            int hValue = hourPicker.getValue();
            int mValue = minutePicker.getValue();
            pollLength = (((dValue * 24 * 60 * 60) + (hValue * 60 * 60) + (mValue * 60)));
            Log.d(TAG, "setPositiveButton: " + pollLength);
            setPollLengthText();
        })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Uses the same split as setupPickers, then joins the non-zero parts with singular or plural
     * units and drops the trailing comma and space. 95400 reads "1 day, 2 hours, 30 minutes" and
     * 3600 reads "1 hour". Any value under 60 leaves the label empty, and the length check keeps
     * substring from running on an empty string.
     */
    public final void setPollLengthText() {
        long days = TimeUnit.SECONDS.toDays(pollLength);
        long hours = TimeUnit.SECONDS.toHours(pollLength) - (TimeUnit.SECONDS.toDays(pollLength) * 24L);
        long minute = TimeUnit.SECONDS.toMinutes(pollLength) - (TimeUnit.SECONDS.toHours(pollLength) * 60);
        long seconds = TimeUnit.SECONDS.toSeconds(pollLength);
        long minutes = TimeUnit.SECONDS.toMinutes(pollLength);
        Log.d(TAG, "setPollLengthText: days: " + days);
        Log.d(TAG, "setPollLengthText: hours: " + hours);
        Log.d(TAG, "setPollLengthText: minutes: " + minute);
        String daysText = "";
        String hoursText = "";
        String minutesText = "";
        if (days > 0) {
            if (days > 1) {
                daysText = days + " days, ";
            } else {
                daysText = days + " day, ";
            }
        }
        if (hours > 0) {
            if (hours > 1) {
                hoursText = hours + " hours, ";
            } else {
                hoursText = hours + " hour, ";
            }
        }
        if (minute > 0) {
            if (minute > 1) {
                minutesText = minute + " minutes, ";
            } else {
                minutesText = minute + " minute, ";
            }
        }
        String pollTimeLength = daysText + hoursText + minutesText;
        if (pollTimeLength.length() > 0) {
            pollTimeLength = pollTimeLength.substring(0, pollTimeLength.length() - 2);
        }
        pollLengthText.setText(pollTimeLength);
    }

    /**
     * Sends one extra, response or error, on the action that responseReceiver listens for.
     * setPackage limits delivery to this app, which the receiver registered as not exported on
     * Android 13 and later still accepts.
     */
    public final void broadcastResponse(String key, String value) {
        Intent intent = new Intent("af.edu.milera.ResponseReceiver");
        intent.setPackage(getPackageName());
        intent.putExtra(key, value);
        sendBroadcast(intent);
    }

    /**
     * A dialog that is already showing is kept with its old message. Otherwise a new
     * non-cancelable dialog is created and replaces the reference.
     */
    public final void showProgressDialog(String message) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    public final void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * These static accessors reach the activity's fields and methods from code that holds only an
     * instance, such as the anonymous receiver and callbacks above.
     */
    public static void dismissProgressFor(EditPostActivity activity) {
        activity.dismissProgressDialog();
    }

    /**
     * Returns the live list, raw-typed, so changes made through it change the selection the
     * activity submits.
     */
    public static ArrayList getSelectedImages(EditPostActivity activity) {
        return activity.selectedImages;
    }

    public static void sendTextWithImagesPost(EditPostActivity activity, String text, JSONArray newPost) {
        activity.submitTextWithImagesPost(text, newPost);
    }

    public static long getPollLength(EditPostActivity activity) {
        return activity.pollLength;
    }

    /**
     * Only sets the field and returns it; the label changes only after refreshPollLengthText is
     * called.
     */
    public static long setPollLength(EditPostActivity activity, long pollLength) {
        return activity.pollLength = pollLength;
    }

    public static void refreshPollLengthText(EditPostActivity activity) {
        activity.setPollLengthText();
    }

    public static String getTAG() {
        return TAG;
    }

    public static Snackbar getSnackbar(EditPostActivity activity) {
        return activity.snackbar;
    }

    public static Post getPost(EditPostActivity activity) {
        return activity.post;
    }

    /**
     * Replaces the post object. responseReceiver uses it to keep the merged copy that it then
     * returns to the caller.
     */
    public static Post setPost(EditPostActivity activity, Post post) {
        return activity.post = post;
    }

    public static EditText getPostText(EditPostActivity activity) {
        return activity.postText;
    }

    public static EditText getChoice1Text(EditPostActivity activity) {
        return activity.choice1Text;
    }

    public static EditText getChoice2Text(EditPostActivity activity) {
        return activity.choice2Text;
    }

    public static EditText getChoice3Text(EditPostActivity activity) {
        return activity.choice3Text;
    }

    public static EditText getChoice4Text(EditPostActivity activity) {
        return activity.choice4Text;
    }

    /**
     * Returns the value it was given, not the previous state.
     */
    public static boolean setLoading(EditPostActivity activity, boolean loading) {
        activity.isLoading = loading;
        return loading;
    }
}

/*
 * Composes and publishes a feed post in one of four composer modes kept in the ViewModel: 1 poll,
 * 2 plain text, 3 up to three images, 4 file attachments. Toolbar clicks set the mode, ask for
 * storage or camera permissions where needed, and launch the gallery sheet, a camera app or the
 * system file picker. Their results fill the ViewModel's selected image or file lists. Submitting
 * first uploads any attachments as multipart parts through Retrofit, then sends a JSON post
 * through the Volley queue. A successful reply is returned to the caller and the activity
 * finishes, while isBusy keeps one submission running at a time.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;

import app.adapter.FileAdapter;
import app.adapter.ImagesAdapter;
import milera.ui.base.BaseLanguageActivity;
import app.fragments.ImagePickerFragment;
import h.a.a.listener.OnSelectionListener;
import app.model.Attachment;
import app.model.DownloadTask;
import app.model.FileAttachment;
import app.model.FileAttachment2;
import app.model.FileType;
import app.model.Post;
import app.network.ConnectivityLiveData;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.network.RetrofitClient;
import app.util.AppUtils;
import app.util.MultiFileRequestBody;
import app.util.picker.FilePicker;
import app.util.picker.FilePickerListener;
import app.viewmodel.PagingConfigState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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

import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the image picker, click, upload-progress, file-picker and selection callbacks itself,
 * so every picker, request body and adapter set up below reports straight back to this activity.
 */
public class NewPostActivity1 extends BaseLanguageActivity
        implements
        ImagePickerFragment.OnImagesPickedListener,
        View.OnClickListener,
        MultiFileRequestBody.MultiFileListener,
        FilePickerListener,
        OnSelectionListener {
    /**
     * Also the Volley tag that onStop cancels by, and the tag handed to both attachment adapters.
     */
    public static final String TAG = NewPostActivity1.class.getSimpleName();
    public ImageView profileImage;
    public TextView profileNameText;
    public ImageView pollButton, cameraButton, galleryButton, attachDocsButton,
            closePollButton, addChoiceButton;
    public EditText postTextEdit, choice1Edit, choice2Edit, choice3Edit, choice4Edit;
    public TextView pollLengthText;
    public View pickPollLengthView, pollLayout, choice3Layout, choice4Layout;
    public ImageView addPostButton, closeButton;
    public PrefManager prefManager;
    /**
     * Shared request queue taken from ImageCache; only the JSON post requests from sendPost go
     * into it.
     */
    public RequestQueue requestManager;
    public CoordinatorLayout rootLayout;
    public Snackbar snackbar;
    public ProgressDialog progressDialog;
    public RecyclerView imagesRecycler, filesRecycler;
    /**
     * Holds composer mode, selected images and files, poll length, camera path, isDocumentPick and
     * isBusy, so this state outlives a configuration change.
     */
    public PagingConfigState viewModel;
    /**
     * True only between queuing a JSON post and its callback; onStop uses it to tell a cancelled
     * post request apart from a running upload, which never sets it.
     */
    private boolean postInFlight;
    /**
     * Registered in onStart and unregistered in onStop for the connectivity broadcast; each
     * broadcast reruns the app's internet check.
     */
    public BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: networkStateChangeReceiver");
            AppUtils.checkInternetConnection(NewPostActivity1.this);
        }
    };
    /**
     * This field and progressBar are created only by showUploadDialog and stay null until it has
     * run.
     */
    public TextView percentText;
    public ProgressBar progressBar;
    /**
     * Progress dialog for resolving a picked file; onFileSelected and a tap on its percent text
     * cancel it.
     */
    public androidx.appcompat.app.AlertDialog dialog;
    public FilePicker filePicker;

    /**
     * Binds the views and routes every toolbar and poll control to onClick. It must run after
     * viewModel is set, because updatePollLengthText reads its pollLength. The snackbar is made
     * once here and later reused by changing only its text.
     */
    public final void initViews() {
        rootLayout = findViewById(R.id.rootLayout);
        snackbar = Snackbar.make(rootLayout, "", Snackbar.LENGTH_SHORT);

        profileImage = findViewById(R.id.ivProfilePicture);
        pollButton = findViewById(R.id.ivPoll);
        cameraButton = findViewById(R.id.ivCamera);
        galleryButton = findViewById(R.id.ivGallery);
        attachDocsButton = findViewById(R.id.ivAttachDocs);

        postTextEdit = findViewById(R.id.etPostText);
        choice1Edit = findViewById(R.id.etChoice1);
        choice2Edit = findViewById(R.id.etChoice2);
        choice3Edit = findViewById(R.id.etChoice3);
        choice4Edit = findViewById(R.id.etChoice4);

        closePollButton = findViewById(R.id.ivClosePoll);
        addChoiceButton = findViewById(R.id.ivAddChoice);

        pollLengthText = findViewById(R.id.tvPollLength);
        pickPollLengthView = findViewById(R.id.pickPollLength);
        pollLayout = findViewById(R.id.layoutPoll);
        choice3Layout = findViewById(R.id.layoutChoice3);
        choice4Layout = findViewById(R.id.layoutChoice4);

        addPostButton = findViewById(R.id.ivAddPost);
        closeButton = findViewById(R.id.ivClose);

        imagesRecycler = findViewById(R.id.rvImages);

        filesRecycler = findViewById(R.id.rvFiles);

        updatePollLengthText();

        galleryButton.setOnClickListener(this);
        attachDocsButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        pickPollLengthView.setOnClickListener(this);

        closePollButton.setOnClickListener(this);
        pollButton.setOnClickListener(this);

        addChoiceButton.setOnClickListener(this);

        addPostButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_post1);
        // onStop cancels this activity's requests in the shared queue by TAG, leaving other users
        // of the queue alone.
        requestManager = ImageCache.getInstance().getRequestQueue();
        prefManager = PrefManager.getInstance(this);
        // Scoped to this activity, so a rotation gets the same instance back and the half-written
        // post carries over.
        viewModel = new androidx.lifecycle.ViewModelProvider(this).get(PagingConfigState.class);
        // The activity is passed for both constructor arguments; onDestroy releases the picker
        // unless the activity is only being recreated.
        filePicker = new FilePicker(this, this);

        // Needs viewModel, set just above, because it renders the poll length label.
        initViews();

        profileNameText = findViewById(R.id.tvProfileName);
        profileNameText.setText(prefManager.getUserDisplayName());

        // Loads the stored user image cropped to a circle, caching the transformed result on disk.
        com.bumptech.glide.Glide.with(this)
                .load(prefManager.getUserImage())
                .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                        .skipMemoryCache(false))
                .into(profileImage);

        // Caps the post text at 1200 characters: pasting 1250 characters keeps the first 1200,
        // moves the cursor to the end and shows a toast. The setText call fires this watcher
        // again, but the text is then exactly 1200 long, so it stops there.
        postTextEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (text.length() > 1200) {
                    postTextEdit.setText(text.substring(0, 1200));
                    postTextEdit.setSelection(1200);
                    Toast.makeText(getApplicationContext(), R.string.text_limit_reached, Toast.LENGTH_SHORT).show();
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Each poll choice is capped the same way at 32 characters; the four choice watchers
        // differ only in the field they trim.
        choice1Edit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (text.length() > 32) {
                    choice1Edit.setText(text.substring(0, 32));
                    choice1Edit.setSelection(32);
                    Toast.makeText(getApplicationContext(), R.string.text_limit_reached, Toast.LENGTH_SHORT).show();
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        choice2Edit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (text.length() > 32) {
                    choice2Edit.setText(text.substring(0, 32));
                    choice2Edit.setSelection(32);
                    Toast.makeText(getApplicationContext(), R.string.text_limit_reached, Toast.LENGTH_SHORT).show();
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        choice3Edit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (text.length() > 32) {
                    choice3Edit.setText(text.substring(0, 32));
                    choice3Edit.setSelection(32);
                    Toast.makeText(getApplicationContext(), R.string.text_limit_reached, Toast.LENGTH_SHORT).show();
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        choice4Edit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (text.length() > 32) {
                    choice4Edit.setText(text.substring(0, 32));
                    choice4Edit.setSelection(32);
                    Toast.makeText(getApplicationContext(), R.string.text_limit_reached, Toast.LENGTH_SHORT).show();
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        // Besides the broadcast receiver, this LiveData drives the on-screen internet status, and
        // the observer is removed when the activity's lifecycle ends.
        ConnectivityLiveData connectivityLiveData = new ConnectivityLiveData(this);
        connectivityLiveData.observe(this, connected -> AppUtils.showInternetStatus(NewPostActivity1.this, connected));
    }

    /**
     * Reveals poll choice rows one at a time: the first call shows choice 3, and any later call
     * shows choice 4 and hides the add-choice button so no fifth row can be asked for.
     * resetPollForm hides both rows and shows the button again.
     */
    public final void updatePollLengthRowVisibility() {
        if (choice3Layout.getVisibility() == View.GONE) {
            choice3Layout.setVisibility(View.VISIBLE);
        } else {
            choice4Layout.setVisibility(View.VISIBLE);
            addChoiceButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skipped when the activity is only being recreated for a configuration change such as a
        // rotation.
        if (!isChangingConfigurations()) {
            filePicker.release();
        }
    }

    /**
     * Splits pollLength, in seconds, into days, hours and minutes for the dialog's three pickers,
     * whose ranges are 0 to 29, 0 to 23 and 0 to 59. With the default 2591940: days 29, total
     * hours 719 so hours 719 − 696 = 23, total minutes 43199 so minutes 43199 − 43140 = 59,
     * seconds 0. Leftover seconds are logged but have no picker.
     */
    public final void setPickerValues(NumberPicker dayPicker,
                                      NumberPicker hourPicker, NumberPicker minutePicker) {
        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(29);

        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);

        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);

        long days = TimeUnit.SECONDS.toDays(viewModel.pollLength);
        // Each unit is the total count in that unit minus what the next larger unit already
        // covers.
        long hours = TimeUnit.SECONDS.toHours(viewModel.pollLength) - days * 24;
        long minutes = TimeUnit.SECONDS.toMinutes(viewModel.pollLength) -
                TimeUnit.SECONDS.toHours(viewModel.pollLength)* 60;
        long seconds = TimeUnit.SECONDS.toSeconds(viewModel.pollLength) -
                TimeUnit.SECONDS.toMinutes(viewModel.pollLength) *60;

        Log.d(TAG, "setDHMs: days: " + days);
        Log.d(TAG, "setDHMs: hours: " + hours);
        Log.d(TAG, "setDHMs: minutes: " + minutes);
        Log.d(TAG, "setDHMs: seconds: " + seconds);

        dayPicker.setValue((int) days);
        hourPicker.setValue((int) hours);
        minutePicker.setValue((int) minutes);
    }

    /**
     * Renders pollLength as a label such as "29 days, 23 hours, 59 minutes", using the singular
     * for a count of 1, leaving out zero units and dropping seconds. For 90061 s: 1 day, toHours
     * 25 − 24 = 1 hour, toMinutes 1501 − 1500 = 1 minute, giving "1 day, 1 hour, 1 minute". A
     * length under one minute gives an empty label.
     */
    public final void updatePollLengthText() {
        long days = TimeUnit.SECONDS.toDays(viewModel.pollLength);
        long hours = TimeUnit.SECONDS.toHours(viewModel.pollLength) - days * 24;
        long minutes = TimeUnit.SECONDS.toMinutes(viewModel.pollLength) -
                TimeUnit.SECONDS.toHours(viewModel.pollLength)* 60;
        long seconds = TimeUnit.SECONDS.toSeconds(viewModel.pollLength) -
                TimeUnit.SECONDS.toMinutes(viewModel.pollLength) *60;

        Log.d(TAG, "setPollLengthText: days: " + days);
        Log.d(TAG, "setPollLengthText: hours: " + hours);
        Log.d(TAG, "setPollLengthText: minutes: " + minutes);
        Log.d(TAG, "setPollLengthText: seconds: " + seconds);

        String result = "";
        String atDay = "";
        String atHour = "";
        String atMinutes = "";
        if (days > 0) {
            if (days > 1)
            {
                atDay = days + " days, ";
            } else {
                atDay = days + " day, ";
            }
        }
        if (hours > 0) {
            if (hours > 1)
            {
                atHour = hours + " hours, ";
            } else {
                atHour = hours + " hour, ";
            }
        }
        if (minutes > 0) {
            if (minutes > 1)
            {
                atMinutes = minutes + " minutes, ";
            } else {
                atMinutes = minutes + " minute, ";
            }
        }

        if (!atDay.isEmpty() || !atHour.isEmpty() || !atMinutes.isEmpty()) {
            result = atDay + atHour + atMinutes;
            // Every part ends in ", ", so the last two characters are cut to drop the trailing
            // separator.
            result = result.length() > 0 ? result.substring(0, result.length() -2) : result;
            pollLengthText.setText(result);
        } else {
            pollLengthText.setText(result);
        }
    }

    /**
     * Validates the input for the current composer mode and starts the matching post, and every
     * failed check shows the same fill-the-fields toast. Image and file modes fall back to a
     * text-only post when nothing is attached. A mode value outside 1 to 4 does nothing.
     */
    public final void submitPost() {
        String postText = postTextEdit.getText().toString().trim();
        int composerMode = viewModel.composerMode;
        switch (composerMode) {
            case 2:
                if (!postText.isEmpty()) {
                    addTextOnlyPost(postText);
                } else {
                    Toast.makeText(Milera.getInstance(),
                            R.string.please_fill_the_fields, Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                String choice1Text = choice1Edit.getText().toString().trim();
                String choice2Text = choice2Edit.getText().toString().trim();
                String choice3Text = choice3Edit.getText().toString().trim();
                String choice4Text = choice4Edit.getText().toString().trim();
                // Post text and the first two choices are required. Choices 3 and 4 are added in
                // order only when filled, so a poll carries two to four choices.
                if (!postText.isEmpty() && !choice1Text.isEmpty() && !choice2Text.isEmpty()) {
                    ArrayList<String> pollChoices = new ArrayList<>();
                    pollChoices.add(choice1Text);
                    pollChoices.add(choice2Text);
                    if (!choice3Text.isEmpty()) {
                        pollChoices.add(choice3Text);
                    }
                    if (!choice4Text.isEmpty()) {
                        pollChoices.add(choice4Text);
                    }
                    addPollPost(postText, viewModel.pollLength, pollChoices);
                } else {
                    Toast.makeText(Milera.getInstance(),
                            R.string.please_fill_the_fields, Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                if (viewModel.selectedImages.size() > 0) {
                    uploadImagesAndPost(postText);
                } else if (!postText.isEmpty()) {
                    addTextOnlyPost(postText);
                } else {
                    Toast.makeText(Milera.getInstance(),
                            R.string.please_fill_the_fields, Toast.LENGTH_SHORT).show();
                }
                break;
            case 4:
                if (viewModel.selectedFiles.size() > 0) {
                    uploadFilesAndPost(postText);
                } else if (!postText.isEmpty()) {
                    addTextOnlyPost(postText);
                } else {
                    Toast.makeText(Milera.getInstance(),
                            R.string.please_fill_the_fields, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Builds the text post body and sends it. The isBusy check drops a second tap while a post or
     * upload is running: it is set here before the request and cleared in sendPost's callback.
     * post_type "2" matches the composer mode number, as "1", "3" and "4" do in the methods below.
     */
    public final void addTextOnlyPost(String postText) {
        if (!viewModel.isBusy) {
            viewModel.isBusy = true;
            showProgressDialog(getString(R.string.posting));
            JSONObject jsonObject = new JSONObject();
            // A JSONException is only logged; the request is still sent with whatever fields were
            // put before it.
            try {
                jsonObject.put("user_id", prefManager.getUserId());
                jsonObject.put("text", postText);
                // date is the device clock in epoch milliseconds, not a server time.
                jsonObject.put("date", Calendar.getInstance().getTimeInMillis());
                jsonObject.put("privacy", "1");
                jsonObject.put("post_type", "2");
            } catch (JSONException e) {
                Milera.getInstance().logException(NewPostActivity1.class, e);
                Log.e(TAG, "addTextOnlyPost: " + e.getMessage(), e);
            }
            Log.d(TAG, "addTextOnlyPost: " + jsonObject.toString());
            sendPost(jsonObject.toString());
        }
    }

    /**
     * Sends a poll post: the choices go as a JSON array in the order given, and poll_length is the
     * duration in seconds taken from the length picker.
     */
    public final void addPollPost(String postText, long duration,
                                  ArrayList<String> pollChoices) {
        if (!viewModel.isBusy) {
            viewModel.isBusy = true;
            showProgressDialog(getString(R.string.posting));
            JSONObject jsonObject = new JSONObject();
            JSONArray choicesJsonArray;
            try {
                choicesJsonArray = new JSONArray();
                for (String choice : pollChoices) {
                    choicesJsonArray.put(choice);
                }
                jsonObject.put("user_id", prefManager.getUserId());
                jsonObject.put("text", postText);
                jsonObject.put("choices", choicesJsonArray);
                jsonObject.put("poll_length", duration);
                jsonObject.put("date", Calendar.getInstance().getTimeInMillis());
                jsonObject.put("privacy", "1");
                jsonObject.put("post_type", "1");
            } catch (JSONException e) {
                Milera.getInstance().logException(NewPostActivity1.class, e);
                Log.e(TAG, "addPollPost: " + e.getMessage(), e);
            }
            Log.d(TAG, "addPollPost: " + jsonObject.toString());
            sendPost(jsonObject.toString());
        }
    }

    /**
     * Second step of an image post. imagePaths are the server paths returned by
     * uploadImagesAndPost, which clears isBusy just before calling here, so this guard lets the
     * post through.
     */
    public final void addTextWithImagesPost(String postText, JSONArray imagePaths) {
        if (!viewModel.isBusy) {
            viewModel.isBusy = true;
            showProgressDialog(getString(R.string.posting));
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("user_id", prefManager.getUserId());
                jsonObject.put("text", postText);
                jsonObject.put("images_url", imagePaths);
                jsonObject.put("date", Calendar.getInstance().getTimeInMillis());
                jsonObject.put("privacy", "1");
                jsonObject.put("post_type", "3");
            } catch (JSONException e) {
                Milera.getInstance().logException(NewPostActivity1.class, e);
                Log.e(TAG, "addTextWithImagesPost: " + e.getMessage(), e);
            }
            Log.d(TAG, "addTextWithImagesPost: " + jsonObject.toString());
            sendPost(jsonObject.toString());
        }
    }

    /**
     * Second step of a file post; attachmentsJson is the sanitized data array from the upload
     * reply in uploadFilesAndPost and is sent whole as files_url.
     */
    public final void addTextWithFilesPost(String postText, JSONArray attachmentsJson) {
        if (!viewModel.isBusy) {
            viewModel.isBusy = true;
            showProgressDialog(getString(R.string.posting));
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("user_id", prefManager.getUserId());
                jsonObject.put("text", postText);
                jsonObject.put("files_url", attachmentsJson);
                jsonObject.put("date", Calendar.getInstance().getTimeInMillis());
                jsonObject.put("privacy", "1");
                jsonObject.put("post_type", "4");
            } catch (JSONException e) {
                Milera.getInstance().logException(NewPostActivity1.class, e);
                Log.e(TAG, "addTextWithImagesPost: " + e.getMessage(), e);
            }
            Log.d(TAG, "addTextWithImagesPost: " + jsonObject.toString());
            sendPost(jsonObject.toString());
        }
    }

    /**
     * Queues the JSON body as a POST to baseUrl + "post/" + userId. The callback clears isBusy and
     * postInFlight before handling the reply, so a failed post can be retried at once. onStop's
     * cancelAll matches the TAG set here, and a cancelled request never reaches this callback,
     * which is why onStop clears the flags itself.
     */
    public final void sendPost(String jsonBody) {
        Request jsonObjectRequest = RequestFactory.postJsonRequest(
                PrefManager.getInstance(Milera.getInstance()).getBaseUrl() +
                        "post/" + prefManager.getUserId(), jsonBody,
                (response, error) -> {
                    viewModel.isBusy = false;
                    postInFlight = false;
                    dismissProgressDialog();
                    handlePostResponse(response, error);
                });
        jsonObjectRequest.setTag(TAG);
        // Set before queuing, so an onStop that comes before the reply still sees the post as
        // pending.
        postInFlight = true;
        requestManager.add(jsonObjectRequest);
    }

    /**
     * Only one of response and error is used, with response checked first. The reply must be JSON
     * with a boolean success and an object data. data is read before success is tested, so a reply
     * without it lands in the JSONException branch and shows the same retry snackbar as a false
     * success.
     */
    public final void handlePostResponse(String response, VolleyError error) {
        if (response != null) {
            Log.d(TAG, response);
            try {
                JSONObject jsonObject = new JSONObject(response);
                boolean success = jsonObject.getBoolean("success");
                JSONObject dataJson = jsonObject.getJSONObject("data");
                if (success) {
                    // On success a sound plays, and the post parsed from data goes back to the
                    // caller as the "post" extra with RESULT_OK before the activity finishes. If
                    // fillPost returns null, the activity stays open with no message.
                    Milera.getInstance().broadcastStartMusic(R.raw.posted);
                    Post post = Post.fillPost(dataJson, null);
                    if (post != null) {
                        Intent intent = new Intent();
                        intent.putExtra("post", post);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } else {
                    snackbar.setText(R.string.network_problem_try_again);
                    snackbar.show();
                }
            } catch (JSONException e) {
                snackbar.setText(R.string.network_problem_try_again);
                snackbar.show();
                Milera.getInstance().logException(NewPostActivity1.class, e);
                Log.d(TAG, "onReceive: " + e.getMessage(), e);
            }
        } else if (error != null) {
            snackbar.setText(R.string.network_problem_try_again);
            snackbar.show();
            Milera.getInstance().logError(NewPostActivity1.class,
                    AppUtils.volleyErrorToString(TAG, error));
            String message = AppUtils.volleyErrorToString(TAG, error);
            Log.d(TAG, "onErrorResponse: " + message);
        }

    }

    /**
     * Creates an empty temp JPEG in a Temp folder under the external Pictures directory and asks a
     * camera app to write the photo into it, using request code 321. The path is stored in the
     * ViewModel, so onActivityResult can still find it if this activity is recreated while the
     * camera is open.
     */
    public final void captureCameraImage() {
        Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String tempImageDirPath = Environment.getExternalStorageDirectory()
                + "/" + "Pictures" + "/" + "Milera"
                + "/" + "Temp";

        File tempImageDir = new File(tempImageDirPath);
        if (!tempImageDir.exists()) {
            // The result of mkdirs is not checked. If the folder is missing, createTempFile throws
            // IOException, which is logged, and the camera is not started.
            tempImageDir.mkdirs();
        }
        try {
            // The name prefix is the current time in milliseconds, and createTempFile adds its own
            // random part before ".jpg".
            File imgFile = File.createTempFile(
                    "M_" + Calendar.getInstance().getTimeInMillis(),
                    ".jpg",
                    tempImageDir);
            captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgFile));
            viewModel.cameraImagePath = imgFile.getAbsolutePath();
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            startActivityForResult(captureImageIntent, 321);
        } catch (IOException e) {
            Milera.getInstance().logException(NewPostActivity1.class, e);
            Log.e(TAG, "captureCameraImage: " + e.getMessage(), e);
        }
    }

    /**
     * Switches to image mode first, which clears any files and the poll but keeps images already
     * chosen. It then opens the picker sheet with the current selection. The chosen list comes
     * back through onImagesPicked.
     */
    public final void openGalleryPicker() {
        viewModel.composerMode = 3;
        updateComposerMode();
        ImagePickerFragment pickerFragment =
                ImagePickerFragment.newInstance(viewModel.selectedImages, 3);
        pickerFragment.show(getSupportFragmentManager(),
                ImagePickerFragment.class.getSimpleName());
    }

    /**
     * Request code 124 covers storage for the gallery and for documents, and 126 covers storage
     * plus camera. When the permissions are already granted it acts at once, with isDocumentPick
     * choosing between the gallery and the file picker. Otherwise it requests them under the same
     * code, and onRequestPermissionsResult repeats the action on a full grant.
     */
    public final void checkPermissions(int mediaSource) {
        if (mediaSource == 124) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(NewPostActivity1.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                if (!viewModel.isDocumentPick)
                {
                    openGalleryPicker();
                } else {
                    showFilePicker();
                }
            }
            else
            {
                // Both rationale branches make the same request, so no explanation is shown before
                // the system prompt.
                if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(NewPostActivity1.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    requestPermissions(new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                            124);
                }
                else
                {
                    requestPermissions(new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                            124);
                }
            }
        } else if (mediaSource == 126) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(NewPostActivity1.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    androidx.core.content.ContextCompat.checkSelfPermission(NewPostActivity1.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                // Capture runs only when isDocumentPick is false; onClick clears it before asking
                // for code 126.
                if (!viewModel.isDocumentPick) {
                    viewModel.composerMode = 3;
                    updateComposerMode();
                    captureCameraImage();
                }
            }
            else
            {
                if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(NewPostActivity1.this, Manifest.permission.CAMERA) ||
                        androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(NewPostActivity1.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    requestPermissions(new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.CAMERA},
                            126);

                }
                else
                {
                    requestPermissions(new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.CAMERA},
                            126);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            // Below Android 6.0 permissions are granted at install time, so the picker opens
            // directly; from 6.0 on, the storage permission is checked first.
            case R.id.ivAttachDocs:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    viewModel.isDocumentPick = true;
                    checkPermissions(124);
                } else {
                    showFilePicker();
                }
                break;
            case R.id.ivGallery:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    viewModel.isDocumentPick = false;
                    checkPermissions(124);
                }
                else
                {
                    openGalleryPicker();
                }
                break;
            case R.id.ivCamera:
                // Each capture adds one image, so the camera is refused once three images are
                // selected.
                if (viewModel.selectedImages.size() < 3) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        viewModel.isDocumentPick = false;
                        checkPermissions(126);
                    }
                    else
                    {
                        // Image mode is set before capture, so files and the poll are cleared
                        // first while existing images stay.
                        viewModel.composerMode = 3;
                        updateComposerMode();
                        captureCameraImage();
                    }
                } else {
                    Toast.makeText(Milera.getInstance(), R.string.you_cannot_select_more_than_3_images,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ivClose:
                onBackPressed();
                break;
            case R.id.ivClosePoll:
                // Closing the poll returns to text mode, which clears the choices and resets the
                // poll length.
                viewModel.composerMode = 2;
                updateComposerMode();
                break;
            case R.id.ivPoll:
                viewModel.composerMode = 1;
                updateComposerMode();
                break;
            case R.id.pickPollLength:
                showPollLengthPicker();
                break;
            case R.id.ivAddChoice:
                updatePollLengthRowVisibility();
                break;
            case R.id.ivAddPost:
                submitPost();
                break;
            default:
                break;
        }

    }

    /**
     * Applies viewModel.composerMode to the form. Each mode sets the hint and clears what belongs
     * to the other modes, so a post never mixes images, files and a poll. Image mode keeps the
     * image list and file mode keeps the file list, so repeated picks add up. Any value other than
     * 1, 3 or 4 is treated as plain text.
     */
    public final void updateComposerMode() {
        switch (viewModel.composerMode) {
            case 1:
                postTextEdit.setHint(R.string.new_poll_post_toast);
                clearImages();
                clearFiles();
                showPollLayout();
                break;
            case 3:
                postTextEdit.setHint(R.string.new_post_toast);
                clearFiles();
                resetPollForm();
                showImages();
                break;
            case 4:
                postTextEdit.setHint(R.string.new_file_post_toast);
                clearImages();
                resetPollForm();
                showFilesList();
                break;
            case 2:
            default:
                postTextEdit.setHint(R.string.new_post_toast);
                clearImages();
                clearFiles();
                resetPollForm();
                break;
        }
    }

    /**
     * Returns the poll section to its starting state: two empty choices, rows 3 and 4 hidden, the
     * add button shown, the default length and the section itself hidden.
     */
    public final void resetPollForm() {
        choice3Layout.setVisibility(View.GONE);
        choice4Layout.setVisibility(View.GONE);
        addChoiceButton.setVisibility(View.VISIBLE);
        choice1Edit.setText("");
        choice2Edit.setText("");
        choice3Edit.setText("");
        choice4Edit.setText("");
        // 29 days, 23 hours and 59 minutes, the largest length the pickers allow
        viewModel.pollLength = 2591940L;
        pollLayout.setVisibility(View.GONE);
    }

    /**
     * Empties the shared selection list in place and hides the recycler; showImages builds a new
     * adapter the next time images are shown.
     */
    public final void clearImages() {
        viewModel.selectedImages.clear();
        imagesRecycler.setVisibility(View.GONE);
    }

    public final void clearFiles() {
        viewModel.selectedFiles.clear();
        filesRecycler.setVisibility(View.GONE);
    }

    /**
     * Shows a dialog with day, hour and minute pickers loaded from the current length. "Set"
     * stores days × 86400 + hours × 3600 + minutes × 60 seconds: 1, 2 and 30 give 86400 + 7200 +
     * 1800 = 88200. It then refreshes the label, while "Cancel" leaves the length unchanged. At
     * the pickers' maximums the sum is 2591940, well within int range.
     */
    public final void showPollLengthPicker() {
        Log.d(TAG, "showPickerPollLength: " + viewModel.pollLength);
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this);
        builder.setTitle("Set length");

        View layout = getLayoutInflater().inflate(R.layout.layout_poll_length_picker_dialog, null);
        NumberPicker dayPicker = layout.findViewById(R.id.dayPicker);
        NumberPicker hourPicker = layout.findViewById(R.id.hourPicker);
        NumberPicker minutePicker = layout.findViewById(R.id.minutePicker);

        setPickerValues(dayPicker, hourPicker, minutePicker);

        builder.setView(layout);
        builder.setPositiveButton("Set", (dialogInterface, i) -> {
                    int days = dayPicker.getValue();
                    int hours = hourPicker.getValue();
                    int minutes = minutePicker.getValue();
                    viewModel.pollLength =
                            days * 86400 +
                                    hours * 3600 +
                                    minutes * 60;
                    Log.d(TAG, "setPositiveButton: " + viewModel.pollLength);

                    updatePollLengthText();
                })
                .setNegativeButton("Cancel", (dialogInterface, i) -> dialogInterface.dismiss())
                .show();
    }

    public final void showPollLayout() {
        pollLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregisterReceiver in onStop, so the receiver is registered only while the
        // activity is started.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // An upload still running when the screen stopped shows its progress again.
        if (viewModel.isBusy) {
            showProgressDialog(getString(R.string.posting));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the queued requests tagged with TAG, which here are only the JSON posts from
        // sendPost.
        requestManager.cancelAll(TAG);
        // A cancelled post request never calls back, so the flag it would have cleared is cleared
        // here. An upload is not cancelled and clears the flag itself.
        if (postInFlight) {
            postInFlight = false;
            viewModel.isBusy = false;
        }
        // The dialog is dropped after dismissal, so onStart or the next call builds a fresh one
        // for the restarted window.
        dismissProgressDialog();
        progressDialog = null;
        unregisterReceiver(networkStateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onImagesPicked(ArrayList<FileAttachment2> selectedImagePaths) {
        viewModel.selectedImages = selectedImagePaths;
        showImages();
    }

    /**
     * Rebuilds the image list from the current selection. One image is shown in a single vertical
     * column, and two or three in a two-column staggered grid. A new adapter is set on each call,
     * so the view always matches the list it was given.
     */
    public final void showImages() {
        imagesRecycler.setVisibility(View.VISIBLE);
        imagesRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        imagesRecycler.setHasFixedSize(true);
        imagesRecycler.setNestedScrollingEnabled(false);
        if (viewModel.selectedImages.size() >= 2)
        {
            RecyclerView.LayoutManager imagesLayoutManager =
                    new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            imagesRecycler.setLayoutManager(imagesLayoutManager);
        } else {
            RecyclerView.LayoutManager imagesLayoutManager =
                    new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
            imagesRecycler.setLayoutManager(imagesLayoutManager);
        }
        if (imagesRecycler.getLayoutManager() != null) {
            imagesRecycler.getLayoutManager().setAutoMeasureEnabled(true);
        }
        RecyclerView.Adapter adapter = new ImagesAdapter(NewPostActivity1.this, viewModel.selectedImages, TAG);
        imagesRecycler.setAdapter(adapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permissionsGranted = false;
        for (int j = 0; j < permissions.length; j++) {
            if (grantResults[j] == PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = true;
            } else {
                permissionsGranted = false;
                break;
            }
        }
        if (permissionsGranted) {
            switch (requestCode)
            {
                case 124:
                    if (!viewModel.isDocumentPick) {
                        openGalleryPicker();
                    } else {
                        showFilePicker();
                    }
                    viewModel.isDocumentPick = false;
                    break;
                case 126:
                    if (!viewModel.isDocumentPick) {
                        viewModel.composerMode = 3;
                        updateComposerMode();
                        captureCameraImage();
                    }
                    viewModel.isDocumentPick = false;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 321) {
            if (resultCode == RESULT_OK) {
                if (viewModel.cameraImagePath != null) {
                    try {
                        File cameraFile = null;
                        String imageRealPath = viewModel.cameraImagePath;
                        Bitmap bitmap = Milera.loadBitmapWithExif(imageRealPath);
                        if (bitmap != null) {
                            Bitmap bitmap1 = Milera.scaleBitmapTo728(bitmap);
                            // The square crop is taken from the scaled bitmap, not the original.
                            bitmap = Milera.cropToSquare(bitmap1);
                            cameraFile = Milera.saveImageToFiles(bitmap);
                        }

                        if (cameraFile != null) {
                            viewModel.selectedImages.add(new FileAttachment2(
                                    Uri.fromFile(cameraFile),
                                    cameraFile.getAbsolutePath(), cameraFile.getName()));
                            viewModel.cameraImagePath = null;
                            showImages();
                        } else {
                            Toast.makeText(Milera.getInstance(), R.string.no_file_found,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException | NullPointerException ex) {
                        Milera.getInstance().logException(NewPostActivity1.class, ex);
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                } else {
                    Toast.makeText(this, R.string.error_while_capturing_image, Toast.LENGTH_LONG).show();
                }
            } else if (resultCode != RESULT_OK) {
                if (viewModel.cameraImagePath != null) {
                    File file = new File(viewModel.cameraImagePath);
                    if (file.exists() && file.delete()) {
                        Log.d(TAG, "onActivityResult: file deleted");
                    }
                }

            }
        } else if (requestCode == 129 && resultCode == RESULT_OK) {
            // A pick without a content Uri is reported as a picking error; otherwise the Uri and
            // SDK level go to filePicker, which was created with this activity as its listener, to
            // resolve into a local file.
            if (data != null && data.getData() != null) {
                filePicker.resolvePath(data.getData(), Build.VERSION.SDK_INT);
            } else {
                Toast.makeText(NewPostActivity1.this,
                        getString(R.string.error_while_picking_file), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closes at once with RESULT_CANCELED when the text and both attachment lists are empty;
        // poll choices are not checked. Otherwise a dialog offers to discard, which cancels and
        // closes, or to keep editing.
        if (postTextEdit.getText().toString().isEmpty() && viewModel.selectedImages.size() <= 0 &&
                viewModel.selectedFiles.size() <= 0)
        {
            setResult(RESULT_CANCELED);
            filePicker.release();
            super.onBackPressed();
        }
        else
        {
            com.google.android.material.dialog.MaterialAlertDialogBuilder builder =
                    new com.google.android.material.dialog.MaterialAlertDialogBuilder(NewPostActivity1.this);
            builder.setTitle(R.string.want_to_cancel_post);
            builder.setMessage(R.string.discard_post_or_continue_editing);
            builder.setPositiveButton(R.string.discard_post, (dialogInterface, i) -> {
                        setResult(RESULT_CANCELED);
                        NewPostActivity1.super.onBackPressed();
                        dialogInterface.dismiss();
                    });
            builder.setNegativeButton(R.string.continue_editing, (dialogInterface, i) -> dialogInterface.dismiss());
            builder.show();
        }
    }

    /**
     * First step of an image post. Every selected image goes in one multipart request to baseUrl +
     * "uploadImage/" + userId + "/2", and a successful reply leads to a text post with the
     * returned server paths. isBusy covers both steps: either callback clears it just before
     * addTextWithImagesPost checks it, so that call goes ahead while a second tap during the
     * upload is ignored.
     */
    public final void uploadImagesAndPost(String postText) {
        if (!viewModel.isBusy)
        {
            viewModel.isBusy = true;
            showProgressDialog(getString(R.string.uploading_profile_picture));
            ArrayList<File> files = new ArrayList<>();
            ArrayList<DownloadTask> mDownloadTasks = new ArrayList<>();
            List<MultipartBody.Part> parts = new ArrayList<>();

            for (int i = 0; i < viewModel.selectedImages.size(); i++) {
                files.add(new File(viewModel.selectedImages.get(i).getFilePath()));
            }

            int taskNumber = 0;
            while (taskNumber < files.size()) {
                // Tasks are numbered from 1. The pre-increment gives three images the numbers 1, 2
                // and 3, and the same counter ends the loop.
                mDownloadTasks.add(new DownloadTask(files.get(taskNumber), ++taskNumber));
            }

            // Every part's body is built with the whole task list, its own task and this activity
            // as listener.
            for (DownloadTask task : mDownloadTasks) {
                MultipartBody.Part imagePart
                        = createMultipartPart(task, mDownloadTasks);
                parts.add(imagePart);
            }
            RetrofitClient.getService().uploadImages(
                    String.format(Locale.ENGLISH,
                            "%suploadImage/%s/%d",
                            PrefManager.getInstance(NewPostActivity1.this).getBaseUrl(),
                            PrefManager.getInstance(NewPostActivity1.this).getUserId(),
                            2), parts)
                    .enqueue(new Callback<String>() {
                        @Override
                        public void onFailure(retrofit2.Call<String> call, Throwable t) {
                            t.printStackTrace();
                            Log.d(TAG, t.getMessage() + "");
                            viewModel.isBusy = false;
                            dismissProgressDialog();
                            Toast.makeText(Milera.getInstance(),
                                    R.string.upload_image_failed, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResponse(retrofit2.Call<String> call, Response<String> response) {
                            viewModel.isBusy = false;
                            dismissProgressDialog();
                            try {
                                // Without a body, the error body text, message and HTTP code are
                                // joined for the log and then go through the same JSON parse. A
                                // non-success reply, a parse error or a missing data array all end
                                // in the upload-failed toast.
                                String rawResult = (response.body() != null) ? response.body() :
                                        ((response.errorBody() != null) ? response.errorBody().string() : "") +
                                                ", response is null message: " + response.message() +
                                                ", code: " + response.code();
                                Log.d(TAG, rawResult);
                                JSONObject jsonObject = new JSONObject(rawResult);
                                if (jsonObject.has("success") && jsonObject.getBoolean("success"))
                                {
                                    // Only the path of each returned entry is kept. If none came
                                    // back, nothing is posted, and the progress dialog is already
                                    // closed with no message.
                                    JSONArray pathsArray = new JSONArray();
                                    JSONArray dataArray = jsonObject.getJSONArray("data");
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject imageJson = dataArray.getJSONObject(i);
                                        String path = imageJson.getString("path");
                                        pathsArray.put(path);
                                    }
                                    if (pathsArray.length() > 0) {
                                        addTextWithImagesPost(postText, pathsArray);
                                    }
                                    for (int i = 0; i < pathsArray.length(); i++) {
                                        Log.d(TAG, "onResponse: path: " + pathsArray.getString(i));
                                    }
                                } else {
                                    Toast.makeText(Milera.getInstance(),
                                            R.string.upload_image_failed, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception ex) {
                                Milera.getInstance().logException(NewPostActivity1.class, ex);
                                Log.d(TAG, ex.getMessage(), ex);
                                Toast.makeText(Milera.getInstance(),
                                        R.string.upload_image_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

        }
    }

    /**
     * Same two-step flow as the image upload, sent to baseUrl + "uploadFile/" + userId + "/3". The
     * reply's data array is passed through sanitizeAttachmentsJson and, if not empty, posted as
     * files_url.
     */
    public final void uploadFilesAndPost(String postText) {
        if (!viewModel.isBusy)
        {
            viewModel.isBusy = true;
            showProgressDialog(getString(R.string.uploading_files));
            ArrayList<File> files = new ArrayList<>();
            ArrayList<DownloadTask> mDownloadTasks = new ArrayList<>();
            List<MultipartBody.Part> parts = new ArrayList<>();

            for (int i = 0; i < viewModel.selectedFiles.size(); i++) {
                Attachment fileModel = viewModel.selectedFiles.get(i);
                files.add(new File(fileModel.getFilePath()));
            }

            int taskNumber = 0;
            while (taskNumber < files.size()) {
                mDownloadTasks.add(new DownloadTask(files.get(taskNumber), ++taskNumber));
            }

            for (DownloadTask task : mDownloadTasks) {
                MultipartBody.Part imagePart = createMultipartPart(task, mDownloadTasks);
                parts.add(imagePart);
            }
            RetrofitClient.getService().uploadFiles(
                    String.format(Locale.ENGLISH,
                            PrefManager.getInstance(Milera.getInstance()).getBaseUrl() + "uploadFile/%s/%d",
                            PrefManager.getInstance(NewPostActivity1.this).getUserId(),
                            3), parts)
                    .enqueue(new Callback<String>() {
                        @Override
                        public void onFailure(retrofit2.Call<String> call, Throwable t) {
                            t.printStackTrace();
                            Log.d(TAG, t.getMessage() + "");
                            viewModel.isBusy = false;
                            dismissProgressDialog();
                            Toast.makeText(Milera.getInstance(),
                                    R.string.upload_file_failed, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResponse(retrofit2.Call<String> call, Response<String> response) {
                            viewModel.isBusy = false;
                            dismissProgressDialog();
                            try {
                                String rawResult = (response.body() != null) ? response.body() :
                                        ((response.errorBody() != null) ? response.errorBody().string() : "") +
                                                ", response is null message: " + response.message() +
                                                ", code: " + response.code();
                                Log.d(TAG, rawResult);
                                JSONObject jsonObject = new JSONObject(rawResult);
                                if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                                    JSONArray filesArray = jsonObject.getJSONArray("data");
                                    filesArray = FileAttachment.sanitizeAttachmentsJson(filesArray);

                                    if (filesArray.length() > 0) {
                                        addTextWithFilesPost(postText, filesArray);
                                    }
                                } else {
                                    Toast.makeText(Milera.getInstance(),
                                            R.string.upload_file_failed, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception ex) {
                                Milera.getInstance().logException(NewPostActivity1.class, ex);
                                Log.d(TAG, ex.getMessage(), ex);
                                Toast.makeText(Milera.getInstance(),
                                        R.string.upload_file_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

        }
    }

    /**
     * Builds one form-data part per file. The field name is the category FileType derives from the
     * file name, the file name is kept as is, and the content type comes from the extension's
     * FileType. The body is a MultiFileRequestBody with this activity as its MultiFileListener.
     */
    public final MultipartBody.Part createMultipartPart(DownloadTask task, ArrayList<DownloadTask> mDownloadTasks) {
        String partType = FileType.categoryOf(task.getFile().getName());
        String mimeType = FileType.fromExtension(
                AppUtils.getFileExtensionWithDot(task.getFile().getName())
        ).getMimeType();
        MultiFileRequestBody fileBody = new MultiFileRequestBody(mDownloadTasks, task, NewPostActivity1.this, mimeType);
        return MultipartBody.Part.createFormData(partType,
                task.getFile().getName(), fileBody);
    }

    /**
     * Shows a non-cancelable dialog unless one is already showing, so repeated calls never stack
     * dialogs, and the message of a dialog already up is not changed. Exceptions are swallowed, so
     * a failure to show never stops the posting flow.
     */
    public final void showProgressDialog(String msg) {
        try {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(NewPostActivity1.this);
                progressDialog.setMessage(msg);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Dismisses only a dialog that is showing and ignores exceptions. After onStop the field is
     * null, so callbacks that arrive later make this a no-op.
     */
    public final void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Receives a picked file. It closes the resolve-progress dialog and names the file's source in
     * a toast. The file is accepted only if it resolved, is at most 20 MB by whole megabytes and
     * has an allowed extension. Accepted files are appended to the selection and the list is
     * redrawn.
     */
    @Override
    public void onFileSelected(String filePath, Uri fileUri,
                               boolean isCloudFile, boolean fromUnknownProvider,
                               boolean wasSuccessful, String reason) {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }

        if (isCloudFile)
        {
            Toast.makeText(NewPostActivity1.this,
                    getString(R.string.cloud_drive_file_selected),
                    Toast.LENGTH_SHORT).show();
        }
        else if (fromUnknownProvider)
        {
            Toast.makeText(NewPostActivity1.this,
                    getString(R.string.unknown_provider_file_selected),
                    Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(NewPostActivity1.this,
                    getString(R.string.local_file_selected),
                    Toast.LENGTH_SHORT).show();
        }
        if (wasSuccessful && filePath != null) {
            File file = new File(filePath);
            long fileSizeInBytes = file.length();
            // Integer division rounds down at each step: 21,500,000 bytes gives 20996 KB and then
            // 20 MB, which passes, while 22,020,096 bytes is 21 MB and is refused.
            long fileSizeInKB = fileSizeInBytes / 1024;
            long fileSizeInMB = fileSizeInKB / 1024;
            double allowedSize = 20;
            if (fileSizeInMB <= allowedSize)
            {
                String fileExtension = AppUtils.getFileExtensionWithDot(file.getName());
                boolean isValidExt = false;
                // From KitKat on, every extension is accepted, matching showFilePicker, which on
                // those versions passes the supported MIME types to the picker; older versions
                // check the extension against FileType's document list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    isValidExt = true;
                }
                else
                {
                    if (!FileType.isDocumentExtension(fileExtension)) {
                        isValidExt = false;
                    } else {
                        isValidExt = true;
                    }
                }
                if (isValidExt)
                {
                    viewModel.selectedFiles.add(new Attachment(
                            fileUri, file.getAbsolutePath(), file.getName(),
                            FileType.iconForExtension(fileExtension), file.length(),
                            FileType.fromExtension(fileExtension)));
                    showFilesList();
                    Log.d(TAG, "onActivityResult: realFilePath: " + file.getAbsolutePath());
                } else {
                    Toast.makeText(NewPostActivity1.this,
                            R.string.not_support_file_type,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(NewPostActivity1.this, R.string.file_size_exceeded,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(NewPostActivity1.this,
                    getString(R.string.error_while_picking_file),
                    Toast.LENGTH_SHORT).show();
            Log.d(TAG, "PickiTonCompleteListener: reason: " + reason);
        }
    }

    /**
     * Shows the selected files in a horizontal strip with a fresh adapter, which also receives
     * this activity.
     */
    public final void showFilesList() {
        filesRecycler.setVisibility(View.VISIBLE);
        filesRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        RecyclerView.LayoutManager filesLayoutManager =
                new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        filesRecycler.setLayoutManager(filesLayoutManager);
        RecyclerView.Adapter adapter = new FileAdapter(NewPostActivity1.this, viewModel.selectedFiles, TAG, this);
        filesRecycler.setAdapter(adapter);
    }

    public final void showFilePicker() {
        viewModel.composerMode = 4;
        updateComposerMode();

        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            // The action set here replaces the ACTION_PICK given to the constructor, so the intent
            // is a GET_CONTENT request.
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String appMimeType = "*/*";
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
                if (FileType.supportedMimeTypes().length == 1) {
                    intent.setType(FileType.supportedMimeTypes()[0]);
                } else {
                    intent.setType(appMimeType);
                }
                if (FileType.supportedMimeTypes().length > 0) {
                    Log.d(TAG, "showSelectFileDialog: arrayMimeTypes: \n" +
                            Arrays.toString(FileType.supportedMimeTypes()));
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, FileType.supportedMimeTypes());
                }
            } else {
                Log.d(TAG, "showSelectFileDialog: MimeTypes: \n" + FileType.joinMimeTypes());
                intent.setType(appMimeType);
                intent = Intent.createChooser(intent, "Choose a file");
            }
            startActivityForResult(intent, 129);
        } catch (Exception ex) {
            Log.e(TAG, "showSelectFileDialog: " + ex.getMessage(), ex);
            Toast.makeText(NewPostActivity1.this,
                    getString(R.string.error_while_picking_file) +
                            "\n" + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showUploadDialog() {
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(new androidx.appcompat.view.ContextThemeWrapper(
                this, R.style.myDialogMaterial));
        LayoutInflater inflater = LayoutInflater.from(this);
        View dailogView = inflater.inflate(R.layout.dailog_layout, null);
        percentText = dailogView.findViewById(R.id.percentText);
        percentText.setOnClickListener(v -> {
            filePicker.cancel();
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
        });
        progressBar = dailogView.findViewById(R.id.mProgressBar);
        // Progress values are percentages, so the bar runs from 0 to 100.
        progressBar.setMax(100);

        builder.setView(dailogView);
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onPickiProgress(int progress) {
        // Shows the value as text such as "45%" and on the bar.
        String stringProgress = progress + "%";
        Log.d(TAG, "PickiTonProgressUpdate: progress: " + stringProgress);
        percentText.setText(stringProgress);
        progressBar.setProgress(progress);
    }

    @Override
    public void onFolderSelected(FileAttachment folder, int index) {

    }

    @Override
    public void onVideoSelected(Attachment videoAttachment, int index) {
        if (viewModel.selectedFiles.size() == 0) {
            viewModel.composerMode = 2;
            updateComposerMode();
        }
    }

    @Override
    public void onProgress(int progress) {
        Log.d(TAG, "onProgressUpdate: percentage = " + progress);
    }

    @Override
    public void onError() {

    }
}

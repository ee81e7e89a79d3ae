/*
 * Shows the result of a finished test and lets the user share it three ways. onCreate reads the
 * counts, score, time and title from the "mBundle" extra, fills the views and draws a two-slice
 * pie of correct against incorrect answers; without that extra the screen closes at once. Each
 * share button first checks the storage permission and, once it is granted, renders the details
 * layout to a bitmap. Facebook gets the bitmap through ShareDialog, the system chooser gets a
 * cached PNG through a FileProvider URI, and the in-app post uploads the saved image with Retrofit
 * and then creates a post with Volley. That post's outcome comes back as a local broadcast that a
 * receiver, registered only between onStart and onStop, turns into a snackbar.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.google.android.material.snackbar.Snackbar;

import milera.ui.base.BaseLanguageActivity;
import app.model.DownloadTask;
import app.model.FileType;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.network.RetrofitClient;
import app.util.AppUtils;
import app.util.DecimalValueFormatter;
import app.util.MultiFileRequestBody;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Also acts as the progress listener handed to each MultiFileRequestBody in buildUploadItem; both
 * callbacks are left empty, so upload progress and body errors are not shown.
 */
public class TestResultActivity extends BaseLanguageActivity implements View.OnClickListener,
        MultiFileRequestBody.MultiFileListener {

    /**
     * Log tag, and also the tag set on each Volley post request, so RequestQueue.cancelAll(TAG)
     * would match them.
     */
    private static final String TAG = TestResultActivity.class.getSimpleName();
    // UI references
    private PieChart chart;
    /**
     * Regular-weight font from the assets, applied to the pie chart's value and entry-label text.
     */
    private Typeface typeface;
    private TextView scoreText;
    private TextView correctText;
    private TextView incorrectText;
    private TextView timeText;
    private TextView profileNameText;
    private TextView titleText;
    private ImageView profilePicture;
    private ConstraintLayout detailsLayout;
    private ImageView closeButton;
    private ImageView facebookButton;
    private ImageView mileraShareButton;
    private ImageView shareButton;
    /**
     * Application singleton that renders a view to a bitmap and writes it to disk for the share
     * paths.
     */
    private Milera milera;
    /**
     * Slice labels for the pie entries in the same order as the colors in setupPieData: index 0 is
     * correct and index 1 is incorrect.
     */
    private String[] answerLabels = new String[]{"Correct", "Incorrect"};
    private PrefManager prefManager;
    /**
     * Last image written by shareImage or shareToMilera; the post callbacks delete it once the
     * server has answered, whether it succeeded or failed.
     */
    private File imageFile = null;
    /**
     * Guards uploadImage and sharePostWithImages against starting a second request while one is in
     * flight. Every callback clears it. A recreated instance starts with it cleared, because the
     * pending callbacks belong to the old instance.
     */
    private boolean isSharingResult = false;
    /**
     * Only one dialog is kept; showProgressDialog replaces this reference only when no dialog is
     * showing.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Built in onCreate with an empty text; responseReceiver sets the text before each show.
     */
    private Snackbar snackbar;
    /**
     * Defaults used when the bundle lacks a key: with no "totalQuestions" and no "correctAnswers",
     * both slices are 0.
     */
    private int totalQuestions = 0;
    private int correctAnswers = 0;
    private double score = 0;
    private String time = ":";
    private String title = "Title";

    /**
     * Re-runs the shared connectivity check each time the system reports a change in connectivity.
     */
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context mContext, Intent mIntent) {
            Log.d(TAG, "onReceive: networkStateChangeReceiver");
            AppUtils.checkInternetConnection(TestResultActivity.this);
        }
    };

    /**
     * Receives the broadcast that broadcastResponse sends after the post request finishes. Only
     * one of the two extras is set per broadcast, so a non-null "error" selects the failure
     * branch.
     */
    private BroadcastReceiver responseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String response = intent.getStringExtra("response");
            String error = intent.getStringExtra("error");
            // The progress dialog is dismissed here too, although the Volley callbacks have
            // already dismissed it; dismissProgressDialog does nothing when no dialog is showing.
            dismissProgressDialog();
            if (error != null) {
                snackbar.setText(R.string.network_problem_try_again);
                snackbar.show();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Both getBoolean and getString throw JSONException when the key is missing,
                    // so a reply without "success" or "message" shows no snackbar and is only
                    // logged.
                    boolean success = jsonObject.getBoolean("success");
                    String message = jsonObject.getString("message");
                    if (success) {
                        snackbar.setText(R.string.result_shared);
                        snackbar.show();
                    } else {
                        snackbar.setText(R.string.network_problem_try_again);
                        snackbar.show();
                    }
                } catch (JSONException e) {
                    Milera.getInstance().logException(TestResultActivity.class, e);
                    Log.d(TAG, "onReceive: " + e.getMessage(), e);
                }
            }

        }
    };

    /**
     * Second step of the in-app share: it posts the uploaded image URLs as a new post for the
     * current user. uploadImage clears isSharingResult before calling this, because otherwise this
     * guard would drop the call.
     */
    private void sharePostWithImages(JSONArray images) {
        if (!isSharingResult) {
            isSharingResult = true;
            // A new dialog appears only because uploadImage has already dismissed its own;
            // showProgressDialog skips creating one while another is showing.
            showProgressDialog(getString(R.string.posting));
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("user_id", prefManager.getUserId());
                jsonObject.put("images_url", images);
                // The post date is the device's current time in epoch milliseconds.
                jsonObject.put("date", Calendar.getInstance().getTimeInMillis());
                jsonObject.put("privacy", "1");
                jsonObject.put("post_type", "3");
            } catch (JSONException e) {
                Milera.getInstance().logException(TestResultActivity.class, e);
                e.printStackTrace();
            }
            Log.d(TAG, "addTextWithImagesPost: " + jsonObject.toString());
            // POST body is the JSON above, sent to the base URL followed by "post/" and the user
            // id, so a user id of 42 gives "<base>post/42".
            Request<String> request = RequestFactory.postRequest(PrefManager.getInstance(Milera.getInstance()).getBaseUrl()
                            + "post/"
                            + prefManager.getUserId(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String objectResponse) {
                            // Success path: it clears the guard, closes the dialog, hands the raw
                            // reply to responseReceiver, and then deletes the image written by
                            // shareToMilera.
                            Log.d(TAG, objectResponse);
                            isSharingResult = false;
                            dismissProgressDialog();
                            broadcastResponse("response", objectResponse);
                            if (imageFile != null && imageFile.delete())
                                Log.d(TAG, "onReceive: file deleted");

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Failure path: it clears the guard, logs the readable error, sends it
                            // under the "error" key, and also deletes the temporary image.
                            isSharingResult = false;
                            String errorMessage = AppUtils.volleyErrorToString(TAG, volleyError);
                            Milera.getInstance().logError(
                                    TestResultActivity.class,
                                    AppUtils.volleyErrorToString(TAG, volleyError)
                            );
                            Log.d(TAG, "onErrorResponse: " + errorMessage);
                            dismissProgressDialog();
                            broadcastResponse("error", errorMessage);
                            if (imageFile != null && imageFile.delete())
                                Log.d(TAG, "onReceive: file deleted");

                        }
                    },
                    jsonObject.toString()
            );

            request.setTag(TAG);
            // Requests go through the app-wide Volley queue held by ImageCache, so the callbacks
            // run after this method has returned.
            ImageCache.getInstance().getRequestQueue().add(request);
        }
    }

    /**
     * Callbacks can arrive after the activity's window is gone, and dismissing a dialog then can
     * throw, so any exception is swallowed here.
     */
    private void dismissProgressDialog() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Must run after setContentView and before setupChart and the text setup in onCreate, which
     * use these fields.
     */
    private void bindViews() {
        facebookButton = (ImageView) findViewById(R.id.ivShareFacebook);
        mileraShareButton = (ImageView) findViewById(R.id.ivShareMilera);
        shareButton = (ImageView) findViewById(R.id.ivShare);
        detailsLayout = (ConstraintLayout) findViewById(R.id.layoutDetails);
        closeButton = (ImageView) findViewById(R.id.ivClose);
        titleText = (TextView) findViewById(R.id.tvTitle);
        profileNameText = (TextView) findViewById(R.id.tvProfileName);
        profilePicture = (ImageView) findViewById(R.id.ivProfilePicture);
        correctText = (TextView) findViewById(R.id.tvCorrect);
        incorrectText = (TextView) findViewById(R.id.tvIncorrect);
        scoreText = (TextView) findViewById(R.id.tvScore);
        timeText = (TextView) findViewById(R.id.tvTime);
        chart = (PieChart) findViewById(R.id.chartResult);
    }

    /**
     * Wraps one file as a multipart form part. The field name is the file's category and the part
     * keeps the file's own name.
     */
    private MultipartBody.Part buildUploadItem(DownloadTask download, ArrayList<DownloadTask> downloads) {
        String fileType = FileType.categoryOf(download.getFile().getName());
        // The MIME type comes from the extension including its dot, so a file named "shared.png"
        // is looked up by ".png".
        String mimeType = FileType.fromExtension(AppUtils.getFileExtensionWithDot(download.getFile().getName())).getMimeType();
        // The body is given the whole task list and this task, with this activity as the listener
        // for progress and errors.
        MultiFileRequestBody multiFileRequestBody = new MultiFileRequestBody(downloads, download, this, mimeType);
        return MultipartBody.Part.createFormData(fileType, download.getFile().getName(), multiFileRequestBody);
    }

    /**
     * setPackage limits delivery to this app's receivers, and the extra's key, "response" or
     * "error", tells responseReceiver which branch to take.
     */
    private void broadcastResponse(String type, String resp) {
        Intent broadcast = new Intent();
        broadcast.setAction("af.edu.milera.ResponseReceiver");
        broadcast.putExtra(type, resp);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    /**
     * Builds the pie from the counts read in onCreate: with 10 questions and 7 correct, the slices
     * are 7 and 3. Values are not drawn on the slices, so only the colors and the highlight show
     * the split.
     */
    private void setupPieData() {
        ArrayList<PieEntry> entries = new ArrayList<>();

        entries.add(new PieEntry(correctAnswers, answerLabels[0]));
        // The incorrect slice is the difference, so it is negative if correctAnswers exceeds
        // totalQuestions.
        entries.add(new PieEntry((totalQuestions - correctAnswers), answerLabels[1]));

        PieDataSet dataSet = new PieDataSet(entries, "Exam Results");
        dataSet.setDrawValues(false);
        dataSet.setSliceSpace(0f);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        // A highlighted slice is pushed 15 dp outward; setupChart uses this to pull out the
        // correct slice.
        dataSet.setSelectionShift(15f);

        ArrayList<Integer> colors = new ArrayList<>();

        // The colors follow the entry order: the first is for correct and the second for
        // incorrect.
        colors.add(getResources().getColor(R.color.correct1));
        colors.add(getResources().getColor(R.color.incorrect1));
        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        data.setValueFormatter(new DecimalValueFormatter());
        data.setValueTextSize(getResources().getInteger(R.integer.value_text_size));
        data.setValueTextColor(Color.WHITE);
        data.setValueTypeface(typeface);
        chart.setData(data);

        // undo all highlights
        chart.highlightValues(null);

        // invalidate forces a redraw so the new data appears without waiting for another layout
        // pass.
        chart.invalidate();
    }

    /**
     * The chart is static: rotation and tap-highlighting are turned off, the legend, labels and
     * center hole are hidden, and the animation runs after the data is set.
     */
    private void setupChart() {
        chart.setUsePercentValues(false);
        chart.getDescription().setEnabled(false);
        chart.setExtraOffsets(5, 10, 5, 5);

        chart.setDragDecelerationFrictionCoef(0.95f);

        chart.getLegend().setEnabled(false);
        chart.setDrawEntryLabels(false);
        chart.setDrawHoleEnabled(false);
        // A start angle of -90 degrees puts the first slice, correct, at the top of the circle.
        chart.setRotationAngle(-90f);
        chart.setRotationEnabled(false);
        chart.setHighlightPerTapEnabled(false);
        // The data must be set before the highlight below, because setupPieData clears every
        // highlight at its end.
        setupPieData();
        // Both axes are animated over 1400 ms.
        chart.animateXY(1400, 1400);
        chart.setEntryLabelColor(Color.WHITE);
        chart.setEntryLabelTypeface(typeface);
        chart.setEntryLabelTextSize(getResources().getInteger(R.integer.entry_label_text_size));
        // x 0 on data set 0 selects the first entry, the correct slice, which then stays pulled
        // out because tapping cannot change the highlight.
        Highlight highlight = new Highlight(0f, 0, 0);
        chart.highlightValues(new Highlight[]{highlight});
    }

    /**
     * Renders the details layout, caches it as an image, and offers it to any app that accepts
     * ACTION_SEND. Nothing happens if the cache save returns null.
     */
    private void shareImage() {
        Bitmap bitmapViewBounds = milera.viewToBitmap(detailsLayout);
        imageFile = milera.saveSharedImageToCache(bitmapViewBounds);
        if (imageFile != null) {
            // The URI is built for the fixed path images/shared_image.png under the cache
            // directory.
            File imagePath = new File(this.getCacheDir(), "images");
            File newFile = new File(imagePath, "shared_image.png");
            // getUriForFile needs the authority and path to match the app's FileProvider
            // configuration, or it throws IllegalArgumentException.
            Uri contentUri = FileProvider.getUriForFile(TestResultActivity.this,
                    "af.edu.milera.fileprovider",
                    newFile
            );

            if (contentUri != null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // The receiving app can read the content URI only because of this grant.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The MIME type is read back from the provider for the URI.
                shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                startActivity(Intent.createChooser(shareIntent, "Choose an app"));
            }
        }
    }

    // Request codes: 1221 share to Facebook, 1223 share as post, 1224 share through other apps
    @Override
    public void onClick(View view) {
        // Each share button follows the same flow: on API 23 and above, a missing storage
        // permission triggers a request with that button's code, and onRequestPermissionsResult
        // resumes the share. Below API 23 the permission is granted at install, so the share runs
        // at once.
        switch (view.getId()) {

            // Both rationale branches send the same request with code 1221; no rationale is shown.
            case R.id.ivShareFacebook:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(TestResultActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED) {

                        shareToFacebook();

                    } else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(TestResultActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )) {
                            requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1221
                            );

                        } else {
                            requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1221
                            );
                        }
                    }
                } else {
                    shareToFacebook();
                }

                break;
            // In-app post: the permission request uses code 1223.
            case R.id.ivShareMilera:

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(TestResultActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED) {

                        shareToMilera();

                    } else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(TestResultActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )) {
                            requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1223
                            );

                        } else {
                            requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1223
                            );
                        }
                    }
                } else {
                    shareToMilera();
                }

                break;
            // System chooser share: the permission request uses code 1224.
            case R.id.ivShare:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(TestResultActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED) {

                        shareImage();

                    } else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(TestResultActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )) {
                            requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1224
                            );

                        } else {
                            requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1224
                            );
                        }
                    }
                } else {
                    shareImage();
                }

                break;
        }
    }

    /**
     * The bitmap is passed in memory, so no file is written. ShareDialog in AUTOMATIC mode picks
     * how to show the share, and any exception is logged instead of closing the screen.
     */
    private void shareToFacebook() {
        try {
            Bitmap bitmap = milera.viewToBitmap(detailsLayout);
            SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(bitmap).build();
            SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(sharePhoto).build();
            ShareDialog shareDialog = new ShareDialog(TestResultActivity.this);
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        } catch (Exception e) {
            Milera.getInstance().logException(TestResultActivity.class, e);
            Log.e(TAG, "onClick: " + e.getMessage(), e);
        }
    }

    /**
     * Writes the rendered layout to a file and starts the upload. If saving throws, imageFile
     * keeps its earlier value, so a non-null file left from a previous share would be uploaded.
     */
    private void shareToMilera() {
        try {
            Bitmap bitmap = milera.viewToBitmap(detailsLayout);
            imageFile = milera.saveSharedPicture(bitmap);
        } catch (IOException e) {
            Milera.getInstance().logException(TestResultActivity.class, e);
            e.printStackTrace();
        }
        if (imageFile != null) {
            uploadImage(imageFile);
        }
    }

    /**
     * Does nothing while a dialog is already showing, so the first message stays. The dialog
     * cannot be cancelled, so only a callback closes it.
     */
    private void showProgressDialog(String message) {
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = new ProgressDialog(TestResultActivity.this);
            mProgressDialog.setMessage(message);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    /**
     * First step of the in-app share: it uploads one image as multipart and, on a successful
     * reply, passes the returned paths to sharePostWithImages. A second tap while a request is in
     * flight is ignored by the guard.
     */
    private void uploadImage(File imagePath) {
        if (!isSharingResult) {
            isSharingResult = true;
            showProgressDialog(getString(R.string.submitting_Result));
            ArrayList<File> filesToSync = new ArrayList<>();
            ArrayList<DownloadTask> downloads = new ArrayList<>();
            List<MultipartBody.Part> multiParts = new ArrayList<>();
            // Only one file goes in the list, so one DownloadTask with index 1 and one multipart
            // part are built.
            filesToSync.add(imagePath);
            for (int i = 0; i < filesToSync.size(); i++) {
                // Task indexes start at 1: the first file gets 1 and the next 2.
                downloads.add(new DownloadTask(filesToSync.get(i), i + 1));
            }

            for (DownloadTask download : downloads) {
                multiParts.add(buildUploadItem(download, downloads));
            }
            // The URL is the base URL followed by "uploadImage/", the user id and "/2", so user id
            // 42 gives "<base>uploadImage/42/2". Locale.ENGLISH keeps %d in ASCII digits.
            RetrofitClient
                    .getService()
                    .uploadImages(
                            String.format(
                                    Locale.ENGLISH,
                                    "%suploadImage/%s/%d",
                                    PrefManager.getInstance(TestResultActivity.this).getBaseUrl(),
                                    PrefManager.getInstance(TestResultActivity.this).getUserId(),
                                    2
                            ),
                            multiParts
                    )
                    .enqueue(new Callback<String>() {
                        // Network or conversion failure: the guard is cleared and the dialog
                        // closed, and the temporary image is deleted. No message is shown to the
                        // user.
                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            t.printStackTrace();
                            Log.d(TAG, "onFailure: " + t.getMessage());
                            isSharingResult = false;
                            dismissProgressDialog();
                            if (imagePath != null && imagePath.delete()) {
                                Log.d(TAG, "onReceive: file deleted");
                            }
                        }

                        // The guard and dialog are cleared before parsing, so the nested post call
                        // can set both again.
                        @Override
                        public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                            isSharingResult = false;
                            dismissProgressDialog();
                            try {
                                String responseData = "";
                                // With a null body, the error body, status message and code are
                                // joined into one string. That string is not a JSON object, so
                                // parsing throws and the catch shows the upload-failed toast.
                                if (response.body() != null) {
                                    responseData = response.body();
                                } else
                                    responseData = response.errorBody().string() + ", response is null message: " + response.message() + ", code: " + response.code();
                                Log.d(TAG, responseData);
                                JSONObject jsonObject = new JSONObject(responseData);
                                // A reply without "success", or with it false, does nothing
                                // further and shows no message.
                                if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                                    JSONArray paths = new JSONArray();
                                    // Each element of "data" must be an object with a "path"
                                    // string; if one is missing, getJSONObject or getString throws
                                    // into the catch below.
                                    JSONArray info = jsonObject.getJSONArray("data");
                                    for (int i = 0; i < info.length(); i++) {
                                        paths.put(info.getJSONObject(i).getString("path"));
                                    }
                                    // The post is created only when at least one path came back.
                                    if (paths.length() > 0) {
                                        sharePostWithImages(paths);
                                    }
                                    for (int j = 0; j < paths.length(); j++) {
                                        Log.d(TAG, "onResponse: path: " + paths.getString(j));
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception in this callback shows a short toast through the
                                // application context, which works even if the activity is gone.
                                Milera.getInstance().logException(TestResultActivity.class, e);
                                Log.d(TAG, e.getMessage() + "", e);
                                Toast.makeText(Milera.getInstance(), R.string.upload_image_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    /**
     * Everything except the toolbar, preferences and fonts depends on the "mBundle" extra. With no
     * extra the screen shows a toast and finishes, so the views, chart and snackbar are never set
     * up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_result);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        prefManager = PrefManager.getInstance(TestResultActivity.this);
        milera = Milera.getInstance();
        typeface = Typeface.createFromAsset(getAssets(), "fonts/irans_sans_rg.ttf");
        Typeface.createFromAsset(getAssets(), "fonts/irans_sans_lg.ttf");
        if (getIntent().hasExtra("mBundle") && getIntent().getBundleExtra("mBundle") != null) {
            Bundle bundle = getIntent().getBundleExtra("mBundle");
            if (bundle.containsKey("totalQuestions")
                    && bundle.containsKey("title")
                    && bundle.containsKey("correctAnswers")
                    && bundle.containsKey("score")
                    && bundle.containsKey("time")) {

            }
            // Each value falls back to its field default when its key is missing.
            totalQuestions = bundle.getInt("totalQuestions", totalQuestions);
            correctAnswers = bundle.getInt("correctAnswers", correctAnswers);
            // A missing title falls back to the literal "Title".
            title = bundle.getString("title") == null ? "Title" : bundle.getString("title");
            score = bundle.getDouble("score", score);
            time = bundle.getString("time");
            bindViews();
            setupChart();
            // The snackbar is anchored to the root layout, and responseReceiver depends on it
            // being created here.
            snackbar = Snackbar.make(findViewById(R.id.rootLayout), "", Snackbar.LENGTH_SHORT);
            correctText.setText(String.format(Locale.ENGLISH, "%d", correctAnswers));
            // Incorrect count is the difference, for example 10 − 7 shows "3".
            incorrectText.setText(String.format(Locale.ENGLISH, "%d", (totalQuestions - correctAnswers)));

            // US symbols with one decimal place always shown: 85 shows "85.0" and 1234.56 shows
            // "1,234.6" under DecimalFormat's default half-even rounding.
            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
            decimalFormat.applyPattern("###,###,##0.0");
            scoreText.setText(String.format(
                    Locale.ENGLISH,
                    "%s",
                    decimalFormat.format(score)
            ));
            timeText.setText(String.format(Locale.ENGLISH, "%s", time));
            titleText.setText(title);
            // The profile picture URL comes from preferences and is cropped to a circle by Glide.
            Glide.with(TestResultActivity.this).load(prefManager.getProfilePictureUrl())
                    .apply(
                            RequestOptions.circleCropTransform()
                    )
                    .into(profilePicture);
            profileNameText.setText(prefManager.getProfileName());
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TestResultActivity.this.finish();
                }
            });
            // The three share buttons share one click handler, which tells them apart by view id.
            facebookButton.setOnClickListener(TestResultActivity.this);
            mileraShareButton.setOnClickListener(TestResultActivity.this);
            shareButton.setOnClickListener(TestResultActivity.this);
        } else {
            Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
            finish();
        }

    }

    /**
     * Progress callback from MultiFileRequestBody; it is left empty, so no upload percentage is
     * shown.
     */
    @Override
    public void onProgress(int percentage) {

    }

    @Override
    public void onError() {

    }

    /**
     * Resumes the share that asked for the permission, chosen by request code. The flag holds the
     * result of the last entry, and an empty result, such as an interrupted request, leaves it
     * false and nothing runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean allPermissionsGranted = false;
        for (int i = 0; i < permissions.length; i++) {
            allPermissionsGranted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }

        if (allPermissionsGranted) {
            switch (requestCode) {
                case 1224:
                    shareImage();
                    break;
                case 1223:
                    shareToMilera();
                    break;
                case 1221:
                    shareToFacebook();
                    break;
            }
        }
    }

    /**
     * Stores the in-flight flag under "isSharingResult".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isSharingResult", isSharingResult);
    }

    /**
     * The receivers are registered here and unregistered in onStop, so a post result broadcast
     * while the activity is stopped is not received. The two calls must stay paired, because
     * unregistering a receiver that was never registered throws.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter("af.edu.milera.ResponseReceiver");
        // The response receiver is registered as not exported, so only broadcasts from within the
        // app reach it.
        app.util.compat.ContextCompat.registerReceiver(this, responseReceiver, intentFilter, app.util.compat.ContextCompat.RECEIVER_NOT_EXPORTED);
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Unregisters the two receivers that onStart registered; both must be unregistered here to
     * keep the pairing.
     */
    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(responseReceiver);
    }
}

/*
 * Shows the result of a two-player challenge and lets the player share it. onCreate reads both
 * players' totals, correct counts and scores from the "mBundle" extra, then fills the name, avatar
 * and score views and draws a two-slice pie of the correct counts. Each share button first passes
 * a storage-permission check, which may resume in onRequestPermissionsResult, and then shares a
 * capture of the details layout in one of three ways: through the system chooser, through the
 * Facebook share dialog, or by uploading it with Retrofit and posting the returned paths through
 * Volley. The post's outcome comes back as a broadcast to responseReceiver, which shows a
 * snackbar. isUploading keeps uploads from overlapping, and sharedFile holds the temporary capture
 * that the callbacks and onResume delete.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.PieChart;
import com.google.android.material.snackbar.Snackbar;

import milera.ui.base.BaseLanguageActivity;
import app.model.DownloadTask;
import app.model.FileType;
import app.model.UserProfile2;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.network.ResponseCallback;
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

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MultipartBody;

import retrofit2.Callback;

public class ChallengeResultActivity extends BaseLanguageActivity
        implements View.OnClickListener, MultiFileRequestBody.MultiFileListener {

    /**
     * Used as the log tag and as the tag on the Volley post request.
     */
    public static final String TAG = ChallengeResultActivity.class.getSimpleName();
    public TextView myScoreText, opponentScoreText, myCorrectText, opponentCorrectText,
            titleText, timeText, myNameText, opponentNameText;
    public PieChart chartResult;
    public ConstraintLayout detailsLayout;
    /**
     * Index 0 goes with the player's own slice and index 1 with the opponent's. The chart hides
     * entry labels and its legend, so neither string is drawn.
     */
    public String[] answerLabels = new String[]{"Correct", "Incorrect"};
    public int myTotalQuestions = 0;
    public int myCorrectAnswers = 0;
    /**
     * Stays true when the bundle lacks the key, so by default the share layout is hidden and the
     * window is marked secure.
     */
    public boolean isOfflineChallenge = true;
    public boolean isOpponentOnline = true;
    public double myScore = 0d;
    public int oppTotalQuestions = 0;
    public int oppCorrectAnswers = 0;
    public double oppScore = 0d;
    public Typeface typeface;
    public String time = ":";
    public String title = "Title";
    public UserProfile2 user;
    public ImageView closeButton, myImage, opponentImage, facebookShareButton,
            mileraShareButton, shareButton;
    public ConstraintLayout shareLayout;
    public PrefManager prefManager;
    public Milera milera;
    public ProgressDialog progressDialog;
    /**
     * Set while an upload or post is in flight. uploadImage and postImages each return without
     * doing anything while it is true.
     */
    public boolean isUploading;
    public Snackbar snackbar;
    /**
     * The last capture saved for sharing. It is deleted after a post completes, and in onResume
     * unless skipResumeCleanup is set.
     */
    public File sharedFile = null;
    /**
     * Set only after a permission grant so that the next onResume leaves sharedFile alone.
     * onResume clears it again.
     */
    private boolean skipResumeCleanup;

    /**
     * Receives the broadcast that postImages sends through sendResponseBroadcast. The intent
     * carries either a "response" or an "error" extra, and this dismisses the progress dialog that
     * postImages opened.
     */
    public BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String response = intent.getStringExtra("response");
            String error = intent.getStringExtra("error");

            hideProgressDialog();
            // An "error" extra always wins: the network message is shown and no response is
            // parsed.
            if (error != null) {
                snackbar.setText(R.string.network_problem_try_again);
                snackbar.show();
            } else {
                try {
                    // The reply must be JSON with a boolean "success" and a string "message". If
                    // it isn't JSON or lacks either key, parsing throws and ends in the catch, and
                    // no snackbar is shown.
                    JSONObject jsonObject = new JSONObject(response);
                    boolean isSuccess = jsonObject.getBoolean("success");
                    jsonObject.getString("message");

                    if (isSuccess) {
                        snackbar.setText(R.string.result_shared);
                        snackbar.show();
                    } else {
                        snackbar.setText(R.string.network_problem_try_again);
                        snackbar.show();
                    }

                } catch (JSONException e) {
                    Milera.getInstance().logException(ChallengeResultActivity.class, e);
                    Log.d(TAG, "onReceive: " + e.getMessage(), e);
                }
            }
        }
    };

    public String opponentName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_result);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        prefManager = PrefManager.getInstance(this);
        milera = Milera.getInstance();
        typeface = Typeface.createFromAsset(getAssets(), "fonts/irans_sans_rg.ttf");
        Typeface.createFromAsset(getAssets(), "fonts/irans_sans_lg.ttf");

        // The whole screen is built only when the bundle is present; otherwise a toast is shown
        // and the activity closes.
        if (getIntent().hasExtra("mBundle") && getIntent().getBundleExtra("mBundle") != null) {
            Bundle mBundle = getIntent().getBundleExtra("mBundle");
            if (mBundle.containsKey("user")
                    && mBundle.containsKey("totalQuestions")
                    && mBundle.containsKey("title")
                    && mBundle.containsKey("correctAnswers")
                    && mBundle.containsKey("score")) {

                if (mBundle.containsKey("time")) {

                }
            }

            // Each getInt, getDouble or getBoolean falls back to the field's current default when
            // its key is absent, so missing counts read as 0 and missing flags as true.
            user = mBundle.getParcelable("user");
            isOfflineChallenge = mBundle.getBoolean("isOfflineChallenge", isOfflineChallenge);
            isOpponentOnline = mBundle.getBoolean("isOpponentOnline", isOpponentOnline);
            myTotalQuestions = mBundle.getInt("myTotalQuestions", myTotalQuestions);
            myCorrectAnswers = mBundle.getInt("myCorrectAnswers", myCorrectAnswers);
            myScore = mBundle.getDouble("myScore", myScore);
            oppTotalQuestions = mBundle.getInt("oppTotalQuestions", oppTotalQuestions);
            oppCorrectAnswers = mBundle.getInt("oppCorrectAnswers", oppCorrectAnswers);
            oppScore = mBundle.getDouble("oppScore", oppScore);
            // A null title falls back to the same "Title" text as the field's initial value.
            title = mBundle.getString("title") != null ? mBundle.getString("title") : "Title";
            time = mBundle.getString("time");

            // bindViews has to run first: configureChart and the text setters below use the views
            // it looks up.
            bindViews();
            configureChart();
            // Created once with empty text. responseReceiver later sets the real text on this same
            // instance before each show.
            snackbar = Snackbar.make(findViewById(R.id.rootLayout), "", Snackbar.LENGTH_SHORT);

            titleText.setText(title);
            timeText.setText(String.format(Locale.ENGLISH, "%s", time));
            // The US locale and this pattern give grouping commas and exactly one decimal. For
            // example, 12345.67 becomes "12,345.7" and 0 becomes "0.0".
            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
            decimalFormat.applyPattern("###,###,##0.0");

            // Locale.ENGLISH keeps the digits ASCII whatever language the activity runs in.
            myCorrectText.setText(String.format(Locale.ENGLISH, "%d", myCorrectAnswers));
            opponentCorrectText.setText(String.format(Locale.ENGLISH, "%d", oppCorrectAnswers));
            myScoreText.setText(String.format(Locale.ENGLISH, "%s", decimalFormat.format(myScore)));
            opponentScoreText.setText(String.format(Locale.ENGLISH, "%s", decimalFormat.format(oppScore)));

            String myName = prefManager.getUserDisplayName();

            // Only the first name is shown
            if (myName.contains(" ")) {
                myName = myName.substring(0, myName.indexOf(" "));
            }

            opponentName = user.getDisplayName();

            if (opponentName.contains(" ")) {
                opponentName = opponentName.substring(0, opponentName.indexOf(" "));
            }

            // Both avatars are cropped to circles by Glide. The player's image comes from stored
            // preferences and the opponent's from the parcelled user's thumbnail.
            com.bumptech.glide.Glide.with(this)
                    .load(prefManager.getUserImage())
                    .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                    .into(myImage);

            com.bumptech.glide.Glide.with(this)
                    .load(user.getThumbUrl())
                    .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                    .into(opponentImage);

            myNameText.setText(myName);
            opponentNameText.setText(opponentName);

            closeButton.setOnClickListener(v -> finish());

            // A view holds a single click listener, so this replaces the lambda set just above.
            // The close button then goes through onClick's ivClose case, which also finishes.
            closeButton.setOnClickListener(this);
            facebookShareButton.setOnClickListener(this);
            mileraShareButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);

            // Offline results cannot be shared and the screen cannot be captured
            if (isOfflineChallenge) {
                shareLayout.setVisibility(View.GONE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                shareLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // The application context is used so the toast can still show after this activity
            // finishes.
            Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Looks up every view field. The ids must exist in activity_challenge_result, or the fields
     * stay null and later setters throw.
     */
    public final void bindViews() {
        shareLayout = findViewById(R.id.layoutShare);
        facebookShareButton = findViewById(R.id.ivShareFacebook);
        mileraShareButton = findViewById(R.id.ivShareMilera);
        shareButton = findViewById(R.id.ivShare);
        detailsLayout = findViewById(R.id.layoutDetails);
        closeButton = findViewById(R.id.ivClose);
        titleText = findViewById(R.id.tvTitle);
        myNameText = findViewById(R.id.tvMyyName);
        opponentNameText = findViewById(R.id.tvOpponentName);
        myImage = findViewById(R.id.ivMyyImage);
        opponentImage = findViewById(R.id.ivOpponentImage);
        myCorrectText = findViewById(R.id.tvCorrectMyy);
        opponentCorrectText = findViewById(R.id.tvCorrectOpponent);
        myScoreText = findViewById(R.id.tvScoreMyy);
        opponentScoreText = findViewById(R.id.tvScoreOpponent);
        timeText = findViewById(R.id.tvTime);
        chartResult = findViewById(R.id.chartResult);
    }

    /**
     * Builds one multipart form field for a file. The field name is the category FileType derives
     * from the file name, and the MIME type comes from its extension. The body is given this
     * activity as its listener, so progress and errors reach onProgress and onError.
     */
    public final MultipartBody.Part buildImagePart(DownloadTask imageItem, ArrayList<DownloadTask> imageList) {
        String key = FileType.categoryOf(imageItem.getFile().getName());
        String mimeType = FileType.fromExtension(AppUtils.getFileExtensionWithDot(imageItem.getFile().getName())).getMimeType();
        MultiFileRequestBody fileBody =
                new MultiFileRequestBody(imageList, imageItem, this, mimeType);
        return MultipartBody.Part.createFormData(key, imageItem.getFile().getName(), fileBody);
    }

    /**
     * The action string must match the filter registered in onStart, and type must be "response"
     * or "error" to match the receiver. Nothing receives the broadcast while the activity is
     * stopped and the receiver is unregistered.
     */
    public final void sendResponseBroadcast(String type, String response) {
        Intent intent = new Intent("af.edu.milera.ResponseReceiver");
        intent.putExtra(type, response);
        sendBroadcast(intent);
    }

    /**
     * Colors follow the player, not the position. With 7 for the player and 3 for the opponent,
     * the order is [7 correct1, 3 warning]. With 2 and 5 it is [5 warning, 2 correct1]. Because
     * the test uses >=, a tie puts the player's slice first.
     */
    public final void setupChartData() {
        ArrayList<com.github.mikephil.charting.data.PieEntry> yEntryList = new ArrayList<>();
        PieDataSet dataSet = new PieDataSet(yEntryList, "Exam Results");

        ArrayList<Integer> colorList = new ArrayList<>();

        // The larger slice always comes first
        if (myCorrectAnswers >= oppCorrectAnswers) {
            yEntryList.add(new com.github.mikephil.charting.data.PieEntry(myCorrectAnswers, answerLabels[0]));
            yEntryList.add(new com.github.mikephil.charting.data.PieEntry(oppCorrectAnswers, answerLabels[1]));

            colorList.add(getResources().getColor(R.color.correct1));
            colorList.add(getResources().getColor(R.color.warning));
        } else {
            yEntryList.add(new com.github.mikephil.charting.data.PieEntry(oppCorrectAnswers, answerLabels[1]));
            yEntryList.add(new com.github.mikephil.charting.data.PieEntry(myCorrectAnswers, answerLabels[0]));

            colorList.add(getResources().getColor(R.color.warning));
            colorList.add(getResources().getColor(R.color.correct1));
        }

        dataSet.setDrawIcons(false);
        dataSet.setSliceSpace(0f);
        dataSet.setIconsOffset(new com.github.mikephil.charting.utils.MPPointF(0f, 40f));
        dataSet.setSelectionShift(15f);
        dataSet.setColors(colorList);

        // DecimalValueFormatter sets how each slice's raw count is written on the slice, in white
        // 16sp text with the loaded typeface.
        com.github.mikephil.charting.data.ChartData<com.github.mikephil.charting.interfaces.datasets.IPieDataSet> chartData = new PieData(dataSet);
        chartData.setValueFormatter(new DecimalValueFormatter());
        chartData.setValueTextSize(16f);
        chartData.setValueTextColor(Color.WHITE);
        chartData.setValueTypeface(typeface);
        chartResult.setData(chartData);
        // Clears any highlight here. configureChart then highlights the first entry after this
        // method returns.
        chartResult.highlightValues(null);
        chartResult.invalidate();
    }

    /**
     * Fixes the pie's look before and after loading data. The rotation and tap highlighting are
     * turned off, so touch can't change the layout. The entry-label settings have no visible
     * effect because setDrawEntryLabels(false) is set above.
     */
    public final void configureChart() {
        chartResult.setUsePercentValues(false);
        chartResult.getDescription().setEnabled(false);
        chartResult.setExtraOffsets(5f, 10f, 5f, 5f);
        chartResult.setDragDecelerationFrictionCoef(0.95f);
        chartResult.getLegend().setEnabled(false);
        chartResult.setDrawEntryLabels(false);
        chartResult.setDrawHoleEnabled(false);
        chartResult.setRotationAngle(-90);
        chartResult.setRotationEnabled(false);
        chartResult.setHighlightPerTapEnabled(false);
        setupChartData();
        // Animates both axes over 1400 ms, so the slices grow in when the screen opens.
        chartResult.animateXY(1400, 1400);
        chartResult.setEntryLabelColor(Color.WHITE);
        chartResult.setEntryLabelTypeface(typeface);
        chartResult.setEntryLabelTextSize(12f);

        // Highlights the entry at x 0 of dataset 0, which is the larger slice placed first by
        // setupChartData. The 15f selection shift then pulls that slice outward.
        com.github.mikephil.charting.highlight.Highlight highlightValue = new com.github.mikephil.charting.highlight.Highlight(0F, 0, 0);
        chartResult.highlightValues(new com.github.mikephil.charting.highlight.Highlight[]{highlightValue});
    }

    @Override
    public void onClick(View v) {
        // Each share button follows the same path. On API 23 and up it acts at once if
        // WRITE_EXTERNAL_STORAGE is granted. Otherwise it requests the permission with its own
        // code (1224 share, 1221 Facebook, 1223 upload), and onRequestPermissionsResult maps that
        // code back to the same action. Below API 23 the permission is granted at install, so the
        // action runs directly.
        switch (v.getId()) {
            case R.id.ivClose:
                this.finish();
                break;
            case R.id.ivShare:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (androidx.core.content.ContextCompat.checkSelfPermission(ChallengeResultActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        shareScreenshot();
                    } else {
                        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(ChallengeResultActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1224);
                        } else {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1224);
                        }
                    }
                } else {
                    shareScreenshot();
                }
                break;
            case R.id.ivShareFacebook:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (androidx.core.content.ContextCompat.checkSelfPermission(ChallengeResultActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        shareToFacebook();
                    } else {
                        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(ChallengeResultActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1221);
                        } else {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1221);
                        }
                    }
                } else {
                    shareToFacebook();
                }
                break;
            case R.id.ivShareMilera:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (androidx.core.content.ContextCompat.checkSelfPermission(ChallengeResultActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        uploadToMilera();
                    } else {
                        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(ChallengeResultActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1223);
                        } else {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1223);
                        }
                    }
                } else {
                    uploadToMilera();
                }
                break;
        }
    }

    /**
     * Captures the details layout and saves it to the cache. sharedFile is checked only for null.
     * The URI is built for the fixed file images/shared_image.png under the cache dir, through the
     * "af.edu.milera.fileprovider" authority.
     */
    public final void shareScreenshot() {
        Bitmap screenshot = milera.viewToBitmap(detailsLayout);
        sharedFile = milera.saveSharedImageToCache(screenshot);
        if (sharedFile != null) {
            Intent intent;
            File imagePath = new File(getCacheDir(), "images");
            Uri uri = FileProvider.getUriForFile(this,
                    "af.edu.milera.fileprovider", new File(imagePath, "shared_image.png"));
            if (uri != null) {
                intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // Lets the app chosen in the chooser read the content URI without any storage
                // permission of its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, getContentResolver().getType(uri));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(intent, "Choose an app"));
            }
        }
    }

    /**
     * Hands the bitmap to the Facebook share dialog in memory, so no file is written or later
     * deleted here. Any exception thrown while building or showing the dialog is logged.
     */
    public final void shareToFacebook() {
        try {
            Bitmap screenshot = milera.viewToBitmap(detailsLayout);
            SharePhoto.Builder builder = new SharePhoto.Builder();
            builder.setBitmap(screenshot);
            SharePhoto photo = builder.build();
            SharePhotoContent.Builder contentBuilder = new SharePhotoContent.Builder();
            contentBuilder.addPhoto(photo);
            SharePhotoContent content = contentBuilder.build();
            com.facebook.share.widget.ShareDialog shareDialog = new com.facebook.share.widget.ShareDialog(this);
            shareDialog.show(content, com.facebook.share.widget.ShareDialog.Mode.AUTOMATIC);
        } catch (Exception e) {
            Milera.getInstance().logException(ChallengeResultActivity.class, e);
            Log.e(TAG, "onClick: " + e.getMessage(), e);
        }
    }

    /**
     * Saves the capture as a picture file, then starts the upload only if sharedFile is non-null.
     */
    public final void uploadToMilera() {
        try {
            Bitmap screenshot = milera.viewToBitmap(detailsLayout);
            sharedFile = milera.saveSharedPicture(screenshot);
        } catch (IOException e) {
            Milera.getInstance().logException(ChallengeResultActivity.class, e);
            e.printStackTrace();
        }

        if (sharedFile != null) {
            uploadImage(sharedFile);
        }
    }

    /**
     * A dialog that is already showing is kept, with its old message. The dialog can't be
     * dismissed by the user; only hideProgressDialog closes it. Errors from showing it, for
     * example while the window is going away, are only logged.
     */
    public final void showProgressDialog(String text) {
        try {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(text);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } catch (Exception e) {
            Log.e(TAG, "showProgressDialog: " + e.getMessage(), e);
        }
    }

    public final void hideProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, "hideProgressDialog: " + e.getMessage(), e);
        }
    }

    /**
     * Upload flow: the file becomes DownloadTask number 1 and then one multipart part, which is
     * sent to "<api>uploadImage/<userId>/2". On success the returned paths go to postImages. The
     * loops accept any number of files, though only one is added here.
     */
    public final void uploadImage(final File imageFile) {
        if (!isUploading) {
            isUploading = true;
            showProgressDialog(getString(R.string.uploading_profile_picture));

            ArrayList<File> imageFileList = new ArrayList<>();
            ArrayList<DownloadTask> imageItemList = new ArrayList<>();
            List<MultipartBody.Part> imagePartList = new ArrayList<>();

            imageFileList.add(imageFile);

            for (int i = 0; i < imageFileList.size(); i++) {
                imageItemList.add(new DownloadTask(imageFileList.get(i), i + 1));
            }

            for (DownloadTask imageItem :
                    imageItemList) {
                MultipartBody.Part imagePart = buildImagePart(imageItem, imageItemList);
                imagePartList.add(imagePart);
            }

            RetrofitClient.getService()
                    .uploadImages(String.format(Locale.ENGLISH, "%suploadImage/%s/%d",
                            PrefManager.getInstance(this).getApi(),
                            PrefManager.getInstance(this).getUserId(), 2),
                            imagePartList)
                    .enqueue(new Callback<String>() {
                        @Override
                        public void onResponse(retrofit2.Call<String> call, retrofit2.Response<String> response) {
                            // Must be reset before postImages is called below, because postImages
                            // returns without posting while isUploading is true.
                            isUploading = false;
                            hideProgressDialog();

                            try {
                                // A null body is replaced with the error body text plus the HTTP
                                // message and code. That text is usually not JSON, so the parse
                                // below throws and the failure toast is shown.
                                String content = response.body() != null
                                        ? response.body()
                                        : response.errorBody().string() + ", response is null message: " +
                                        response.message() + ", code: " + response.code();
                                Log.d(TAG, content);

                                JSONObject jsonObject = new JSONObject(content);

                                // Only "success": true goes further. Each element of "data" must
                                // carry a "path" string. A false or missing "success" ends
                                // quietly, with no toast.
                                if (jsonObject.has("success")) {
                                    if (jsonObject.getBoolean("success")) {
                                        JSONArray uploadPaths = new JSONArray();

                                        JSONArray data = jsonObject.getJSONArray("data");

                                        for (int i = 0; i < data.length(); i++) {
                                            JSONObject object = data.getJSONObject(i);
                                            String imagePath = object.getString("path");
                                            uploadPaths.put(imagePath);
                                        }

                                        if (uploadPaths.length() > 0) {
                                            postImages(uploadPaths);
                                        }

                                        for (int i = 0; i < uploadPaths.length(); i++) {
                                            Log.d(TAG, "onResponse: path: " + uploadPaths.getString(i));
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Milera.getInstance().logException(ChallengeResultActivity.class, e);
                                Log.d(TAG, e.getMessage(), e);
                                Toast.makeText(Milera.getInstance(),
                                        R.string.upload_image_failed, Toast.LENGTH_SHORT).show();
                            }

                            // The uploaded file is deleted after any response, whether it
                            // succeeded or not.
                            if (imageFile.exists() && imageFile.delete()) {
                                Log.d(TAG, "onResponse: temp file deleted");
                            }
                        }

                        @Override
                        public void onFailure(retrofit2.Call<String> call, Throwable t) {
                            t.printStackTrace();
                            Log.d(TAG, t.getMessage() + "");

                            isUploading = false;
                            hideProgressDialog();

                            // On a transport failure the file is deleted and the dialog closed,
                            // with no toast shown.
                            if (imageFile != null && imageFile.delete()) {
                                Log.d(TAG, "onReceive: file deleted");
                            }
                        }
                    });

        }

    }

    /**
     * Creates a post for the uploaded images. The JSON holds the user id, the image paths, the
     * current epoch time in milliseconds, and the fixed strings "1" for privacy and "3" for
     * post_type. It is sent to "<api>post/<userId>" on the shared Volley queue.
     */
    public final void postImages(JSONArray imagesUrl) {
        if (!isUploading) {
            isUploading = true;
            showProgressDialog(getString(R.string.sharing));

            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("user_id", prefManager.getUserId());
                jsonObject.put("images_url", imagesUrl);
                jsonObject.put("date", Calendar.getInstance().getTimeInMillis());
                jsonObject.put("privacy", "1");
                jsonObject.put("post_type", "3");

            } catch (JSONException e) {
                Milera.getInstance().logException(ChallengeResultActivity.class, e);
                e.printStackTrace();
            }

            Log.d(TAG, "addTextWithImagesPost: " + jsonObject.toString());

            Request request = RequestFactory.postJsonRequest(
                    PrefManager.getInstance(Milera.getInstance()).getApi() +
                            "post/" + prefManager.getUserId(),
                    jsonObject.toString(),
                    new ResponseCallback() {
                        @Override
                        public void deliver(String response, VolleyError error) {
                            // Only the flag is reset here. The progress dialog is dismissed by
                            // responseReceiver when the broadcast below arrives.
                            isUploading = false;
                            if (response != null) {
                                Log.d(TAG, response);
                                sendResponseBroadcast("response", response);
                                if (sharedFile != null && sharedFile.delete()) {
                                    Log.d(TAG, "onReceive: file deleted");
                                }
                            } else if (error != null) {
                                String message = AppUtils.volleyErrorToString(TAG, error);
                                Milera.getInstance().logError(ChallengeResultActivity.class, message);
                                Log.d(TAG, "onErrorResponse: " + message);
                                sendResponseBroadcast("error", message);
                                if (sharedFile != null && sharedFile.delete()) {
                                    Log.d(TAG, "onReceive: file deleted");
                                }
                            }
                        }
                    });

            RequestQueue requestQueue = ImageCache.getInstance().getRequestQueue();
            // The tag lets requests be cancelled as a group through the queue's cancelAll(TAG).
            request.setTag(TAG);
            requestQueue.add(request);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean result = false;

        // result ends up as the last entry's outcome. Only one permission is ever requested, so
        // there is one entry. Empty arrays, as when the request is interrupted, leave it false,
        // and nothing runs.
        for (int i = 0; i < permissions.length; i++) {
            result = grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }

        if (result) {
            // onResume follows this callback, and the screenshot made below is still needed then.
            skipResumeCleanup = true;
            // Each code is the one onClick used for that button, so the action the user tapped
            // runs once the permission is granted.
            switch (requestCode) {
                case 1221:
                    shareToFacebook();
                    break;
                case 1223:
                    uploadToMilera();
                    break;
                case 1224:
                    shareScreenshot();
                    break;
            }
        }

    }

    /**
     * Upload progress from MultiFileRequestBody is ignored, so the dialog shows no percentage.
     */
    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onError() {

    }

    /**
     * Deletes the temporary capture when the user comes back, for example from the share chooser.
     * The one resume that follows a permission grant is skipped, because that capture was made
     * just before it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (skipResumeCleanup) {
            skipResumeCleanup = false;
        } else if (sharedFile != null && sharedFile.exists() && sharedFile.delete()) {
            Log.d(TAG, "onResponse: temp file deleted");
        }
    }

    /**
     * Pairs with onStop, so responseReceiver only gets broadcasts while the activity is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        registerReceiver(responseReceiver, new IntentFilter("af.edu.milera.ResponseReceiver"));
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(responseReceiver);
    }
}

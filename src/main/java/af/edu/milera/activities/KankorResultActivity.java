/*
 * Shows one student's exam result, passed in the launching intent's "mBundle" bundle, and lets the
 * user share a picture of it in three ways. Each share flow hides the details layout, shows the
 * share card, waits 500 ms and captures the card as a bitmap. It then either opens the Android
 * chooser, shows the Facebook share dialog, or uploads the image with Retrofit and creates a post
 * from the returned paths with Volley. The isUploading flag and the temporary sharedImageFile are
 * shared by the upload, the post and both broadcast receivers, and that file is deleted once a
 * network or tweet-composer outcome arrives. Post results come back as an app broadcast that
 * responseReceiver turns into toasts; it is registered in onStart and removed in onStop.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.facebook.FacebookException;
import com.google.android.gms.ads.AdView;

import milera.ui.base.BaseLanguageActivity;
import app.model.DownloadTask;
import app.model.FileType;
import app.model.StudentRecord;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.network.RetrofitClient;
import app.util.AppUtils;
import app.util.MultiFileRequestBody;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import com.android.volley.Request;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MultipartBody;

import retrofit2.Call;

/**
 * Serves as the click listener for the share and back buttons, as the progress listener passed to
 * each upload part body, and as the Facebook share callback that callbackManager reaches through
 * onActivityResult.
 */
public class KankorResultActivity extends BaseLanguageActivity implements View.OnClickListener, MultiFileRequestBody.MultiFileListener, FacebookCallback<Sharer.Result> {

    /**
     * Also used as the Volley request tag in addTextWithImagesPost, so that request can be picked
     * out in the shared request queue.
     */
    public static final String TAG = KankorResultActivity.class.getSimpleName();
    TextView shareNameView;
    TextView shareSchoolView;
    TextView shareScoreView;
    TextView shareFieldView;
    /**
     * layoutShare is the card that is captured as the share image, and layoutDetails is the normal
     * result view. Each share flow shows exactly one of them at a time and restores layoutDetails
     * after capture or on error.
     */
    ConstraintLayout layoutShare;
    ConstraintLayout layoutDetails;
    ImageView shareButton;
    TextView idNoView;
    TextView nameView;
    TextView fatherNameView;
    TextView provinceView;
    TextView scoreView;
    TextView schoolView;
    TextView fieldView;
    ImageView backButton;
    ImageView shareFacebookButton;
    ImageView shareMileraButton;
    ConstraintLayout layoutExamResult;
    /**
     * Set only in onCreate from the "kankorResult" parcelable. onCreate returns before any view is
     * bound when it is absent, so the later methods can read it.
     */
    StudentRecord kankorResult;
    AdView adView;
    /**
     * Created in onCreate before the dialog callback is registered; onActivityResult forwards
     * results to it only when it is non-null.
     */
    CallbackManager callbackManager;
    com.facebook.share.widget.ShareDialog shareDialog;
    /**
     * Guard shared by uploadImages3 and addTextWithImagesPost. Either method does nothing while it
     * is true, so a second tap during an upload or post is ignored until a callback resets it.
     */
    boolean isUploading;
    /**
     * Receives the "kankor_result_response_receiver" broadcast sent by sendResponseBroadcast. An
     * "error" extra takes priority; otherwise the "response" extra must be JSON with a boolean
     * success.
     */
    BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String response = intent.getStringExtra("response");
            String error = intent.getStringExtra("error");
            if (error != null) {
                Toast.makeText(KankorResultActivity.this, R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getBoolean and getString throw when a key is missing, so a reply without
                    // "message" ends in the catch and shows no toast at all, even when success is
                    // true.
                    boolean success = jsonObject.getBoolean("success");
                    String message = jsonObject.getString("message");
                    if (success) {
                        Toast.makeText(KankorResultActivity.this, R.string.result_shared, Toast.LENGTH_SHORT).show();
                    } else Toast.makeText(KankorResultActivity.this, R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    Milera.getInstance().logException(KankorResultActivity.class, e);
                    Log.d(TAG, "onReceive: " + e.getMessage(), e);
                }

            }
        }
    };
    /**
     * Temporary image written by the Milera and chooser flows. The post callbacks and each
     * tweet-composer outcome delete it when it is non-null, and the field keeps pointing at the
     * deleted file afterwards.
     */
    File sharedImageFile;
    /**
     * Handles the three tweet-composer actions that onStart registers on the application context.
     * Every branch deletes sharedImageFile when it exists, and the failure and cancel branches
     * both show the network-problem toast.
     */
    BroadcastReceiver tweetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                Bundle intentExtras = intent.getExtras();
                switch (intent.getAction()) {
                    case "com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS":
                        if (intentExtras != null) {
                            // Bundle.getLong returns 0 when the extra is absent, so a missing id
                            // is logged as 0 and not as null.
                            Long tweetId = intentExtras.getLong("EXTRA_TWEET_ID");
                            Log.d(TAG, "onReceive: tweetId: " + tweetId);
                            Toast.makeText(KankorResultActivity.this, R.string.result_shared, Toast.LENGTH_SHORT).show();
                            if (sharedImageFile != null) {
                                if (sharedImageFile.delete()) {
                                    Log.d(TAG, "onReceive: file deleted");
                                }
                            }

                        }
                        break;
                    // On failure the file is deleted only when extras are present, but the toast
                    // is shown in either case.
                    case "com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE":
                        if (intentExtras != null) {
                            Intent retryIntent = intentExtras.getParcelable("EXTRA_RETRY_INTENT");
                            if (retryIntent != null) {
                                Log.e(TAG, "TweetFailureReceiver: " + retryIntent.toString());
                            }else {
                                Log.d(TAG, "onReceive: TweetFailureReceiver");
                            }
                            if (sharedImageFile != null) {
                                if (sharedImageFile.delete()) {
                                    Log.d(TAG, "onReceive: file deleted");
                                }
                            }
                        }
                        Toast.makeText(KankorResultActivity.this, R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();

                        break;
                    // Cancelling is reported to the user with the same network-problem toast that
                    // failure uses.
                    case "com.twitter.sdk.android.tweetcomposer.TWEET_COMPOSE_CANCEL":
                        Log.d(TAG, "TweetCancelReceiver: User cancelled compose tweet");
                        if (sharedImageFile != null) {
                            if (sharedImageFile.delete()) {
                                Log.d(TAG, "onReceive: file deleted");
                            }
                        }
                        Toast.makeText(KankorResultActivity.this, R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    };

    /**
     * Second stage of the Milera share: it creates a post that refers to the uploaded image paths.
     * The outcome is passed to responseReceiver through sendResponseBroadcast, and the temporary
     * image is deleted on success and on error alike.
     */
    private void addTextWithImagesPost(JSONArray imagePaths) {
        // uploadImages3 clears isUploading before it calls this method; if it did not, this check
        // would skip the post.
        if (!isUploading) {
            isUploading = true;
            JSONObject postData = new JSONObject();
            try {
                // A JSONException while filling postData is only logged, so the request is still
                // sent with whatever fields were added before the failure.
                String user_id = PrefManager.getInstance(this).getUserId();
                postData.put("user_id", user_id);
                postData.put("images_url", imagePaths);
                // The date is sent as epoch milliseconds taken from the device clock.
                postData.put("date", Calendar.getInstance().getTimeInMillis());
                postData.put("privacy", "1");
                postData.put("post_type", "3");
            } catch (JSONException e) {
                Milera.getInstance().logException(KankorResultActivity.class, e);
                e.printStackTrace();
            }
            Log.d(TAG, "addTextWithImagesPost: " + postData.toString());
            // The URL is the API base, then "post/", then the user id; with base B and user U the
            // request goes to B + "post/U". postData is sent as the body string.
            Request postPostRequest = RequestFactory.postRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "post/" + PrefManager.getInstance(this).getUserId(), response -> {
                Log.d(TAG, response);
                // The flag is cleared first in both callbacks so another share can start even if
                // broadcasting or deleting the file fails.
                isUploading = false;

                // Sending the raw body under the "response" key makes responseReceiver parse it;
                // the error path below uses the "error" key, which goes straight to the failure
                // toast.
                sendResponseBroadcast("response", response);
                if (sharedImageFile != null) {
                    if (sharedImageFile.delete()) {
                        Log.d(TAG, "onReceive: file deleted");
                    }
                }

            }, error -> {
                isUploading = false;
                // AppUtils turns the Volley error into one string, which is logged and then
                // broadcast as the "error" extra.
                String finalMessage = AppUtils.volleyErrorToString(TAG, error);
                Milera.getInstance().logError(KankorResultActivity.class, finalMessage);
                Log.d(TAG, "onErrorResponse: " + finalMessage);
                sendResponseBroadcast("error", finalMessage);
                if (sharedImageFile != null) {
                    if (sharedImageFile.delete()) {
                        Log.d(TAG, "onReceive: file deleted");
                    }
                }
            }, postData.toString());
            // The request is tagged with TAG and added to the Volley queue held by ImageCache.
            postPostRequest.setTag(TAG);
            ImageCache.getInstance().getRequestQueue().add(postPostRequest);
        }
    }

    /**
     * Fills both the details layout and the share card from kankorResult. The name, school and
     * field appear in both, and the school line on the card gets the localized "school" label as a
     * prefix.
     */
    private void bindResultViews() {
        if (kankorResult != null) {
            idNoView.setText(kankorResult.getIdNo());
            nameView.setText(kankorResult.getName());
            fatherNameView.setText(kankorResult.getFatherName());
            provinceView.setText(kankorResult.getProvince());
            // The details view shows the score on its own, while the share card adds a fixed
            // Persian label after it. Both render the score with %s.
            scoreView.setText(String.format(Locale.ENGLISH, "%s", kankorResult.getScore()));
            schoolView.setText(kankorResult.getSchool());
            fieldView.setText(kankorResult.getField());
            shareNameView.setText(kankorResult.getName());
            shareSchoolView.setText(getString(R.string.school) + " " + kankorResult.getSchool());
            shareScoreView.setText(String.format(Locale.getDefault(), "%s نمره", kankorResult.getScore()));
            shareFieldView.setText(kankorResult.getField());
        }
    }

    /**
     * onCancel, onError and onSuccess are the Facebook share outcomes delivered through
     * callbackManager. They only log, so the user sees no toast for a Facebook share.
     */
    @Override
    public void onCancel() {
        Log.d(TAG, "onCancel: ");
    }

    @Override
    public void onError(FacebookException error) {
        Log.d(TAG, "onError: FacebookException: " + error.toString());
        Log.d(TAG, "onError: FacebookException: " + error.getMessage());
    }

    @Override
    public void onSuccess(Sharer.Result sharerResult) {
        Log.d(TAG, "onSuccess: PostId" + sharerResult.getPostId());
    }

    /**
     * Builds one multipart part per file. The form field name comes from FileType.getFormPartName
     * on the file name, and the MIME type comes from the extension including its dot, so "x.png"
     * is looked up as ".png".
     */
    private MultipartBody.Part buildImagePart(DownloadTask task, ArrayList<DownloadTask> downloadTasks) {
        String mediaType = FileType.getFormPartName(task.getFile().getName());
        FileType fileExtension = FileType.fromExtension(AppUtils.getFileExtensionWithDot(task.getFile().getName()));
        String mimeType = fileExtension.getMimeType();
        // The body gets the full task list, the current task and this activity as listener, so its
        // progress and error callbacks land in onProgressUpdate and onError, which do nothing
        // here.
        MultiFileRequestBody requestFile = new MultiFileRequestBody(downloadTasks, task, this, mimeType);
        return MultipartBody.Part.createFormData(mediaType, task.getFile().getName(), requestFile);
    }

    /**
     * Sends an app-wide broadcast with a single extra whose key ("response" or "error") tells
     * responseReceiver which branch to take.
     */
    private void sendResponseBroadcast(String key, String message) {
        Intent intent = new Intent("kankor_result_response_receiver");
        intent.putExtra(key, message);
        sendBroadcast(intent);
    }

    /**
     * Shares the card image through the system chooser. The card is shown first and captured after
     * the delay; the details layout comes back once a URI is ready or when an exception occurs.
     */
    private void shareWithIntent() {
        layoutDetails.setVisibility(View.GONE);
        layoutShare.setVisibility(View.VISIBLE);
        // The 500 ms delay lets the newly visible share card be laid out before viewToBitmap draws
        // it.
        new Handler().postDelayed(() -> {
            try {
                Bitmap bitmap = Milera.getInstance().viewToBitmap(layoutShare);
                sharedImageFile = Milera.getInstance().saveSharedImageToCache(bitmap);
                if (sharedImageFile != null) {
                    // The content URI is built from the fixed path images/shared_image.png under
                    // the cache directory, using the "af.edu.milera.fileprovider" authority. The
                    // file returned by saveSharedImageToCache is only checked for null here.
                    File imagePath = new File(getCacheDir(), "images");
                    Uri uri = FileProvider.getUriForFile(this, "af.edu.milera.fileprovider", new File(imagePath, "shared_image.png"));
                    if (uri != null) {
                        layoutShare.setVisibility(View.GONE);
                        layoutDetails.setVisibility(View.VISIBLE);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        // Read permission lets the receiving app open the content URI. The MIME
                        // type is taken from the content resolver for that URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(uri, getContentResolver().getType(uri));
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        // If saving returns null or no URI comes back, the share card stays
                        // visible and the details layout stays hidden.
                        startActivity(Intent.createChooser(intent, "Choose an app"));

                    }
                }

            } catch (Exception e) {
                layoutShare.setVisibility(View.GONE);
                layoutDetails.setVisibility(View.VISIBLE);
                // Any failure, including the FileProvider rejecting the path, restores the details
                // layout and shows the network-problem toast.
                Toast.makeText(KankorResultActivity.this, R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
                Log.e(TAG, "shareDirect: " + e.getMessage(), e);
            }
        }, 500);
    }

    /**
     * Shares the card as a photo through the Facebook share dialog; the outcome arrives in
     * onSuccess, onCancel or onError by way of onActivityResult.
     */
    private void shareToFacebook() {
        //kankor result facebook share
        layoutDetails.setVisibility(View.GONE);
        layoutShare.setVisibility(View.VISIBLE);
        new Handler().postDelayed(() -> {
            try {
                Bitmap bitmap = Milera.getInstance().viewToBitmap(layoutShare);

                // The caption is read from remote config under "invite_text_" plus the app
                // language, so language "en" reads "invite_text_en". The "" prefix turns the value
                // into a string.
                SharePhoto photo = new SharePhoto.Builder()
                        .setBitmap(bitmap)
                        .setCaption("" + Milera.getInstance().remoteConfig.getString("invite_text_" + Milera.getInstance().prefManager.getAppLanguage()))
                        .build();
                SharePhotoContent content = new SharePhotoContent.Builder()
                        .addPhoto(photo)
                        .build();

                // When the dialog cannot show photo content, nothing is shared and nothing is
                // reported to the user.
                if (com.facebook.share.widget.ShareDialog.canShow(SharePhotoContent.class)) {
                    shareDialog.show(content, com.facebook.share.widget.ShareDialog.Mode.AUTOMATIC);
                }
                // The layouts are swapped back right after show returns, whether or not the dialog
                // appeared.
                layoutShare.setVisibility(View.GONE);
                layoutDetails.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                layoutShare.setVisibility(View.GONE);
                layoutDetails.setVisibility(View.VISIBLE);
                Milera.getInstance().logException(KankorResultActivity.class, e);
                e.printStackTrace();
            }
        }, 500);
    }

    /**
     * Starts the in-app share: it captures the card, saves it with saveSharedPicture and hands the
     * file to uploadImages3. Only IOException is caught here, unlike the other two flows, which
     * catch any Exception.
     */
    private void shareToMilera() {
        //kankor result milera share
        layoutDetails.setVisibility(View.GONE);
        layoutShare.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = Milera.getInstance().viewToBitmap(layoutShare);
                    sharedImageFile = Milera.getInstance().saveSharedPicture(bitmap);
                    if (sharedImageFile != null) {
                        layoutShare.setVisibility(View.GONE);
                        layoutDetails.setVisibility(View.VISIBLE);
                        // The file is stored in sharedImageFile before the upload starts, so the
                        // post callbacks in addTextWithImagesPost can delete it later.
                        uploadImages3(sharedImageFile);

                    }

                } catch (IOException e) {
                    layoutShare.setVisibility(View.GONE);
                    layoutDetails.setVisibility(View.VISIBLE);
                    Milera.getInstance().logException(KankorResultActivity.class, e);
                    e.printStackTrace();
                }
            }
        }, 500);

    }

    /**
     * First stage of the in-app share: it uploads the image as multipart and, on a successful
     * reply, passes the returned paths to addTextWithImagesPost. The isUploading guard makes
     * repeat calls do nothing while an upload or post is running.
     */
    private void uploadImages3(File imageFile) {
        if (!isUploading) {
            isUploading = true;

            // There is always exactly one file, so one DownloadTask with number 1 and one
            // multipart part are built; the loops also work for more files.
            ArrayList<File> selectedFileUris = new ArrayList<>();
            ArrayList<DownloadTask> downloadTasks = new ArrayList<>();
            List<MultipartBody.Part> get = new ArrayList<>();
            selectedFileUris.add(imageFile);
            for (int i = 0; i < selectedFileUris.size(); i++) {
                downloadTasks.add(new DownloadTask(selectedFileUris.get(i), i + 1));
            }
            for (DownloadTask task : downloadTasks) {
                get.add(buildImagePart(task, downloadTasks));
            }

            // The URL is the API base, then "uploadImage/", the user id and the constant 2; with
            // base B and user U that gives B + "uploadImage/U/2".
            RetrofitClient.getService().uploadImages(String.format(Locale.ENGLISH, "%suploadImage/%s/%d", PrefManager.getInstance(this).getApi(), PrefManager.getInstance(this).getUserId(), 2), get).enqueue(new retrofit2.Callback<String>() {
                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    t.printStackTrace();
                    Log.d(TAG, "onFailure: " + t.getMessage());
                    // On transport failure the flag is reset and the image is deleted, and no
                    // toast is shown.
                    isUploading = false;
                    if (imageFile != null) {
                        if (imageFile.delete()) {
                            Log.d(TAG, "onReceive: file deleted");
                        }
                    }
                }

                @Override
                public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                    // The flag is cleared before the reply is parsed so that addTextWithImagesPost
                    // can set it again for the post.
                    isUploading = false;
                    try {
                        String tempStringMsg;

                        // When there is no body, the error body, message and HTTP code are joined
                        // into one string and logged. Any parse or field error from it falls to
                        // the catch below.
                        if (response.body() != null)
                            tempStringMsg = response.body();
                        else
                            tempStringMsg = response.errorBody().string() + ", response is null message: " + response.message() + ", code: " + response.code();

                        Log.d(TAG, tempStringMsg);
                        JSONObject jsonObject = new JSONObject(tempStringMsg);
                        // Only a reply whose "success" is present and true goes on. Otherwise
                        // nothing more happens, and this callback does not delete the image.
                        if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                            JSONArray imagePaths = new JSONArray();
                            // Expects "data" to be an array of objects that each have a "path";
                            // {"data":[{"path":"a.png"}]} gives ["a.png"].
                            JSONArray imagePath = jsonObject.getJSONArray("data");
                            for (int i = 0; i < imagePath.length(); i++) {
                                JSONObject imageObj = imagePath.getJSONObject(i);
                                imagePaths.put(imageObj.getString("path"));
                            }
                            // An empty "data" array creates no post; isUploading has already been
                            // cleared by then.
                            if (imagePaths.length() > 0) {
                                addTextWithImagesPost(imagePaths);
                            }
                            for (int i = 0; i < imagePaths.length(); i++) {
                                Log.d(TAG, "onResponse: path: " + imagePaths.getString(i));
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions such as a missing key, bad JSON or an unreadable error body
                        // are logged, and the upload-failed toast is shown through the application
                        // context.
                        Milera.getInstance().logException(KankorResultActivity.class, e);
                        Log.d(TAG, e.getMessage(), e);
                        Toast.makeText(Milera.getInstance(), R.string.upload_image_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * onError and onProgressUpdate are the MultiFileRequestBody listener callbacks; upload
     * progress and errors are not shown here.
     */
    @Override
    public void onError() {
        //empty
    }

    @Override
    public void onProgressUpdate(int percentage) {
    }

    /**
     * Forwarding to callbackManager is what delivers Facebook dialog results to onSuccess,
     * onCancel and onError.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each share button runs its flow at once on pre-M devices or when WRITE_EXTERNAL_STORAGE is
     * granted. Otherwise it requests the permission with that flow's code: 1221 for Facebook, 1223
     * for Milera and 1224 for the chooser.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.ivShareFacebook:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(KankorResultActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        shareToFacebook();
                    } else {
                        // The request is the same whether or not a rationale is suggested;
                        // onRequestPermissionsResult resumes the flow if the permission is
                        // granted.
                        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(KankorResultActivity.this,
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
            case R.id.ivBack:
                onBackPressed();
                break;
            case R.id.ivShareMilera:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(KankorResultActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        shareToMilera();
                    } else {
                        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(KankorResultActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1223);
                        } else {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1223);
                        }
                    }
                } else {
                    shareToMilera();
                }

                break;
            case R.id.ivShare:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(KankorResultActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        shareWithIntent();
                    } else {
                        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(KankorResultActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1224);
                        } else {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1224);
                        }
                    }
                } else {
                    shareWithIntent();
                }

                break;
            case R.id.ivClose:
                finish();
                break;
        }
    }

    /**
     * Checks the intent before any view is used. A missing or null "mBundle", or a missing or null
     * "kankorResult" inside it, shows a toast, finishes the activity and returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kankor_result);
        if (getIntent().hasExtra("mBundle")) {
            if (getIntent().getBundleExtra("mBundle") == null) {
                Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } else {
            Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Bundle arguments = getIntent().getBundleExtra("mBundle");
        if (arguments != null && arguments.containsKey("kankorResult") && arguments.get("kankorResult") != null) {
            kankorResult = arguments.getParcelable("kankorResult");
        } else {
            Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        shareNameView = findViewById(R.id.tvShareName);
        shareSchoolView = findViewById(R.id.tvShareSchool);
        shareScoreView = findViewById(R.id.tvShareScore);
        shareFieldView = findViewById(R.id.tvShareField);
        layoutShare = findViewById(R.id.layoutShare);
        layoutDetails = findViewById(R.id.layoutDetails);
        idNoView = findViewById(R.id.tvIdNo);
        nameView = findViewById(R.id.tvName);
        fatherNameView = findViewById(R.id.tvFatherName);
        fieldView = findViewById(R.id.tvField);
        schoolView = findViewById(R.id.tvSchool);
        scoreView = findViewById(R.id.tvScore);
        provinceView = findViewById(R.id.tvProvince);
        backButton = findViewById(R.id.ivBack);
        shareFacebookButton = findViewById(R.id.ivShareFacebook);
        shareMileraButton = findViewById(R.id.ivShareMilera);
        shareButton = findViewById(R.id.ivShare);
        layoutExamResult = findViewById(R.id.layoutExamResult);
        ImageView headerImage = findViewById(R.id.headerImage);
        // The dialog's callback must be registered on callbackManager before any share so that
        // onActivityResult can route the result to this activity.
        shareDialog = new com.facebook.share.widget.ShareDialog(this);
        callbackManager = CallbackManager.Factory.create();
        shareDialog.registerCallback(callbackManager, this);
        try {
            // Loads the header picture from the assets path drawable/header_kankor.jpg. If the
            // asset cannot be opened, the error is logged and the header is left empty.
            AssetManager assetManager = getResources().getAssets();
            InputStream istr = assetManager.open("drawable/header_kankor.jpg");
            BufferedInputStream bis = new BufferedInputStream(istr);
            headerImage.setImageBitmap(BitmapFactory.decodeStream(bis));
            bis.close();
        } catch (IOException e) {
            Log.e(TAG, "onCreate: " + e.getMessage(), e);
        }

        // Runs only after every view field has been assigned above, since bindResultViews writes
        // to all of them.
        bindResultViews();

        backButton.setOnClickListener(this);
        shareFacebookButton.setOnClickListener(this);
        shareMileraButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        adView = findViewById(R.id.adView);
        com.google.android.gms.ads.AdRequest.Builder adRequestBuilder = new com.google.android.gms.ads.AdRequest.Builder();
        final com.google.android.gms.ads.AdRequest adRequest = adRequestBuilder.build();
        adView.loadAd(adRequest);
        // The banner stays hidden until onAdLoaded makes it visible, and every load failure starts
        // another load with the same request. The other callbacks only call super.
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                adView.loadAd(adRequest);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }
        });

    }

    /**
     * Resumes the share flow that matches the request code, but only when the permission was
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean hasPermission = false;
        // for each permission check if the user granted/denied them
        for (int i = 0, len = permissions.length; i < len; i++) {
            // hasPermission keeps only the last entry's result. With the single permission
            // requested here that is the only one, and an empty result from a cancelled request
            // leaves it false, so no flow runs.
            hasPermission = (grantResults[i] == PackageManager.PERMISSION_GRANTED);

        }
        if (hasPermission) {
            switch (requestCode) {
                case 1224: //shareWithIntent
                    shareWithIntent();
                    break;
                case 1223: //shareToMilera
                    shareToMilera();
                    break;
                case 1221: //shareToFacebook
                    shareToFacebook();
            }
        }
    }

    /**
     * Receivers are registered here and removed in onStop, so toasts and file deletion only happen
     * while the activity is started. The tweet receiver is registered on the application context
     * and must be unregistered from that same context.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE");
        intentFilter.addAction("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS");
        intentFilter.addAction("com.twitter.sdk.android.tweetcomposer.TWEET_COMPOSE_CANCEL");
        Milera.getInstance().registerReceiver(tweetReceiver, intentFilter);
        IntentFilter filter = new IntentFilter("kankor_result_response_receiver");
        // responseReceiver is registered on the activity itself and is matched by the
        // unregisterReceiver call in onStop.
        this.registerReceiver(responseReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Each unregister call mirrors a registration in onStart on the same context; a receiver
        // that is not registered would make unregisterReceiver throw.
        Milera.getInstance().unregisterReceiver(tweetReceiver);
        this.unregisterReceiver(responseReceiver);
    }

}

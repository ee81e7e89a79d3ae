/*
 * Lets the user pick images from the camera or the gallery, saves each one as a scaled,
 * square-cropped copy, and uploads the copies together as one multipart request. A click on the
 * upload button opens a popup menu of the two sources until exactly two image paths are held, and
 * then sends them. Each pick passes a runtime permission check and then an activity result, whose
 * handler turns a content Uri or a camera thumbnail into a saved file and appends its path to
 * imagePaths. The upload wraps each file in a numbered DownloadTask and logs the paths found in
 * the server's JSON reply.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import milera.ui.base.BaseLanguageActivity;

import app.model.DownloadTask;
import app.model.FileType;
import app.network.RetrofitClient;
import app.util.AppUtils;
import app.util.MultiFileRequestBody;

import androidx.appcompat.widget.PopupMenu;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FileUploadActivity extends BaseLanguageActivity implements MultiFileRequestBody.MultiFileListener, View.OnClickListener {
    public static final String TAG = FileUploadActivity.class.getSimpleName();
    public Button uploadButton;
    public TextView pathTextView;
    /**
     * Runtime permissions are checked only on API 23 and above, with write storage checked before
     * camera.
     */
    public String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public String cameraPermission = Manifest.permission.CAMERA;
    /**
     * Absolute paths of the saved copies, in pick order. Only onActivityResult adds to this list
     * and nothing in this class removes entries.
     */
    public ArrayList<String> imagePaths = new ArrayList<>();

    /**
     * Static forwarders used by the popup menu listener; each calls the matching instance launcher
     * on the given activity.
     */
    public static void openCamera(FileUploadActivity input) {
        input.launchCamera();
    }

    public static String getTag() {
        return TAG;
    }

    public static void openGallery(FileUploadActivity input) {
        input.launchGallery();
    }

    /**
     * Builds one multipart part per path in imagePaths and posts all of them in a single
     * asynchronous call. Tasks are numbered from 1, so two paths give tasks 1 and 2. Every part
     * gets the full task list, its own task and this activity as listener.
     */
    public final void uploadImages2() {
        ArrayList<File> files = new ArrayList<>();
        ArrayList<DownloadTask> tasks = new ArrayList<>();

        List<MultipartBody.Part> parts = new ArrayList<>();
        for (int i = 0; i < imagePaths.size(); i++) {
            files.add(new File(imagePaths.get(i)));
        }
        for (int i = 0; i < files.size(); i++) {
            tasks.add(new DownloadTask(files.get(i), i + 1));
        }
        for (DownloadTask task : tasks) {
            parts.add(createUploadPart(task, tasks));
        }
        // Runs after enqueue has returned; whatever the server sends back is only logged.
        Callback<String> callback =
                new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {

                        try {
                            String serverResponse;
                            if (response.body() != null) {
                                serverResponse = response.body();
                            } else {
                                // When the body is null, the error body text plus the message and
                                // HTTP code become the string parsed next; if that text is not
                                // valid JSON, the JSONObject constructor throws and the catch
                                // below logs it.
                                serverResponse = response.errorBody().string()
                                        + ", response is null message: " + response.message() + ", code: " + response.code();
                            }
                            Log.d(getTag(), serverResponse);
                            JSONObject object = new JSONObject(serverResponse);
                            // A reply such as {"success":true,"data":[{"path":"a"},{"path":"b"}]}
                            // yields the paths a and b, which are only logged. A missing or false
                            // success flag skips this block without any message.
                            if (object.has("success") && object.getBoolean("success")) {
                                JSONArray pathArray = new JSONArray();
                                JSONArray dataArray = object.getJSONArray("data");
                                for (int i = 0; i < dataArray.length(); i++) {
                                    pathArray.put(dataArray.getJSONObject(i).getString("path"));
                                }
                                for (int i = 0; i < pathArray.length(); i++) {
                                    Log.d(getTag(), "onResponse: path: " + pathArray.getString(i));
                                }
                            }
                        } catch (Exception ex) {
                            // Catches JSON errors, a data entry without a path key and IO failures
                            // while reading the error body.
                            Milera.getInstance().logException(FileUploadActivity.class, ex);
                            Log.d(getTag(), ex.getMessage(), ex);
                        }

                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // Network-level failures such as no connection or a timeout arrive here
                        // and are only logged.
                        t.printStackTrace();
                        Log.d(getTag(), "onFailure: " + t.getMessage());

                    }
                };
        // The URL is the API base from PrefManager, followed by a fixed path and the number 5.
        // Locale.ENGLISH keeps %d in ASCII digits on devices whose locale uses other numerals.
        RetrofitClient.getService()
                .uploadImages(String.format(
                        Locale.ENGLISH,
                        "%suploadImage/5ae1630e38549c0004537b20/%d",
                        PrefManager.getInstance(this).getApi(),
                        5), parts)
                .enqueue(callback);
    }

    /**
     * Progress and error callbacks from MultiFileRequestBody are accepted but ignored, so the
     * screen shows no upload progress.
     */
    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onError() {

    }

    /**
     * Returns the DATA column for the picked Uri. Returns null when there is no Uri, the query
     * gives no cursor, no row or no such column. The cursor is closed before returning.
     */
    public final String getPathFromUri(Intent data) {
        Uri uri = data.getData();
        if (uri != null) {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
            if (cursor != null) {
                try {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (!cursor.moveToFirst() || columnIndex < 0) {
                        return null;
                    }
                    return cursor.getString(columnIndex);
                } finally {
                    cursor.close();
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Opens the camera only when both permissions are already held. On API 23 and above, write
     * storage is checked first, and if it is missing only that request is made; the camera check
     * is reached on a later call. The result returns with code 1003. Below API 23, permissions are
     * granted at install time, so the camera opens directly.
     */
    public final void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    this,
                    writePermission) != PackageManager.PERMISSION_GRANTED) {
                requestPermission(writePermission,
                        1012);
            } else {
                if (androidx.core.content.ContextCompat.checkSelfPermission(
                        this,
                        cameraPermission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermission(
                            cameraPermission, 1013);
                } else {
                    startActivityForResult(intent, 1003);
                }
            }
        } else {
            startActivityForResult(intent, 1003);
        }
    }

    /**
     * Uses the same gate as launchCamera but needs only the write permission; the picker result
     * returns with code 1002.
     */
    public final void launchGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    this,
                    writePermission) != PackageManager.PERMISSION_GRANTED) {
                requestPermission(writePermission,
                        1012);
            } else {
                startActivityForResult(intent,
                        1002);
            }
        } else {
            startActivityForResult(intent,
                    1002);
        }
    }

    /**
     * The form field name is the file's category from FileType and the filename is the file's own
     * name. The MIME type comes from looking up the extension, dot included, in FileType.
     */
    public final MultipartBody.Part createUploadPart(DownloadTask task, ArrayList<DownloadTask> downloadTasks) {
        String type = FileType.categoryOf(task.getFile().getName());
        String fileExtension = AppUtils.getFileExtensionWithDot(task.getFile().getName());
        FileType fileType = FileType.fromExtension(fileExtension);
        String mimeType = fileType.getMimeType();
        MultiFileRequestBody fileRequestBody = new MultiFileRequestBody(downloadTasks, task, this, mimeType);

        return MultipartBody.Part.createFormData(type, task.getFile().getName(), fileRequestBody);
    }

    /**
     * Requests a single permission; the answer arrives in onRequestPermissionsResult with the
     * given code, 1012 for write storage or 1013 for camera.
     */
    public final void requestPermission(String permission, int requestCode) {

        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{permission},
                    requestCode);
        } else {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{permission},
                    requestCode);
        }
    }

    public void showPopupMenu(View buttonView) {
        PopupMenu popup = new PopupMenu(this, buttonView);
        // Force the popup menu to show item icons
        try {
            // Finds the private mPopup field of PopupMenu by name and calls setForceShowIcon(true)
            // on the helper it holds. If the field or the method is absent, the exception is
            // logged and the menu still shows, just without icons.
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    // Resolving the class by its runtime name gives the helper's concrete class,
                    // on which the public method is looked up.
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception ex) {
            Milera.getInstance().logException(FileUploadActivity.class, ex);
            Log.d(TAG, ex.getMessage());
            ex.printStackTrace();
        }

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_pick_profile_image, popup.getMenu());

        // The two checks test distinct ids, so one click starts at most one launcher. Returning
        // false leaves the click unconsumed.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.iPickCamera) {
                    openCamera(FileUploadActivity.this);
                }
                if (item.getItemId() == R.id.iPickGallery) {
                    Log.d(getTag(), "onMenuItemClick: ");
                    openGallery(FileUploadActivity.this);
                }
                return false;
            }
        });

        popup.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles gallery (1002) and camera (1003) results only when the user confirmed. A gallery
        // Uri is resolved to a file path. A camera result without a Uri gives a null path and
        // falls back to the thumbnail Bitmap in the "data" extra.
        if ((requestCode == 1002 || requestCode == 1003) && resultCode == RESULT_OK) {
            if (intent != null) {

                String picturePath = getPathFromUri(intent);
                try {
                    Log.d(TAG, "ProfileImage is" + picturePath);
                    File saveImageToFiles;
                    if (picturePath != null) {
                        Bitmap bitmap = Milera.loadBitmapWithExif(picturePath);
                        if (bitmap != null) {

                            // Both sources are scaled, cropped to a square and saved as a new
                            // file; only the saved file's path is kept, never the source path.
                            saveImageToFiles = Milera.saveImageToFiles(Milera.cropToSquare(Milera.scaleBitmapTo728(bitmap)));
                            Log.d(TAG, "bitmap ic_no_notification path: " + saveImageToFiles.getPath());
                        } else {
                            saveImageToFiles = null;
                        }
                    } else {
                        Bitmap bitmap;
                        if (intent.getExtras() != null) {
                            bitmap = (Bitmap) intent.getExtras().get("data");
                            if (bitmap != null) {

                                saveImageToFiles = Milera.saveImageToFiles(Milera.cropToSquare(Milera.scaleBitmapTo728(bitmap)));
                                Log.d(TAG, "bitmap ic_no_notification path: " + saveImageToFiles.getPath());
                            } else {
                                saveImageToFiles = null;
                            }
                        } else {
                            saveImageToFiles = null;
                        }
                    }
                    // On success the file URI is shown and the absolute path is appended. A null
                    // file means no image could be read, so a toast is shown instead.
                    if (saveImageToFiles != null) {

                        pathTextView.setText(saveImageToFiles.toURI().toString());
                        imagePaths.add(saveImageToFiles.getAbsolutePath());
                        Log.d(TAG, "Picture path is" + saveImageToFiles.getAbsolutePath() + saveImageToFiles.toURI().toString());
                    } else {
                        Toast.makeText(Milera.getInstance(), R.string.no_file_to_upload, Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException | NullPointerException ex) {
                    // A null file from saveImageToFiles makes getPath throw NullPointerException,
                    // which lands here along with IO errors. In both cases no path is added and no
                    // toast appears.
                    Milera.getInstance().logException(FileUploadActivity.class, ex);
                    Log.d(TAG, "onActivityResult: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }
        // super runs for every request code, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnUpload) {
            // Uploads only when exactly two paths are held. With fewer or more, each click opens
            // the source menu instead. Exceptions thrown while the request is being built are
            // logged here; errors from the call itself arrive in the callback.
            if (imagePaths.size() == 2) {
                try {
                    uploadImages2();
                } catch (Exception ex) {
                    Milera.getInstance().logException(FileUploadActivity.class, ex);
                    ex.printStackTrace();
                }
            } else {
                showPopupMenu(uploadButton);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_file_upload_activity);
        // Views are bound before this activity registers as the click listener, so onClick always
        // finds uploadButton set.
        uploadButton = findViewById(R.id.btnUpload);
        pathTextView = findViewById(R.id.tvText);
        uploadButton.setOnClickListener(this);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only forwards to super. A granted permission does not relaunch the picker, so the user
        // has to choose a source again.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

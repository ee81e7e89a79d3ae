/*
 * Drives a form screen that creates a new institution record: it collects a title, address,
 * description and one picture, uploads the picture and then posts the form with the uploaded
 * image's path. The picture comes either from the gallery picker dialog (onImagePicked) or from
 * the camera (captureCameraImage, then onActivityResult), and both paths store a FileAttachment2
 * in the SelectionState view model. Saving runs validateInputs, then uploadSelectedImage, whose
 * success handler calls submitInstitution, so the two network calls always run in that order. Both
 * calls share the view model's isRequestInProgress flag and the single progress dialog, and a
 * successful post returns the parsed Institute to the caller through setResult.
 */
package af.edu.milera.activities

import af.edu.milera.R
import af.edu.milera.application.Milera
import af.edu.milera.utils.PrefManager
import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupWindow
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.textfield.TextInputLayout
import kotlinx.android.synthetic.main.activity_new_institution.*
import milera.ui.base.BaseLanguageActivity
import app.fragments.ImagePickerDialog
import app.model.DownloadTask
import app.model.EducationLevel
import app.model.FileAttachment2
import app.model.FileType
import app.model.Institute
import app.network.ImageCache
import app.network.RequestFactory
import app.network.ResponseCallback
import app.network.RetrofitClient
import app.util.AppUtils
import app.util.MultiFileRequestBody
import app.viewmodel.SelectionState
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

/**
 * Receives gallery picks through ImagePickedListener, and is passed as the MultiFileListener to
 * every MultiFileRequestBody built in createImagePart.
 */
class NewInstitutionActivity : BaseLanguageActivity(), ImagePickerDialog.ImagePickedListener,
    MultiFileRequestBody.MultiFileListener {
    private var prefManager: PrefManager? = null
    /**
     * Holds the selected picture, the pending camera file path and the in-progress flag; a
     * ViewModel outlives configuration changes, so these survive a rotation while the camera app
     * is open.
     */
    private var viewModel: SelectionState? = null
    private var requestQueue: RequestQueue? = null
    private var progressDialog: ProgressDialog? = null

    /**
     * Sent as the "type" field of the new institution; onCreate replaces it with the launching
     * intent's "type" extra, which falls back to the same default.
     */
    private var institutionType: Int = EducationLevel.HIGHER_EDUCATIONS.code

    /**
     * Serves both as the log tag and as the Volley request tag in submitInstitution.
     */
    val tag = NewInstitutionActivity::class.java.simpleName
    /**
     * Each code is passed to both requestPermissions and checkAndRequestPermissions, so
     * onRequestPermissionsResult can tell which action to resume once access is granted.
     */
    val storagePermissionRequestCode = 124
    val cameraPermissionRequestCode = 126
    /**
     * Matches the camera result in onActivityResult with the intent launched by
     * captureCameraImage.
     */
    private val captureImageRequestCode = 321

    /**
     * Stores the picked file as the current selection and shows it in the preview, replacing any
     * earlier pick or capture.
     */
    override fun onImagePicked(file: FileAttachment2) {
        viewModel!!.selectedSection = file
        if (viewModel!!.selectedSection != null) {
            // Memory and disk caches are skipped so that a new file written at a path used before
            // is decoded again rather than served stale from the cache.
            val requestOptions = RequestOptions()
                .transform(
                    CenterCrop(),
                    RoundedCorners(AppUtils.dpToPx(this, 4f).toInt())
                )
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)

            Glide.with(this)
                .load(viewModel!!.selectedSection!!.uri)
                .apply(requestOptions)
                .into(ivImageInstitution)
        }
    }

    /**
     * Asks an external camera app to write a full-size photo into a new file under shared storage;
     * the result arrives later in onActivityResult with captureImageRequestCode.
     */
    private fun captureCameraImage() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Create the File where the photo should go
        var photoFile: File? = null

        // A failed mkdirs is only logged; createTempFile then throws an IOException, which the
        // catch below handles, so no intent is launched.
        val dir = File(Environment.getExternalStorageDirectory(), "Milera/Pictures/Temp")

        if (!dir.exists()) {
            Log.d(tag, "captureCameraImage: !dir.exists()")
            if (dir.mkdirs()) {
                Log.d(tag, "captureCameraImage: dir.mkdirs()")
            } else {
                Log.d(tag, "captureCameraImage: couldn't dir.mkdirs()")
            }
        }

        try {
            Log.d(tag, "captureCameraImage: Dir: $dir")
            val c = Calendar.getInstance()
            // createTempFile inserts a random part between prefix and suffix, so a name looks like
            // "M_<millis><random>.jpg" and two captures in the same millisecond still get separate
            // files.
            photoFile = File.createTempFile("M_" + c.timeInMillis, ".jpg", dir)
            Log.d(tag, "captureCameraImage: File: $photoFile")

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile))
            // The path is stored before the camera starts because the camera intent hands back no
            // file; onActivityResult reads it from here.
            viewModel?.capturedImagePath = photoFile.absolutePath

            // Reset the VM policy to its defaults before handing the file URI to the camera
            val builder = StrictMode.VmPolicy.Builder()
            StrictMode.setVmPolicy(builder.build())

            // Start the image capture
            startActivityForResult(takePictureIntent, captureImageRequestCode)

        } catch (ex: IOException) {
            // Error occurred while creating the File
            Milera.getInstance().logException(NewInstitutionActivity::class.java, ex)
            Log.e(tag, "captureCameraImage: " + ex.message, ex)
        }

    }

    /**
     * Requests storage and camera together under either code; the storage code needs only write
     * access before opening the picker, while the camera code needs both before capturing.
     */
    private fun checkAndRequestPermissions(requestCode: Int) {
        val permissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )
        if (requestCode == storagePermissionRequestCode) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Already granted, so the picker opens at once and no permission callback follows.
                showImagePickerDialog()
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    requestPermissions(permissions, storagePermissionRequestCode)
                } else {
                    requestPermissions(permissions, storagePermissionRequestCode)
                }
            }
        } else if (requestCode == cameraPermissionRequestCode) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Both permissions are present, so capture starts directly; otherwise
                // onRequestPermissionsResult calls captureCameraImage after the user grants them.
                captureCameraImage()
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.CAMERA
                    )
                    || ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    requestPermissions(permissions, cameraPermissionRequestCode)
                } else {
                    requestPermissions(permissions, cameraPermissionRequestCode)
                }
            }
        }
    }

    /**
     * Safe to call when no dialog was ever created or it was already closed, which both network
     * callbacks rely on.
     */
    private fun dismissProgressDialog() {
        if (progressDialog != null && progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
    }

    /**
     * Shows a small white menu under the preview image with camera and gallery choices; each
     * choice closes the menu after starting its action.
     */
    fun showImagePopup() {
        val popupWindow = PopupWindow(this)

        val inflater = layoutInflater
        val menuView = inflater.inflate(R.layout.popup_menu_image, null)
        val btnPickCamera = menuView.findViewById<Button>(R.id.iPickCamera)
        val btnPickGallery = menuView.findViewById<Button>(R.id.iPickGallery)

        // click listener
        btnPickCamera.setOnClickListener {
            // Before Android 6.0 permissions are granted at install time, so the action runs
            // without a runtime request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkAndRequestPermissions(cameraPermissionRequestCode)
            } else {
                captureCameraImage()
            }
            popupWindow.dismiss()
        }

        // click listener
        btnPickGallery.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkAndRequestPermissions(storagePermissionRequestCode)
            } else {
                showImagePickerDialog()
            }
            popupWindow.dismiss()
        }

        // Being focusable lets the popup take key events, so the back key closes it first.
        popupWindow.isFocusable = true

        // set height and width of the popup window
        popupWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT

        // set the content view for the popup window
        popupWindow.contentView = menuView

        // set background drawable
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        // The gravity overload of showAsDropDown exists only from API 19; both calls shift the
        // popup 90 px left and 10 px down from the preview's anchor.
        if (Build.VERSION.SDK_INT >= 19) {
            popupWindow.showAsDropDown(
                ivImageInstitution, -90, 10,
                Gravity.CENTER_HORIZONTAL
            )
        } else {
            popupWindow.showAsDropDown(ivImageInstitution, -90, 10)
        }
    }

    public override fun onError() {

    }

    override fun onProgressUpdate(percentage: Int) {

    }

    /**
     * Only camera results are handled here; gallery picks arrive through onImagePicked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(
            tag,
            "onActivityResult() called with: requestCode = [$requestCode], resultCode = [$resultCode], data = [$data]"
        )

        if (requestCode == captureImageRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // A null path means no capture file was recorded in the view model, so the user is
                // told capturing failed.
                val photoPath: String? = viewModel?.capturedImagePath
                if (photoPath != null) {
                    try {
                        // The photo is loaded with its EXIF orientation applied, scaled, cropped
                        // to a square and saved as a separate file; a null bitmap skips all of
                        // this and shows the no-file toast.
                        val scaledBitmap = Milera.loadBitmapWithExif(photoPath)
                        val photoFile =
                            if (scaledBitmap != null) Milera.saveImageToFiles(
                                Milera.cropToSquare(
                                    Milera.scaleBitmapTo728(
                                        scaledBitmap
                                    )
                                )
                            ) else null

                        if (photoFile != null) {
                            if (viewModel != null) {
                                viewModel!!.selectedSection =
                                    FileAttachment2(
                                        Uri.fromFile(photoFile),
                                        photoFile.absolutePath,
                                        photoFile.name
                                    )
                            }
                            // The raw camera file is removed and its path cleared once the
                            // processed copy exists, so only the processed file stays selected.
                            File(photoPath).delete()
                            viewModel?.capturedImagePath = null

                            val requestOptions = RequestOptions()
                                .transform(
                                    CenterCrop(),
                                    RoundedCorners(AppUtils.dpToPx(this, 4f).toInt())
                                )
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)

                            // Same preview settings as onImagePicked, so a capture and a gallery
                            // pick look alike.
                            Glide.with(this)
                                .load(viewModel!!.selectedSection!!.uri)
                                .apply(requestOptions)
                                .into(ivImageInstitution)
                        } else {
                            Toast.makeText(Milera.getInstance(), R.string.no_file_found, Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: IOException) {
                        Milera.getInstance().logException(NewInstitutionActivity::class.java, e)
                        Log.e(tag, e.message, e)
                    } catch (e: NullPointerException) {
                        Milera.getInstance().logException(NewInstitutionActivity::class.java, e)
                        Log.e(tag, e.message, e)
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_while_capturing_image,
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                // On cancel or failure the empty or partial camera file is deleted; a file that is
                // already gone is skipped quietly.
                val path = viewModel!!.capturedImagePath
                val file = File(path)
                if (file.exists() && file.delete()) {
                    Log.d(tag, "onActivityResult: file deleted")
                }
            }
        }
    }

    /**
     * The picker reports its choice back through onImagePicked.
     */
    private fun showImagePickerDialog() {
        val dialog = ImagePickerDialog.newInstance()
        dialog.show(supportFragmentManager, ImagePickerDialog::class.java.simpleName)
    }

    /**
     * A new dialog is made only when none is showing, so a second call while one is visible keeps
     * the old message.
     */
    fun showProgressDialog(message: String) {
        if (progressDialog == null || !progressDialog!!.isShowing) {
            progressDialog = ProgressDialog(this)
            progressDialog?.setMessage(message)
            progressDialog?.setCancelable(false)
            progressDialog?.show()
        }
    }

    /**
     * Builds one multipart form field whose name comes from the file's category and whose MIME
     * type comes from its extension; the request body gets the whole task list and this activity
     * as listener for progress reporting.
     */
    fun createImagePart(task: DownloadTask, list: ArrayList<DownloadTask>): MultipartBody.Part {
        val name = task.file.name
        val partName = FileType.categoryOf(name)
        val extension = AppUtils.getFileExtensionWithDot(task.file.name)
        val requestBody: RequestBody = MultiFileRequestBody(
            list, task, this,
            FileType.fromExtension(extension).mimeType
        )

        return MultipartBody.Part.createFormData(partName, task.file.name, requestBody)
    }

    /**
     * Checks title, address and description in that order, then the picture, and stops at the
     * first failure so that only one error is shown at a time; earlier field errors are not
     * cleared here.
     */
    private fun validateInputs(): Boolean {
        val titleTextInputLayout = findViewById<TextInputLayout>(R.id.tilTitleInstitution)
        val addressTextInputLayout = findViewById<TextInputLayout>(R.id.tilAddressInstitution)
        val descTextInputLayout = findViewById<TextInputLayout>(R.id.tilDescriptionInstitution)
        val title = titleTextInputLayout.editText?.text.toString()
        val address = addressTextInputLayout.editText?.text.toString()
        val desc = descTextInputLayout.editText?.text.toString()

        when {
            // Trimming every char up to ' ' strips spaces and control characters, so a title of "
            // \t" counts as empty and gets the error.
            title.trim { it <= ' ' }.isEmpty() -> {
                titleTextInputLayout.error = getString(R.string.please_fill_this_field)
                return false
            }
            address.trim { it <= ' ' }.isEmpty() -> {
                addressTextInputLayout.error = getString(R.string.please_fill_this_field)
                return false
            }
            desc.trim { it <= ' ' }.isEmpty() -> {
                descTextInputLayout.error = getString(R.string.please_fill_this_field)
                return false
            }
            // A picture is required because saving always uploads it before posting the form.
            viewModel!!.selectedSection == null -> {
                Toast.makeText(this, R.string.please_select_an_image, Toast.LENGTH_SHORT).show()
                return false
            }
            else -> return true
        }
    }

    /**
     * Posts the form as JSON to the "addInstitute" endpoint; on success it returns the created
     * institution to the caller and closes the screen.
     */
    private fun submitInstitution(imageUrl: String?) {
        if (!viewModel!!.isRequestInProgress) {
            viewModel?.isRequestInProgress = true

            val params = JSONObject()
            try {
                // The fields are filled only when an upload path exists; with a null path an empty
                // JSON object is posted.
                if (imageUrl != null) {
                    params.put("user_id", prefManager?.userId)
                    params.put(
                        "title",
                        findViewById<TextInputLayout>(R.id.tilTitleInstitution).editText?.text.toString()
                    )
                    params.put(
                        "address",
                        findViewById<TextInputLayout>(R.id.tilAddressInstitution).editText?.text.toString()
                    )
                    params.put(
                        "description",
                        findViewById<TextInputLayout>(R.id.tilDescriptionInstitution).editText?.text.toString()
                    )
                    params.put("icon_url", imageUrl)
                    params.put("type", institutionType)
                }

                val msg = getString(R.string.adding_new_institution)
                showProgressDialog(msg)
                // The API base comes from preferences and is expected to end with the separator,
                // because the endpoint name is appended directly.
                val url = PrefManager.getInstance(Milera.getInstance())!!.api + "addInstitute"
                val jsonObjectRequest = RequestFactory.postJsonRequest(
                    url,
                    params.toString(),
                    object : ResponseCallback {
                        // Runs for both outcomes; the flag is cleared and the dialog closed first,
                        // so every path, including a parse failure, lets the user try again.
                        override fun deliver(response: String?, error: VolleyError?) {
                            viewModel?.isRequestInProgress = false
                            dismissProgressDialog()

                            if (response != null) {
                                Log.d(tag, response)
                                try {
                                    val json = JSONObject(response)
                                    if (json.has("success") && json.getBoolean(
                                            "success"
                                        )
                                    ) {
                                        // The created record is read from "data" and put in the
                                        // result intent under "institution" for the caller to
                                        // read.
                                        val institution = Institute.fromJson(json.getJSONObject("data"))
                                        val intent = Intent().apply {
                                            putExtra("institution", institution)
                                        }
                                        setResult(RESULT_OK, intent)
                                        finish()
                                    } else {
                                        Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_SHORT).show()
                                    }
                                } catch (e: Exception) {
                                    Milera.getInstance().logException(NewInstitutionActivity::class.java, e)
                                    Log.d(tag, e.message, e)
                                    Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_SHORT).show()
                                }
                            } else if (error != null) {
                                Milera.getInstance().logError(NewInstitutionActivity::class.java, AppUtils.volleyErrorToString(tag, error))
                                Log.d(tag, "onErrorResponse: " + AppUtils.volleyErrorToString(tag, error))
                                Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                )
                val queue = requestQueue
                if (queue != null) {
                    // Tagging the request lets the shared queue cancel all of this screen's
                    // requests by that tag.
                    jsonObjectRequest.setTag(tag)
                    queue.add(jsonObjectRequest)
                }
            } catch (e: JSONException) {
                Milera.getInstance().logException(NewInstitutionActivity::class.java, e)
                Log.e(tag, "completeProfile: " + e.message, e)
                Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Uploads the selected picture as a multipart request through Retrofit; a successful reply
     * carries the stored path, which is then handed to submitInstitution.
     */
    private fun uploadSelectedImage() {
        if (!viewModel!!.isRequestInProgress) {
            viewModel?.isRequestInProgress = true
            val files = ArrayList<File>()
            val downloadTasks = ArrayList<DownloadTask>()
            val parts = ArrayList<MultipartBody.Part>()

            // Exactly one file is uploaded, so one DownloadTask with number 1 and one part are
            // built below.
            files.add(File(viewModel!!.selectedSection!!.path))

            for ((i, aFile) in files.withIndex()) {
                downloadTasks.add(DownloadTask(aFile, i + 1))
            }
            for (task in downloadTasks) {
                parts.add(createImagePart(task, downloadTasks))
            }

            val progressMsg = getString(R.string.uploading_image)
            showProgressDialog(progressMsg)
            val service = RetrofitClient.getService()
            // With a base of "<api>/" and user id 42 this gives "<api>/uploadImage/42/3".
            val url = String.format(
                Locale.ENGLISH,
                "%suploadImage/%s/%d",
                PrefManager.getInstance(this)!!.api,
                prefManager?.userId,
                3
            )
            val call = service.uploadImages(url, parts)
            call.enqueue(object : Callback<String> {
                // The flag is cleared and the dialog closed before the reply is parsed;
                // submitInstitution checks the same flag, so the reset must come before it is
                // called.
                override fun onResponse(call: Call<String>, serverResponse: Response<String>) {
                    viewModel?.isRequestInProgress = false
                    dismissProgressDialog()
                    try {
                        // A null body is replaced by the error body text with message and code;
                        // that text normally fails JSON parsing, which lands in the catch and
                        // shows the upload failure toast.
                        val resp: String = if (serverResponse.body() != null) {
                            serverResponse.body()!!
                        } else {
                            serverResponse.errorBody()!!.string() + ", response is null message: " + serverResponse.message() + ", code: " + serverResponse.code()
                        }

                        Log.d(tag, "$resp")

                        val json = JSONObject(resp)
                        if (json.has("success") && json.getBoolean(
                                "success"
                            )) {
                            // Only the first entry's "path" is used; an empty "data" array ends
                            // here with no further request or message.
                            var uploadedImages = JSONArray()
                            uploadedImages = json.getJSONArray("data")
                            if (uploadedImages.length() > 0) {
                                val uploadedTask = uploadedImages.getJSONObject(0)
                                val imageUrl = uploadedTask.getString("path")
                                submitInstitution(imageUrl)
                            }
                        } else {
                            Toast.makeText(Milera.getInstance(), R.string.upload_image_failed, Toast.LENGTH_SHORT).show()
                        }

                    } catch (e: Exception) {
                        Milera.getInstance().logException(NewInstitutionActivity::class.java, e)
                        Log.d(tag, e.message, e)
                        Toast.makeText(Milera.getInstance(), R.string.upload_image_failed, Toast.LENGTH_SHORT).show()
                    }
                }

                // Network or conversion failures land here; the flag and dialog are reset so that
                // saving can be retried.
                override fun onFailure(call: Call<String>, t: Throwable) {
                    viewModel?.isRequestInProgress = false
                    dismissProgressDialog()
                    Toast.makeText(Milera.getInstance(), R.string.upload_image_failed, Toast.LENGTH_SHORT).show()
                    t.printStackTrace()
                    Log.d(tag, t.message + "")
                }
            })
        }
    }

    /**
     * Wires the form buttons: add photo opens the choice popup, save validates and then uploads,
     * and cancel goes back without a result.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_institution)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The launching screen chooses which education level the new institution belongs to.
        institutionType = intent.getIntExtra("type", EducationLevel.HIGHER_EDUCATIONS.code)

        prefManager = PrefManager.getInstance(this)
        val imageCache = ImageCache.getInstance()
        requestQueue = imageCache.requestQueue
        // Scoped to this activity, so the same instance returns after recreation with its
        // selection intact.
        viewModel = ViewModelProvider(this).get(SelectionState::class.java)

        btnAddPhoto.setOnClickListener {
            showImagePopup()
        }

        btnSaveInstitution.setOnClickListener {
            if (validateInputs()) {
                uploadSelectedImage()
            }
        }

        btnCancel.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * The toolbar's up arrow acts as back; super still runs afterwards for the same item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Resumes the action tied to the request code once the needed permissions are granted; a
     * denial does nothing further.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An entry passes if granted, or if it is not write storage during a storage request.
        // Example: a storage request returning WRITE granted and CAMERA denied still counts as
        // granted and opens the picker, while a camera request needs CAMERA granted.
        val granted = grantResults.isNotEmpty() && permissions.indices.all { i ->
            grantResults[i] == PackageManager.PERMISSION_GRANTED ||
                (requestCode == storagePermissionRequestCode && permissions[i] != Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                // Android 13 and later grant no storage permission, so there only the others count.
                (Build.VERSION.SDK_INT >= 33 && permissions[i].endsWith("_EXTERNAL_STORAGE"))
        }
        // An empty grant array, which can come when the request is interrupted, leaves granted
        // false, so nothing starts.
        if (granted) {
            if (requestCode == cameraPermissionRequestCode) {
                captureCameraImage()
            } else if (requestCode == storagePermissionRequestCode) {
                showImagePickerDialog()
            }
        }
    }
}

/*
 * Lets the user edit an existing post that arrives as the "post" parcelable inside the intent's
 * "mBundle" bundle, and sends the changed post to the server's updatePost endpoint. Post data,
 * picked images and files, poll length and the busy flag live in the ConfigState view model, so
 * they survive recreation of the screen. The post type chooses the mode: 1 is a poll, 2 is text
 * only, 3 is images and 4 is files. Taps change the type through updateViewsForPostType, which
 * clears the other kinds of content. On submit, new images or files are first uploaded as
 * multipart with Retrofit. The server paths are then joined with the existing ones and sent with a
 * Volley PUT, and on success the activity finishes with the updated post.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;

import milera.ui.base.BaseLanguageActivity;
import app.adapter.FileAdapter;
import app.adapter.ImagesAdapter;
import app.fragments.ImagePickerFragment;
import h.a.a.listener.OnSelectionListener;
import app.model.Post;
import app.model.FileAttachment;
import app.model.ImageThumb;
import app.model.Attachment;
import app.model.FileType;
import app.model.FileAttachment2;
import app.model.DownloadTask;
import app.network.ConnectivityLiveData;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.network.RetrofitClient;
import app.util.AppUtils;
import app.util.MultiFileRequestBody;
import app.util.picker.FilePicker;
import app.util.picker.FilePickerListener;
import app.viewmodel.ConfigState;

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
 * The activity is its own click handler, image-picker callback, file-picker listener,
 * upload-progress listener and selection listener, so the callbacks further down are called by the
 * picker fragment, FilePicker, MultiFileRequestBody and the file adapter rather than by this
 * class.
 */
public class EditPostActivity1 extends BaseLanguageActivity implements ImagePickerFragment.OnImagesPickedListener, View.OnClickListener, MultiFileRequestBody.MultiFileListener, FilePickerListener, OnSelectionListener {
	
	/**
	 * Used as the log tag, as the Volley request tag that onStop cancels, and as a key passed to
	 * both adapters.
	 */
	public static final String TAG = EditPostActivity1.class.getSimpleName();
	public CoordinatorLayout rootLayout;
	public Snackbar snackbar;
	public RecyclerView imagesRecyclerView, filesRecyclerView;
	public ImageView profilePictureView, pollButton, cameraButton, galleryButton, attachDocsButton, closePollButton, addChoiceButton, addPostButton, closeButton;
	public EditText postTextEdit, choice1Edit, choice2Edit, choice3Edit, choice4Edit;
	public View pickPollLengthView, pollLayout, choice3Layout, choice4Layout;
	public TextView pollLengthText;
	public RequestQueue requestQueue;
	public ConfigState viewModel;
	/**
	 * True only while a Volley updatePost request is queued. onStop uses it to tell whether
	 * cancelling the queue also has to clear viewModel.uploading. It is kept in the activity
	 * rather than the view model, so it starts out false after recreation.
	 */
	private boolean postInFlight;
	public PrefManager prefManager;
	public ProgressDialog progressDialog;
	/**
	 * Created by onPickingStarted and closed either by onFilePicked or by a tap on percentText.
	 */
	public androidx.appcompat.app.AlertDialog pickingDialog;
	/**
	 * percentText and progressBar belong to the picking dialog; they are only assigned in
	 * onPickingStarted, and onPickiProgress writes to them.
	 */
	public TextView percentText;
	public ProgressBar progressBar;
	public FilePicker mediaPicker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_post1);
		
		// The queue comes from the shared ImageCache singleton, which is why onStop cancels by tag
		// instead of stopping the whole queue.
		requestQueue = ImageCache.getInstance().getRequestQueue();
		prefManager = PrefManager.getInstance(this);
		// The view model is scoped to this activity, so it outlives a rotation; the intent is only
		// read when it holds no post yet.
		viewModel = new androidx.lifecycle.ViewModelProvider(this).get(ConfigState.class);
		mediaPicker = new FilePicker(this, this);
		
		// On recreation viewModel.post is already set and may already carry a changed post type,
		// so the intent copy is not read again and does not overwrite it.
		if (viewModel.post == null)
			if (getIntent().hasExtra("mBundle"))
				if (getIntent().getBundleExtra("mBundle") != null) {
					Bundle bundle = getIntent().getBundleExtra("mBundle");
					if (bundle != null) {
						if (bundle.containsKey("post")) {
							viewModel.post = bundle.getParcelable("post");
						}
					}
				}
		
		// Everything below dereferences viewModel.post, so without one the screen shows a toast
		// and closes before any view is bound.
		if (viewModel.post == null) {
			Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		// Each attachment that came with the post gets a FileType worked out from the extension of
		// its original name.
		if (viewModel.post != null && viewModel.post.getFiles() != null)
			if (viewModel.post.getFiles().size() > 0)
				for (FileAttachment attachment : viewModel.post.getFiles()) {
					// The extension is taken with its dot, as for a newly picked file, so
					// "notes.pdf" passes ".pdf".
					attachment.setMimeType(FileType.fromExtension(AppUtils.getFileExtensionWithDot(attachment.getOriginalName())));
				}
		
		
		// Must run before the text watchers and populateExistingPost, since both use the fields it
		// assigns.
		bindViews();
		
		((TextView) findViewById(R.id.tvProfileName)).setText(prefManager.getUserDisplayName());
		// Glide crops the avatar to a circle and caches the transformed result on disk.
		com.bumptech.glide.Glide.with(this)
			.load(prefManager.getUserImage())
			.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE).skipMemoryCache(false))
			.into(profilePictureView);

		
		// Caps the post text at 1200 characters. The setText call runs this watcher again, but the
		// second pass sees exactly 1200 and stops. Pasting a 1250-character string leaves the
		// first 1200 characters with the cursor at the end and shows a toast.
		postTextEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				String text = editable.toString();
				if (text.length() > 1200) {
					postTextEdit.setText(text.substring(0, 1200));
					postTextEdit.setSelection(1200);
					Toast.makeText(getApplicationContext(), R.string.text_limit_reached, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// The same pattern caps each of the four poll choices at 32 characters.
		choice1Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				String text = editable.toString();
				if (text.length() > 32) {
					choice1Edit.setText(text.substring(0, 32));
					choice1Edit.setSelection(32);
					Toast.makeText(getApplicationContext(), R.string.text_limit_reached, Toast.LENGTH_SHORT).show();
				}
			}
		});
		choice2Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				String text = editable.toString();
				if (text.length() > 32) {
					choice2Edit.setText(text.substring(0, 32));
					choice2Edit.setSelection(32);
					Toast.makeText(getApplicationContext(), R.string.text_limit_reached, Toast.LENGTH_SHORT).show();
				}
			}
		});
		choice3Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				String text = editable.toString();
				if (text.length() > 32) {
					choice3Edit.setText(text.substring(0, 32));
					choice3Edit.setSelection(32);
					Toast.makeText(getApplicationContext(), R.string.text_limit_reached, Toast.LENGTH_SHORT).show();
				}
			}
		});
		choice4Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				String text = editable.toString();
				if (text.length() > 32) {
					choice4Edit.setText(text.substring(0, 32));
					choice4Edit.setSelection(32);
					Toast.makeText(getApplicationContext(), R.string.text_limit_reached, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// The observer is tied to this activity's lifecycle, so connectivity changes are shown
		// only while the screen is started.
		new ConnectivityLiveData(this).observe(this, isConnected -> AppUtils.showInternetStatus(this, isConnected));
		
		// Runs last because it needs the bound views. Its setText passes through the watcher
		// above, so existing post text longer than 1200 characters is cut as well.
		populateExistingPost();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean permissionGranted = grantResults.length > 0;
		// Every requested permission must be granted; Android 13 and later grant no storage
		// permission, so there only the others count. An empty result, as when the request is
		// interrupted, leaves it false and nothing opens.
		for (int i = 0; i < permissions.length; i++) {
			if (Build.VERSION.SDK_INT >= 33 && permissions[i].endsWith("_EXTERNAL_STORAGE"))
				continue;
			permissionGranted &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
		}
		if (permissionGranted) {
			// Code 124 serves both the gallery and the document picker; attachingDocs, set by
			// onClick before the request, decides which one opens.
			if (requestCode == 124) {
				if (!viewModel.attachingDocs) {
					showImageGallery();
				}
				else {
					pickFile();
				}
				// Reset so that a later request starts from the image path unless the documents
				// button sets the flag again.
				viewModel.attachingDocs = false;
			}
			else if (requestCode == 126) {
				if (!viewModel.attachingDocs) {
					viewModel.post.setPostType(3);
					updateViewsForPostType();
					captureCameraImage();
				}
				viewModel.attachingDocs = false;
			}
		}
	}
	
	/**
	 * Rebuilds the adapter over the view model's images list each time, which is how new images
	 * become visible after the list is changed. Two or more images use a two-column staggered
	 * grid; zero or one use a vertical list. For example, three images give a grid of two columns.
	 */
	public final void setupImageList() {
		imagesRecyclerView.setVisibility(View.VISIBLE);
		imagesRecyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
		imagesRecyclerView.setHasFixedSize(true);
		imagesRecyclerView.setNestedScrollingEnabled(false);
		if (viewModel.images.size() >= 2)
			imagesRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
		else
			imagesRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
		if (imagesRecyclerView.getLayoutManager() != null)
			imagesRecyclerView.getLayoutManager().setAutoMeasureEnabled(true);
		imagesRecyclerView.setAdapter(new ImagesAdapter(this, viewModel.images, TAG));
	}
	
	/**
	 * Files are shown in a horizontal row. The activity is passed both as context and as a
	 * listener, so adapter callbacks arrive here.
	 */
	public final void showFilesList() {
		filesRecyclerView.setVisibility(View.VISIBLE);
		filesRecyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
		filesRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
		filesRecyclerView.setAdapter(new FileAdapter(this, viewModel.files, TAG, this));
	}
	
	/**
	 * Switching to type 3 first clears the file list and the poll fields; the picker fragment then
	 * opens with the images already chosen.
	 */
	public final void showImageGallery() {
		viewModel.post.setPostType(3);
		updateViewsForPostType();
		ImagePickerFragment.newInstance(viewModel.images, 3).show(getSupportFragmentManager(), ImagePickerFragment.class.getSimpleName());
	}
	
	/**
	 * Request 321 is the camera capture started by captureCameraImage, and 129 is the document
	 * picker started by pickFile. The photo path is read from the view model because the activity
	 * may have been recreated while the camera app was in front.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 321)
			if (resultCode == Activity.RESULT_OK) {
				if (viewModel.cameraImagePath != null) {
					try {
						File file = null;
						// The captured photo is loaded with its EXIF data, scaled, cropped to a
						// square and saved as a new file; only that new file is attached, not the
						// raw capture.
						Bitmap originalBitmap = Milera.loadBitmapWithExif(viewModel.cameraImagePath);
						Bitmap scaledBitmap = null;
						if (originalBitmap != null) {
							scaledBitmap = Milera.scaleBitmapTo728(originalBitmap);
							Bitmap croppedBitmap = Milera.cropToSquare(scaledBitmap);
							file = Milera.saveImageToFiles(croppedBitmap);
						}
						
						if (file != null) {
							// submitPost and uploadImagesAndPost treat an image whose getOwner()
							// is null as new and upload it; images with an owner are already on
							// the server.
							viewModel.images.add(new FileAttachment2(Uri.fromFile(file), file.getAbsolutePath(), file.getName()));
							viewModel.cameraImagePath = null;
							setupImageList();
						}
						else {
							Toast.makeText(Milera.getInstance(), R.string.no_file_found, Toast.LENGTH_SHORT).show();
						}
					} catch (IOException | NullPointerException e) {
						Milera.getInstance().logException(EditPostActivity1.class, e);
						Log.e(TAG, e.getMessage(), e);
					}
				}
				else {
					Toast.makeText(this, R.string.error_while_capturing_image, Toast.LENGTH_LONG).show();
				}
			}
			else {
				// When the capture is cancelled, the file that createTempFile made is deleted so
				// empty temp files do not pile up.
				if (viewModel.cameraImagePath != null)
					if (new File(viewModel.cameraImagePath).exists())
						if (new File(viewModel.cameraImagePath).delete()) {
							Log.d(TAG, "onActivityResult: file deleted");
						}
			}
		else if (requestCode == 129 && resultCode == Activity.RESULT_OK) {
			if (data != null && data.getData() != null) {
				Uri uri = data.getData();
				// mediaPicker was built with this activity as its listener; it resolves the
				// content URI, and the outcome arrives in the callbacks further down, where
				// onFilePicked attaches the file.
				mediaPicker.resolvePath(uri, Build.VERSION.SDK_INT);
			}
			else {
				Toast.makeText(this, getString(R.string.error_while_picking_file), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// The text is not trimmed here, so whitespace counts as content. Because
		// populateExistingPost fills the field, an edited post with text always gets the
		// confirmation dialog.
		if (postTextEdit.getText().toString().isEmpty() && viewModel.images.size() <= 0 && viewModel.files.size() <= 0) {
			setResult(Activity.RESULT_CANCELED);
			mediaPicker.release();
			super.onBackPressed();
		}
		else {
			com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(EditPostActivity1.this);
			builder.setTitle(R.string.want_to_cancel_post);
			builder.setMessage(R.string.discard_post_or_continue_editing);
			builder.setPositiveButton(R.string.discard_post, (dialogInterface, i) -> {
				setResult(Activity.RESULT_CANCELED);
				// mediaPicker.release() is not called here, but it still runs from onDestroy.
				super.onBackPressed();
				dialogInterface.dismiss();
				
			});
			builder.setNegativeButton(R.string.continue_editing, (dialogInterface, i) -> dialogInterface.dismiss());
			builder.show();
		}
	}
	
	@Override
	public void onClick(View view) {
		// Every id handled here has its listener set in bindViews; other ids are ignored.
		switch (view.getId()) {
			case R.id.ivClose:
				onBackPressed();
				break;
			case R.id.ivClosePoll:
				// Closing the poll falls back to text only, which also resets the choices and the
				// poll length.
				viewModel.post.setPostType(2);
				updateViewsForPostType();
				break;
			case R.id.ivGallery:
				// Below Android 6.0 permissions are granted at install time, so the picker opens
				// at once; from 6.0 on, the result of the check arrives in
				// onRequestPermissionsResult.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					viewModel.attachingDocs = false;
					checkPermissionsFor(124);
				}
				else {
					showImageGallery();
				}
				break;
			case R.id.ivAttachDocs:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					viewModel.attachingDocs = true;
					checkPermissionsFor(124);
				}
				else {
					pickFile();
				}
				break;
			case R.id.ivCamera:
				// A new camera photo is only allowed while fewer than three images are attached;
				// with three already attached a toast is shown instead.
				if (viewModel.images.size() < 3) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						viewModel.attachingDocs = false;
						checkPermissionsFor(126);
					}
					else {
						viewModel.post.setPostType(3);
						updateViewsForPostType();
						captureCameraImage();
					}
				}
				else {
					Toast.makeText(Milera.getInstance(), R.string.you_cannot_select_more_than_3_images, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.ivPoll:
				// Switching to a poll clears both attachment lists before the poll layout is
				// shown.
				viewModel.post.setPostType(1);
				updateViewsForPostType();
				break;
			case R.id.ivAddChoice:
				showNextChoice();
				break;
			case R.id.pickPollLength:
				showPollLengthPicker();
				break;
			case R.id.ivAddPost:
				submitPost();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// On a configuration change the activity is recreated, so mediaPicker.release() runs only when
		// the activity is really going away.
		if (!isChangingConfigurations())
			mediaPicker.release();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// An upload still running when the screen stopped shows its progress again.
		if (viewModel.uploading)
			showProgress(getString(R.string.uploading_files));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Only Volley requests tagged with TAG are dropped; a Retrofit upload keeps running and
		// clears the busy flag in its own callback.
		requestQueue.cancelAll(TAG);
		// A cancelled post request never calls back, so the flag it would have cleared is
		// cleared here. An upload is not cancelled and clears the flag itself.
		if (postInFlight) {
			postInFlight = false;
			viewModel.uploading = false;
		}
		dismissProgress();
		// The dialog belongs to this activity's window, so the reference is dropped and
		// showProgress builds a fresh one on the next start.
		progressDialog = null;
	}
	
	@Override
	public void onImagesPicked(ArrayList<FileAttachment2> images) {
		// The fragment's list replaces the view model's list entirely, and setupImageList rebuilds
		// the adapter over it.
		viewModel.images = images;
		setupImageList();
	}
	
	//region Posting
	//========================================================
	
	/**
	 * Sends the post JSON to the updatePost endpoint and handles the response
	 */
	public final void sendPost(String postObject) {
		
		// PUT to the API base plus "updatePost". The callback receives either a response string or
		// an error. The flags are cleared before handling so that a failed post can be submitted
		// again.
		Request postRequest = RequestFactory.putRequest(
			PrefManager.getInstance(Milera.getInstance())
				.getApi() + "updatePost",
			postObject,
			(response, error) -> {
				viewModel.uploading = false;
				postInFlight = false;
				dismissProgress();
				handlePostResponse(response, error);
			}
		);
		
		// This tag matches the one passed to requestQueue.cancelAll in onStop.
		postRequest.setTag(TAG);
		// Set before the request is queued so that onStop can see it even if the screen stops
		// before any reply arrives.
		postInFlight = true;
		requestQueue.add(postRequest);
	}
	
	/**
	 * Expects a JSON object with "success", "message" and "data". A missing key or a body that is
	 * not JSON throws, and the catch only logs it, so the user sees no snackbar. On success the
	 * returned data is merged into the post, a sound plays, and the updated post is returned to
	 * the caller as the "post" extra with RESULT_OK.
	 */
	public final void handlePostResponse(String response, VolleyError error) {
		if (response != null) {
			Log.d(TAG, response);
			try {
				JSONObject result = new JSONObject(response);
				Log.d(TAG, "onReceive: response: " + result.toString());
				boolean success = result.getBoolean("success");
				result.getString("message");
				
				JSONObject resultData = result.getJSONObject("data");
				if (success && resultData != null) {
					viewModel.post = Post.fillPost(resultData, viewModel.post);
					Milera.getInstance().broadcastStartMusic(R.raw.posted);
					
					Intent intent = new Intent();
					intent.putExtra("post", viewModel.post);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				else {
					snackbar.setText(R.string.network_problem_try_again);
					snackbar.show();
				}
			} catch (JSONException e) {
				Milera.getInstance().logException(EditPostActivity1.class, e);
				Log.d(TAG, "onReceive: " + e.getMessage(), e);
			}
		}
		else if (error != null) {
			snackbar.setText(R.string.network_problem_try_again);
			snackbar.show();
			Milera.getInstance().logError(EditPostActivity1.class, AppUtils.volleyErrorToString(TAG, error));
			Log.d(TAG, "onErrorResponse: " + AppUtils.volleyErrorToString(TAG, error));
		}
	}
	
	/**
	 * Builds a multipart form part for the given file
	 *
	 * @return multipart part that reports upload progress
	 */
	public final MultipartBody.Part createUploadPart(DownloadTask downloadTask, ArrayList<DownloadTask> downloadTasks) {
		String name = FileType.categoryOf(downloadTask.getFile().getName());
		String type = AppUtils.getFileExtensionWithDot(downloadTask.getFile().getName());
		String mimeType = FileType.fromExtension(type).getMimeType();
		
		MultiFileRequestBody fileRequestBody = new MultiFileRequestBody(downloadTasks, downloadTask, this, mimeType);
		return MultipartBody.Part.createFormData(name, downloadTask.getFile()
			.getName(), fileRequestBody);
	}
	//========================================================
	//endregion
	
	
	//region Uploading Images
	//========================================================
	public final void uploadImagesAndPost(String text) {
		if (viewModel.uploading)
			return;
		// Cleared again in both callbacks before addTextWithImagesPost runs; that method sets the
		// flag itself and would return at its guard if it were still true.
		viewModel.uploading = true;
		
		showProgress(getString(R.string.uploading_profile_picture));
		
		ArrayList<File> files = new ArrayList<>();
		ArrayList<DownloadTask> downloadTasks = new ArrayList<>();
		List<MultipartBody.Part> uploadParts = new ArrayList<>();
		
		for (int i = 0; i < viewModel.images.size(); i++) {
			if (viewModel.images.get(i).getOwner() == null)
				files.add(new File(viewModel.images.get(i).getName()));
		}
		
		for (int i = 0; i < files.size(); i++) {
			downloadTasks.add(new DownloadTask(files.get(i), i + 1));
		}
		
		for (DownloadTask downloadTask : downloadTasks) {
			MultipartBody.Part part = createUploadPart(downloadTask, downloadTasks);
			uploadParts.add(part);
		}
		
		// The API base is passed as a %s argument, and Locale.ENGLISH keeps the %d user-facing
		// digits ASCII whatever the device language.
		retrofit2.Call<String> uploadImageFileListCall = RetrofitClient.getService().uploadImages(
			String.format(Locale.ENGLISH, "%suploadImage/%s/%d", PrefManager.getInstance(this).getApi(), PrefManager.getInstance(this).getUserId(), Integer.valueOf(2)),
			uploadParts
		);
		
		uploadImageFileListCall.enqueue(new Callback<String>() {
			@Override
			public void onFailure(retrofit2.Call<String> call, Throwable t) {
				t.printStackTrace();
				Log.d(TAG, "" + t.getMessage());
				viewModel.uploading = false;
				dismissProgress();
				Toast.makeText(Milera.getInstance(), R.string.upload_image_failed, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onResponse(retrofit2.Call<String> call, Response<String> response) {
				viewModel.uploading = false;
				dismissProgress();
				try {
					// A body is null for a non-2xx reply. In that case the text is built from the
					// error body, the message and the HTTP code; if that text does not parse as a
					// JSON object, the catch below shows the failure toast.
					String serverResponse = response.body() != null ? response.body() : (response.errorBody() != null ? response.errorBody()
						.string() : "") + ", response is null message: " + response.message() + ", code: " + response.code();
					Log.d(TAG, serverResponse);
					JSONObject result = new JSONObject(serverResponse);
					if (result.has("success") && result.getBoolean("success")) {
						JSONArray uploadedImages = new JSONArray();
						JSONArray newImages = result.getJSONArray("data");
						for (int i = 0; i < newImages.length(); i++) {
							uploadedImages.put(newImages.getJSONObject(i)
								.getString("path"));
						}
						for (int i = 0; i < viewModel.images.size(); i++) {
							if (viewModel.images.get(i).getOwner() != null) {
								String url = viewModel.images.get(i).getOwner().getUrl();
								// The server URL prefix is removed so that only the relative path
								// is sent; with a URL equal to the server URL plus "img/a.jpg",
								// "img/a.jpg" is put.
								if (url != null && url.contains(PrefManager.getInstance(Milera.getInstance()).getServerUrl())) {
									url = url.substring(PrefManager.getInstance(Milera.getInstance()).getServerUrl().length());
								}
								uploadedImages.put(url);
							}
						}
						
						Log.d(TAG, "newPost: " + uploadedImages.toString());
						
						// With no paths at all nothing is posted and no message is shown; the busy
						// flag has already been cleared.
						if (uploadedImages.length() > 0)
							addTextWithImagesPost(text, uploadedImages);
					}
					else {
						Toast.makeText(Milera.getInstance(), R.string.upload_image_failed, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Milera.getInstance().logException(EditPostActivity1.class, e);
					Log.d(TAG, e.getMessage(), e);
					Toast.makeText(Milera.getInstance(), R.string.upload_image_failed, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	//========================================================
	//endregion
	
	//region Uploading Files
	//========================================================
	public final void uploadFilesAndPost(String text) {
		if (viewModel.uploading)
			return;
		viewModel.uploading = true;
		
		showProgress(getString(R.string.uploading_files));
		
		ArrayList<File> files = new ArrayList<>();
		ArrayList<DownloadTask> downloadTasks = new ArrayList<>();
		List<MultipartBody.Part> uploadParts = new ArrayList<>();
		
		for (int i = 0; i < viewModel.files.size(); i++) {
			if (viewModel.files.get(i).getThumbnail() == null)
				files.add(new File(viewModel.files.get(i).getTitle()));
		}
		
		for (int i = 0; i < files.size(); i++) {
			downloadTasks.add(new DownloadTask(files.get(i), i + 1));
		}
		
		for (DownloadTask downloadTask : downloadTasks) {
			MultipartBody.Part part = createUploadPart(downloadTask, downloadTasks);
			uploadParts.add(part);
		}
		
		retrofit2.Call<String> uploadImageFileListCall = RetrofitClient.getService().uploadFiles(
			String.format(Locale.ENGLISH, PrefManager.getInstance(Milera.getInstance()).getApi() + "uploadFile/%s/%d", PrefManager.getInstance(this).getUserId(), Integer.valueOf(3)),
			uploadParts
		);
		
		uploadImageFileListCall.enqueue(new Callback<String>() {
			@Override
			public void onFailure(retrofit2.Call<String> call, Throwable t) {
				t.printStackTrace();
				Log.d(TAG, "" + t.getMessage());
				viewModel.uploading = false;
				dismissProgress();
				Toast.makeText(Milera.getInstance(), R.string.upload_file_failed, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onResponse(retrofit2.Call<String> call, Response<String> response) {
				viewModel.uploading = false;
				dismissProgress();
				try {
					String serverResponse = response.body() != null ? response.body() : (response.errorBody() != null ? response.errorBody()
						.string() : "") + ", response is null message: " + response.message() + ", code: " + response.code();
					Log.d(TAG, serverResponse);
					JSONObject result = new JSONObject(serverResponse);
					if (result.has("success") && result.getBoolean("success")) {
						JSONArray uploadedFiles = FileAttachment.sanitizeAttachmentsJson(result.getJSONArray("data"));
						for (int i = 0; i < viewModel.files.size(); i++) {
							if (viewModel.files.get(i).getThumbnail() != null) {
								uploadedFiles.put(viewModel.files.get(i).getThumbnail().toJson());
							}
						}
						
						Log.d(TAG, "newPost: " + uploadedFiles.toString());
						if (uploadedFiles.length() > 0)
							addTextWithFilesPost(text, uploadedFiles);
					}
					else {
						Toast.makeText(Milera.getInstance(), R.string.upload_file_failed, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Milera.getInstance().logException(EditPostActivity1.class, e);
					Log.d(TAG, e.getMessage(), e);
					Toast.makeText(Milera.getInstance(), R.string.upload_file_failed, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	//========================================================
	//endregion
	
	//region Posting Content
	//========================================================
	public final void addTextOnlyPost(String text) {
		if (viewModel.uploading)
			return;
		viewModel.uploading = true;
		
		showProgress(getString(R.string.posting));
		
		JSONObject postObject = new JSONObject();
		try {
			postObject.put("user_id", prefManager.getUserId());
			postObject.put("text", text);
			postObject.put("date", Calendar.getInstance().getTimeInMillis());
			postObject.put("post_id", viewModel.post.getPostId());
			postObject.put("post_type", viewModel.post.getPostType());
		} catch (JSONException e) {
			Milera.getInstance().logException(EditPostActivity1.class, e);
			Log.e(TAG, "addTextOnlyPost: " + e.getMessage(), e);
		}
		
		Log.d(TAG, "addTextOnlyPost: " + postObject.toString());
		
		sendPost(postObject.toString());
	}
	
	/**
	 * images_url holds paths relative to the server URL, as built by submitPost or the image
	 * upload callback; unlike the other bodies, this one has no date key.
	 */
	public final void addTextWithImagesPost(String text, JSONArray images) {
		if (viewModel.uploading)
			return;
		viewModel.uploading = true;
		
		showProgress(getString(R.string.posting));
		
		JSONObject postObject = new JSONObject();
		try {
			postObject.put("post_id", viewModel.post.getPostId());
			postObject.put("user_id", prefManager.getUserId());
			postObject.put("text", text);
			postObject.put("images_url", images);
			postObject.put("post_type", viewModel.post.getPostType());
		} catch (JSONException e) {
			Milera.getInstance().logException(EditPostActivity1.class, e);
			Log.e(TAG, "addTextWithImagesPost: " + e.getMessage(), e);
		}
		
		Log.d(TAG, "addTextWithImagesPost: " + postObject.toString());
		
		sendPost(postObject.toString());
	}
	
	
	public final void addTextWithFilesPost(String text, JSONArray files) {
		if (viewModel.uploading)
			return;
		viewModel.uploading = true;
		
		showProgress(getString(R.string.posting));
		
		JSONObject postObject = new JSONObject();
		try {
			postObject.put("user_id", prefManager.getUserId());
			postObject.put("text", text);
			postObject.put("files_url", files);
			postObject.put("date", Calendar.getInstance().getTimeInMillis());
			postObject.put("post_id", viewModel.post.getPostId());
			postObject.put("post_type", viewModel.post.getPostType());
		} catch (JSONException e) {
			Milera.getInstance().logException(EditPostActivity1.class, e);
			Log.e(TAG, "addTextWithFilesPost: " + e.getMessage(), e);
		}
		
		Log.d(TAG, "addTextWithFilesPost: " + postObject.toString());
		
		sendPost(postObject.toString());
	}
	
	/**
	 * poll_length is the length in seconds from the picker; choices keeps the order of the fields
	 * with blank third or fourth choices left out, so it has two to four entries.
	 */
	public final void addPollPost(String text, long length, ArrayList<String> choices) {
		if (viewModel.uploading)
			return;
		viewModel.uploading = true;
		
		showProgress(getString(R.string.posting));
		
		JSONObject postObject = new JSONObject();
		try {
			JSONArray choicesJSON = new JSONArray();
			for (String choice : choices) {
				choicesJSON.put(choice);
			}
			postObject.put("user_id", prefManager.getUserId());
			postObject.put("text", text);
			postObject.put("choices", choicesJSON);
			postObject.put("poll_length", length);
			postObject.put("date", Calendar.getInstance().getTimeInMillis());
			postObject.put("post_id", viewModel.post.getPostId());
			postObject.put("post_type", viewModel.post.getPostType());
		} catch (JSONException e) {
			Milera.getInstance().logException(EditPostActivity1.class, e);
			Log.e(TAG, "addPollPost: " + e.getMessage(), e);
		}
		
		Log.d(TAG, "addPollPost: " + postObject.toString());
		
		sendPost(postObject.toString());
	}
	
	//========================================================
	//endregion
	
	//region Receiving Media Files
	//========================================================
	public final void captureCameraImage() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file = new File(Environment.getExternalStorageDirectory(), "Pictures/Milera/Temp");
		if (!file.exists()) {
			file.mkdirs();
		}
		File photo;
		try {
			// Create an image file name
			photo = File.createTempFile("M_" + Calendar.getInstance().getTimeInMillis(), ".jpg", file);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
			viewModel.cameraImagePath = photo.getAbsolutePath();
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
			startActivityForResult(intent, 321);
		} catch (IOException e) {
			Milera.getInstance().logException(EditPostActivity1.class, e);
			Log.e(TAG, "captureCameraImage: " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Switches to type 4 first, which clears the images and poll fields and shows the file row.
	 * setAction replaces ACTION_PICK, so the intent sent is ACTION_GET_CONTENT. From KitKat on,
	 * EXTRA_MIME_TYPES limits the picker to the supported types; below it, any type can be chosen,
	 * and onFilePicked checks the extension instead.
	 */
	public final void pickFile() {
		viewModel.post.setPostType(4);
		updateViewsForPostType();
		
		try {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				String mimeTypes = "*/*";
				if (FileType.supportedMimeTypes().length == 1) {
					mimeTypes = FileType.supportedMimeTypes()[0];
				}
				intent.setType(mimeTypes);
				if (FileType.supportedMimeTypes().length > 0) {
					Log.d(TAG, "showSelectFileDialog: arrayMimeTypes: \n" + Arrays.toString(FileType.supportedMimeTypes()));
					intent.putExtra(Intent.EXTRA_MIME_TYPES, FileType.supportedMimeTypes());
				}
			}
			else {
				// Below KitKat the joined MIME string is only logged; the chooser is opened for
				// every type.
				String mimeTypes = FileType.joinMimeTypes();
				Log.d(TAG, "showSelectFileDialog: MimeTypes: \n" + mimeTypes);
				intent.setType("*/*");
				intent = Intent.createChooser(intent, "Choose a file");
			}
			startActivityForResult(intent, 129);
		} catch (Exception e) {
			Log.e(TAG, "showSelectFileDialog: " + e.getMessage(), e);
			Toast.makeText(this, getString(R.string.error_while_picking_file) + "\n" + e.getMessage(), Toast.LENGTH_SHORT)
				.show();
		}
	}
	
	/**
	 * Mirrors the file picker's progress in the picking dialog; a value of 42 shows "42%" and
	 * fills the bar to 42 of 100.
	 */
	@Override
	public void onPickiProgress(int progress) {
		String progressText = progress + "%";
		Log.d(TAG, "PickiTonProgressUpdate: progress: " + progressText);
		percentText.setText(progressText);
		progressBar.setProgress(progress);
	}
	
	//========================================================
	//endregion
	
	//region Permissions
	//========================================================
	public final void checkPermissionsFor(int permission) {
		if (permission == 124) {
			if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				if (!viewModel.attachingDocs) {
					showImageGallery();
				}
				else {
					pickFile();
				}
			}
			else if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				//This is called if user has denied the permission before
				//In this case I am just asking the permission again
				requestPermissions(
					new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE
					},
					124
				);
			}
			else {
				requestPermissions(
					new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE
					},
					124
				);
			}
		}
		else if (permission == 126) {
			if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				if (!viewModel.attachingDocs) {
					viewModel.post.setPostType(3);
					updateViewsForPostType();
					captureCameraImage();
				}
			}
			else if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) || androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				//This is called if user has denied the permission before
				//In this case I am just asking the permission again
				requestPermissions(
					new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.CAMERA
					},
					126
				);
			}
			else {
				requestPermissions(
					new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.CAMERA
					},
					126
				);
			}
		}
	}
	//========================================================
	//endregion
	
	//region Views
	//========================================================
	public final void bindViews() {
		rootLayout = findViewById(R.id.rootLayout);
		snackbar = Snackbar.make(rootLayout, "", Snackbar.LENGTH_SHORT);
		
		profilePictureView = findViewById(R.id.ivProfilePicture);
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
		
		imagesRecyclerView = findViewById(R.id.rvImages);
		filesRecyclerView = findViewById(R.id.rvFiles);
		
		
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
	
	public final void showPollLayout() {
		pollLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The first tap reveals the third choice; the next tap reveals the fourth and hides the add
	 * button, so a poll never shows more than four fields.
	 */
	public final void showNextChoice() {
		if (choice3Layout.getVisibility() == View.GONE)
			choice3Layout.setVisibility(View.VISIBLE);
		else {
			choice4Layout.setVisibility(View.VISIBLE);
			addChoiceButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * updateViewsForPostType calls this for every type except a poll, so leaving a poll discards
	 * the typed choices and the chosen length.
	 */
	public final void resetPollFields() {
		choice3Layout.setVisibility(View.GONE);
		choice4Layout.setVisibility(View.GONE);
		addChoiceButton.setVisibility(View.VISIBLE);
		choice1Edit.setText("");
		choice2Edit.setText("");
		choice3Edit.setText("");
		choice4Edit.setText("");
		
		// 2591940 seconds is 29 × 86400 + 23 × 3600 + 59 × 60, the largest length the three
		// pickers can set.
		viewModel.pollLength = 2591940L;
		pollLayout.setVisibility(View.GONE);
	}
	
	/**
	 * The pickers start at the current length. Set stores days × 86400 + hours × 3600 + minutes ×
	 * 60, and Cancel keeps the old value.
	 */
	public final void showPollLengthPicker() {
		Log.d(TAG, "showPickerPollLength: " + viewModel.pollLength);
		com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this);
		builder.setTitle("Set length");
		
		View picker = getLayoutInflater().inflate(R.layout.layout_poll_length_picker_dialog, null);
		
		NumberPicker dayPicker = picker.findViewById(R.id.dayPicker);
		NumberPicker hourPicker = picker.findViewById(R.id.hourPicker);
		NumberPicker minutePicker = picker.findViewById(R.id.minutePicker);
		
		setPickerValues(dayPicker, hourPicker, minutePicker);
		
		builder.setView(picker);
		
		builder.setPositiveButton("Set", (dialog, which) -> {
			int days = dayPicker.getValue() * 86400; //86400 seconds in a day
			int hours = hourPicker.getValue() * 3600; //3600 seconds in an hour
			int mins = minutePicker.getValue() * 60; //60 seconds in a minute
			// For example, 1 day, 2 hours and 30 minutes give 86400 + 7200 + 1800 = 95400 seconds;
			// the maximum, 2591940, fits easily in an int.
			viewModel.pollLength = days + hours + mins;
			Log.d(TAG, "setPositiveButton: " + viewModel.pollLength);
			updatePollLengthText();
		});
		builder.setNegativeButton("Cancel", ((dialog, which) -> {
			dialog.dismiss();
		}));
		
		builder.show();
	}
	
	/**
	 * While a dialog is showing, a new call changes nothing, not even the message. The upload
	 * callbacks dismiss the "uploading" dialog before addTextWith…Post runs, which is why its
	 * "posting" message appears.
	 */
	public final void showProgress(String message) {
		if (progressDialog == null || (!progressDialog.isShowing())) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
			
			progressDialog.show();
		}
	}
	
	public final void dismissProgress() {
		if (progressDialog != null)
			if (progressDialog.isShowing())
				progressDialog.dismiss();
	}
	
	/**
	 * clearFiles and clearImages empty the view model lists that the adapters hold and hide the
	 * lists; setupImageList or showFilesList makes them visible again.
	 */
	public final void clearFiles() {
		viewModel.files.clear();
		filesRecyclerView.setVisibility(View.GONE);
	}
	
	public final void clearImages() {
		viewModel.images.clear();
		imagesRecyclerView.setVisibility(View.GONE);
	}
	
	/**
	 * Copies the post into the views. Poll choices fill the fields in order, and choices beyond
	 * the fourth are ignored. Files and images are only copied when the view model list is empty,
	 * so recreation neither duplicates them nor undoes the user's removals. updateViewsForPostType
	 * then shows the layout for the stored type.
	 */
	public final void populateExistingPost() {
		postTextEdit.setText(viewModel.post.getText());
		
		switch (viewModel.post.getPostType()) {
			case 1: // poll
				//Set Choices
				ArrayList<String> choices = viewModel.post.getChoices();
				for (int i = 0; i < choices.size(); i++) {
					switch (i) {
						case 0:
							choice1Edit.setText(choices.get(i));
							break;
						case 1:
							choice2Edit.setText(choices.get(i));
							break;
						case 2:
							choice3Layout.setVisibility(View.VISIBLE);
							choice3Edit.setText(choices.get(i));
							break;
						case 3:
							choice4Layout.setVisibility(View.VISIBLE);
							choice4Edit.setText(choices.get(i));
							break;
					}
				}
				break;
			case 4: // files
				if (viewModel.files.isEmpty())
					for (FileAttachment attachment : viewModel.post.getFiles()) {
						// Existing files are wrapped as Attachment entries; submitPost and
						// uploadFilesAndPost treat an entry with a thumbnail as already on the
						// server.
						viewModel.files.add(new Attachment(attachment));
					}
				break;
			case 3: // images
				if (viewModel.images.isEmpty())
					for (ImageThumb imageThumb : viewModel.post.getImages()) {
						viewModel.images.add(new FileAttachment2(imageThumb));
					}
				break;
		}
		
		updateViewsForPostType();
	}
	
	/**
	 * The text is trimmed, then the post type decides what is required and which path sends it.
	 * Polls and text-only posts need text; the image and file paths accept empty text.
	 */
	public final void submitPost() {
		String text = postTextEdit.getText()
			.toString()
			.trim();
		
		
		switch (viewModel.post.getPostType()) {
			case 1: // poll
				String firstChoice = choice1Edit.getText()
					.toString()
					.trim();
				
				String SecondChoice = choice2Edit.getText()
					.toString()
					.trim();
				
				String thirdChoice = choice3Edit.getText()
					.toString()
					.trim();
				
				String fourthChoice = choice4Edit.getText()
					.toString()
					.trim();
				
				// The text and the first two choices are required. Blank third or fourth choices
				// are dropped, so "A", "B", "", "D" send ["A", "B", "D"].
				if (!text.isEmpty() && (!firstChoice.isEmpty()) && (!SecondChoice.isEmpty())) {
					
					ArrayList<String> choices = new ArrayList<>();
					choices.add(firstChoice);
					choices.add(SecondChoice);
					if (!thirdChoice.isEmpty())
						choices.add(thirdChoice);
					if (!fourthChoice.isEmpty())
						choices.add(fourthChoice);
					
					addPollPost(text, viewModel.pollLength, choices);
				}
				else {
					Toast.makeText(Milera.getInstance(), R.string.please_fill_the_fields, Toast.LENGTH_SHORT)
						.show();
				}
				break;
			case 2: // text only
				if (!text.isEmpty()) {
					addTextOnlyPost(text);
				}
				else {
					Toast.makeText(Milera.getInstance(), R.string.please_fill_the_fields, Toast.LENGTH_SHORT)
						.show();
				}
				break;
			case 3: // images
				// A single image without an owner sends the whole set through the upload path,
				// where the existing images are appended after the new paths.
				boolean needsUploading = false;
				for (FileAttachment2 attachment : viewModel.images) {
					if (attachment.getOwner() == null) {
						needsUploading = true;
					}
				}
				
				if (needsUploading) {
					uploadImagesAndPost(text);
				}
				else {
					JSONArray images = new JSONArray();
					for (int i = 0; i < viewModel.images.size(); i++) {
						String image;
						
						if (viewModel.images.get(i).getOwner() != null) {
							image = viewModel.images.get(i).getOwner().getUrl();
						}
						else if (viewModel.post.getImages() != null) {
							image = viewModel.post.getImages().get(i).getUrl();
						}
						else {
							image = "";
						}
						
						// The server URL prefix is cut off by length alone, so any image string
						// longer than the server URL loses that many leading characters.
						if (image != null && image.length() > PrefManager.getInstance(Milera.getInstance()).getServerUrl().length()) {
							image = image.substring(PrefManager.getInstance(Milera.getInstance()).getServerUrl().length());
						}
						images.put(image);
					}
					Log.d(TAG, "newPost: " + images.toString());
					
					addTextWithImagesPost(text, images);
				}
				break;
			case 4: // files
				// Same decision for files: one entry without a thumbnail sends everything through
				// uploadFilesAndPost; otherwise the thumbnails' JSON is posted directly.
				needsUploading = false;
				for (Attachment attachment : viewModel.files) {
					if (attachment.getThumbnail() == null) {
						needsUploading = true;
					}
				}
				
				if (needsUploading) {
					uploadFilesAndPost(text);
				}
				else {
					JSONArray files = new JSONArray();
					try {
						for (int i = 0; i < viewModel.files.size(); i++) {
							if (viewModel.files.get(i).getThumbnail() != null)
								files.put(viewModel.files.get(i).getThumbnail().toJson());
							else if (viewModel.post.getImages() != null)
								files.put(viewModel.post.getFiles().get(i).toJson());
						}
					} catch (JSONException e) {
						Log.e(TAG, "newPost: " + e.getMessage(), e);
					}
					
					Log.d(TAG, "newPost: " + files.toString());
					addTextWithFilesPost(text, files);
				}
				break;
		}
	}
	
	/**
	 * Shows the poll length as days, hours and minutes
	 **/
	public final void updatePollLengthText() {
		long days = TimeUnit.SECONDS.toDays(viewModel.pollLength);
		long hours = TimeUnit.SECONDS.toHours(viewModel.pollLength) - TimeUnit.DAYS.toHours(days);
		long minutes = TimeUnit.SECONDS.toMinutes(viewModel.pollLength) - TimeUnit.SECONDS.toHours(viewModel.pollLength) * 60;
		long seconds = TimeUnit.SECONDS.toSeconds(viewModel.pollLength) - TimeUnit.SECONDS.toMinutes(viewModel.pollLength) * 60;
		Log.d(TAG, "setPollLengthText: days: " + days);
		Log.d(TAG, "setPollLengthText: hours: " + hours);
		Log.d(TAG, "setPollLengthText: minutes: " + minutes);
		Log.d(TAG, "setPollLengthText: seconds: " + seconds);
		
		StringBuilder lengthString = new StringBuilder();
		if (days > 0) {
			lengthString.append(days);
			if (days > 1) {
				lengthString.append(" days");
			}
			else {
				lengthString.append(" day");
			}
			lengthString.append(", ");
		}
		if (hours > 0) {
			lengthString.append(hours);
			if (hours > 1) {
				lengthString.append(" hours");
			}
			else {
				lengthString.append(" hour");
			}
			lengthString.append(", ");
		}
		if (minutes > 0) {
			lengthString.append(minutes);
			if (minutes > 1) {
				lengthString.append(" minutes");
			}
			else {
				lengthString.append(" minute");
			}
			lengthString.append(", ");
		}
		String length = lengthString.toString();
		
		if (length.length() > 0)
			length = length.substring(0, length.length() - 2);
		pollLengthText.setText(length);
	}
	
	/**
	 * The picker ranges match the largest length resetPollFields sets, and the split into days,
	 * hours and minutes is the same as in updatePollLengthText.
	 */
	public final void setPickerValues(NumberPicker dayPicker, NumberPicker hourPicker, NumberPicker minutePicker) {
		dayPicker.setMinValue(0);
		dayPicker.setMaxValue(29);
		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(23);
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(59);
		
		
		long days = TimeUnit.SECONDS.toDays(viewModel.pollLength);
		long hours = TimeUnit.SECONDS.toHours(viewModel.pollLength) - TimeUnit.DAYS.toHours(days);
		long minutes = TimeUnit.SECONDS.toMinutes(viewModel.pollLength) - TimeUnit.SECONDS.toHours(viewModel.pollLength) * 60;
		long seconds = TimeUnit.SECONDS.toSeconds(viewModel.pollLength) - TimeUnit.SECONDS.toMinutes(viewModel.pollLength) * 60;
		Log.d(TAG, "setDHMs: days: " + days);
		Log.d(TAG, "setDHMs: hours: " + hours);
		Log.d(TAG, "setDHMs: minutes: " + minutes);
		Log.d(TAG, "setDHMs: seconds: " + seconds);
		
		dayPicker.setValue((int) days);
		hourPicker.setValue((int) hours);
		minutePicker.setValue((int) minutes);
	}
	//========================================================
	//endregion
	
	public final void updateViewsForPostType() {
		switch (viewModel.post.getPostType()) {
			case 1: // poll
				postTextEdit.setHint(R.string.new_poll_post_toast);
				
				clearImages();
				clearFiles();
				
				showPollLayout();
				break;
			case 4: // files
				postTextEdit.setHint(R.string.new_file_post_toast);
				
				clearImages();
				resetPollFields();
				showFilesList();
				break;
			case 3: // images
				postTextEdit.setHint(R.string.new_post_toast);
				
				clearFiles();
				resetPollFields();
				setupImageList();
				
				
				break;
			default:
			case 2: // text only
				postTextEdit.setHint(R.string.new_post_toast);
				
				clearImages();
				clearFiles();
				resetPollFields();
				
				break;
		}
	}
	
	/**
	 * Closes the picking dialog, then shows a toast naming the kind of source. Only a local file
	 * with a resolved path is attached. Whole mebibytes are compared against 20, so 20.9 MiB
	 * counts as 20 and passes, while 21 MiB is refused. The extension check runs only below
	 * KitKat; above it, the picker's MIME filter has already limited the choice.
	 */
	@Override
	public void onFilePicked(String originalPath, Uri originalPathUri, boolean isCloudDrive, boolean isUnknownProvider, boolean isLocal, String reason) {
		
		if (pickingDialog != null)
			if (pickingDialog.isShowing())
				pickingDialog.cancel();
		
		if (isCloudDrive) {
			Toast.makeText(this, getString(R.string.cloud_drive_file_selected), Toast.LENGTH_SHORT).show();
		}
		else {
			if (isUnknownProvider) {
				Toast.makeText(this, getString(R.string.unknown_provider_file_selected), Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(this, getString(R.string.local_file_selected), Toast.LENGTH_SHORT).show();
			}
		}
		
		if (isLocal && originalPath != null) {
			File file = new File(originalPath);
			if (file.length() / 1024 / 1024 <= 20.0) {
				String extension = AppUtils.getFileExtensionWithDot(file.getName());
				boolean checkForDocumentExtension = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
				boolean isExtensionOkay = true;
				if (!checkForDocumentExtension) {
					isExtensionOkay = FileType.isDocumentExtension(extension);
				}
				if (isExtensionOkay) {
					// The entry gets no thumbnail, so submitPost will upload it.
					viewModel.files.add(new Attachment(originalPathUri, file.getAbsolutePath(), file.getName(), FileType.iconForExtension(extension), file.length(), FileType.fromExtension(extension)));
					showFilesList();
					Log.d(TAG, "onActivityResult: realFilePath: " + file.getAbsolutePath());
				}
				else {
					Toast.makeText(this, R.string.not_support_file_type, Toast.LENGTH_SHORT).show();
				}
			}
			else {
				Toast.makeText(this, R.string.file_size_exceeded, Toast.LENGTH_SHORT).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.error_while_picking_file), Toast.LENGTH_SHORT).show();
			Log.d(TAG, "PickiTonCompleteListener: reason: " + reason);
		}
	}
	
	/**
	 * Builds the progress dialog shown while the picker copies or resolves a file; onPickiProgress
	 * fills in its views.
	 */
	@Override
	public void onPickingStarted() {
		com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(new androidx.appcompat.view.ContextThemeWrapper(this, R.style.myDialogMaterial));
		
		View view = LayoutInflater.from(this).inflate(R.layout.dailog_layout, null);
		
		percentText = view.findViewById(R.id.percentText);
		// Tapping the percentage calls mediaPicker.cancel() and closes the dialog.
		percentText.setOnClickListener(view1 -> {
			mediaPicker.cancel();
			if (pickingDialog != null)
				if (pickingDialog.isShowing())
					pickingDialog.cancel();
		});
		progressBar = view.findViewById(R.id.mProgressBar);
		progressBar.setMax(100);
		
		builder.setView(view);
		pickingDialog = builder.create();
		pickingDialog.show();
	}
	
	/**
	 * Upload progress from MultiFileRequestBody is only logged; the user sees the ProgressDialog
	 * without a percentage.
	 */
	@Override
	public void onProgress(int percent) {
		Log.d(TAG, "onProgressUpdate: percentage = " + percent);
	}
	
	@Override
	public void onError() {
		
	}
	
	/**
	 * Only when no files remain does the post fall back to text only, which hides the file row and
	 * resets the poll fields.
	 */
	@Override
	public void onVideoSelected(Attachment attachment, int position) {
		if (viewModel.files.size() == 0) {
			viewModel.post.setPostType(2);
			updateViewsForPostType();
		}
	}
	
	@Override
	public void onFolderSelected(FileAttachment attachment, int position) {
	
	}
}

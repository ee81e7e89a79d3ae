/*
 * Shows one major's title, like and comment counts and HTML description, and lets the user like or
 * unlike it or open its comments sheet. The major arrives as a parcel under "major" inside the
 * "mBundle" intent extra, and its description is fetched from the getMajors endpoint only when it
 * is missing. Both network calls go through the shared Volley queue, tagged with TAG, and their
 * listeners do not touch views: they wrap the result or error in an intent sent within the
 * package. responseReceiver, registered from onStart to onStop, applies that intent to the major
 * and the views. onStop cancels the tagged requests and marks an interrupted details fetch for
 * onStart.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;

import milera.ui.base.BaseLanguageActivity;
import app.fragments.MajorCommentsFragment;
import app.model.Major;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.util.AppUtils;

import java.util.ArrayList;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MajorDetailsActivity extends BaseLanguageActivity implements AppBarLayout.OnOffsetChangedListener,
		View.OnClickListener,MajorCommentsFragment.MajorCommentsHost{

	public static final String TAG = MajorDetailsActivity.class.getSimpleName();

	/**
	 * Parcelled from the launching intent; its liked flag and like count are edited in place as
	 * like answers arrive.
	 */
	public Major major;
	public PrefManager prefManager;
	public RequestQueue requestQueue;
	/**
	 * True while a details request is queued; it blocks a second fetchMajorDetails and is cleared
	 * by either listener or by onStop.
	 */
	public boolean loading;
	/**
	 * Guards sendLikeRequest so only one like or unlike request is outstanding; reset by the
	 * listeners and by onStop, since cancelled requests never answer.
	 */
	public boolean likeInProgress;
	/**
	 * Set by onStop when it cancels an unanswered details request; onStart clears it and fetches
	 * again.
	 */
	private boolean detailsPending;

	public CollapsingToolbarLayout collapsingToolbar;
	public Toolbar toolbar;
	public ImageView backgroundView;

	public Snackbar snackbar;
	/**
	 * Starts true so the first offset callback with the bar expanded clears the title once (see
	 * onOffsetChanged).
	 */
	public boolean isAppBarCollapsed = true;
	/**
	 * Holds -1 until the first offset callback reads the real range from the app bar.
	 */
	public int scrollRange = -1;
	public TextView titleView, likesView, commentsView, descriptionView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_major_details);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Without the bundle or the major there is nothing to show, so the activity finishes;
		// finishing inside onCreate skips onStart and onStop, which would otherwise use major and
		// the receiver.
		if (!getIntent().hasExtra("mBundle") || getIntent().getBundleExtra("mBundle")==null){
			Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		Bundle mBundle = getIntent().getBundleExtra("mBundle");
		if (!mBundle.containsKey("major")){
			Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		major = mBundle.getParcelable("major");
		prefManager = PrefManager.getInstance(this);
		requestQueue = ImageCache.getInstance().getRequestQueue();

		// Restores the title state so a recreated activity keeps the collapsed or expanded title
		// it had.
		if (savedInstanceState != null) {
			isAppBarCollapsed = savedInstanceState.getBoolean("isAppBarCollapsed");
			scrollRange = savedInstanceState.getInt("scrollRange");
		}

		collapsingToolbar = findViewById(R.id.toolbar_layout);
		AppBarLayout appBarLayout = findViewById(R.id.app_bar);
		appBarLayout.addOnOffsetChangedListener(this);

		backgroundView = findViewById(R.id.toolbar_background);
		// One empty snackbar is reused; the receiver sets its text before each show.
		snackbar = Snackbar.make(findViewById(R.id.rootLayout), "", Snackbar.LENGTH_SHORT);

		titleView = (TextView) findViewById(R.id.tvTitle);
		likesView = (TextView) findViewById(R.id.tvNumLikes);
		commentsView = (TextView) findViewById(R.id.tvNumComments);
		descriptionView = (TextView) findViewById(R.id.tvDescription);

		titleView.setText(major.getTitle());

		AppUtils.setFormattedCount(major.getCommentsCount(), commentsView);
		AppUtils.setFormattedCount(major.getLikesCount(), likesView);

		// The comment icon goes on the left when the app language is "en" and on the right for any
		// other language; updateLikeViews places the like icon the same way.
		if (prefManager.getAppLanguage().equals("en")) commentsView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_comment, 0, 0, 0);
		else commentsView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_comment, 0);

		commentsView.setOnClickListener(this);
		likesView.setOnClickListener(this);

		updateLikeViews(major.isCurrentUserLiked());
		Log.d(TAG, "onCreate: Liked: " + major.isCurrentUserLiked());

		// A parcelled major may lack its description; then it is requested and the receiver fills
		// the view later, otherwise the stored HTML is shown at once. FROM_HTML_MODE_LEGACY exists
		// from API 24, so older devices use the one-argument form.
		if (major.getDescription() == null || major.getDescription().trim().isEmpty()){
			fetchMajorDetails();
		}else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				descriptionView.setText(Html.fromHtml(major.getDescription(), Html.FROM_HTML_MODE_LEGACY));
			} else{
				descriptionView.setText(Html.fromHtml(major.getDescription()));
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isAppBarCollapsed", isAppBarCollapsed);
		outState.putInt("scrollRange", scrollRange);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home){
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		// From API 26 the receiver is registered with RECEIVER_NOT_EXPORTED; broadcastResponse
		// also targets this package, so the answers come from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(responseReceiver, new IntentFilter("af.edu.milera.ResponseReceiverMajorDetails"),
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(responseReceiver, new IntentFilter("af.edu.milera.ResponseReceiverMajorDetails"));
		}
		if (detailsPending) {
			detailsPending = false;
			fetchMajorDetails();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels both details and like requests, since they share TAG. The like view is redrawn
		// from the model because a click changes only the view until an answer arrives.
		requestQueue.cancelAll(TAG);
		likeInProgress = false;
		updateLikeViews(major.isCurrentUserLiked());
		// A cancelled details request never answers, so it is sent again on start.
		if (loading) {
			loading = false;
			detailsPending = true;
		}
		unregisterReceiver(responseReceiver);
	}

	/**
	 * Posts user_id and major_id to getMajors. loading is set only after the JSON is built, so a
	 * JSONException sends no request and leaves the flag clear.
	 */
	public final void fetchMajorDetails(){
		if (loading) {
			return;
		}

		try
		{
			JSONObject request = new JSONObject();
			request.put("user_id", prefManager.getUserId());
			request.put("major_id", major.getId());

			loading=true;

			Request postRequest= RequestFactory.postRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "getMajors",
					response -> {
						Log.d(TAG, response);

						loading=false;

						Intent intent = new Intent();
						intent.putExtra("response", response);
						intent.putExtra("type", 2);
						broadcastResponse(intent);
					},
					error -> {
						loading=false;

						Milera.getInstance().logError(MajorDetailsActivity.class, AppUtils.volleyErrorToString(TAG, error));

						String errMsg= AppUtils.volleyErrorToString(TAG, error);
						Log.d(TAG, "onErrorResponse: " + errMsg);

						Intent intent = new Intent();
						intent.putExtra("type", 2);
						intent.putExtra("error", errMsg);
						broadcastResponse(intent);
					}, request.toString());

			postRequest.setTag(TAG);
			requestQueue.add(postRequest);
		}catch (JSONException e){
			Milera.getInstance().logException(MajorDetailsActivity.class, e);
			Log.e(TAG, "getMajors: " + e.getMessage(), e);
		}
	}

	/**
	 * Routes a listener's result to responseReceiver; setPackage limits delivery to this app.
	 */
	public final void broadcastResponse(Intent intent){
		intent.setAction("af.edu.milera.ResponseReceiverMajorDetails");
		intent.setPackage(getPackageName());

		sendBroadcast(intent);
	}

	/**
	 * likeType is 2 to like and 4 to unlike, as chosen in onClick; it is sent as "type" and echoed
	 * to the receiver as "oprType" so the answer can be matched to the action.
	 */
	public final void sendLikeRequest(final int likeType){
		if (likeInProgress) return;

		likeInProgress = true;

		final JSONObject request=new JSONObject();
		try{
			request.put("major_id", major.getId());
			request.put("user_id", prefManager.getUserId());
			request.put("type", likeType);
		}catch (JSONException e){
			Milera.getInstance().logException(MajorDetailsActivity.class, e);
			Log.e(TAG, "likePost: "+e.getMessage(), e);
		}

		Request postRequest= RequestFactory.postRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "majorCommentOrLike",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(TAG, response);

						likeInProgress = false;

						Intent intent=new Intent();
						intent.putExtra("type", 1);
						intent.putExtra("oprType", likeType);
						intent.putExtra("response", response);
						broadcastResponse(intent);
					}
				},new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				likeInProgress = false;

				String errMsg= AppUtils.volleyErrorToString(TAG, error);
				Milera.getInstance().logError(MajorDetailsActivity.class, errMsg);
				Log.d(TAG, "onErrorResponse: "+errMsg);

				Intent intent=new Intent();
				intent.putExtra("type", 1);
				intent.putExtra("oprType", likeType);
				intent.putExtra("error", errMsg);
				broadcastResponse(intent);

			}
		}, request.toString());

		postRequest.setTag(TAG);

		requestQueue.add(postRequest);
	}

	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		// The range is read again whenever it changes, for example after a rotation. verticalOffset runs from 0 when expanded
		// to -scrollRange when collapsed. With a range of 300, an offset of -300 gives 0, which
		// means collapsed.
		if (scrollRange != appBarLayout.getTotalScrollRange()) {
			scrollRange = appBarLayout.getTotalScrollRange();
		}

		if (scrollRange + verticalOffset == 0) {
			collapsingToolbar.setTitle(major.getTitle());

			isAppBarCollapsed = true;
		}else if (isAppBarCollapsed) {
			collapsingToolbar.setTitle(" ");

			isAppBarCollapsed = false;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.tvNumLikes:
				// 2 likes the major, 4 removes the like
				final int action= major.isCurrentUserLiked()?4:2;

				if (action == 2)
					Milera.getInstance().broadcastStartMusic(R.raw.like);
				// Only the view flips at once; the major's liked flag and like count change when
				// the receiver handles the answer.
				updateLikeViews(action == 2);

				sendLikeRequest(action);

				break;

			case R.id.tvNumComments:
				// The comments sheet is built from the same major object and shown with TAG as its
				// fragment tag.
				MajorCommentsFragment fragment = MajorCommentsFragment.newInstance(major);
				fragment.show(getSupportFragmentManager(), TAG);
				break;
		}
	}

	/**
	 * Not liked gives grey text and ic_like, liked gives accent text and ic_like_accent, with the
	 * icon side chosen by the app language as in onCreate.
	 */
	public final void updateLikeViews(boolean liked){
		if (!liked){
			likesView.setTextColor(getResources().getColor(R.color.grayA5));
			if (prefManager.getAppLanguage().equals("en")) likesView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like, 0, 0, 0);
			else likesView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_like, 0);
		}else {
			likesView.setTextColor(getResources().getColor(R.color.colorAccent));
			if (prefManager.getAppLanguage().equals("en")) likesView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_accent, 0, 0, 0);
			else likesView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_like_accent, 0);
		}
	}

	/**
	 * Changes the stored count by one and redraws it: 10 likes become 11 after a successful like
	 * or 9 after a successful unlike.
	 */
	public final void adjustLikeCount(boolean inc){
		major.setLikesCount(inc?major.getLikesCount()+1: major.getLikesCount()-1);
		AppUtils.setFormattedCount(major.getLikesCount(), likesView);
	}

	public BroadcastReceiver responseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String response = intent.getStringExtra("response");
			String error = intent.getStringExtra("error");
			// type 1: like request, type 2: details request
			int type = intent.getIntExtra("type", -1);
			int oprType = intent.getIntExtra("oprType", -1);

			// Any error shows the snackbar. For a like it restores the opposite of the attempted
			// state: a failed like (oprType 2) leaves the major unliked, and a failed unlike (4)
			// leaves it liked.
			if (error != null){

				Snackbar snackbar = MajorDetailsActivity.this.snackbar;
				snackbar.setText(R.string.network_problem_try_again);
				snackbar.show();

				if (type == 1){
					boolean currentLike = oprType==2;
					major.setCurrentUserLiked(!currentLike);
					updateLikeViews(!currentLike);
				}

			}else{
				if (type == 1){

					try {
						JSONObject data = new JSONObject(response);

						// Only an explicit success true commits the action to the model and the
						// count; anything else reverts the view as for an error.
						if (data.has("success") && data.getBoolean("success")){
							boolean currentLike = oprType==2;

							major.setCurrentUserLiked(currentLike);
							adjustLikeCount(currentLike);
							updateLikeViews(currentLike);
						}else {
							boolean currentLike = oprType==2;
							major.setCurrentUserLiked(!currentLike);
							updateLikeViews(!currentLike);
						}
					} catch (JSONException e) {
						Milera.getInstance().logException(MajorDetailsActivity.class, e);
						Log.e(TAG, "onReceive: " + e.getMessage(), e);

						boolean currentLike = oprType==2;
						major.setCurrentUserLiked(!currentLike);
						updateLikeViews(!currentLike);
					}

				}else if (type == 2){
					try {
						JSONObject data=new JSONObject(response);
						// The details answer must carry success true and a data array. The first
						// major's description replaces the stored one, and an empty array keeps
						// the old value.
						if (!data.has("success") || !data.getBoolean("success") || !data.has("data")){
							return;
						}

						ArrayList<Major> majors=Major.fromJsonArray(data.getJSONArray("data"));
						if (majors.size() > 0){
							major.setDescription(majors.get(0).getDescription());
						}
						// A null description here means none is known, so the view is left as it
						// is.
						if (major.getDescription() == null){
							return;
						}

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							descriptionView.setText(Html.fromHtml(major.getDescription(), Html.FROM_HTML_MODE_LEGACY));
						} else{
							descriptionView.setText(Html.fromHtml(major.getDescription()));
						}

					}catch (JSONException e){
						Milera.getInstance().logException(MajorDetailsActivity.class, e);
						Log.e(TAG, "onReceive: " + e.getMessage(), e);
					}
				}
			}
		}
	};
}

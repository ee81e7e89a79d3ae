/*
 * Lists the majors in a two-column grid, with pull-to-refresh, a loading animation and an empty or
 * no-connection state. fetchMajors posts user_id to the getMajors endpoint on the shared Volley
 * queue. Its listeners only send the result as an in-package broadcast; responseReceiver parses
 * it, replaces the majors list that the adapter and the click listener both read, and picks the
 * list or the empty view. Tapping an item opens MajorDetailsActivity with the major parcelled
 * under "major" in an "mBundle" extra. Receivers live from onStart to onStop, and a fetch cut
 * short by onStop is repeated on the next start or after recreation.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.snackbar.Snackbar;

import milera.ui.base.BaseLanguageActivity;
import h.a.a.listener.OnViewClickListener;
import app.model.Major;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.util.RecyclerTouchListener;
import app.util.AppUtils;

import androidx.recyclerview.widget.DefaultItemAnimator;

import java.util.ArrayList;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class MajorsActivity extends BaseLanguageActivity implements SwipeRefreshLayout.OnRefreshListener {

	public static final String TAG = MajorsActivity.class.getSimpleName();

	public PrefManager prefManager;

	/**
	 * Shared by the adapter, the item click listener and the receiver; the receiver replaces the
	 * whole list, so readers must go through this field.
	 */
	public ArrayList<Major> majors = new ArrayList<>();
	public RequestQueue requestQueue;
	/**
	 * True while a getMajors request is queued; fetchMajors refuses to start another.
	 */
	public boolean isLoading;
	/**
	 * Set when onStop cancels an unanswered fetch; onStart repeats it, and onSaveInstanceState
	 * saves it so a recreated activity also does.
	 */
	private boolean resumeFetch;

	public Snackbar snackbar;
	public RecyclerView majorsList;
	public MajorsAdapter adapter;
	public SwipeRefreshLayout swipeRefresh;
	public LottieAnimationView progressView;
	public TextView emptyText;
	public ImageView emptyIcon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_majors);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The list and the loading flag come back from saved state. A fetch is made on a fresh
		// start or when one was still in progress.
		if (savedInstanceState != null) {
			majors = savedInstanceState.getParcelableArrayList("majors");
			isLoading = savedInstanceState.getBoolean("isLoading");
		}

		requestQueue = ImageCache.getInstance().getRequestQueue();
		prefManager = PrefManager.getInstance(MajorsActivity.this);
		snackbar = Snackbar.make((CoordinatorLayout) findViewById(R.id.rootLayout), "", Snackbar.LENGTH_SHORT);

		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.srlRefresh);
		progressView = (LottieAnimationView) findViewById(R.id.pbProgress);
		emptyText = (TextView) findViewById(R.id.tvRspText);
		emptyIcon = (ImageView) findViewById(R.id.ivRspIcon);
		majorsList = (RecyclerView) findViewById(R.id.rvMajors);

		// Two columns per row; a tap position indexes majors directly.
		majorsList.setLayoutManager(new GridLayoutManager(this, 2));
		majorsList.setItemAnimator(new DefaultItemAnimator());
		adapter = new MajorsAdapter(this);
		majorsList.setAdapter(adapter);
		majorsList.addOnItemTouchListener(new RecyclerTouchListener(this, majorsList, new OnViewClickListener() {
			@Override
			public void onViewClicked(View v, int position) {

				Intent intent = new Intent(MajorsActivity.this, MajorDetailsActivity.class);

				Bundle mBundle = new Bundle();
				// Uses the "mBundle" and "major" keys that MajorDetailsActivity requires, or it
				// finishes at once.
				mBundle.putParcelable("major", majors.get(position));

				intent.putExtra("mBundle", mBundle);

				startActivity(intent);

			}

			@Override
			public void onViewLongClicked(View v, int position) {
			}
		}));

		swipeRefresh.setOnRefreshListener(this);

		// isLoading is cleared first because a restored true would make fetchMajors return without
		// sending anything.
		if (savedInstanceState == null || isLoading){
			isLoading = false;
			fetchMajors();
		}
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("majors", majors);
		// onStop turns an unanswered fetch into resumeFetch with isLoading false, so both flags
		// are saved; either one makes onCreate fetch again.
		outState.putBoolean("isLoading", isLoading || resumeFetch);
	}

	@Override
	public void onStart() {
		super.onStart();
		// networkReceiver follows connectivity changes; responseReceiver is registered not
		// exported through the app's compat helper.
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		app.util.compat.ContextCompat.registerReceiver(this, responseReceiver, new IntentFilter("af.edu.milera.ResponseReceiverMajors"),
				Context.RECEIVER_NOT_EXPORTED);

		if (resumeFetch) {
			resumeFetch = false;
			fetchMajors();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels this screen's tagged requests; a request that was still loading would never
		// answer, so it is marked for onStart.
		requestQueue.cancelAll(TAG);
		if (isLoading) {
			isLoading = false;
			resumeFetch = true;
		}

		unregisterReceiver(responseReceiver);
		unregisterReceiver(networkReceiver);
	}

	/**
	 * isLoading is set only after the request JSON is built, and updateLoadingState shows the
	 * spinner before the request is queued.
	 */
	public final void fetchMajors() {
		if (isLoading) {
			return;
		}

		try
		{
			JSONObject request = new JSONObject();
			request.put("user_id", prefManager.getUserId());

			isLoading=true;
			updateLoadingState();

			Request postRequest= RequestFactory.postRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "getMajors",
					response -> {
						Log.d(TAG, response);

						isLoading=false;

						Intent intent = new Intent();
						intent.putExtra("response", response);
						intent.putExtra("type", 1);
						broadcastResponse(intent);
					},
					error -> {
						isLoading=false;

						String errMsg= AppUtils.volleyErrorToString(TAG, error);
						Milera.getInstance().logError(MajorsActivity.class, errMsg);
						Log.d(TAG, "onErrorResponse: " + errMsg);

						Intent intent = new Intent();
						intent.putExtra("type", 1);
						intent.putExtra("error", errMsg);
						broadcastResponse(intent);
					}, request.toString());

			postRequest.setTag(TAG);
			requestQueue.add(postRequest);
		}catch (JSONException e){
			Milera.getInstance().logException(MajorsActivity.class, e);
			Log.e(TAG, "getMajors: " + e.getMessage(), e);
		}
	}

	public final void broadcastResponse(Intent intent){
		intent.setAction("af.edu.milera.ResponseReceiverMajors");
		intent.setPackage(getPackageName());

		sendBroadcast(intent);
	}

	@Override
	public void onRefresh() {
		fetchMajors();
	}

	public final void updateLoadingState(){
		// While loading, the grid is shown, the empty views are hidden and the animation is on;
		// once done, only the animation is hidden and the receiver chooses list or empty state.
		swipeRefresh.setRefreshing(isLoading);

		if (isLoading) {
			showList(false);

			progressView.setVisibility(View.VISIBLE);
		} else {
			progressView.setVisibility(View.GONE);
		}
	}

	/**
	 * emptyState true swaps the grid for the empty text and icon; false does the reverse.
	 */
	public final void showList(boolean emptyState){

		if (emptyState){

			majorsList.setVisibility(View.GONE);
			emptyText.setVisibility(View.VISIBLE);
			emptyIcon.setVisibility(View.VISIBLE);

		}else {

			emptyText.setVisibility(View.GONE);
			emptyIcon.setVisibility(View.GONE);
			majorsList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * error selects the no-connection icon instead of the empty icon; the message is set before
	 * the views are shown.
	 */
	public final void showEmptyState(boolean error, String message){

		emptyText.setText(message);

		if (error){
			emptyIcon.setImageResource(R.drawable.ic_no_connection);
		}else{
			emptyIcon.setImageResource(R.drawable.ic_empty);
		}

		showList(true);
	}

	public class MajorsAdapter extends RecyclerView.Adapter<MajorsAdapter.MajorViewHolder>{

		public final LayoutInflater inflater;

		public MajorsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public MajorsAdapter.MajorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new MajorViewHolder(inflater.inflate(R.layout.list_item_majors, parent, false));
		}

		@Override
		public void onBindViewHolder(MajorViewHolder holder, int position) {
			// Reads the activity's current majors field, so notifyDataSetChanged after a
			// replacement is enough.
			holder.bind(majors.get(position));
		}

		@Override
		public int getItemCount() {
			return majors.size();
		}

		public class MajorViewHolder extends RecyclerView.ViewHolder {
			public TextView titleView, commentsView;
			public ImageView iconView;

			public MajorViewHolder(View itemView) {
				super(itemView);

				titleView = (TextView) itemView.findViewById(R.id.tvTitle);
				commentsView = (TextView) itemView.findViewById(R.id.tvNumComments);
				iconView = (ImageView) itemView.findViewById(R.id.ivMajorIcon);
			}

			public void bind(Major major){

				titleView.setText(major.getTitle());

				AppUtils.setFormattedCount(major.getCommentsCount(), commentsView);

				Log.d(TAG, "bind: IconUrl: " + major.getIconUrl());

				// When there is no icon URL, the image view shows the layout's placeholder again.
				if (major.getIconUrl() != null) {
					com.bumptech.glide.Glide.with(MajorsActivity.this).load(major.getIconUrl()).apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).into(iconView);
				} else {
					com.bumptech.glide.Glide.with(MajorsActivity.this).clear(iconView);
					iconView.setImageResource(R.drawable.ic_empty);
				}
			}
		}
	}

	public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive: networkStateChangeReceiver");
			// Runs the shared connection check on every connectivity broadcast while the activity
			// is started.
			AppUtils.checkInternetConnection(MajorsActivity.this);
		}
	};

	public BroadcastReceiver responseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String response = intent.getStringExtra("response");
			String error = intent.getStringExtra("error");
			int type = intent.getIntExtra("type", -1);

			// A failed fetch hides the spinner, since the error listener already cleared
			// isLoading, and shows the no-connection state; every error also shows the snackbar.
			if (error != null){

				if (type == 1){
					updateLoadingState();
					showEmptyState(true, getString(R.string.network_problem_try_again));
				}

				Snackbar snackbar = MajorsActivity.this.snackbar;
				snackbar.setText(R.string.network_problem_try_again);
				snackbar.show();

			}else{

				if (type == 1){
					updateLoadingState();

					// isLoading true here means another fetch started after this answer was sent,
					// so this answer is dropped and the newer one awaited.
					if (isLoading) return;

					if (response == null) {
						return;
					}

					try{
						JSONObject data=new JSONObject(response);

						// An answer without a data key keeps the current list; an empty list shows
						// the no-majors message instead of the grid.
						if (data.has("data")) {
							majors = Major.fromJsonArray(data.getJSONArray("data"));
						}

						if (majors.size() < 1){
							showEmptyState(false, getString(R.string.no_majors_found));
						}else{
							showList(false);
						}

						adapter.notifyDataSetChanged();

					}catch (JSONException e){
						Milera.getInstance().logException(MajorsActivity.class, e);
						Log.d(TAG, "onReceive: " + e.getMessage(), e);

						// Unparsable JSON is shown as a network failure.
						showEmptyState(true, getString(R.string.network_problem_try_again));
					}
				}
			}
		}
	};
}

/*
 * Shows the signed-in user's own ranking in a collapsing header and a searchable list of up to 100
 * ranked users below it, both fetched from the same "getRanking" endpoint. Each Volley response or
 * error is not handled in place: it is repackaged as a broadcast whose "type" extra is 1 for the
 * own ranking and 2 for the list. The receiver registered in onStart parses it into myRanking or
 * rankings and redraws the header or list. The flags loading and loadingRankings mark pending
 * requests. onStop cancels the requests and onStart resends those still flagged, so the flags must
 * stay true until a callback runs.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.VolleyError;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;

import h.a.a.listener.OnViewClickListener;
import app.model.UserProfile2;
import app.model.UserRank;
import app.network.ImageCache;
import app.network.RequestFactory;
import milera.ui.base.BaseLanguageActivity;
import app.util.AppUtils;
import app.util.RecyclerTouchListener;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RankingActivity extends BaseLanguageActivity implements SwipeRefreshLayout.OnRefreshListener, AppBarLayout.OnOffsetChangedListener, View.OnClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Also used as the Volley request tag, so onStop can cancel every request this screen queued
     * with one cancelAll call.
     */
    public static final String TAG = RankingActivity.class.getSimpleName();

    public RequestQueue requestQueue;
    public PrefManager prefManager;
    public Snackbar snackbar;
    /**
     * loading is true while the own-ranking request is pending and loadingRankings while the list
     * request is pending; both are set false in the network callbacks before the broadcast is
     * sent.
     */
    public boolean loading, loadingRankings;
    /**
     * Set when pending requests were dropped, either by onStop or by a previous instance, and read
     * once in onStart to resend them.
     */
    private boolean requestsCancelled;
    /**
     * Last list request sent, kept so a newer search or refresh can cancel it before sending its
     * own.
     */
    private Request rankingsRequest;
    /**
     * Backing data for the adapter and the touch listener, both of which index it by adapter
     * position; it is replaced, not merged, when a list response arrives.
     */
    public ArrayList<UserRank> rankings = new ArrayList<>();
    public SearchView searchView = null;

    public RankingAdapter adapter;
    public SwipeRefreshLayout refreshLayout;
    public LottieAnimationView progressAnimation;
    public TextView messageText;
    public ImageView messageIcon;
    public RecyclerView rankingsList;

    public ImageView profileImage;
    public TextView levelText, pointsText, profileName;
    public UserRank myRanking;

    public com.google.android.material.appbar.CollapsingToolbarLayout collapsingToolbar;
    /**
     * Stays -1 until the first offset callback measures the app bar.
     */
    public int scrollRange = -1;
    /**
     * Starts true so the first callback at a non-collapsed offset applies the expanded styling.
     */
    public boolean appBarCollapsed = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A restored instance reuses the saved data and does not fetch again here; the saved
        // loading flags tell onStart what to resend.
        if (savedInstanceState != null) {
            myRanking = savedInstanceState.getParcelable("myRanking");
            rankings = savedInstanceState.getParcelableArrayList("rankings");

            loading = savedInstanceState.getBoolean("isLoading");
            loadingRankings = savedInstanceState.getBoolean("isLoadingRankings");
            // Requests of the previous instance were cancelled when it stopped.
            requestsCancelled = true;

            appBarCollapsed = savedInstanceState.getBoolean("isAppBarCollapsed");
            scrollRange = savedInstanceState.getInt("scrollRange");
        }

        requestQueue = ImageCache.getInstance().getRequestQueue();
        prefManager = PrefManager.getInstance(this);
        snackbar = Snackbar.make((CoordinatorLayout) findViewById(R.id.rootLayout), "", Snackbar.LENGTH_SHORT);

        collapsingToolbar = findViewById(R.id.toolbar_layout);
        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        appBarLayout.addOnOffsetChangedListener(this);

        profileImage = findViewById(R.id.ivProfilePicture);
        levelText = findViewById(R.id.tvLevel);
        pointsText = findViewById(R.id.tvPoints);
        profileName = findViewById(R.id.tvProfileName);

        refreshLayout = findViewById(R.id.srlRefresh);
        progressAnimation = findViewById(R.id.pbProgress);
        messageText = findViewById(R.id.tvRspText);
        messageIcon = findViewById(R.id.ivRspIcon);

        rankingsList = findViewById(R.id.rvRankings);
        rankingsList.setLayoutManager(new LinearLayoutManager(this));
        rankingsList.setItemAnimator(new DefaultItemAnimator());
        rankingsList.addItemDecoration(new DividerItemDecoration(this, 1));
        adapter = new RankingAdapter(this);
        rankingsList.setAdapter(adapter);
        rankingsList.addOnItemTouchListener(new RecyclerTouchListener(this, rankingsList, new OnViewClickListener() {
            @Override
            public void onViewClicked(View view, final int position) {
                // Position maps straight into rankings, which matches the adapter because both
                // read the same list.
                final UserRank userRank = rankings.get(position);
                if (userRank != null) {
                    openProfile(userRank);
                }
            }

            @Override
            public void onViewLongClicked(View view, int position) {

            }
        }));

        refreshLayout.setOnRefreshListener(this);

        profileImage.setOnClickListener(this);
        profileName.setOnClickListener(this);

        // Only a fresh start fetches; updateHeader then runs in both cases, showing saved or
        // stored profile data until the own-ranking response arrives.
        if (savedInstanceState == null) {
            fetchMyRanking();
            fetchRankings("");
        }
        updateHeader();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_rankings, menu);

        // Retrieve the SearchView and plug it into SearchManager
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            if (searchItem != null) {
                // searchView stays null if the search item or the search service is missing, so
                // onOffsetChanged, which can run before this menu exists, checks it first.
                searchView = (SearchView) searchItem.getActionView();
            }
            if (searchView != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The call still falls through to the superclass after handling the up button.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("myRanking", myRanking);
        outState.putParcelableArrayList("rankings", rankings);

        // The pending flags are saved so the next instance, which sets requestsCancelled, resends
        // what was still loading.
        outState.putBoolean("isLoading", loading);
        outState.putBoolean("isLoadingRankings", loadingRankings);

        outState.putBoolean("isAppBarCollapsed", appBarCollapsed);
        outState.putInt("scrollRange", scrollRange);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter responseFilter = new IntentFilter("af.edu.milera.ResponseReceiverVideoAds");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The receiver must be live before the resend below, since responses only reach the
            // screen through it. From API 33 the receiver is registered as not exported; older
            // versions take no such flag.
            registerReceiver(responseReceiver, responseFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(responseReceiver, responseFilter);
        }
        // Requests cancelled in onStop are sent again.
        if (requestsCancelled) {
            requestsCancelled = false;
            if (loading) {
                // fetchMyRanking returns without sending while loading is true, so the flag is
                // cleared first. fetchRankings resets its own flag. The list is resent with no
                // keyword, so a pending search comes back as the full list.
                loading = false;
                fetchMyRanking();
            }
            if (loadingRankings) {
                fetchRankings("");
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Volley delivers no callback for a cancelled request, so the loading flags stay true and
        // onStart can tell which requests to resend.
        requestQueue.cancelAll(TAG);
        requestsCancelled = true;
        /** un-register broadcast receiver */
        unregisterReceiver(responseReceiver);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Measured on the offset callback, when the layout is known, and again when it changes.
        if (scrollRange != appBarLayout.getTotalScrollRange()) {
            scrollRange = appBarLayout.getTotalScrollRange();
        }
        // verticalOffset runs from 0 when fully expanded down to minus the total scroll range, so
        // the sum is zero only when fully collapsed; with a range of 400 an offset of -400 gives
        // 0.
        if (scrollRange + verticalOffset == 0) {
            if (searchView != null) {
                searchView.setBackgroundResource(R.color.transparent);
                EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
                searchEditText.setHintTextColor(Color.LTGRAY);
                searchEditText.setTextColor(Color.WHITE);
            }
            collapsingToolbar.setTitle(getString(R.string.title_activity_ranking));
            appBarCollapsed = true;
            collapsingToolbar.setBackgroundResource(R.color.transparent);
        } else if (appBarCollapsed) {
            if (searchView != null) {
                searchView.setBackgroundResource(R.color.gray_4);
                EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
                searchEditText.setHintTextColor(Color.DKGRAY);
                searchEditText.setTextColor(Color.BLACK);
            }
            // The expanded layout shows the header with the user's details, so the toolbar title
            // is blanked to a single space.
            collapsingToolbar.setTitle(" ");
            appBarCollapsed = false;
            collapsingToolbar.setBackgroundResource(R.color.white);
        }
    }

    // type 1 carries the user's own ranking, type 2 the ranking list
    public BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String response = intent.getStringExtra("response");
            String error = intent.getStringExtra("error");

            int type = intent.getIntExtra("type", -1);

            // Both types show the snackbar on error; only a list error also stops the spinner and
            // swaps the list for the no-connection message.
            if (error != null) {
                if (type == 2) {
                    updateLoadingView();
                    showMessage(true, getString(R.string.network_problem_try_again));
                }
                Snackbar snackbar = RankingActivity.this.snackbar;
                snackbar.setText(R.string.network_problem_try_again);
                snackbar.show();
            } else {
                if (type == 1) {
                    // The payload is read only when no newer own-ranking request is pending. An
                    // empty "data" array leaves the header as it was.
                    if (!loading) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Missing "success" or "message" keys throw JSONException, which is
                            // logged and the response ignored.
                            boolean status = jsonObject.getBoolean("success");
                            String message = jsonObject.getString("message");
                            if (status) {
                                if (jsonObject.has("data")) {
                                    if (jsonObject.getJSONArray("data").length() > 0) {
                                        // Only the first entry of the "data" array is taken as the
                                        // user's own rank.
                                        UserRank userRank = UserRank.fromJson(jsonObject.getJSONArray("data").getJSONObject(0));
                                        if (userRank != null) {
                                            myRanking = userRank;
                                        }
                                        updateHeader();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Milera.getInstance().logException(RankingActivity.class, e);
                            Log.d(TAG, "onReceive: " + e.getMessage(), e);
                        }
                    }
                } else if (type == 2) {
                    // Runs before the staleness check so the spinner state always follows the
                    // current loadingRankings flag.
                    updateLoadingView();
                    // If another search or refresh started after this response was broadcast,
                    // loadingRankings is true again and this older list is dropped.
                    if (!loadingRankings) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean status = jsonObject.getBoolean("success");
                            String message = jsonObject.getString("message");
                            if (jsonObject.has("data")) {
                                // Without a "data" key rankings stays the list fetchRankings
                                // already cleared, so the empty message is shown.
                                rankings = UserRank.listFromJson(jsonObject.getJSONArray("data"));
                            }
                            if (rankings.size() < 1) {
                                showMessage(false, getString(R.string.no_ranknig_found));
                            } else {
                                // Passing false shows the list and hides the message views.
                                setListVisible(false);
                            }
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            Milera.getInstance().logException(RankingActivity.class, e);
                            Log.d(TAG, "onReceive: " + e.getMessage(), e);
                            // A body that is not valid JSON, or lacks "success" or "message", is
                            // reported like a network failure.
                            showMessage(true, getString(R.string.network_problem_try_again));
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onRefresh() {
        // fetchMyRanking ignores the call if its request is still pending, while fetchRankings
        // always cancels and resends.
        fetchMyRanking();
        fetchRankings("");
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets SearchView also run its default submit action through the
        // searchable info set in onCreateOptionsMenu.
        if (query.length() >= 3) {
            fetchRankings(query);
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every change at 3 or more characters clears the list and refetches. A list request that
        // is still pending is replaced by the new one.
        if (newText.length() >= 3) {
            // Text shorter than 3 characters triggers nothing, so the last filtered results stay
            // on screen while the query is shortened.
            fetchRankings(newText);
        }
        return true;
    }

    @Override
    public boolean onClose() {
        // Restores the unfiltered list; returning false keeps SearchView's default clearing and
        // closing.
        fetchRankings("");
        return false;
    }

    public class RankingViewHolder extends RecyclerView.ViewHolder {

        public ImageView pictureImage;
        public TextView nameText, levelText, rankText, pointsText;
        public ConstraintLayout parentLayout;

        public RankingViewHolder(View itemView) {
            super(itemView);

            rankText = itemView.findViewById(R.id.tvRank);
            nameText = itemView.findViewById(R.id.tvName);
            levelText = itemView.findViewById(R.id.tvLevel);
            pointsText = itemView.findViewById(R.id.tvPoints);
            pictureImage = itemView.findViewById(R.id.ivImage);
            parentLayout = itemView.findViewById(R.id.parentLayout);
        }

        /**
         * Rank is the row position plus one, so it follows the order the server returned; in a
         * filtered search the third row shows 3 whatever the user's overall rank.
         */
        public void bindRanking(UserRank ranking, int position) {
            nameText.setText(ranking.getDisplayName());
            levelText.setText(String.format(Locale.ENGLISH, "%d", ranking.getLevel()));
            rankText.setText(String.format(Locale.ENGLISH, "%d", position + 1));
            // Total score is cast to int before formatting, so any fraction is dropped.
            pointsText.setText(String.format(Locale.ENGLISH, "%d", (int) ranking.getTotalScore()));

            Log.d(TAG, "bind: ranking pictureUrl: " + ranking.getThumbUrl());
            com.bumptech.glide.Glide.with(RankingActivity.this)
                    .load(ranking.getThumbUrl())
                    .apply(RequestOptions.circleCropTransform())
                    .into(pictureImage);

            // Both branches set every colour because views are recycled: a holder that last showed
            // the user's own highlighted row must be reset for another user.
            if (ranking.getId().equals(RankingActivity.this.prefManager.getUserId())) {
                parentLayout.setBackgroundResource(R.drawable.shape_bg_square);
                nameText.setTextColor(RankingActivity.this.getResources().getColor(R.color.white));
                levelText.setTextColor(RankingActivity.this.getResources().getColor(R.color.white));
                rankText.setTextColor(RankingActivity.this.getResources().getColor(R.color.white));
                pointsText.setTextColor(RankingActivity.this.getResources().getColor(R.color.white));
            } else {
                parentLayout.setBackgroundResource(R.drawable.shape_bg_square_offwhite);
                nameText.setTextColor(RankingActivity.this.getResources().getColor(R.color.text_color));
                levelText.setTextColor(RankingActivity.this.getResources().getColor(R.color.text_color));
                rankText.setTextColor(RankingActivity.this.getResources().getColor(R.color.text_color));
                pointsText.setTextColor(RankingActivity.this.getResources().getColor(R.color.text_color));
            }
        }
    }

    public class RankingAdapter extends RecyclerView.Adapter<RankingViewHolder> {

        public final LayoutInflater inflater;

        public RankingAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RankingViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflated with the parent for layout params but not attached, since RecyclerView
            // attaches item views itself.
            return new RankingViewHolder(inflater.inflate(R.layout.list_item_ranking, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RankingViewHolder ranksViewHolder, int position) {
            ranksViewHolder.bindRanking(rankings.get(position), position);
        }

        @Override
        public int getItemCount() {
            return rankings.size();
        }
    }

    /**
     * Notifies the adapter right away so it never reads a position beyond the emptied list.
     */
    public final void clearRankings() {
        rankings.clear();
        adapter.notifyDataSetChanged();
    }

    public final void updateHeader() {
        // Until the own ranking arrives, the header falls back to the name and image in
        // preferences with level and points shown as 0.
        if (myRanking != null) {
            profileName.setText(myRanking.getDisplayName());
            levelText.setText(String.format(Locale.ENGLISH, "%d", myRanking.getLevel()));
            pointsText.setText(String.format(Locale.ENGLISH, "%d", (int) myRanking.getTotalScore()));
            com.bumptech.glide.Glide.with(this)
                    .load(myRanking.getThumbUrl())
                    .apply(((RequestOptions) RequestOptions.circleCropTransform().skipMemoryCache(false))
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
                    .into(profileImage);
        } else {
            profileName.setText(prefManager.getUserDisplayName());
            levelText.setText(String.format(Locale.ENGLISH, "%d", 0));
            pointsText.setText(String.format(Locale.ENGLISH, "%d", 0));
            com.bumptech.glide.Glide.with(this)
                    .load(prefManager.getUserImage())
                    .apply((RequestOptions.circleCropTransform()))
                    .into(profileImage);
        }
    }

    public final void fetchMyRanking() {
        // Only one own-ranking request runs at a time; further calls while it is pending are
        // ignored rather than queued.
        if (!loading) {
            try {
                JSONObject jsonObject = new JSONObject();
                // The body has just the user id, which the server answers with that user's own
                // rank; fetchRankings sends the same endpoint a "top_n" limit instead.
                jsonObject.put("user_id", prefManager.getUserId());

                // Set before queueing so a repeat call in the meantime sees the request as
                // pending.
                loading = true;
                Request request = RequestFactory.postRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "getRanking", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        loading = false;

                        Intent intent = new Intent();
                        intent.putExtra("response", response);
                        intent.putExtra("type", 1);
                        // The response is not parsed here; the broadcast hands it to
                        // responseReceiver, which only receives between onStart and onStop.
                        RankingActivity.this.sendResponseBroadcast(intent);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loading = false;

                        String err = AppUtils.volleyErrorToString(TAG, error);
                        Milera.getInstance().logError(RankingActivity.class, AppUtils.volleyErrorToString(TAG, error));
                        Log.d(TAG, "onErrorResponse: " + err);

                        Intent intent = new Intent();
                        intent.putExtra("type", 1);
                        intent.putExtra("error", err);
                        RankingActivity.this.sendResponseBroadcast(intent);
                    }
                }, jsonObject.toString());
                // Tagged so onStop's cancelAll reaches it.
                request.setTag(TAG);
                requestQueue.add(request);
            } catch (JSONException e) {
                Milera.getInstance().logException(RankingActivity.class, e);
                Log.e(TAG, "getMyRanking: " + e.getMessage(), e);
            }
        }
    }

    public final void fetchRankings(final String keyword) {
        // The list is cleared before the guard. A call made while a list request is pending
        // cancels that request and sends a new one.
        clearRankings();
        // Cancelling the old request means its listener never runs, so only the newest list
        // response can arrive.
        if (rankingsRequest != null) {
            rankingsRequest.cancel();
        }
        // After this reset the guard below always passes; the flag only marks which request is
        // current.
        loadingRankings = false;
        if (!loadingRankings) {
            try {
                JSONObject jsonObject = new JSONObject();
                // The list is capped at 100 entries; an empty or short keyword sends no filter, so
                // "" asks for the unfiltered top list.
                jsonObject.put("top_n", 100);
                if (keyword.length() >= 3) {
                    jsonObject.put("keyword", keyword);
                }

                loadingRankings = true;
                // Shows the spinner, and the list area rather than any earlier message, while the
                // request is pending.
                updateLoadingView();

                Request request = RequestFactory.postRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "getRanking", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        loadingRankings = false;

                        Intent intent = new Intent();
                        intent.putExtra("response", response);
                        intent.putExtra("type", 2);
                        RankingActivity.this.sendResponseBroadcast(intent);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingRankings = false;

                        String err = AppUtils.volleyErrorToString(TAG, error);
                        Milera.getInstance().logError(RankingActivity.class, AppUtils.volleyErrorToString(TAG, error));
                        Log.d(TAG, "onErrorResponse: " + err);

                        Intent intent = new Intent();
                        intent.putExtra("type", 2);
                        intent.putExtra("error", err);
                        RankingActivity.this.sendResponseBroadcast(intent);
                    }
                }, jsonObject.toString());
                request.setTag(TAG);
                // Stored before queueing so the next call can cancel this exact request.
                rankingsRequest = request;
                requestQueue.add(request);
            } catch (JSONException e) {
                Milera.getInstance().logException(RankingActivity.class, e);
                Log.e(TAG, "getMyRanking: " + e.getMessage(), e);
            }
        }
    }

    public final void sendResponseBroadcast(Intent intent) {
        // The action must match the filter registered in onStart, and the package limits delivery
        // to this app.
        intent.setAction("af.edu.milera.ResponseReceiverVideoAds");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public final void openProfile(UserRank userRank) {
        Class<?> cls;
        // The user's own entry opens ProfileActivity, any other user opens UserProfileActivity;
        // both receive a UserProfile2 built from the rank's id, names and thumbnail.
        if (userRank.getId().equals(prefManager.getUserId())) {
            cls = ProfileActivity.class;
        } else {
            cls = UserProfileActivity.class;
        }
        Intent intent = new Intent(this, cls);
        UserProfile2 profile = new UserProfile2(userRank.getId(), userRank.getName(), userRank.getLastName(),userRank.getDisplayName(), userRank.getThumbUrl());

        Bundle mBundle = new Bundle();
        mBundle.putParcelable("user", profile);
        // The profile travels inside a Bundle stored under the "mBundle" extra, with "user" as the
        // key within it.
        intent.putExtra("mBundle", mBundle);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivProfilePicture:
            case R.id.tvProfileName:
                // myRanking stays null until the first own-ranking response, so a tap before then
                // only shows a wait notice.
                if (myRanking != null) {
                    openProfile(myRanking);
                } else {
                    Toast.makeText(Milera.getInstance(), R.string.please_wait, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    public final void updateLoadingView() {
        // The pull-to-refresh spinner and the progress animation both follow loadingRankings only;
        // the own-ranking request shows no progress.
        refreshLayout.setRefreshing(loadingRankings);

        if (loadingRankings) {
            setListVisible(false);
            progressAnimation.setVisibility(View.VISIBLE);
        } else {
            progressAnimation.setVisibility(View.GONE);
        }
    }

    // true hides the list and shows the message views instead
    public final void setListVisible(boolean show) {
        if (show) {
            rankingsList.setVisibility(View.GONE);

            messageText.setVisibility(View.VISIBLE);
            messageIcon.setVisibility(View.VISIBLE);
        } else {
            messageText.setVisibility(View.GONE);
            messageIcon.setVisibility(View.GONE);

            rankingsList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The flag picks the icon, the no-connection one when true and the empty-result one when
     * false; in both cases the message replaces the list.
     */
    public final void showMessage(boolean violenceConnection, String message) {
        messageText.setText(message);
        if (violenceConnection) {
            messageIcon.setImageResource(R.drawable.ic_no_connection);
        } else {
            messageIcon.setImageResource(R.drawable.ic_empty);
        }
        setListVisible(true);
    }
}

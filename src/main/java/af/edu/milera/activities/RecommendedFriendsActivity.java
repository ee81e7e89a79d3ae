/*
 * Lists users recommended for the signed-in user and lets them follow or unfollow each one before
 * moving on to the main screen. Loading state and the list live in a ChoicesState view model.
 * fetchRecommendedFriends raises its busy flag and queues a GET to recommendFriends; the callback
 * marks the model loaded and stores the parsed list, and observers pass these to the progress bar
 * and the adapter. Row taps go to toggleFollow, which posts to followUnfollow and on success
 * writes the new state back into the view model by position. Back presses are ignored, and
 * finishing always records that the screen was shown.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import milera.ui.base.BaseLanguageActivity;
import app.model.UserProfile2;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.util.AppUtils;
import app.viewmodel.ChoicesState;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;

import java.util.ArrayList;
import java.util.List;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.bumptech.glide.request.RequestOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendedFriendsActivity extends BaseLanguageActivity {
    /**
     * Every request this screen queues is tagged with this fully qualified class name.
     */
    public static final String TAG = RecommendedFriendsActivity.class.getName();

    public PrefManager prefManager;
    public RequestQueue requestQueue;
    public ChoicesState viewModel;
    public RecommendedFriendsAdapter adapter;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;

    public Snackbar snackbar;

    /**
     * Registered in onStart and unregistered in onStop, so it receives broadcasts only between
     * those calls. Each connectivity broadcast asks AppUtils to check the connection for this
     * activity.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: networkStateChangeReceiver");
            AppUtils.checkInternetConnection(RecommendedFriendsActivity.this);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommended_friends);

        // setup action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        prefManager = PrefManager.getInstance(this);
        requestQueue = ImageCache.getInstance().getRequestQueue();
        // The view model outlives configuration changes such as rotation, so the list and its
        // loaded flag survive when the activity is recreated.
        viewModel = new ViewModelProvider(this).get(ChoicesState.class);
        recyclerView = findViewById(R.id.rvRecommendedFriends);
        progressBar = findViewById(R.id.progressBar);
        snackbar = Snackbar.make(findViewById(R.id.rootLayout), "", Snackbar.LENGTH_SHORT);

        adapter = new RecommendedFriendsAdapter(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // hasChoices acts as the busy flag here. It is true while a fetch is in flight, which
        // hides the list behind the progress bar, and false once the reply arrives. INVISIBLE
        // rather than GONE keeps the list's layout space while it loads.
        viewModel.getHasChoices().observe(this, hasResources -> {
            if (hasResources) {
                recyclerView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        });

        viewModel.getChoices().observe(this, list -> {
            // The empty-result snackbar appears only after a fetch has completed, so an empty list
            // delivered before then does not trigger it. A reply without a data key never updates
            // the list, so it shows no snackbar either.
            if (list.size() < 1 && viewModel.loaded) {
                snackbar.setText(R.string.no_user_found);
                snackbar.show();
            }
            adapter.setItems(list);
        });

        // Because the fetch runs only while the model is not yet loaded, a recreated activity does
        // not request the list again.
        if (!viewModel.loaded) {
            fetchRecommendedFriends();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_recommended_friends, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Skip marks the screen as shown and opens MainActivity. The overridden finish then
        // records the same flag, and the item is still passed on to super.
        if (itemId == R.id.action_skip) {
            prefManager.setRecommendedFriendsShowed(true);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    public final void fetchRecommendedFriends() {
        // The fetch is skipped while the view model's loading flag is set. The URL is the API base
        // followed by recommendFriends, the user id and 100, for example base +
        // "recommendFriends/42/100" for user 42.
        if (!viewModel.loading) {
            viewModel.setHasChoices(true);
            Request request = RequestFactory
                .getRequest(PrefManager.getInstance(Milera.getInstance())
                        .getApi() + "recommendFriends/" +
                                    PrefManager.getInstance(Milera.getInstance())
                                            .getUserId() + "/100",
                            (response, error) -> {
                                // The busy and loaded flags are updated before parsing, so a
                                // failed request or bad JSON still hides the progress bar. Either
                                // case also counts as loaded, which stops onCreate from fetching
                                // again.
                                viewModel.setHasChoices(false);
                                viewModel.loaded = true;
                                if (response != null) {
                                    Log.d(TAG, "getRecommendedFriendsOnResponse: " + response);
                                    try {
                                        JSONObject jo = new JSONObject(response);
                                        // getString and getBoolean throw when message or success
                                        // is missing. That skips the list update and falls through
                                        // to the exception log.
                                        String message = jo.getString("message");
                                        boolean success = jo.getBoolean("success");

                                        if (jo.has("data")) {
                                            // A reply that has a data array replaces the whole
                                            // list in the view model, and the observer then hands
                                            // it to the adapter.
                                            List<UserProfile2> list = UserProfile2.listFromJsonByName(jo.getJSONArray("data"), true);
                                            viewModel.setChoices(list);
                                        }
                                    } catch (JSONException e) {
                                        Milera.getInstance().logException(RecommendedFriendsActivity.class, e);
                                        Log.d(TAG, "onReceive: " + e.getMessage(), e);
                                    }
                                } else if (error != null) {
                                    String errorMessage = AppUtils.volleyErrorToString(TAG, error);
                                    Milera.getInstance().logError(RecommendedFriendsActivity.class, AppUtils.volleyErrorToString(TAG, error));
                                    Log.d(TAG, "onErrorResponse: " + errorMessage);
                                }
                            });

            request.setTag(TAG);
            requestQueue.add(request);
        }
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, whichever path calls it, so the flag is recorded whether the user
        // skipped or the screen was closed some other way.
        prefManager.setRecommendedFriendsShowed(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The legacy CONNECTIVITY_ACTION broadcast is received here only through this dynamic
        // registration, which onStop undoes.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(networkReceiver);
    }

    /**
     * Follows or unfollows one listed user. The option is "1" (follow) when the user is not yet
     * followed and "0" (unfollow) otherwise. For example, a user with isFollowing false sends
     * option "1" and, on a success reply, the item at that position is stored as following. The
     * position and button passed in come from the row's last bind.
     */
    public final void toggleFollow(final UserProfile2 user, final int position, final ImageView v) {
        // This fixed account id is the same one whose button bindFriend hides, so a followed
        // instance of that account is never unfollowed here.
        if (user.isFollowing() && user.getId().equals("5c285507c6145f0550e9f226")) {
            return;
        }

        try {
            JSONObject followUnfollowJsonBody = new JSONObject();
            followUnfollowJsonBody.put("option", user.isFollowing() ? "0" : "1");
            // Captured before the request because the reply is applied to whatever item sits at
            // the position later, not to this user object.
            final boolean requestedFollowing = !user.isFollowing();
            followUnfollowJsonBody.put("user_id", prefManager.getUserId());
            followUnfollowJsonBody.put("follower_id", user.getId());

            if (user.isFollowing()) {
                v.setBackgroundResource(R.drawable.shape_bg_gray_rounded_blue_with_white_stroke);
                v.setImageResource(R.drawable.ic_unfollow_white);
            } else {
                v.setBackgroundResource(R.drawable.shape_bg_gray_rounded_white_with_blue_stroke);
                v.setImageResource(R.drawable.ic_follow);
            }

            Request jsonRequest = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "followUnfollow",
                    followUnfollowJsonBody.toString(), (response, error) -> {
                        if (response != null) {
                            Log.d(TAG, "onResponse: " + response);

                            // since the adapter might update while the volley request is being processed
                            if (position >= 0 && position < adapter.getItemCount()) {
                                try {
                                    JSONObject jo = new JSONObject(response);
                                    // A reply with success false rebinds the row from the
                                    // adapter's data, which restores its look, and shows the retry
                                    // snackbar. A reply missing success throws and is only logged.
                                    if (!jo.getBoolean("success")) {
                                        snackbar.setText(R.string.network_problem_try_again);
                                        snackbar.show();
                                        adapter.notifyItemChanged(position);
                                    } else {
                                        // The item now at that position gets the requested state,
                                        // not the captured user, and it is handed back to the view model.
                                        UserProfile2 currentUser = adapter.getItem(position);
                                        currentUser.setFollowing(requestedFollowing);
                                        viewModel.replaceChoice(position, currentUser);
                                    }
                                } catch (JSONException e) {
                                    Milera.getInstance().logException(RecommendedFriendsActivity.class, e);
                                    Log.d(TAG, "onReceive: " + e.getMessage(), e);
                                }
                            }
                        } else if (error != null) {
                            // Network failures show only the snackbar. The row is not rebound, so
                            // the button keeps the image it was given before the request.
                            String errorMessage = AppUtils.volleyErrorToString(TAG, error);
                            Log.d(TAG, "onErrorResponse: " + errorMessage);
                            Milera.getInstance().logError(RecommendedFriendsActivity.class, AppUtils.volleyErrorToString(TAG, error));
                            snackbar.setText(R.string.network_problem_try_again);
                            snackbar.show();
                        }
                    });

            jsonRequest.setTag(TAG);
            requestQueue.add(jsonRequest);
        } catch (JSONException e) {
            Milera.getInstance().logException(RecommendedFriendsActivity.class, e);
            Log.d(TAG, "onClick: " + e.getMessage(), e);
        }
    }

    /**
     * Holds the list the view model last emitted. setItems stores that reference without copying
     * it and redraws every row.
     */
    public class RecommendedFriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public Context context;
        public List<UserProfile2> items;
        public final LayoutInflater inflater;

        public RecommendedFriendsAdapter(Context context) {
            items = new ArrayList<>();
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Throws IndexOutOfBoundsException for a position outside the list, which is why the
         * follow callback checks the bounds before calling it.
         */
        public UserProfile2 getItem(int position) {
            return items.get(position);
        }

        public void setItems(List<UserProfile2> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            final UserProfile2 user = items.get(position);

            if (holder instanceof FriendViewHolder) {
                ((FriendViewHolder) holder).bindFriend(user, position);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new FriendViewHolder(inflater.inflate(R.layout.list_item_recommended_friends, parent, false));
        }

        public class FriendViewHolder extends RecyclerView.ViewHolder {
            public ImageView friendImage;
            public TextView nameText;
            public TextView infoText;
            public ImageView requestButton;

            public FriendViewHolder(@NonNull View itemView) {
                super(itemView);
                friendImage = itemView.findViewById(R.id.ivFriendImage);
                nameText = itemView.findViewById(R.id.tvFriendName);
                infoText = itemView.findViewById(R.id.tvFriendInfo);
                requestButton = itemView.findViewById(R.id.btnFriendRequest);
            }

            /**
             * The bound position is captured by the click listener, and toggleFollow later applies
             * its reply to that index.
             */
            public void bindFriend(final UserProfile2 user, final int position) {
                nameText.setText(user.getDisplayName());

                // The location line is shown only when both province and country are non-blank,
                // formatted as "province, country". Otherwise the line is cleared and removed from
                // layout, so the row shrinks.
                if (user.getProvince() != null && !user.getProvince().trim().isEmpty()
                        && user.getCountry() != null && !user.getCountry().trim().isEmpty()) {
                    infoText.setText(String.format("%s, %s", user.getProvince(), user.getCountry()));
                    infoText.setVisibility(View.VISIBLE);
                } else {
                    infoText.setText("");
                    infoText.setVisibility(View.GONE);
                }

                // load profile picture
                if (context != null) {
                    // Recycled rows must be reset. Without a thumbnail, any pending Glide load is
                    // cleared before the placeholder is set, so a late load cannot put another
                    // user's photo on this row. The placeholder gets 8 dp padding on each side,
                    // and the photo branch resets that padding to zero.
                    if (user.getThumbUrl() != null && !user.getThumbUrl().equals("")) {
                        friendImage.setPadding(0, 0, 0, 0);
                        com.bumptech.glide.Glide.with(context).load(user.getThumbUrl())
                                .apply(RequestOptions
                                        .circleCropTransform()
                                        .skipMemoryCache(false)
                                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
                                .into(friendImage);
                    } else {
                        com.bumptech.glide.Glide.with(context).clear(friendImage);
                        friendImage.setImageResource(R.drawable.icon_white);
                        friendImage.setPadding((int) AppUtils.dpToPx(context, 8.0F),
                                (int) AppUtils.dpToPx(context, 8.0F),
                                (int) AppUtils.dpToPx(context, 8.0F),
                                (int) AppUtils.dpToPx(context, 8.0F));
                    }
                }

                // no follow button for the pre-followed account
                if (user.isFollowing() && user.getId().equals("5c285507c6145f0550e9f226")) {
                    requestButton.setVisibility(View.GONE);
                } else {
                    requestButton.setVisibility(View.VISIBLE);

                    if (user.isFollowing()) {
                        requestButton.setBackgroundResource(R.drawable.shape_bg_gray_rounded_blue_with_white_stroke);
                        requestButton.setImageResource(R.drawable.ic_unfollow_white);
                    } else {
                        requestButton.setBackgroundResource(R.drawable.shape_bg_gray_rounded_white_with_blue_stroke);
                        requestButton.setImageResource(R.drawable.ic_follow);
                    }
                }

                requestButton.setOnClickListener(v -> toggleFollow(user, position, requestButton));
            }
        }

    }
}

/*
 * Shows a live user search with a follow or unfollow button on each result row. Text from the
 * SearchView goes to searchUsers, which posts the keyword to the "searchUsers" endpoint and writes
 * the parsed users into the AnswerListState view model. The view model's observer hands each new
 * list to UsersAdapter. It then shows either the list or a "no user found" message. A row's button
 * calls toggleFollow, which posts to "followUnfollow" and updates that row's item when the server
 * answers. The view model's loading flag stops a second search from starting, and its changed flag
 * decides the result code in finish.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.snackbar.Snackbar;

import milera.ui.base.BaseLanguageActivity;
import app.model.Post;
import app.model.UserProfile2;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.util.AppUtils;
import app.viewmodel.AnswerListState;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.bumptech.glide.request.RequestOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchUsersActivity extends BaseLanguageActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Every request from this screen is tagged with this value, so cancelAll in onStop removes
     * only this screen's requests from the shared queue.
     */
    public static final String TAG = SearchUsersActivity.class.getName();

    public PrefManager prefManager;
    public RequestQueue requestQueue;
    /**
     * Created once with empty text in onCreate; each use sets the text before calling show.
     */
    public Snackbar snackbar;

    public RecyclerView usersList;
    public ImageView closeButton, responseIcon;
    public SearchView searchView;
    public TextView responseText;
    public LottieAnimationView progressView;

    /**
     * Holds the result list, the loading flag and the changed flag. Because it comes from
     * ViewModelProvider, all three survive a configuration change.
     */
    public AnswerListState viewModel;
    public UsersAdapter adapter;

    @Override
    public void onBackPressed() {
        // With an empty query, back leaves the screen. Otherwise the first back press only clears
        // the query and the results.
        if (searchView.getQuery().toString().isEmpty()) {
            super.onBackPressed();
        } else {
            searchView.setQuery("", false);
            clearResults();
            if (searchView.getQuery().toString().length() > 0) {
                closeButton.setVisibility(View.GONE);
            } else {
                closeButton.setVisibility(View.VISIBLE);
            }
        }
    }
    @Override
    public boolean onQueryTextChange(String s) {
        // Searches start at three characters. For example "ab" only clears the list, while "abc"
        // sends a request.
        if (s.length() >= 3) {
            searchUsers(s);
        } else {
            clearResults();
        }
        if (s.length() > 0) {
            closeButton.setVisibility(View.GONE);
        } else {
            closeButton.setVisibility(View.VISIBLE);
        }
        // Returning true marks the change as handled by this listener.
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Passes TAG, the same value given to setTag on both the follow and search requests.
        requestQueue.cancelAll(TAG);
        // A cancelled search never calls back, so the flag is cleared here.
        viewModel.loading = false;
        updateProgress();
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        if (s.length() >= 3) {
            searchUsers(s);
        }
        if (s.length() > 0) {
            closeButton.setVisibility(View.GONE);
        } else {
            closeButton.setVisibility(View.VISIBLE);
        }
        // Returning false leaves the submit to the SearchView's default handling. Terms shorter
        // than three characters are not searched.
        return false;
    }

    @Override
    public boolean onClose() {
        clearResults();
        if (searchView.getQuery().toString().length() > 0) {
            closeButton.setVisibility(View.GONE);
        } else {
            closeButton.setVisibility(View.VISIBLE);
        }
        // Returning false lets the SearchView keep its default close behaviour after the results
        // are cleared.
        return false;
    }

    public final void clearResults() {
        // Posting an empty list fires the observer set in onCreate, which shows the "no user
        // found" message. A short query therefore shows that message, not a blank screen.
        viewModel.setAnswers(new ArrayList<>());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_users);

        // The queue comes from the ImageCache singleton, so it is shared beyond this screen; the
        // TAG keeps cancellation local.
        requestQueue = ImageCache.getInstance().getRequestQueue();
        prefManager = PrefManager.getInstance(this);

        viewModel = new ViewModelProvider(this).get(AnswerListState.class);

        CoordinatorLayout rootLayout = findViewById(R.id.rootLayout);
        snackbar = Snackbar.make(rootLayout, "", Snackbar.LENGTH_SHORT);

        closeButton = findViewById(R.id.ivClose);
        searchView = findViewById(R.id.svSearch);
        progressView = findViewById(R.id.pbProgress);
        responseText = findViewById(R.id.tvRspText);
        responseIcon = findViewById(R.id.ivRspIcon);

        usersList = findViewById(R.id.rvUsers);
        usersList.setLayoutManager(new LinearLayoutManager(this));
        usersList.setItemAnimator(new DefaultItemAnimator());
        // Orientation 1 is the vertical constant, so a divider is drawn between the rows.
        usersList.addItemDecoration(new DividerItemDecoration(this, 1));

        adapter = new UsersAdapter(this);
        usersList.setAdapter(adapter);

        EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setHintTextColor(Color.DKGRAY);
        searchEditText.setTextColor(Color.BLACK);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);

        // The close icon acts like the back key, so it clears a non-empty query first.
        closeButton.setOnClickListener(v -> onBackPressed());

        // Runs for every list the view model receives, including the empty lists from
        // clearResults. An empty list shows the empty-state icon, and any other list shows the
        // list.
        viewModel.getAnswers().observe(this, users -> {
            adapter.setUsers(users);
            if (users.size() < 1) {
                showMessage(false, getString(R.string.no_user_found));
            } else {
                showResults(false);
            }
        });
    }
    /**
     * Sends a follow (option "1") or unfollow (option "0") request for the user in row pos, chosen
     * from the user's current isFollowing flag. The flag itself is set to the requested state only
     * after the server reports success.
     */
    public final void toggleFollow(UserProfile2 user, int pos, ImageView view) {
        // This account cannot be unfollowed.
        if (user.isFollowing() && user.getId().equals("5c285507c6145f0550e9f226")) return;

        // The button is switched to the requested state before the request is sent. If the request
        // fails, the row is rebound from the item's unchanged flag.
        if (user.isFollowing()) {
            view.setBackgroundResource(R.drawable.shape_bg_gray_rounded_white_with_blue_stroke);
            view.setImageResource(R.drawable.ic_follow);
        } else {
            view.setBackgroundResource(R.drawable.shape_bg_gray_rounded_blue_with_white_stroke);
            view.setImageResource(R.drawable.ic_unfollow_white);
        }
        // Captured before sending so the callback applies the requested state, not whatever the
        // flag holds when the answer arrives.
        final boolean requestedFollowing = !user.isFollowing();
        JSONObject request = new JSONObject();
        try {
            // Chosen from the current flag: a followed user gets "0" (unfollow), any other user
            // gets "1" (follow).
            request.put("option", user.isFollowing() ? "0" : "1");
            request.put("user_id", prefManager.getUserId());
            request.put("follower_id", user.getId());
        } catch (JSONException e) {
            Milera.getInstance().logException(SearchUsersActivity.class, e);
            Log.d(TAG, "onClick: " + e.getMessage(), e);
        }

        // The URL is the configured API base plus "followUnfollow". The callback receives either a
        // response body or an error, and each branch handles one of them.
        Request foolowRequest = RequestFactory
                .postJsonRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "followUnfollow",
                        request.toString(),
                        (response, error) -> {
                            if (response != null) {
                                try {
                                    JSONObject requestObject = new JSONObject(response);
                                    boolean success = requestObject.getBoolean("success");
                                    // The list may have shrunk or been cleared since the row was
                                    // bound, so the position is checked before getItem is used.
                                    if (pos >= 0 && pos < adapter.getItemCount()) {
                                        if (!success) {
                                            snackbar.setText(R.string.network_problem_try_again);
                                            snackbar.show();
                                            // On failure the unchanged item is passed back to the
                                            // view model, so the row is redrawn with its old
                                            // state.
                                            viewModel.replaceAnswer(pos, adapter.getItem(pos));
                                        } else {
                                            // Marks that at least one follow state changed, so
                                            // finish returns RESULT_OK to the caller.
                                            viewModel.changed = true;
                                            adapter.getItem(pos).setFollowing(requestedFollowing);
                                            viewModel.replaceAnswer(pos, adapter.getItem(pos));
                                        }
                                    }
                                } catch (JSONException e) {
                                    Milera.getInstance().logException(SearchUsersActivity.class, e);
                                    Log.d(TAG, "onReceive: " + e.getMessage(), e);
                                    showMessage(true, getString(R.string.network_problem_try_again));
                                }
                            } else if (error != null) {
                                String errStr = AppUtils.volleyErrorToString(TAG, error);
                                Milera.getInstance().logError(SearchUsersActivity.class, AppUtils.volleyErrorToString(TAG, error));
                                Log.d(TAG, "onErrorResponse: " + errStr);
                                if (pos >= 0 && pos < adapter.getItemCount()) {
                                    snackbar.setText(R.string.network_problem_try_again);
                                    snackbar.show();
                                    viewModel.replaceAnswer(pos, adapter.getItem(pos));
                                }
                            }
                        });

        foolowRequest.setTag(TAG);
        requestQueue.add(foolowRequest);
    }
    /**
     * Clears the current results, then sends one search request unless another is still loading.
     * While a request is in flight, a new term only clears the list, and its text is not searched.
     */
    public final void searchUsers(String term) {
        if (searchView.getQuery().toString().length() > 0) {
            closeButton.setVisibility(View.GONE);
        } else {
            closeButton.setVisibility(View.VISIBLE);
        }
        clearResults();
        try {
            // The flag is set before the request is queued and cleared first in the callback, or
            // in onStop if the request is cancelled.
            if (!viewModel.loading) {
                JSONObject requestObject = new JSONObject();
                requestObject.put("keyword", term);
                requestObject.put("user_id", prefManager.getUserId());
                viewModel.loading = true;
                updateProgress();

                Request loadUsersRequest = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "searchUsers",
                        requestObject.toString(),
                        (response, error) -> {
                            // Cleared before parsing, so the spinner hides on success, on a parse
                            // failure and on a network error alike.
                            viewModel.loading = false;
                            updateProgress();
                            if (response != null) {
                                Log.d(TAG, response);
                                try {
                                    JSONObject responseObject = new JSONObject(response);
                                    JSONObject dataObject = responseObject.getJSONObject("data");
                                    // Each user whose id appears in the followers list is marked
                                    // as followed. For example, users [A, B] with followers [B]
                                    // mark only B.
                                    ArrayList<String> followers = Post.parseStringList(dataObject.getJSONArray("followers"));
                                    ArrayList<UserProfile2> users = UserProfile2.listFromJsonByName(dataObject.getJSONArray("user"), false);
                                    for (int i = 0; i < users.size(); i++) {
                                        for (int j = 0; j < followers.size(); j++) {
                                            // Null entries on either side are skipped, so they
                                            // cannot cause a null dereference in the id
                                            // comparison.
                                            if (users.get(i) != null && followers.get(j) != null) {
                                                if (users.get(i).getId().equals(followers.get(j)))
                                                    users.get(i).setFollowing(true);
                                            }
                                        }
                                    }
                                    viewModel.setAnswers(users);
                                } catch (JSONException e) {
                                    Milera.getInstance().logException(SearchUsersActivity.class, e);
                                    Log.d(TAG, "onReceive: " + e.getMessage(), e);
                                    showMessage(true, getString(R.string.network_problem_try_again));
                                }
                            } else if (error != null) {
                                String errStr = AppUtils.volleyErrorToString(TAG, error);
                                Milera.getInstance().logError(SearchUsersActivity.class, AppUtils.volleyErrorToString(TAG, error));
                                Log.d(TAG, "onErrorResponse: " + errStr);
                                showMessage(true, getString(R.string.network_problem_try_again));
                            }
                        });
                loadUsersRequest.setTag(TAG);
                requestQueue.add(loadUsersRequest);
            }
        } catch (JSONException e) {
            // Resets the flag in case the exception came after it was set, so later searches are
            // not blocked.
            viewModel.loading = false;
            Milera.getInstance().logException(SearchUsersActivity.class, e);
            Log.e(TAG, "getMyRanking: " + e.getMessage(), e);
            showMessage(true, getString(R.string.network_problem_try_again));
        }
    }

    /**
     * The signed-in user's own row opens ProfileActivity; any other user opens
     * UserProfileActivity.
     */
    public final void openUserProfile(UserProfile2 user) {
        Intent intent;
        if (user.getId().equals(prefManager.getUserId())) {
            intent = new Intent(this, ProfileActivity.class);
        } else {
            intent = new Intent(this, UserProfileActivity.class);
        }
        Bundle bundle = new Bundle();
        // The user is parcelled inside a bundle under "user", and that bundle goes into the intent
        // as "mBundle".
        bundle.putParcelable("user", user);
        intent.putExtra("mBundle", bundle);
        startActivity(intent);
    }

    /**
     * While loading, the message views are hidden and the list area is shown under the spinner.
     */
    public final void updateProgress() {
        if (viewModel.loading) {
            showResults(false);
            progressView.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * true shows the text and icon in place of the list; false shows the list and hides the
     * message.
     */
    public final void showResults(boolean showResponseMessage) {
        if (showResponseMessage) {
            usersList.setVisibility(View.GONE);
            responseText.setVisibility(View.VISIBLE);
            responseIcon.setVisibility(View.VISIBLE);
        } else {
            responseText.setVisibility(View.GONE);
            responseIcon.setVisibility(View.GONE);
            usersList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The icon tells a network failure (no-connection icon) apart from an empty result (empty
     * icon).
     */
    public final void showMessage(boolean showNoNetworkIcon, String text) {
        responseText.setText(text);
        if (showNoNetworkIcon) {
            responseIcon.setImageResource(R.drawable.ic_no_connection);
        } else {
            responseIcon.setImageResource(R.drawable.ic_empty);
        }

        showResults(true);
    }

    @Override
    public void finish() {
        // RESULT_OK is set only after a successful follow change, so the caller can reload its
        // data.
        if (viewModel.changed) {
            setResult(RESULT_OK);
        }
        super.finish();
    }

    /**
     * Shows one row per user, all from a single layout. The list is replaced whole by setUsers.
     */
    public class UsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public List<UserProfile2> users;
        public Context context;
        public final LayoutInflater inflater;

        public UsersAdapter(Context context) {
            super();
            users = new ArrayList<>();
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Has no bounds check; callers in toggleFollow check pos against getItemCount first.
         */
        public UserProfile2 getItem(int pos) {
            return users.get(pos);
        }

        /**
         * Keeps the given list by reference and redraws every row.
         */
        public void setUsers(List<UserProfile2> users) {
            this.users = users;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
            UserProfile2 item = users.get(pos);
            if (h instanceof UserViewHolder) {
                UserViewHolder holder = (UserViewHolder) h;
                holder.bind(item, pos);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new UserViewHolder(inflater.inflate(R.layout.list_item_recommended_friends, parent, false));
        }

        public class UserViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView, infoView;
            public ImageView requestButton, friendImage;

            public UserViewHolder(View itemView) {
                super(itemView);
                friendImage = itemView.findViewById(R.id.ivFriendImage);
                nameView = itemView.findViewById(R.id.tvFriendName);
                infoView = itemView.findViewById(R.id.tvFriendInfo);
                requestButton = itemView.findViewById(R.id.btnFriendRequest);
            }

            /**
             * Rebinds a possibly recycled row, so each visible property and listener is set again
             * for this user.
             */
            public void bind(final UserProfile2 user, final int pos) {
                nameView.setText(user.getDisplayName());
                // The location line shows only when both province and country are non-blank, as
                // "province, country"; otherwise it is hidden.
                if (user.getProvince() != null && !user.getProvince().trim().isEmpty() && user.getCountry() != null && !user.getCountry().trim().isEmpty()) {
                    infoView.setText(String.format("%s, %s", user.getProvince(), user.getCountry()));
                    infoView.setVisibility(View.VISIBLE);
                } else {
                    infoView.setText("");
                    infoView.setVisibility(View.GONE);
                }

                if (context != null) {
                    if (user.getThumbUrl() != null && !user.getThumbUrl().equals("")) {
                        // Padding is reset because a recycled view may still carry the 8dp padding
                        // from the placeholder branch.
                        friendImage.setPadding(0, 0, 0, 0);
                        com.bumptech.glide.Glide.with(context)
                                .load(user.getThumbUrl())
                                .apply(RequestOptions.circleCropTransform())
                                .into(friendImage);
                    } else {
                        // Clearing Glide stops an earlier load for a recycled view from later
                        // replacing the placeholder.
                        com.bumptech.glide.Glide.with(context).clear(friendImage);
                        friendImage.setImageResource(R.drawable.icon_white);
                        friendImage.setPadding(
                                (int) AppUtils.dpToPx(context, 8),
                                (int) AppUtils.dpToPx(context, 8),
                                (int) AppUtils.dpToPx(context, 8),
                                (int) AppUtils.dpToPx(context, 8)
                        );
                    }
                }

                // Matches the guard in toggleFollow: a followed user with this fixed id gets no
                // button at all.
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

                // pos is fixed at bind time and passed to toggleFollow, which checks it against
                // the list before use.
                requestButton.setOnClickListener(v -> toggleFollow(user, pos, requestButton));
                nameView.setOnClickListener(v -> openUserProfile(user));
                friendImage.setOnClickListener(v -> openUserProfile(user));
            }
        }
    }
}

/*
 * Lets the signed-in user pick another user and a credit amount, then posts a credit request to
 * the server. Typing three or more characters posts a searchUsers request, and its results reach
 * userList through the view model's observed user list. Tapping a result stores it as the selected
 * user and collapses the search. Taps on the amount grid arrive in onRangeChanged, which marks
 * exactly one amount as selected. The request button shows only when a user and an amount are both
 * chosen; it asks for confirmation and then calls requestCredit, which closes the screen on
 * success. Both selections and the amount list live in the view model, and onStop cancels pending
 * requests by tag.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;

import milera.ui.base.BaseLanguageActivity;
import app.adapter.CreditAmountAdapter;
import app.adapter.RecommendedFriendAdapter;
import app.model.CreditAmount;
import app.model.Post;
import app.model.UserProfile2;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.util.AppUtils;
import app.util.RecyclerTouchListener;
import app.viewmodel.SubjectProgressState;

import androidx.transition.TransitionManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.bumptech.glide.request.RequestOptions;

import org.json.JSONException;
import org.json.JSONObject;

import h.a.a.listener.OnRangeChangeListener;
import h.a.a.listener.OnViewClickListener;

/**
 * The activity is its own query, close and range listener, so search typing and amount taps land
 * in the methods below.
 */
public class RequestCreditActivity extends BaseLanguageActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, OnRangeChangeListener {
    public static final String TAG = RequestCreditActivity.class.getSimpleName();
    /**
     * A tag separate from TAG, so pending searches can be cancelled without touching a credit
     * request that is in flight, and the reverse.
     */
    public static final String SEARCH_REQUEST_TAG = RequestCreditActivity.class.getSimpleName() + "1";
    public PrefManager prefManager;
    public ImageView closeIcon;

    public SearchView searchView;
    public RecommendedFriendAdapter userAdapter;
    public SubjectProgressState viewModel;
    public RecyclerView userList;
    public CreditAmountAdapter amountAdapter;
    public RecyclerView amountList;
    public View selectedUserLayout;
    public ImageView friendImage;
    public TextView friendNameView;
    public Button creditRequestButton;
    public RequestQueue requestQueue;
    /**
     * Blocks a second credit post while one is pending. requestCredit sets it before queueing, and
     * the response callback or onStop resets it.
     */
    public boolean requestInProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_credit);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        prefManager = PrefManager.getInstance(this);
        requestQueue = ImageCache.getInstance().getRequestQueue();
        // The view model is scoped to this activity, so the selections and amounts outlive
        // configuration changes; the empty check at the end of onCreate depends on that.
        viewModel = new ViewModelProvider(this).get(SubjectProgressState.class);
        selectedUserLayout = findViewById(R.id.layoutSelectedUser);
        friendImage = (ImageView) findViewById(R.id.ivFriendImage);
        ImageView btnClearUser = (ImageView) findViewById(R.id.btnClearUser);
        creditRequestButton = (Button) findViewById(R.id.btnCreditRequest);
        friendNameView = (TextView) findViewById(R.id.tvFriendName);
        closeIcon = (ImageView) findViewById(R.id.ivClose);
        searchView = (SearchView) findViewById(R.id.svSearch);
        userList = (RecyclerView) findViewById(R.id.rvUsers);
        amountList = (RecyclerView) findViewById(R.id.rvRequestAmounts);

        userList.setLayoutManager(new LinearLayoutManager(this));
        userList.setItemAnimator(new DefaultItemAnimator());
        // The value 1 is the vertical orientation constant, which draws a divider between stacked
        // rows.
        userList.addItemDecoration(new DividerItemDecoration(this, 1));
        userAdapter = new RecommendedFriendAdapter(this);
        userList.setAdapter(userAdapter);
        userList.addOnItemTouchListener(new RecyclerTouchListener(this, userList, new OnViewClickListener() {
            @Override
            public void onViewClicked(View view, int position) {
                // -1 means no adapter position. The upper bound guards against a touch on a list
                // that a newer search has already replaced or cleared.
                if (position != -1 && position < userAdapter.getItemCount()) {
                    viewModel.selectedUser = userAdapter.getFriend(position);
                    updateSelectedUser();
                    clearSearchResults();
                    // Emptying the query also fires onQueryTextChange with an empty string, which
                    // clears the results and shows closeIcon again.
                    searchView.setQuery("", true);
                    searchView.setIconified(true);
                    // Moving focus to the root takes it away from the search field before the
                    // keyboard is hidden with the name view's window token.
                    RequestCreditActivity.this.findViewById(R.id.rootLayout).requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(friendNameView.getWindowToken(), 0);
                    }
                    // A user now exists, so the button shows as soon as an amount is also chosen.
                    updateCreditButton();
                }
            }

            @Override
            public void onViewLongClicked(View view, int position) {

            }
        }));

        amountList.setLayoutManager(new GridLayoutManager(this, 2));
        amountList.setItemAnimator(new DefaultItemAnimator());
        // The adapter is built on viewModel.amounts, the same list that the defaults at the end of
        // onCreate fill and that the request button scans.
        amountAdapter = new CreditAmountAdapter(this, this, viewModel.amounts);
        amountList.setAdapter(amountAdapter);

        // Reaches the text field inside the SearchView so its hint and text colours can be set for
        // the light background.
        EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchEditText.setHintTextColor(Color.DKGRAY);
        searchEditText.setTextColor(Color.BLACK);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);

        // Collapses an open search first; only when the search is already collapsed does the icon
        // act as back.
        closeIcon.setOnClickListener(view -> {
            if (!searchView.isIconified()) {
                searchView.setIconified(true);
            } else {
                onBackPressed();
            }
        });

        // Clearing the user also hides the request button, because updateCreditButton needs both
        // selections.
        btnClearUser.setOnClickListener(view -> {
            viewModel.selectedUser = null;
            updateSelectedUser();
            updateCreditButton();
        });
        creditRequestButton.setOnClickListener(view -> {
            if (viewModel.selectedUser == null) {
                Toast.makeText(RequestCreditActivity.this, R.string.please_select_a_user, Toast.LENGTH_SHORT).show();
                return;
            }
            // Takes the first amount flagged as selected. If none is flagged, selectedAmount keeps
            // its earlier value, so the check below fires only when no amount was ever chosen.
            for (CreditAmount creditAmount : viewModel.amounts) {
                if (creditAmount.isSelected()) {
                    viewModel.selectedAmount = creditAmount;
                    break;
                }
            }
            if (viewModel.selectedAmount == null) {
                Toast.makeText(RequestCreditActivity.this, R.string.please_select_an_amount, Toast.LENGTH_SHORT).show();
                return;
            }
            com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this);
            builder.setTitle(R.string.request);
            // The amount goes into the confirmation text first and the display name second.
            // Locale.ENGLISH keeps the numeric formatting the same under any app language.
            builder.setMessage(String.format(Locale.ENGLISH,
                    getString(R.string.request_confirm_message), viewModel.selectedAmount.getAmount(),
                    viewModel.selectedUser.getDisplayName()));
            // Only the Yes button sends the request; Cancel just closes the dialog.
            builder.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                requestCredit();
                dialogInterface.dismiss();
            });
            builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss());
            builder.show();
        });
        // Each new user list replaces the adapter's contents, and an empty list hides the
        // recycler, so clearSearchResults also hides it.
        viewModel.getSubjectLessons().observe(this, userProfile2s -> {
            userAdapter.setFriends(userProfile2s);
            if (userProfile2s.size() < 1) {
                userList.setVisibility(View.GONE);
            } else {
                userList.setVisibility(View.VISIBLE);
            }
        });

        // A republished amount list redraws the grid, for example after onRangeChanged moves the
        // selection.
        viewModel.getSubjectProgress().observe(this, creditAmounts -> {
            amountAdapter.setItems(creditAmounts);
        });

        // Defaults are added only when the view model's list is empty, so recreating the activity
        // does not duplicate them. The six amounts run from 10 to 1000, all unselected, and are
        // then published so the observer fills the adapter.
        if (viewModel.amounts.size() == 0) {
            viewModel.amounts.add(new CreditAmount(10, "10", false));
            viewModel.amounts.add(new CreditAmount(30, "30", false));
            viewModel.amounts.add(new CreditAmount(50, "50", false));
            viewModel.amounts.add(new CreditAmount(100, "100", false));
            viewModel.amounts.add(new CreditAmount(500, "500", false));
            viewModel.amounts.add(new CreditAmount(1000, "1000", false));
            viewModel.setSubjectProgress(viewModel.amounts);
        }
    }

    @Override
    public boolean onQueryTextChange(final String query) {
        // Searching starts at three characters. Shorter text, including an empty field, clears any
        // shown results instead.
        if (query.length() >= 3) {
            searchUsers(query);
        } else {
            clearSearchResults();
        }
        // closeIcon is hidden while the field holds any text and shown again when the field is
        // empty.
        if (query.length() > 0) {
            closeIcon.setVisibility(View.GONE);
        } else {
            closeIcon.setVisibility(View.VISIBLE);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        if (query.length() >= 3) {
            searchUsers(query);
            searchView.setIconified(true);
        }
        if (query.length() > 0) {
            closeIcon.setVisibility(View.GONE);
        } else {
            closeIcon.setVisibility(View.VISIBLE);
        }
        return false;
    }

    /**
     * Clears by publishing an empty list, which the observer turns into a hidden recycler. It does
     * not cancel a search already sent.
     */
    public final void clearSearchResults() {
        viewModel.setSubjectLessons(new ArrayList<>());
    }

    /**
     * Cancels any earlier search by tag before sending, so a slow response to an old query does
     * not replace the results of the newest one.
     */
    public final void searchUsers(String query) {
        if (searchView.getQuery().toString().length() > 0) {
            closeIcon.setVisibility(View.GONE);
        } else {
            closeIcon.setVisibility(View.VISIBLE);
        }
        requestQueue.cancelAll(SEARCH_REQUEST_TAG);
        clearSearchResults();
        try {
            JSONObject payLoad = new JSONObject();
            payLoad.put("keyword", query);
            // The server receives the keyword together with the searching user's id, and the
            // endpoint is the stored API base plus "searchUsers".
            payLoad.put("user_id", prefManager.getUserId());
            Request request = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "searchUsers", payLoad.toString(), (response1, error1) -> {
                        if (response1 != null) {
                            Log.d(TAG, response1);
                            try {
                                // The reply carries data.followers as a list of id strings and
                                // data.user as an array of profiles. A missing key throws and is
                                // logged, and the list stays empty.
                                JSONObject jDataObject = new JSONObject(response1).getJSONObject("data");
                                ArrayList<String> followers = Post.parseStringList(jDataObject.getJSONArray("followers"));
                                ArrayList<UserProfile2> userProfile2s = UserProfile2.listFromJsonByName(jDataObject.getJSONArray("user"), false);
                                // Mark the found users that are already among the followers
                                for (int i = 0; i < userProfile2s.size(); i++) {
                                    for (int y = 0; y < followers.size(); y++) {
                                        if (userProfile2s.get(i) != null && followers.get(y) != null && userProfile2s.get(i).getId().equals(followers.get(y))) {
                                            userProfile2s.get(i).setFollowing(true);
                                        }
                                    }
                                }
                                viewModel.setSubjectLessons(userProfile2s);
                            } catch (JSONException e) {
                                Milera.getInstance().logException(RequestCreditActivity.class, e);
                                Log.d(TAG, "onReceive: " + e.getMessage(), e);
                            }
                        } else if (error1 != null) {
                            // Network errors are only logged, and the result list stays cleared.
                            String error = AppUtils.volleyErrorToString(TAG, error1);
                            Milera.getInstance().logError(RequestCreditActivity.class, AppUtils.volleyErrorToString(TAG, error1));
                            Log.d(TAG, "onErrorResponse: " + error);
                        }
                    }
            );
            request.setTag(SEARCH_REQUEST_TAG);
            requestQueue.add(request);
        } catch (JSONException e) {
            Milera.getInstance().logException(RequestCreditActivity.class, e);
            Log.e(TAG, "getMyRanking: " + e.getMessage(), e);
        }
    }


    @Override
    public void onRangeChanged(int start, int end) {
        List<CreditAmount> amounts = amountAdapter.getItems();
        // Every flag is cleared first, so at most one amount is selected, which the request
        // button's scan relies on.
        for (CreditAmount amount : amounts) {
            amount.setSelected(false);
        }
        amounts.get(start).setSelected(true);
        viewModel.selectedAmount = amounts.get(start);
        viewModel.setSubjectProgress(amounts);
        updateCreditButton();
    }

    public final void requestCredit() {
        // Runs only from the confirmation dialog, after the button handler has checked that a user
        // and an amount exist. While a request is pending, further calls do nothing.
        if (!requestInProgress) {
            try {
                JSONObject payLoad = new JSONObject();
                // The payload carries the amount as balance, the requester as user_id and the
                // chosen user as to_user_id.
                payLoad.put("balance", viewModel.selectedAmount.getAmount());
                payLoad.put("user_id", prefManager.getUserId());
                payLoad.put("to_user_id", viewModel.selectedUser.getId());
                requestInProgress = true;
                Request request = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "requestBalance", payLoad.toString(), (response1, error1) -> {
                            // The flag is reset on any callback so that the user can retry after a
                            // failure.
                            requestInProgress = false;
                            if (response1 != null) {
                                Log.d(TAG, response1);
                                try {
                                    JSONObject jDataObject = new JSONObject(response1);
                                    // Only success true shows the toast and closes the screen. A
                                    // false value leaves the screen open with no message, and a
                                    // missing key is logged.
                                    if (jDataObject.getBoolean("success")) {
                                        Toast.makeText(RequestCreditActivity.this, R.string.credit_request_sent_successfully, Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                } catch (JSONException e) {
                                    Milera.getInstance().logException(RequestCreditActivity.class, e);
                                    Log.d(TAG, "onReceive: " + e.getMessage(), e);
                                }
                            } else if (error1 != null) {
                                String error = AppUtils.volleyErrorToString(TAG, error1);
                                Milera.getInstance().logError(RequestCreditActivity.class, AppUtils.volleyErrorToString(TAG, error1));
                                Log.d(TAG, "onErrorResponse: " + error);
                            }
                        }
                );
                // Tagged with TAG so that onStop can cancel it apart from searches.
                request.setTag(TAG);
                requestQueue.add(request);
            } catch (JSONException e) {
                Milera.getInstance().logException(RequestCreditActivity.class, e);
                Log.e(TAG, "getMyRanking: " + e.getMessage(), e);
            }
        }
    }

    public final void updateCreditButton() {
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the screen does
        // not shift when it appears.
        if (viewModel.selectedUser == null || viewModel.selectedAmount == null) {
            creditRequestButton.setVisibility(View.INVISIBLE);
        } else {
            creditRequestButton.setVisibility(View.VISIBLE);
        }
    }

    public final void updateSelectedUser() {
        try {
            // Starting a delayed transition before the changes below animates the name, image and
            // visibility updates. A failure here is only logged, and the update still goes ahead.
            ViewGroup sceneRoot = (ViewGroup) findViewById(R.id.rootLayout);
            Transition transition = new AutoTransition();
            TransitionManager.beginDelayedTransition(sceneRoot, transition);
        } catch (Exception e) {
            Log.e(TAG, "updateSelectedUser: " + e.getMessage(), e);
        }
        // With no user, the placeholder image and an empty name are restored and the panel is
        // hidden.
        if(viewModel.selectedUser == null) {
            friendImage.setImageResource(R.drawable.boy);
            friendNameView.setText("");
            selectedUserLayout.setVisibility(View.INVISIBLE);
            return;
        }
        friendNameView.setText(viewModel.selectedUser.getDisplayName());
        // A real thumbnail drops the padding so the circle crop fills the view. A missing or empty
        // URL shows an icon with 8dp padding on every side. Padding is set in both branches
        // because the same view is reused.
        if (viewModel.selectedUser.getThumbUrl() != null && !viewModel.selectedUser.getThumbUrl().equals("")) {
            friendImage.setPadding(0, 0, 0, 0);
            com.bumptech.glide.Glide.
                    with(this).
                    load(viewModel.selectedUser.getThumbUrl()).
                    apply(RequestOptions.circleCropTransform()).
                    into(friendImage);
        } else {
            friendImage.setImageResource(R.drawable.icon_white);
            friendImage.setPadding((int) AppUtils.dpToPx(this, 8.0F), (int) AppUtils.dpToPx(this, 8.0F), (int) AppUtils.dpToPx(this, 8.0F), (int) AppUtils.dpToPx(this, 8.0F));
        }
        selectedUserLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed(){
        // Back first clears and collapses an open search; it leaves the screen only when the
        // search is already collapsed.
        if (!searchView.isIconified()) {
            // Passing false empties the text without submitting a query.
            searchView.setQuery("", false);
            clearSearchResults();
            if (searchView.getQuery().toString().length() > 0) {
                closeIcon.setVisibility(View.GONE);
            } else {
                closeIcon.setVisibility(View.VISIBLE);
            }
            searchView.setIconified(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onClose() {
        // Returns false so that SearchView still runs its default clear-and-collapse after the
        // results are cleared.
        clearSearchResults();
        if (searchView.getQuery().toString().length() > 0) {
            closeIcon.setVisibility(View.GONE);
        } else {
            closeIcon.setVisibility(View.VISIBLE);
        }
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the credit request and any search when the screen stops. Volley does not deliver
        // responses for cancelled requests, so the flag is reset here instead of in the callback.
        requestQueue.cancelAll(TAG);
        requestInProgress = false;
        requestQueue.cancelAll(SEARCH_REQUEST_TAG);
    }
}

/*
 * Shows the user's question bundles in a list split by two tabs: tab 1 lists unsubscribed bundles
 * and any other tab lists subscribed ones. Data goes from a POST to the getQuestionBundles
 * endpoint, through parsing into viewModel.allBundles, then setTypeFilters republishes that list,
 * showBundlesForTab filters it by the selected tab, and the setTypeItems observer fills the
 * adapter or shows a status message. Shared state (allBundles, displayedBundles, isLoading,
 * isRefreshing, pendingInitialFetch) lives in the TypeFilterState obtained from ViewModelProvider,
 * so it outlives a recreated activity. A one-time guided tour points at row actions after a
 * 2.5-second delay, gated by PrefManager flags.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import milera.ui.base.BaseLanguageActivity;
import app.adapter.ResourceAdapter;
import app.model.QuestionBundle;
import app.model.ReferenceProgress;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.main.core.ui.showcase.ShowcaseItem;
import app.main.core.ui.showcase.ShowcaseSequence;
import app.util.AppUtils;
import app.util.DividerItemDecoration;
import app.viewmodel.TypeFilterState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourcesActivity extends BaseLanguageActivity
        implements SwipeRefreshLayout.OnRefreshListener, TabLayout.OnTabSelectedListener {
    public static final String TAG = ResourcesActivity.class.getSimpleName();

    public TabLayout tabLayout;
    public SwipeRefreshLayout refreshLayout;
    public LottieAnimationView progressAnimation;
    public TextView responseText;
    public LottieAnimationView responseIcon;
    public RecyclerView recyclerView;
    public ResourceAdapter adapter;
    public LinearLayoutManager layoutManager;
    public ShowcaseSequence tourSequence;
    public TypeFilterState viewModel;
    public RequestQueue requestQueue;
    public PrefManager prefManager;
    public ProgressDialog progressDialog;
    /**
     * Runs the delayed tour callbacks; its pending messages are cleared in onDestroy so a tour
     * never starts after the activity is gone.
     */
    private final Handler tourHandler = new Handler();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resources);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        requestQueue = ImageCache.getInstance().getRequestQueue();
        prefManager = PrefManager.getInstance(this);
        viewModel = new ViewModelProvider(this).get(TypeFilterState.class);
        // The Snackbar is built with empty text and handed to the adapter, which is also given TAG
        // so its requests can be cancelled together with this screen's fetch.
        Snackbar snackbar = Snackbar.make(
                findViewById(R.id.rootLayout),
                "",
                Snackbar.LENGTH_SHORT);
        tabLayout = findViewById(R.id.tabs);
        refreshLayout = findViewById(R.id.srlRefresh);
        progressAnimation = findViewById(R.id.pbProgress);
        responseText = findViewById(R.id.tvRspText);
        responseIcon = findViewById(R.id.ivRspIcon);
        recyclerView = findViewById(R.id.rvResources);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        adapter = new ResourceAdapter(
                this,
                prefManager,
                snackbar,
                viewModel,
                requestQueue,
                ResourcesActivity.class,
                TAG);

        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(this);

        // Each time the full bundle list is republished, it is re-filtered for whichever tab is
        // selected at that moment.
        viewModel.getTypeFilters().observe(this, this::showBundlesForTab);

        viewModel.getTypeItems().observe(this, qBundles -> {
            adapter.setItems(qBundles);

            // The empty message depends on the tab: tab 0 gets the "downloaded" variant, any other
            // tab the general one.
            if (qBundles.size() < 1) {
                if (tabLayout.getSelectedTabPosition() == 0)
                    showStatusMessage(false,
                            getString(R.string.no_question_bundle_found_downloaded));
                else showStatusMessage(false,
                        getString(R.string.no_question_bundle_found));
            } else {
                toggleEmptyView(false);

                if (tabLayout.getSelectedTabPosition() == 1) {
                    if (!prefManager.isNewResourcesShowCaseTutorialShown()) {
                        // tourSequence is assigned at the end of onCreate; LiveData delivers to
                        // this observer only once the activity is started, so it is already set
                        // here, and cancelling drops any half-built earlier tour.
                        tourSequence.cancel();
                        tourSequence = new ShowcaseSequence(this);

                        // The 2500 ms delay gives the list time to lay out its rows; before that,
                        // findViewByPosition returns null and the matching target is simply
                        // skipped.
                        tourHandler.postDelayed(() -> {
                            // For example, with rows [subscribed, bought-unsubscribed,
                            // not-bought], this finds index 1 for the subscribe target and the
                            // next call finds index 2 for the buy target.
                            View subItem = findItemDownloadView(
                                    indexOfFirstBundle(qBundles, false));

                            if (subItem != null) {
                                addShowcaseTarget(AppUtils.createShowcaseItem(
                                        subItem,
                                        getString(R.string.sc_sub_resource_title),
                                        getString(R.string.sc_sub_resource_description)
                                ));
                            }

                            View buyItem = findItemDownloadView(
                                    indexOfFirstBundle(qBundles, true));

                            if (buyItem != null) {
                                addShowcaseTarget(AppUtils.createShowcaseItem(
                                        buyItem,
                                        getString(R.string.sc_buy_resource_title),
                                        getString(R.string.sc_buy_resource_description)
                                ));
                            }

                            startShowcase();
                            // The flag is set even when neither target was found, so this tour is
                            // attempted at most once.
                            prefManager.setNewResourcesShowCaseTutorialShown(true);
                        }, 2500);
                    }
                } else {
                    if (!prefManager.isResourcesShowCaseTutorialShown()) {
                        tourSequence.cancel();
                        tourSequence = new ShowcaseSequence(this);
                        tourHandler.postDelayed(() -> {
                            if (qBundles.size() > 0) {
                                View showForm = findFirstItemActionView(true);

                                if (showForm != null) {
                                    addShowcaseTarget(AppUtils.createShowcaseItem(
                                            showForm,
                                            getString(R.string.sc_show_resource_title),
                                            getString(R.string.sc_show_resource_description)
                                    ));
                                }

                                View newExam = findFirstItemActionView(false);

                                if (newExam != null) {
                                    addShowcaseTarget(AppUtils.createShowcaseItem(
                                            newExam,
                                            getString(R.string.sc_exam_resource_title),
                                            getString(R.string.sc_exam_resource_description)
                                    ));
                                }

                                startShowcase();
                            }

                            // As above, the flag is set whether or not any target was shown, so
                            // this tour is not retried.
                            prefManager.setResourcesShowCaseTutorialShown(true);
                        }, 2500);
                    }
                }
            }

        });

        viewModel.getLoading().observe(this, this::setLoadingState);

        viewModel.getCreatingExam().observe(this, arg -> {
            if (arg) showProgress(getString(R.string.creating_exam));
            else dismissProgress();
        });

        // Only the first creation runs the refreshing fetch; a recreated activity finds the flag
        // already false and keeps the view model's data.
        if (viewModel.pendingInitialFetch) {
            viewModel.pendingInitialFetch = false;
            fetchQuestionBundles(true);
        }

        // The tab is selected before the listener is attached, so this selection does not trigger
        // onTabSelected; the observers filter for tab 1 once data arrives.
        TabLayout.Tab tTab = tabLayout.getTabAt(1);
        if (tTab != null) tTab.select();
        tabLayout.addOnTabSelectedListener(this);
        tourSequence = new ShowcaseSequence(this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves like the back button.
        if (id == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first launch this is skipped, because the fetch started in onCreate has already set
        // isLoading; later resumes do a silent fetch, since isRefreshing is false.
        fetchQuestionBundles(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Volley does not deliver responses for cancelled requests, so the callback that clears
        // isLoading would never run; resetting it here stops the next fetch from being blocked.
        requestQueue.cancelAll(TAG);
        viewModel.setLoading(false);
    }

    @Override
    public void onDestroy() {
        tourHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onTabSelected(final TabLayout.Tab tab) {
        // Filters from the full list in the view model, so switching tabs needs no network call.
        showBundlesForTab(viewModel.allBundles);
    }

    @Override
    public void onTabUnselected(final TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(final TabLayout.Tab tab) {
    }

    /**
     * Keeps input order in a new list; with bundles [A subscribed, B not, C subscribed] and
     * subscribed true, the result is [A, C].
     */
    public final ArrayList<QuestionBundle> filterBundles(
            final boolean subscribed,
            final List<QuestionBundle> bundles) {
        ArrayList<QuestionBundle> filteredBundles = new ArrayList<>();

        for (QuestionBundle b : bundles) if (b.isSubscribed() == subscribed) filteredBundles.add(b);

        return filteredBundles;
    }

    /**
     * With isForBuyItem true, returns the first bundle not bought; otherwise the first bundle
     * bought but not subscribed. Returns -1 when none matches, which findItemDownloadView rejects.
     */
    public final int indexOfFirstBundle(
            final List<QuestionBundle> list, final boolean isForBuyItem) {
        for (int i = 0; i < list.size(); i++) {
            if (isForBuyItem) {
                if (!list.get(i).isBought()) return i;
            } else {
                if (!list.get(i).isSubscribed() && list.get(i).isBought()) return i;
            }
        }

        return -1;
    }

    /**
     * isLoading guards against overlapping requests; isRefreshing is recorded before setLoading so
     * setLoadingState knows whether to show the spinner.
     */
    public final void fetchQuestionBundles(final boolean isRefreshing) {
        if (!viewModel.isLoading) {
            viewModel.isRefreshing = isRefreshing;
            viewModel.setLoading(true);

            JSONObject object = new JSONObject();

            try {
                // If the put fails, the error is logged and the request is still sent with
                // whatever the object holds.
                object.put("user_id", prefManager.getUserId());
            } catch (JSONException e) {
                Milera.getInstance().logException(ResourcesActivity.class, e);
                Log.e(TAG, "getQuestionBundles: " + e.getMessage(), e);
            }

            Request<?> request = RequestFactory.postJsonRequest(
                    PrefManager.getInstance(Milera.getInstance()).getApi() + "getQuestionBundles",
                    object.toString(),
                    (response, error) -> {
                        // Loading is cleared before either outcome is handled, so the spinner
                        // stops on both success and failure.
                        viewModel.setLoading(false);

                        if (response != null) {
                            Log.d(TAG, response);

                            try {
                                JSONObject mainObject = new JSONObject(response);
                                // The response must hold a "data" object with all three arrays
                                // below; any missing key throws JSONException and the error status
                                // is shown instead of a list.
                                JSONObject dataObject = mainObject.getJSONObject("data");

                                ArrayList<QuestionBundle> subBundles = QuestionBundle.fromJsonArray(
                                        dataObject.getJSONArray("subscribed-bundles"), true);

                                ArrayList<QuestionBundle> buyBundles = QuestionBundle.fromJsonArray(
                                        dataObject.getJSONArray("unsubscribed-bundle"), false);

                                ArrayList<ReferenceProgress> progressArray =
                                        ReferenceProgress.parseList(
                                                dataObject.getJSONArray("pinned"));

                                // Pinned progress is applied only to subscribed bundles;
                                // unsubscribed ones never receive it.
                                applyPinnedStates(subBundles, progressArray);

                                // The shared list is refilled in place, subscribed bundles first,
                                // then unsubscribed, and republished so both observers run again.
                                viewModel.allBundles.clear();
                                viewModel.allBundles.addAll(subBundles);
                                viewModel.allBundles.addAll(buyBundles);
                                viewModel.setTypeFilters(viewModel.allBundles);
                            } catch (JSONException e) {
                                Milera.getInstance().logException(
                                        ResourcesActivity.class, e);
                                Log.d(TAG, "onReceive: " + e.getMessage(), e);
                                showStatusMessage(true,
                                        getString(R.string.network_problem_try_again));
                            }
                        } else if (error != null) {
                            // Covers network and server failures; the same status message is used
                            // as for a malformed response.
                            showStatusMessage(true,
                                    getString(R.string.network_problem_try_again));
                            String errorMessage = AppUtils.volleyErrorToString(TAG, error);

                            Milera.getInstance().logError(
                                    ResourcesActivity.class,
                                    AppUtils.volleyErrorToString(TAG, error));

                            Log.d(TAG, "onErrorResponse: " + errorMessage);
                        }
                    });

            // The tag ties this request to the cancelAll call in onStop.
            request.setTag(TAG);
            requestQueue.add(request);
        }
    }

    /**
     * Looks only at adapter position 0: isForExam true picks ivViewForm, false picks ivNewTest.
     * Falls back to the whole row when the icon is missing, and returns null when row 0 is not
     * laid out.
     */
    public final View findFirstItemActionView(final boolean isForExam) {
        if (recyclerView != null
                && adapter.getItemCount() > 0
                && layoutManager != null) {
            View firstItemView = layoutManager.findViewByPosition(0);

            if (firstItemView != null) {
                ImageView formAction;

                if (isForExam) {
                    formAction = firstItemView.findViewById(R.id.ivViewForm);
                } else {
                    formAction = firstItemView.findViewById(R.id.ivNewTest);
                }

                if (formAction != null) return formAction;
                return firstItemView;
            }
        }

        return null;
    }

    /**
     * Returns the download icon of the given row, the whole row if the icon is missing, or null
     * when the index is -1, past the end, or its row is not laid out.
     */
    public final View findItemDownloadView(final int buyItemIdx) {
        if (recyclerView != null
                && buyItemIdx != -1
                && buyItemIdx < adapter.getItemCount()
                && layoutManager != null) {
            View buyItem = layoutManager.findViewByPosition(buyItemIdx);

            if (buyItem != null) {
                ImageView vDownloadAction = buyItem.findViewById(R.id.ivDownloadForm);
                if (vDownloadAction != null) return vDownloadAction;
                return buyItem;
            }
        }

        return null;
    }

    public final void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Each subscribed bundle gets the first progress entry whose reference id equals its id;
     * bundles with no match keep their current progress.
     */
    public final void applyPinnedStates(
            final ArrayList<QuestionBundle> subBundles,
            final ArrayList<ReferenceProgress> progressArray) {
        for (QuestionBundle s : subBundles) {
            for (ReferenceProgress p : progressArray) {
                if (p.getRefId().equals(s.getId())) {
                    s.setProgress(p);
                    break;
                }
            }
        }
    }

    /**
     * When a dialog is already showing this does nothing, so the new text is not applied; the
     * dialog cannot be cancelled by the user and is removed only by dismissProgress.
     */
    public final void showProgress(final String text) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(text);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    public void onRefresh() {
        fetchQuestionBundles(true);
    }

    /**
     * Callers must have created tourSequence first; items are shown in the order they are added.
     */
    public void addShowcaseTarget(final ShowcaseItem item) {
        tourSequence.addItem(item);
    }

    public void startShowcase() {
        if (tourSequence != null) {
            // The listener callbacks are all empty; starting the sequence is the only effect here.
            tourSequence.setListener(new ShowcaseSequence.ShowcaseListener() {
                @Override
                public void onShowcaseDismissed(final ShowcaseItem item, final boolean skipped) {
                }

                @Override
                public void onShowcaseDisplayed(final ShowcaseItem item) {
                }

                @Override
                public void onSequenceFinished() {
                }
            });

            tourSequence.start();
        }
    }

    /**
     * Tab 1 gets unsubscribed bundles, any other tab subscribed ones; setTypeItems then triggers
     * the list observer in onCreate.
     */
    public final void showBundlesForTab(final List<QuestionBundle> bundles) {
        if (tabLayout.getSelectedTabPosition() == 1)
            viewModel.setTypeItems(filterBundles(false, bundles));
        else viewModel.setTypeItems(filterBundles(true, bundles));
    }

    public final void setLoadingState(final Boolean loadingState) {
        // Only user-visible fetches (onCreate and pull-to-refresh) drive the spinner and progress
        // animation; resume fetches change nothing on screen.
        if (viewModel.isRefreshing) {
            refreshLayout.setRefreshing(loadingState);

            if (loadingState) {
                toggleEmptyView(false);
                progressAnimation.setVisibility(View.VISIBLE);
            } else progressAnimation.setVisibility(View.GONE);
        }
    }

    /**
     * true hides the list and shows the message and icon; false does the reverse.
     */
    public final void toggleEmptyView(final boolean emptyState) {
        if (emptyState) {
            recyclerView.setVisibility(View.GONE);
            responseText.setVisibility(View.VISIBLE);
            responseIcon.setVisibility(View.VISIBLE);
        } else {
            responseText.setVisibility(View.GONE);
            responseIcon.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The error and empty animations loop without end until the view is hidden again by
     * toggleEmptyView(false).
     */
    public final void showStatusMessage(
            final boolean isError, final String message) {
        responseText.setText(message);

        if (isError) responseIcon.setAnimation(R.raw.lottie_error);
        else responseIcon.setAnimation(R.raw.lottie_empty);

        responseIcon.setRepeatCount(ValueAnimator.INFINITE);
        responseIcon.setRepeatMode(ValueAnimator.RESTART);
        responseIcon.playAnimation();
        toggleEmptyView(true);
    }

    @Override
    public void onActivityResult(
            final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only results for request code 123 with RESULT_OK that carry a "qBundle" extra;
        // other results are ignored.
        if (requestCode == 123 && resultCode == RESULT_OK && data.hasExtra("qBundle")) {
            QuestionBundle qBundle = data.getParcelableExtra("qBundle");

            if (qBundle != null) {
                // Replaces the bundle with the same id in the full list and republishes it, so tab
                // filtering reflects its new state.
                for (int i = 0; i < viewModel.allBundles.size(); i++) {
                    if (viewModel.allBundles.get(i).getId().equals(qBundle.getId())) {
                        viewModel.allBundles.set(i, qBundle);
                        viewModel.setTypeFilters(viewModel.allBundles);
                        break;
                    }
                }

                // Also updates the displayed list by id and refreshes only that row, so the change
                // shows without reloading the whole adapter.
                for (int i = 0; i < viewModel.displayedBundles.size(); i++) {
                    if (viewModel.displayedBundles.get(i).getId().equals(qBundle.getId())) {
                        viewModel.displayedBundles.set(i, qBundle);
                        adapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }
}

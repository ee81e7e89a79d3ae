/*
 * Shows institutions of one education level in a two-column grid, loading them page by page with
 * Volley POST requests and keeping each level's list in a view model that outlives the activity.
 * The segmented control picks the level. A switch either shows the list already held for that
 * level or fetches its first page. A reply flows from fetchInstitutions through its callback into
 * the institutionsByType map, then through filterByLevel to the grouped-items observer, which
 * feeds the adapter and the empty state. Scrolling to the end asks for the next page,
 * pull-to-refresh starts again at page 1, and an institution created in NewInstitutionActivity is
 * inserted at the top.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;
import af.edu.milera.views.SegmentedControl.SegmentedControl;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import app.shared.core.ViewIds;
import app.adapter.InstitutionsAdapter;
import milera.ui.base.BaseLanguageActivity;
import h.a.a.listener.OnViewClickListener;
import app.model.EducationLevel;
import app.model.Institute;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.network.ResponseCallback;
import app.util.ErrorUtils;
import app.util.RecyclerTouchListener;
import app.viewmodel.GroupedItemsState;

import androidx.recyclerview.widget.DefaultItemAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays a list of educational institutions.
 */

public final class InstitutionsActivity extends BaseLanguageActivity {

    /**
     * Holds the per-level map institutionsByType, the current page and the loading flag; every
     * listener below reads and writes this one instance, obtained through ViewModelProvider so it
     * survives configuration changes.
     */
    public GroupedItemsState viewModel;

    /**
     * Taken from the image cache in onCreate; fetchInstitutions only sends a request when this is
     * non-null.
     */
    public RequestQueue requestQueue;

    public InstitutionsAdapter adapter;

    public GridLayoutManager layoutManager;

    /**
     * Created on the first lookup in findCachedViewById and keyed by view id.
     */
    public HashMap<Integer, View> viewCache;

    /**
     * Serves both as the log tag and as the tag set on every request added to the queue.
     */
    public final String logTag = InstitutionsActivity.class.getSimpleName();

    /**
     * onActivityResult only accepts results carrying this code, which the add button passes when
     * it opens NewInstitutionActivity.
     */
    public final int requestCode = 113;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before any findCachedViewById call, or findViewById finds
        // nothing.
        setContentView(R.layout.activity_institutions);

        Toolbar toolbar = (Toolbar) findCachedViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final ImageCache cache = ImageCache.getInstance();
        requestQueue = cache.getRequestQueue();

        PrefManager.getInstance(this);

        // Get an instance of the view model.
        viewModel = new ViewModelProvider(this).get(GroupedItemsState.class);

        ((SegmentedControl) findCachedViewById(ViewIds.sgInstitutions))
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // A null entry means no first page has been stored for that level; an empty but
                // non-null list still counts as loaded and is not fetched again.
                final ArrayList<Institute> educationInstitutes =
                        viewModel.institutionsByType.get(InstitutionsActivity.this.getSelectedType());

                // Check if institutions of the selected type are cached.
                if (educationInstitutes == null) {
                    // If not, fetch them from the server, starting at the first page.
                    viewModel.page = 1;
                    // If a fetch is already running this call returns at once; the running
                    // request's callback later fetches the checked level if it still has no list.
                    fetchInstitutions();
                } else {
                    // Otherwise, show the ones already loaded.
                    viewModel.filterByLevel(InstitutionsActivity.this.getSelectedType());
                }

                ((ExtendedFloatingActionButton) findCachedViewById(ViewIds.extendedFab))
                        .setText(InstitutionsActivity.this.getFabLabel());

            }

        });

        adapter = new InstitutionsAdapter(this);
        // Two columns; each institution takes one cell.
        layoutManager = new GridLayoutManager(this, 2);
        final RecyclerView rvInstitutions = (RecyclerView) findCachedViewById(ViewIds.rvInstitutions);
        rvInstitutions.setLayoutManager(layoutManager);
        rvInstitutions.setItemAnimator(new DefaultItemAnimator());
        rvInstitutions.setAdapter(adapter);

        // Receives the list for one level after filterByLevel, so the grid always shows the level
        // the reply was filtered by.
        viewModel.getGroupedItems().observe(this, new Observer<List<Institute>>() {

            @Override
            public void onChanged(List<Institute> institutions) {

                adapter.setInstitutions(institutions);

                // An empty list shows the empty state, and a non-empty one hides it again.
                if (institutions.size() == 0) {
                    final String message = getString(R.string.no_result_found);
                    // Passing false picks the empty-result icon rather than the no-connection
                    // icon.
                    showEmptyMessage(false, message);
                } else {
                    setEmptyState(false);
                }

            }

        });

        // The value is true while a request is in flight: fetchInstitutions sets it before sending
        // and the callback clears it on delivery.
        viewModel.getHasItems().observe(this, new Observer<Boolean>() {

            @Override
            public void onChanged(Boolean isLoading) {
                // Only render a full-screen loading spinner if
                // we're loading the first page of institutions.
                if (viewModel.page == 1) {
                    // Later pages leave the progress animation and refresh spinner untouched, so
                    // appended pages load without setLoading(true) hiding the empty state or
                    // covering the grid.
                    InstitutionsActivity.this.setLoading(isLoading);
                }
            }

        });

        ((SwipeRefreshLayout) findCachedViewById(ViewIds.srlRefresh))
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A refresh is not started while another page is still loading.
                if (viewModel.loading) {
                    // No fetch follows here, so the spinner the swipe started is stopped; on page
                    // 1 it stays on until the running request delivers and setLoading(false)
                    // clears it.
                    if (viewModel.page != 1) {
                        ((SwipeRefreshLayout) findCachedViewById(ViewIds.srlRefresh)).setRefreshing(false);
                    }
                    return;
                }
                // Page 1 makes the callback replace the stored list for the level instead of
                // appending to it.
                viewModel.page = 1;
                fetchInstitutions();
            }

        });

        ((ExtendedFloatingActionButton) findCachedViewById(ViewIds.extendedFab))
                .setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final Intent newInstitutionIntent =
                        new Intent(InstitutionsActivity.this, NewInstitutionActivity.class);

                final int typeCode = InstitutionsActivity.this.getSelectedType().getCode();
                // The new-institution screen receives the checked level's numeric code.
                newInstitutionIntent.putExtra("type", typeCode);

                startActivityForResult(newInstitutionIntent, requestCode);

            }

        });

        final RecyclerTouchListener touchListener =
                new RecyclerTouchListener(this, rvInstitutions, new OnViewClickListener() {

                    @Override
                    public void onViewClicked(View view, int position) {

                        // Guards against -1 and positions beyond the adapter's current items
                        // before reading one.
                        if (position != -1 && position < adapter.getItemCount()) {

                            Intent detailsIntent = new Intent(InstitutionsActivity.this,
                                    InstitutionDetailsActivity.class);

                            detailsIntent.putExtra("institution",
                                    adapter != null ? adapter.getItem(position) : null);

                            startActivity(detailsIntent);

                        }

                    }

                    // Long clicks are deliberately ignored.
                    @Override
                    public void onViewLongClicked(View view, int position) {

                    }

                });

        rvInstitutions.addOnItemTouchListener(touchListener);

        rvInstitutions.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                super.onScrollStateChanged(recyclerView, newState);

                // Paging is only considered once scrolling has come to rest.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager != null) {
                    // We don't want to simultaneously start a fetch, while we are fetching in
                    // the background.
                    if (!viewModel.loading && !viewModel.loading) {

                        if (adapter.getItemCount() > 0) {

                            final int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                            final int totalItemCount = layoutManager.getItemCount();
                            // The next page is only asked for when the item count is a multiple of
                            // 10: with 20 items the remainder is 0 and a fetch follows, with 17 it
                            // is 7 and none does.
                            final int totalItemRemaining = totalItemCount % 10;

                            Log.d(logTag, "onScrollStateChanged:" +
                                    " lastVisibleItem: " + lastVisibleItem +
                                    ", totalItemCount: " + totalItemCount +
                                    ", totalItemRemaining: " + totalItemRemaining);

                            // Example: 20 items with the last visible position 19 equals 20 - 1,
                            // so page goes from 2 to 3 and a fetch starts; at position 15 nothing
                            // happens.
                            if (lastVisibleItem == adapter.getItemCount() - 1
                                    && totalItemRemaining == 0) {

                                // The page is raised before the request; on failure the callback
                                // lowers it again so the next scroll asks for the same page.
                                viewModel.page++;
                                fetchInstitutions();

                            }

                        }

                    }

                }

            }

        });

        // When the activity is recreated with saved state, no request is sent here and the grid is
        // filled from the view model's LiveData, which passes its last value to the new observers.
        if (savedInstanceState == null) {
            fetchInstitutions();
        }

    }

    // region Helpers

    // Label for the add button, matching the selected segment.
    public final String getFabLabel() {
        // Both unmatched ids and no checked button fall to the higher-education label.
        switch (((SegmentedControl) findCachedViewById(ViewIds.sgInstitutions)).getCheckedRadioButtonId()) {
            case R.id.opt_c:
                return getString(R.string.add_course);
            case R.id.opt_s:
                return getString(R.string.add_school);
            default:
                return getString(R.string.add_h_e);
        }
    }

    public final EducationLevel getSelectedType() {
        // Must map the same radio ids as getFabLabel so the button label and the fetched level
        // agree.
        switch (((SegmentedControl) findCachedViewById(ViewIds.sgInstitutions)).getCheckedRadioButtonId()) {
            case R.id.opt_c:
                return EducationLevel.COURSES;
            case R.id.opt_s:
                return EducationLevel.SCHOOLS;
            default:
                return EducationLevel.HIGHER_EDUCATIONS;
        }
    }

    /**
     * Sends one request for the checked level and current page; the callback stores the result
     * under that level and then refreshes the visible list.
     */
    public final void fetchInstitutions() {
        if (viewModel.loading) {
            // Avoid making a request if a fetch operation is already in progress.
            return;
        }

        // The observer turns this into the full-screen loading state when page is 1.
        viewModel.setHasItems(true);

        final JSONObject params = new JSONObject();
        // Page and level are captured now, so the callback files the reply under this request's
        // values even if the user switches segment or the page changes meanwhile.
        final int requestPage = viewModel.page;
        final EducationLevel requestType = getSelectedType();

        try {
            params.put("page", requestPage);
            params.put("type", requestType.getCode());
        } catch (JSONException ignored) {
            // A failure here is only logged; the request is still sent with whatever fields were
            // put.
            Log.e(logTag, "getInstitutions: " + ignored.getMessage(), ignored);
        }

        final PrefManager pref = PrefManager.getInstance(Milera.getInstance());
        // The URL is the API base from preferences with "getInstitutes" appended, and the body is
        // the JSON string of page and type.
        final Request request = RequestFactory.postJsonRequest(
                pref.getApi() + "getInstitutes", params.toString(), new ResponseCallback() {

            @Override
            public void deliver(String response, VolleyError error) {
                // The in-flight state is cleared first, whatever the outcome.
                viewModel.setHasItems(false);

                if (response != null) {
                    Log.d(logTag, response);
                    try {
                        JSONObject reply = new JSONObject(response);
                        // A reply without a "data" field leaves the stored lists and the screen as
                        // they are.
                        if (reply.has("data")) {
                            final ArrayList<Institute> institutions =
                                    Institute.listFromJson(reply.getJSONArray("data"));

                            // The type is the one the request was made for, so the result is
                            // stored under it even if another segment is checked by now.
                            final EducationLevel type = requestType;

                            // Page 1 replaces the level's list; later pages append to it, and a
                            // later page arriving while the level has no list is dropped.
                            if (requestPage == 1) {
                                if (viewModel != null) {
                                    final Map<EducationLevel, ArrayList<Institute>> grouped =
                                            viewModel.institutionsByType;
                                    if (grouped != null) {
                                        grouped.put(type, institutions);
                                    }
                                }
                            } else {
                                if (viewModel != null) {
                                    final Map<EducationLevel, ArrayList<Institute>> grouped =
                                            viewModel.institutionsByType;
                                    if (grouped != null) {
                                        final ArrayList<Institute> loaded = grouped.get(type);
                                        if (loaded != null) {
                                            loaded.addAll(institutions);
                                        }
                                    }
                                }
                            }

                            // The displayed list is only refiltered when the reply's level is
                            // still the checked one.
                            if (viewModel != null && type == getSelectedType()) {
                                viewModel.filterByLevel(type);
                            } else if (viewModel != null && viewModel.institutionsByType.get(getSelectedType()) == null) {
                                // The checked segment's fetch was skipped while this one loaded.
                                viewModel.page = 1;
                                // Example: page 1 of higher education is loading, the user checks
                                // schools and its fetch returns early; when the higher-education
                                // reply lands, schools has no list, so page 1 for schools is
                                // requested now.
                                fetchInstitutions();
                            }
                        }
                    } catch (JSONException ignored) {
                        // There was an error parsing the reply from the server.
                        // Log the exception, then give a generic message to the user.
                        Milera.getInstance().logException(
                                InstitutionsActivity.class, ignored
                        );
                        Log.d(logTag, "onReceive: " + ignored.getMessage(), ignored);

                        final String message = getString(R.string.network_problem_try_again);
                        // A reply that cannot be parsed gets the no-connection icon with the retry
                        // message.
                        showEmptyMessage(true, message);
                    }
                } else if (error != null) {
                    // The request failed: log the error, then give a generic message to the user.
                    final String message = ErrorUtils.volleyErrorToString(logTag, error);
                    Milera.getInstance().logError(
                            InstitutionsActivity.class,
                            ErrorUtils.volleyErrorToString(logTag, error)
                    );
                    Log.d(logTag, "onErrorResponse: " + message);
                    // A later page was raised before the request, so it is asked for again.
                    if (requestPage > 1) {
                        // Example: a scroll raised page 2 to 3 and the request failed; page goes
                        // back to 2, so the next scroll to the end asks for page 3 again.
                        viewModel.page--;
                    }

                    final String msg = getString(R.string.network_problem_try_again);
                    showEmptyMessage(true, msg);
                }
            }

        });

        if (requestQueue != null) {
            // Tag the request so it can be identified in the queue.
            request.setTag(logTag);
            // The request is only sent once the callback and tag are set.
            requestQueue.add(request);
        }
    }

    /**
     * Drives the refresh spinner and the progress animation together; showing them also hides the
     * empty message.
     */
    public final void setLoading(boolean loading) {
        final SwipeRefreshLayout srlRefresh = (SwipeRefreshLayout) findCachedViewById(ViewIds.srlRefresh);
        if (srlRefresh != null) {
            srlRefresh.setRefreshing(loading);
        }
        if (loading) {
            setEmptyState(false);
            // The Lottie view is used only for its visibility, so it is held as an ImageView,
            // which it extends.
            final ImageView pbProgress = (LottieAnimationView) findCachedViewById(ViewIds.pbProgress);
            if (pbProgress != null) {
                pbProgress.setVisibility(View.VISIBLE);
            }
        } else {
            final ImageView pbProgress = (LottieAnimationView) findCachedViewById(ViewIds.pbProgress);
            if (pbProgress != null) {
                pbProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Switches between the grid and the message-with-icon pair; exactly one of the two is visible
     * after each call.
     */
    public final void setEmptyState(boolean empty) {
        if (empty) {
            final RecyclerView rvInstitutions = (RecyclerView) findCachedViewById(ViewIds.rvInstitutions);
            if (rvInstitutions != null) {
                rvInstitutions.setVisibility(View.GONE);
            }
            final TextView tvRspText = (TextView) findCachedViewById(ViewIds.tvRspText);
            if (tvRspText != null) {
                tvRspText.setVisibility(View.VISIBLE);
            }
            final ImageView ivRspIcon = (ImageView) findCachedViewById(ViewIds.ivRspIcon);
            if (ivRspIcon != null) {
                ivRspIcon.setVisibility(View.VISIBLE);
            }
        } else {
            final TextView tvRspText = (TextView) findCachedViewById(ViewIds.tvRspText);
            if (tvRspText != null) {
                tvRspText.setVisibility(View.GONE);
            }
            final ImageView ivRspIcon = (ImageView) findCachedViewById(ViewIds.ivRspIcon);
            if (ivRspIcon != null) {
                ivRspIcon.setVisibility(View.GONE);
            }
            final RecyclerView rvInstitutions = (RecyclerView) findCachedViewById(ViewIds.rvInstitutions);
            if (rvInstitutions != null) {
                rvInstitutions.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Text and icon are set before the views are shown, so the empty state never appears with
     * stale content.
     */
    public final void showEmptyMessage(boolean connectionError, String message) {
        final TextView tvRspText = (TextView) findCachedViewById(ViewIds.tvRspText);
        if (tvRspText != null) {
            tvRspText.setText(message);
        }
        if (connectionError) {
            final ImageView ivRspIcon = (ImageView) findCachedViewById(ViewIds.ivRspIcon);
            if (ivRspIcon != null) {
                // Used for parse and network failures.
                ivRspIcon.setImageResource(R.drawable.ic_no_connection);
            }
        } else {
            final ImageView ivRspIcon = (ImageView) findCachedViewById(ViewIds.ivRspIcon);
            if (ivRspIcon != null) {
                // Used when a level has no institutions.
                ivRspIcon.setImageResource(R.drawable.ic_empty);
            }
        }
        setEmptyState(true);
    }

    // endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only accepts a successful result from NewInstitutionActivity that carries data.
        if (requestCode == this.requestCode && resultCode == RESULT_OK && data != null) {
            final Institute institution = data.getParcelableExtra("institution");
            if (institution != null) {
                if (viewModel != null) {
                    // Goes to index 0 of the list held under the currently checked level.
                    viewModel.insertItem(0, institution, getSelectedType());
                }
            }
        }
    }

    // Looks up a view by id, caching the result.
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        // A null from findViewById is stored but is not treated as a hit, so the view is looked up
        // again on the next call.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

}

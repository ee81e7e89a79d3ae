/*
 * Shows a pull-to-refresh list of courses fetched from the server's getCourses endpoint. The
 * results are kept in a TopicListState view model, so they survive configuration changes.
 * loadCourses sets the view model's loading flag and posts page and user id; its callback stores
 * the parsed courses, which a LiveData observer pushes into CourseAdapter or turns into an
 * empty-state message. The view model's loaded and reloadRequested flags coordinate with onStop,
 * onStart and a connectivity observer, so an interrupted or never-completed load is retried. Views
 * are found through findCachedView, which remembers each lookup by id.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import app.shared.core.ViewIds;
import app.adapter.CourseAdapter;
import h.a.a.listener.OnActionListener;
import app.model.Category;
import app.model.Course;
import app.network.ConnectivityLiveData;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.network.ResponseCallback;
import milera.ui.base.BaseLanguageActivity;
import app.util.AppUtils;
import app.viewmodel.TopicListState;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.Observer;

import java.util.HashMap;
import java.util.List;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONException;
import org.json.JSONObject;

public final class CoursesActivity extends BaseLanguageActivity
        implements SwipeRefreshLayout.OnRefreshListener, OnActionListener {

    /**
     * Used to tag every Volley request from this screen and as the log tag; onStop cancels by this
     * tag.
     */
    public final String TAG = AdVideosActivity.class.getSimpleName();
    public CourseAdapter adapter;
    public RequestQueue requestQueue;
    public TopicListState viewModel;
    public PrefManager prefManager;


    /**
     * viewModel.loading is the re-entry guard: while a request is pending, further calls do
     * nothing. The flag is cleared in the callback, or in onStop when the request is cancelled.
     */
    public final void loadCourses() {
        if (!viewModel.loading) {
            if (viewModel != null) {
                viewModel.loading = true;
            }
            updateLoadingState();
            JSONObject params = new JSONObject();
            try {
                params.put("page", viewModel != null ? viewModel.page : null);
                params.put("user_id", prefManager != null ? prefManager.getUserId() : null);
            } catch (Exception e) {
                Log.d(TAG, "getCourseOwner: " + e.getMessage(), e);
            }
            Request request = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "getCourses", params.toString(), new ResponseCallback() {
                @Override
                public void deliver(String response, VolleyError error) {
                    if (viewModel != null) {
                        viewModel.loading = false;
                    }
                    updateLoadingState();

                    if (response != null) {
                        Log.d(TAG, response);
                        try {
                            JSONObject responseObj = new JSONObject(response);

                            // A response without "data" leaves the list and the loaded flag
                            // unchanged and shows no error, so a later connectivity change can
                            // trigger another attempt.
                            if (responseObj.has("data")) {
                                if (viewModel != null) {
                                    // Setting the topics fires the LiveData observer from
                                    // onCreate, which updates the adapter and the empty state.
                                    viewModel.setTopics(Course.listFromJson(responseObj.getJSONArray("data")));
                                }
                                if (viewModel != null) {
                                    // Once loaded is true, the connectivity observer no longer
                                    // starts loads; only pull-to-refresh and reloadRequested do.
                                    viewModel.loaded = true;
                                }
                            }
                        } catch (JSONException e) {
                            Milera.getInstance().logException(CoursesActivity.class, e);
                            Log.d(TAG, "onReceive: " + e.getMessage(), e);
                            String text = getString(R.string.network_problem_try_again);
                            // A malformed body is shown the same way as a network failure: the
                            // no-connection icon with the retry text.
                            showErrorMessage(true, text);
                        }
                    } else if (error != null) {
                        String err = AppUtils.volleyErrorToString(TAG, error);
                        Milera.getInstance().logError(CoursesActivity.class, AppUtils.volleyErrorToString(TAG, error));
                        Log.d(TAG, "onErrorResponse: " + err);
                        String text = getString(R.string.network_problem_try_again);
                        showErrorMessage(true, text);
                    }
                }
            });
            if (requestQueue != null) {
                request.setTag(TAG);
                requestQueue.add(request);
            }

        }
    }

    /**
     * Mirrors viewModel.loading in both the swipe spinner and the Lottie progress view. While
     * loading, the empty-state views are hidden, so an earlier error does not stay on screen
     * during a retry.
     */
    public final void updateLoadingState() {
        SwipeRefreshLayout srlRefresh = (SwipeRefreshLayout) findCachedView(ViewIds.srlRefresh);
        if (srlRefresh != null) {
            srlRefresh.setRefreshing(viewModel.loading);
        }
        if (viewModel.loading) {
            setEmptyStateVisible(false);
            LottieAnimationView pbProgress = (LottieAnimationView) findCachedView(ViewIds.pbProgress);
            if (pbProgress != null) {
                pbProgress.setVisibility(View.VISIBLE);
            }
        } else {
            LottieAnimationView pbProgress = (LottieAnimationView) findCachedView(ViewIds.pbProgress);
            if (pbProgress != null) {
                pbProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Switches between the course list and the message-plus-icon empty state. Exactly one of the
     * two is visible after each call, and views that are not found are skipped.
     */
    public final void setEmptyStateVisible(boolean emptyVisible) {
        if (emptyVisible) {
            RecyclerView rvCourses = (RecyclerView) findCachedView(ViewIds.rvCourses);
            if (rvCourses != null) {
                rvCourses.setVisibility(View.GONE);
            }
            TextView tvRspText = (TextView) findCachedView(ViewIds.tvRspText);
            if (tvRspText != null) {
                tvRspText.setVisibility(View.VISIBLE);
            }
            ImageView ivRspIcon = (ImageView) findCachedView(ViewIds.ivRspIcon);
            if (ivRspIcon != null) {
                ivRspIcon.setVisibility(View.VISIBLE);
            }
        } else {
            TextView tvRspText = (TextView) findCachedView(ViewIds.tvRspText);
            if (tvRspText != null) {
                tvRspText.setVisibility(View.GONE);
            }
            ImageView ivRspIcon = (ImageView) findCachedView(ViewIds.ivRspIcon);
            if (ivRspIcon != null) {
                ivRspIcon.setVisibility(View.GONE);
            }

            RecyclerView rvCourses = (RecyclerView) findCachedView(ViewIds.rvCourses);
            if (rvCourses != null) {
                rvCourses.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the text and picks the icon: the no-connection image when isError is true, the empty
     * image otherwise. Both paths then show the empty state in place of the list.
     */
    public final void showErrorMessage(boolean isError, String message) {

        TextView textView = (TextView) findCachedView(ViewIds.tvRspText);
        if (textView != null) {
            textView.setText(message);
        }
        if (isError) {
            ImageView imageView = (ImageView) findCachedView(ViewIds.ivRspIcon);
            if (imageView != null) {
                imageView.setImageResource(R.drawable.ic_no_connection);
            }
        } else {
            ImageView imageView = (ImageView) findCachedView(ViewIds.ivRspIcon);
            if (imageView != null) {
                imageView.setImageResource(R.drawable.ic_empty);
            }
        }
        setEmptyStateVisible(true);
    }

    // Override methods

    // Pull-to-refresh callback
    @Override
    public void onRefresh() {
        // The gesture's own spinner is cleared first. If a load is already pending, loadCourses
        // returns at once and the spinner stays off until that load's callback runs.
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findCachedView(ViewIds.srlRefresh);
        swipeRefreshLayout.setRefreshing(false);
        loadCourses();
    }

    @Override
    public void onAlbumPhotoSelected(Category courseCategory, Course course) {
    }

    @Override
    public void onPhotoSelected(Course course) {
        // The chosen course and its category are passed as extras to the course detail screen.
        Intent intent = new Intent(this, CourseActivity.class);
        intent.putExtra("course", course);
        intent.putExtra("courseCategory", course.getCategory());
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_courses);
        setSupportActionBar((Toolbar) findCachedView(ViewIds.toolbar));
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ImageCache instance = ImageCache.getInstance();
        requestQueue = instance.getRequestQueue();
        prefManager = PrefManager.getInstance(this);
        // The provider returns the same TopicListState across recreation, so loaded courses and
        // the flags below are kept rather than refetched.
        viewModel = new ViewModelProvider(this).get(TopicListState.class);
        Snackbar.make(findCachedView(ViewIds.rootLayout), "", Snackbar.LENGTH_SHORT);
        adapter = new CourseAdapter(this, this);
        RecyclerView rvCourses = (RecyclerView) findCachedView(ViewIds.rvCourses);
        rvCourses.setLayoutManager(new LinearLayoutManager(rvCourses.getContext()));
        rvCourses.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        rvCourses.setAdapter(adapter);
        SwipeRefreshLayout srlRefresh = (SwipeRefreshLayout) findCachedView(ViewIds.srlRefresh);
        if (srlRefresh != null) {
            srlRefresh.setOnRefreshListener(this);
        }

        LiveData<List<Course>> topics = viewModel != null ? viewModel.getTopics() : null;
        // Called with the current list on every change. A null list is ignored, and an empty list
        // shows the "no course found" message with the empty icon.
        topics.observe(this, new Observer<List<Course>>() {
            @Override
            public final void onChanged(List<Course> photos) {
                if (photos == null) return;
                if (adapter != null) {
                    adapter.setCourses(photos);
                }
                if (photos.size() < 1) {
                    String text = getString(R.string.no_course_found);
                    showErrorMessage(false, text);
                } else {
                    setEmptyStateVisible(false);
                }


            }
        });
        // Covers the case where the activity was recreated after onStop had marked an interrupted
        // load.
        if (viewModel.reloadRequested) {
            if (viewModel != null) {
                viewModel.reloadRequested = false;
            }
            loadCourses();
        }
        ((TextInputLayout) findCachedView(ViewIds.tfSearch)).setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Log.d(TAG, "setEndIconOnClickListener");
            }
        });

        ((TextInputLayout) findCachedView(ViewIds.tfSearch)).addOnEditTextAttachedListener(new TextInputLayout.OnEditTextAttachedListener() {
            @Override
            public final void onEditTextAttached(TextInputLayout it) {
                Log.d(TAG, "addOnEditTextAttachedListener");
            }
        });

        ((TextInputLayout) findCachedView(ViewIds.tfSearch)).addOnEndIconChangedListener(new TextInputLayout.OnEndIconChangedListener() {
            @Override
            public final void onEndIconChanged(TextInputLayout textInputLayout, int i) {
                Log.d(TAG, "addOnEndIconChangedListener");
            }
        });

        ConnectivityLiveData connectivityLiveData = new ConnectivityLiveData(this);
        // Connectivity updates start a load only while no course data has been loaded yet and the
        // device is connected. The status message is shown on every update.
        connectivityLiveData.observe(this, new Observer<Boolean>() {
            @Override
            public final void onChanged(Boolean isConnected) {
                if (!viewModel.loaded) {
                    if (isConnected) {
                        CoursesActivity.this.loadCourses();
                    }
                }

                AppUtils.showInternetStatus(CoursesActivity.this, isConnected);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
        }
        // A cancelled Volley request delivers no callback, so loading would otherwise stay true
        // and block loadCourses for good. Setting reloadRequested makes onStart retry instead.
        if (viewModel != null && viewModel.loading) {
            viewModel.loading = false;
            viewModel.reloadRequested = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resumes a load that onStop interrupted; the flag is cleared first so it runs only once.
        if (viewModel != null && viewModel.reloadRequested) {
            viewModel.reloadRequested = false;
            loadCourses();
        }
    }

    /**
     * Maps view ids to the views found for them; it is created on first use by findCachedView.
     */
    public HashMap viewCache;

    // Looks up a view once and caches it by id
    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }

        View view = (View) viewCache.get(id);
        // A view that is not found is stored as null and searched for again on the next call, so
        // only successful lookups are effectively cached.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }
}

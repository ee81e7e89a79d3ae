/*
 * Shows a swipe-refreshable list of user profiles for the school id held in a ChapterListState,
 * fetched over Volley, and opens CourseOwnerActivity when the adapter reports a tapped profile.
 * onCreate gets the shared request queue and the fragment-scoped ViewModel; onViewCreated wires
 * the RecyclerView, the list and connectivity observers, and starts a fetch when needsRefresh is
 * set. fetchCourseOwners sends one tagged request, and its callback parses the JSON into the
 * ViewModel's LiveData, whose observer fills the adapter and chooses between the list and the
 * message view. The ViewModel flags isLoading, needsRefresh and isDataLoaded outlive the view and
 * decide whether a new request is sent. Every view lookup goes through findViewByIdCached, whose
 * map is emptied in onDestroyView.
 */
package app.fragments;

import af.edu.milera.R;
import af.edu.milera.activities.CourseOwnerActivity;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import app.adapter.CourseOwnerAdapter;
import app.model.UserProfile;
import app.network.ConnectivityLiveData;
import app.network.VolleySingleton;
import app.network.RequestFactory;
import app.network.ResponseCallback;
import app.util.AppUtils;
import app.viewmodel.ChapterListState;

import app.shared.core.ViewIds;
import h.a.a.listener.OnResultListener;

import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link Companion#newInstance} factory method to
 * create an instance of this fragment.
 */
public final class CourseOwnersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OnResultListener {

    /**
     * Serves both as the log tag and as the Volley request tag, so cancelAll(logTag) in onDestroy
     * reaches exactly the requests fetchCourseOwners added with setTag(logTag).
     */
    public final String logTag = CoursesFragment.class.getSimpleName();
    public RequestQueue requestQueue;
    /**
     * Scoped to this fragment through ViewModelProvider(this), so the list and the loading flags
     * survive configuration changes and view re-creation, while the views and viewCache do not.
     */
    public ChapterListState viewModel;
    public CourseOwnerAdapter adapter;
    /**
     * Maps a layout id to the view found for it in the current view hierarchy; it is created
     * lazily and only valid between onViewCreated and onDestroyView.
     */
    public HashMap<Integer, View> viewCache;
    /**
     * Passed to startActivityForResult in onResult and compared in onActivityResult to decide
     * whether the list must be reloaded.
     */
    public final int requestCode = 189;

    public static final class Companion {
        public Companion() {
        }

        /**
         * Packs the two strings into the argument bundle under "param1" and "param2"; arguments
         * must be set before the fragment is attached, which is why it is done here and not later.
         */
        public final CourseOwnersFragment newInstance(String param1, String param2) {
            CourseOwnersFragment fragment = new CourseOwnersFragment();
            Bundle args = new Bundle();
            args.putString("param1", param1);
            args.putString("param2", param2);
            fragment.setArguments(args);
            return fragment;
        }
    }

    public static final Companion companion = new Companion();

    public CourseOwnersFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        // The queue is a process-wide singleton, so this fragment only adds and cancels its own
        // tagged requests and never stops the queue.
        requestQueue = VolleySingleton.getInstance().getRequestQueue();
        PrefManager.getInstance(getActivity());

        viewModel = new ViewModelProvider(this).get(ChapterListState.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_course_owners, container, false);
    }

    @Override
    public void onDestroy() {
        if (requestQueue != null) {
            // Cancellation stops deliver from running against a destroyed fragment, where
            // getString and the view lookups would no longer have a valid host.
            requestQueue.cancelAll(logTag);
        }
        if (viewModel != null && viewModel.isLoading) {
            // A cancelled request never delivers, so the retained state is reset and the next view
            // loads the list again.
            viewModel.isLoading = false;
            viewModel.needsRefresh = true;
        }
        super.onDestroy();
    }

    @Override
    public void onResult(UserProfile courseOwner) {
        // Called by CourseOwnerAdapter, which receives this fragment as its listener; the profile
        // and its user travel as extras, and the result call lets onActivityResult reload the list
        // on return.
        Intent newIntent = new Intent(getActivity(), CourseOwnerActivity.class);
        newIntent.putExtra("courseOwner", courseOwner);
        newIntent.putExtra("user", courseOwner.getUser());
        startActivityForResult(newIntent, requestCode);
    }

    @Override
    public void onRefresh() {
        SwipeRefreshLayout srlRefresh = (SwipeRefreshLayout) findViewByIdCached(ViewIds.srlRefresh);
        // The gesture spinner is switched off at once; fetchCourseOwners switches it back on
        // through updateLoadingState only when it actually starts a request.
        srlRefresh.setRefreshing(false);
        fetchCourseOwners();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //
        //Screen snack bar
        //
        Snackbar.make((CoordinatorLayout) findViewByIdCached(ViewIds.rootLayout), "", Snackbar.LENGTH_SHORT);

        //
        //Setting up recycler views
        //

        adapter = new CourseOwnerAdapter(getActivity(), this);
        RecyclerView rvCourseOwners = (RecyclerView) findViewByIdCached(ViewIds.rvCourseOwners);
        Context context = rvCourseOwners.getContext();
        rvCourseOwners.setLayoutManager(new LinearLayoutManager(context));
        rvCourseOwners.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        rvCourseOwners.setAdapter(adapter);

        //
        //Screen state
        //

        SwipeRefreshLayout srlRefresh2 = (SwipeRefreshLayout) findViewByIdCached(ViewIds.srlRefresh);
        if (srlRefresh2 != null) {
            srlRefresh2.setOnRefreshListener(this);
        }
        // Bound to the view lifecycle, so the observer detaches in onDestroyView; when a new view
        // registers, LiveData hands it the last list and the adapter is refilled without another
        // request.
        viewModel.getChapters().observe(getViewLifecycleOwner(), new Observer<List<UserProfile>>() {

            @Override
            public final void onChanged(List<UserProfile> courseOwners) {
                CourseOwnerAdapter adapter2 = CourseOwnersFragment.this.adapter;
                if (adapter2 != null) {
                    // A null list still clears the adapter, but only a non-null empty list shows
                    // the "no course" message: a response with "data": [] sets an empty list, size
                    // is 0, and showMessage(false, ...) shows the ic_empty icon.
                    adapter2.setOwners(courseOwners != null ? courseOwners : new ArrayList<>());
                }
                if (courseOwners != null) {
                    if (courseOwners.size() < 1) {
                        String string = getString(R.string.no_course_found);
                        showMessage(false, string);
                    } else {
                        toggleEmptyView(false);
                    }
                }
            }
        });

        //Load the data if it hasn't been
        if (viewModel.needsRefresh) {
            // The flag is cleared before fetching, so a later view re-creation does not request
            // again; onDestroy sets it back to true when a request was cancelled in flight.
            if (viewModel != null) {
                viewModel.needsRefresh = false;
            }
            fetchCourseOwners();
        }

        //Search box
        TextInputLayout tfSearch = (TextInputLayout) findViewByIdCached(ViewIds.tfSearch);

        tfSearch.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Log.d(logTag, "setEndIconOnClickListener");
            }
        });
        tfSearch.addOnEditTextAttachedListener(new TextInputLayout.OnEditTextAttachedListener() {
            @Override
            public final void onEditTextAttached(TextInputLayout it) {
                Log.d(logTag, "addOnEditTextAttachedListener");
            }
        });
        tfSearch.addOnEndIconChangedListener(new TextInputLayout.OnEndIconChangedListener() {

            @Override
            public final void onEndIconChanged(TextInputLayout textInputLayout, int previousIcon) {
                Log.d(logTag, "addOnEndIconChangedListener");
            }
        });

        Context ctx = requireContext();
        ConnectivityLiveData netLiveData = new ConnectivityLiveData(ctx);
        // On every connectivity change the status is shown, and while no response has been parsed
        // a regained connection retries the fetch; the isLoading guard in fetchCourseOwners stops
        // this from duplicating a request already running.
        netLiveData.observe(getViewLifecycleOwner(), new Observer<Boolean>() {

            @Override
            public final void onChanged(Boolean isConnected) {
                // isDataLoaded becomes true only when a response containing "data" was parsed, so
                // JSON and network failures leave it false and the next reconnect retries.
                if (!viewModel.isDataLoaded) {
                    if (isConnected) {
                        CourseOwnersFragment.this.fetchCourseOwners();
                    }
                }
                FragmentActivity activity = CourseOwnersFragment.this.getActivity();
                AppUtils.showInternetStatus(activity, isConnected);
            }
        });
    }

    public final void fetchCourseOwners() {
        // Only one request runs at a time: the flag is set before sending, so refresh, reconnect
        // or activity-result calls do nothing until deliver clears it.
        if (!viewModel.isLoading) {
            if (viewModel != null) {
                viewModel.isLoading = true;
            }
            updateLoadingState();

            String schoolOwnersUrl = "getSchoolAccounts/%s";
            Locale l = Locale.ENGLISH;
            PrefManager manager = PrefManager.getInstance(Milera.getInstance());
            // The API base from PrefManager is joined to the path before formatting, and the
            // single %s receives the school id as text; with schoolId 7 the URL ends in
            // "getSchoolAccounts/7".
            String format = String.format(l, manager.getApi() + schoolOwnersUrl, Arrays.copyOf(new Object[]{String.valueOf(viewModel != null ? Integer.valueOf(viewModel.schoolId) : null)}, 1));

            final Request req = RequestFactory.getRequest(format, new ResponseCallback() {
                @Override
                public void deliver(final String response, VolleyError error) {
                    if (viewModel != null) {
                        // Cleared first in every outcome (parsed, malformed or failed) so the
                        // spinner stops and a later fetch is allowed again.
                        viewModel.isLoading = false;
                    }
                    updateLoadingState();
                    if (response != null) {
                        Log.d(logTag, response);
                        try {
                            JSONObject job = new JSONObject(response);
                            // A body without a "data" key changes nothing: the list keeps its old
                            // value, isDataLoaded stays false and no message is shown.
                            if (job.has("data")) {
                                if (job.get("data") instanceof JSONObject) {
                                    // It's an object
                                    if (viewModel != null) {
                                        // In the object form the profiles sit in the "user" array
                                        // inside "data"; a missing or non-array "user" throws
                                        // JSONException and lands in the catch below.
                                        viewModel.setChapters(UserProfile.parseList(job.getJSONObject("data").getJSONArray("user"), false));
                                    }
                                    if (viewModel != null) {
                                        viewModel.isDataLoaded = true;
                                    }
                                } else if (job.get("data") instanceof JSONArray) {
                                    // It's an array
                                    if (viewModel != null) {
                                        viewModel.setChapters(UserProfile.parseList(job.getJSONArray("data"), false));
                                    }
                                    if (viewModel != null) {
                                        viewModel.isDataLoaded = true;
                                    }
                                } else {
                                    // Silently pass any other variation
                                    if (viewModel != null) {
                                        // Any other "data" value, such as JSON null
                                        // (JSONObject.NULL is neither an object nor an array), is
                                        // treated as an empty list, so the observer shows the "no
                                        // course" message.
                                        viewModel.setChapters(new ArrayList());
                                    }
                                    if (viewModel != null) {
                                        viewModel.isDataLoaded = true;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // Malformed bodies are reported and shown with the no-connection icon,
                            // and the list LiveData keeps its previous value.
                            Milera.getInstance().logException(CourseOwnersFragment.class, e);
                            Log.d(logTag, "onReceive: " + e.getMessage(), e);
                            String string = getString(R.string.network_problem_try_again);
                            showMessage(true, string);
                        }
                    } else if (error != null) {
                        // When deliver gets neither a response nor an error, no branch runs and
                        // the screen only loses its loading indicators.
                        String vError = AppUtils.volleyErrorToString(logTag, error);
                        Milera.getInstance().logError(CourseOwnersFragment.class, AppUtils.volleyErrorToString(logTag, error));
                        Log.d(logTag, "onErrorResponse: " + vError);
                        String string = getString(R.string.network_problem_try_again);
                        showMessage(true, string);
                    }
                }
            });
            if (requestQueue != null) {
                // The tag ties the request to this fragment so onDestroy can cancel it.
                req.setTag(logTag);
                requestQueue.add(req);
            }
        }
    }

    /**
     * Mirrors isLoading onto both the swipe spinner and the Lottie progress view; while loading it
     * also hides the message view, but when loading ends it leaves the choice between list and
     * message to deliver and the list observer.
     */
    public final void updateLoadingState() {
        SwipeRefreshLayout srlRefresh = (SwipeRefreshLayout) findViewByIdCached(ViewIds.srlRefresh);
        if (srlRefresh != null) {

            srlRefresh.setRefreshing(viewModel.isLoading);
        }
        if (viewModel.isLoading) {
            toggleEmptyView(false);
            LottieAnimationView pbProgress = (LottieAnimationView) findViewByIdCached(ViewIds.pbProgress);
            if (pbProgress != null) {
                pbProgress.setVisibility(View.VISIBLE);
            }
        } else {
            LottieAnimationView pbProgress = (LottieAnimationView) findViewByIdCached(ViewIds.pbProgress);
            if (pbProgress != null) {
                pbProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * true shows the message text and icon in place of the list, false restores the list; the null
     * checks cover calls made when no view exists, where findViewByIdCached returns null.
     */
    public final void toggleEmptyView(boolean show) {
        if (show) {
            RecyclerView rvCourseOwners = (RecyclerView) findViewByIdCached(ViewIds.rvCourseOwners);
            if (rvCourseOwners != null) {
                rvCourseOwners.setVisibility(View.GONE);
            }
            TextView tvRspText = (TextView) findViewByIdCached(ViewIds.tvRspText);
            if (tvRspText != null) {
                tvRspText.setVisibility(View.VISIBLE);
            }
            ImageView ivRspIcon = (ImageView) findViewByIdCached(ViewIds.ivRspIcon);
            if (ivRspIcon != null) {
                ivRspIcon.setVisibility(View.VISIBLE);
            }
        } else {
            TextView tvRspText = (TextView) findViewByIdCached(ViewIds.tvRspText);
            if (tvRspText != null) {
                tvRspText.setVisibility(View.GONE);
            }
            ImageView ivRspIcon = (ImageView) findViewByIdCached(ViewIds.ivRspIcon);
            if (ivRspIcon != null) {
                ivRspIcon.setVisibility(View.GONE);
            }
            RecyclerView rvCourseOwners = (RecyclerView) findViewByIdCached(ViewIds.rvCourseOwners);
            if (rvCourseOwners != null) {
                rvCourseOwners.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * The icon tells failures from empty results: isError picks ic_no_connection, otherwise
     * ic_empty, and the message view is then shown over the list.
     */
    public final void showMessage(boolean isError, String message) {
        TextView tvRspText = (TextView) findViewByIdCached(ViewIds.tvRspText);
        if (tvRspText != null) {
            tvRspText.setText(message);
        }
        if (isError) {
            ImageView ivRspIcon = (ImageView) findViewByIdCached(ViewIds.ivRspIcon);
            if (ivRspIcon != null) {
                ivRspIcon.setImageResource(R.drawable.ic_no_connection);
            }
        } else {
            ImageView ivRspIcon = (ImageView) findViewByIdCached(ViewIds.ivRspIcon);
            if (ivRspIcon != null) {
                ivRspIcon.setImageResource(R.drawable.ic_empty);
            }
        }
        toggleEmptyView(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any return from CourseOwnerActivity reloads the list, whatever resultCode or data it
        // carries.
        if (requestCode == this.requestCode) {
            fetchCourseOwners();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment instance outlives its view, so the map must be emptied here or a re-created
        // view would get views from the destroyed hierarchy.
        clearViewCache();
    }

    public void clearViewCache() {
        if (this.viewCache != null) {
            viewCache.clear();
        }
    }

    /**
     * Returns null while no view exists; a lookup that finds nothing stores null, and since get
     * then yields null again, a missing id is searched afresh on each call instead of being
     * remembered.
     */
    public View findViewByIdCached(int xmlId) {
        if (viewCache == null)
            viewCache = new HashMap<>();
        View view = viewCache.get(xmlId);
        if (view == null) {
            view = getView();
            if (view == null) {
                return null;
            }
            view = view.findViewById(xmlId);
            viewCache.put(xmlId, view);
        }
        return view;
    }
}

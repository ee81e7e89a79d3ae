/*
 * Shows a swipe-to-refresh list of courses fetched from the server. The fetched list and the page,
 * isLoading, isLoaded and shouldReload flags live in a TopicListState view model, so they outlive
 * the view. loadCourses posts a JSON request through the shared Volley queue, and its callback
 * clears isLoading, passes the parsed list to setTopics and marks the state loaded. The observer
 * on getTopics, registered in onViewCreated, hands each list it receives to CourseAdapter and
 * chooses between the list and a message view. Loads start from a pending reload flag, a swipe, a
 * regained connection while nothing has loaded yet, or a return from CourseActivity.
 */
package app.fragments;

import af.edu.milera.R;
import af.edu.milera.activities.CourseActivity;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import app.shared.core.ViewIds;
import h.a.a.listener.OnActionListener;

import app.adapter.CourseAdapter;
import app.model.Category;
import app.model.Course;
import app.network.ConnectivityLiveData;
import app.network.RequestFactory;
import app.network.ResponseCallback;
import app.network.VolleySingleton;
import app.util.AppUtils;
import app.viewmodel.TopicListState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class CoursesFragment extends Fragment
    implements SwipeRefreshLayout.OnRefreshListener, OnActionListener {

  public static final Companion companion = new Companion();

  /**
   * Maps view ids to views. _$_findCachedViewById fills it lazily and onDestroyView empties it, so
   * views from a destroyed hierarchy are not handed out again.
   */
  public HashMap _$_findViewCache;

  /**
   * Used both as the log tag and as the Volley request tag, which lets onDetach cancel exactly the
   * requests this fragment queued.
   */
  public final String tag = CoursesFragment.class.getSimpleName();

  public RequestQueue requestQueue;

  public PrefManager prefManager;

  /**
   * Obtained from a ViewModelProvider scoped to this fragment, so its list and flags survive the
   * view being destroyed and recreated.
   */
  public TopicListState viewModel;

  /**
   * Identifies CourseActivity results; onActivityResult reloads only for this code.
   */
  public final int requestCode = 189;

  public CourseAdapter courseAdapter;

  public void _$_clearFindViewByIdCache() {
    if (this._$_findViewCache != null) {
      this._$_findViewCache.clear();
    }
  }

  // Looks views up in the fragment's root view once and caches them by id.
  public View _$_findCachedViewById(int viewId) {
    if (this._$_findViewCache == null) {
      this._$_findViewCache = new HashMap();
    }

    // A lookup that found nothing stores null, so the next call searches the root view again.
    // Before the view exists, or after it is gone, getView is null and null is returned without
    // caching.
    View view = (View) this._$_findViewCache.get(viewId);
    if (view == null) {
      View root = this.getView();
      if (root == null) {
        return null;
      }

      view = root.findViewById(viewId);
      this._$_findViewCache.put(viewId, view);
    }

    return view;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The queue, preferences and view model are set up once per fragment instance, before any view
    // exists, so loadCourses can run as soon as onViewCreated does.
    VolleySingleton vol = VolleySingleton.getInstance();
    this.requestQueue = vol.getRequestQueue();
    this.prefManager = PrefManager.getInstance(this.getActivity());
    this.viewModel = new ViewModelProvider(this).get(TopicListState.class);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_courses, container, false);
  }

  @Override
  public void onDetach() {
    // Cancels every request that loadCourses tagged with tag, so no callback reaches a detached
    // fragment.
    if (this.requestQueue != null) {
      this.requestQueue.cancelAll(this.tag);
    }
    if (this.viewModel != null && this.viewModel.isLoading) {
      // A cancelled request never delivers, so the retained state is reset and the next view
      // loads the list again.
      this.viewModel.isLoading = false;
      this.viewModel.shouldReload = true;
    }
    super.onDetach();
  }

  @Override
  public void onPhotoSelected(Course course) {
    // Passes the course and its category as extras and starts the activity for a result, so
    // returning from it triggers a reload.
    Intent intent = new Intent(this.getActivity(), CourseActivity.class);
    intent.putExtra("course", course);
    intent.putExtra("courseCategory", course.getCategory());
    this.startActivityForResult(intent, this.requestCode);
  }

  @Override
  public void onRefresh() {
    SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) _$_findCachedViewById(ViewIds.srlRefresh);
    // Drops the swipe spinner at once. loadCourses turns it back on through showLoading while its
    // request runs, and does nothing if a load is already in flight.
    refreshLayout.setRefreshing(false);
    this.loadCourses();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Snackbar
        .make(_$_findCachedViewById(ViewIds.rootLayout), "", Snackbar.LENGTH_SHORT);
    FragmentActivity activity = this.getActivity();

    // The adapter gets this fragment as its OnActionListener, so a tap on a course reaches
    // onPhotoSelected.
    this.courseAdapter = new CourseAdapter(activity, this);

    RecyclerView recyclerView = (RecyclerView) _$_findCachedViewById(ViewIds.rvCourses);
    Context context = recyclerView.getContext();

    recyclerView.setLayoutManager(new LinearLayoutManager(context));
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setAdapter(this.courseAdapter);

    SwipeRefreshLayout refreshLayout;
    refreshLayout = (SwipeRefreshLayout) _$_findCachedViewById(ViewIds.srlRefresh);

    if (refreshLayout != null) {
      refreshLayout.setOnRefreshListener(this);
    }

    LiveData<List<Course>> topics;
    if (this.viewModel != null) {
      topics = this.viewModel.getTopics();
    } else {
      topics = null;
    }

    // The observer is bound to the view lifecycle, so it stops with the view. A null list gives
    // the adapter an empty list but leaves the views unchanged. An empty list shows the no-course
    // message with the empty icon, and any other list shows the list.
    topics.observe(this.getViewLifecycleOwner(), new Observer<List<Course>>() {
      @Override
      public final void onChanged(List<Course> courses) {
        CourseAdapter adapter = CoursesFragment.this.courseAdapter;
        if (adapter != null) {
          adapter.setCourses(courses != null ? courses : new ArrayList<Course>());
        }
        if (courses != null) {
          if (courses.size() < 1) {
            String message = CoursesFragment.this.getString(R.string.no_course_found);
            showMessage(false, message);
          } else {
            CoursesFragment.this.showList(false);
          }
        }
      }
    });
    // shouldReload is cleared before loading, so a recreated view reuses the retained list instead
    // of fetching again. The exception is when onDetach set the flag after cancelling a running
    // load.
    if (this.viewModel.shouldReload) {
      if (this.viewModel != null) {
        this.viewModel.shouldReload = false;
      }

      this.loadCourses();
    }

    ((TextInputLayout) _$_findCachedViewById(ViewIds.tfSearch)).setEndIconOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        String tag = CoursesFragment.this.tag;
        Log.d(tag, "setEndIconOnClickListener");
      }
    });
    ((TextInputLayout) _$_findCachedViewById(ViewIds.tfSearch)).addOnEditTextAttachedListener(new TextInputLayout.OnEditTextAttachedListener() {
      @Override
      public final void onEditTextAttached(TextInputLayout it) {
        String tag = CoursesFragment.this.tag;
        Log.d(tag, "addOnEditTextAttachedListener");
      }
    });
    ((TextInputLayout) _$_findCachedViewById(ViewIds.tfSearch)).addOnEndIconChangedListener(new TextInputLayout.OnEndIconChangedListener() {
      @Override
      public final void onEndIconChanged(TextInputLayout layout, int previousIcon) {
        String tag = CoursesFragment.this.tag;
        Log.d(tag, "addOnEndIconChangedListener");
      }
    });

    Context requiredContext = this.requireContext();
    ConnectivityLiveData connectivity;
    connectivity = new ConnectivityLiveData(requiredContext);
    // Loads the courses once the connection comes back if they were never loaded.
    connectivity.observe(this.getViewLifecycleOwner(), new Observer<Boolean>() {
      @Override
      public final void onChanged(Boolean isConnected) {
        TopicListState viewModel = CoursesFragment.this.viewModel;
        // Nothing here resets isLoaded after a successful load, so later connectivity changes only
        // update the internet status display.
        if (!viewModel.isLoaded) {
          if (isConnected) {
            CoursesFragment.this.loadCourses();
          }
        }
        AppUtils.showInternetStatus(CoursesFragment.this.getActivity(), isConnected);
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Reloads after any return from CourseActivity, whatever resultCode is.
    if (requestCode == this.requestCode) {
      this.loadCourses();
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Drops the cached references to the destroyed views; the next view is looked up afresh.
    this._$_clearFindViewByIdCache();
  }

  @Override
  public void onAlbumPhotoSelected(Category category, Course course) {
  }

  /**
   * Sends one POST to the getCourses endpoint unless a load is already running. isLoading is set
   * before showLoading so the spinner and progress animation appear, and the callback clears it
   * before calling showLoading again to hide them.
   */
  public final void loadCourses() {
    if (!this.viewModel.isLoading) {

      if (this.viewModel != null) {
        this.viewModel.isLoading = true;
      }

      this.showLoading();
      JSONObject data = new JSONObject();

      try {
        // The body carries page and user_id. A JSONException from put is only logged, and the
        // request still goes out with whatever keys were added.
        data.put("page", (this.viewModel != null ? this.viewModel.page : null));
        data.put("user_id", (this.prefManager != null ? this.prefManager.getUserId() : null));
      } catch (Exception ex) {
        Log.d(this.tag, "getCourseOwner: " + ex.getMessage(), ex);
      }

      // The base API address comes from PrefManager with the application as context, and the URL
      // is that address followed by "getCourses".
      PrefManager prefManager = PrefManager.getInstance(Milera.getInstance());
      String url = prefManager.getApi() + "getCourses";
      Request request;
      request = RequestFactory.postJsonRequest(url, data.toString(),
          new ResponseCallback() {
            @Override
            public final void deliver(String data, VolleyError error) {
              TopicListState vModel = CoursesFragment.this.viewModel;
              if (vModel != null) {
                vModel.isLoading = false;
              }
              CoursesFragment.this.showLoading();
              // Only a body with a data key updates the topics and sets isLoaded. A body without
              // that key just ends the loading state. Unparsable JSON shows the network message
              // with the no-connection icon.
              if (data != null) {

                String tag = CoursesFragment.this.tag;
                Log.d(tag, data);
                try {
                  JSONObject object = new JSONObject(data);
                  if (object.has("data")) {
                    TopicListState vModel1 = CoursesFragment.this.viewModel;
                    if (vModel1 != null) {
                      List<Course> list = Course.listFromJson(object.getJSONArray("data"));
                      vModel1.setTopics(list);
                    }
                    TopicListState vModel2 = CoursesFragment.this.viewModel;
                    if (vModel2 != null) {
                      vModel2.isLoaded = true;
                    }
                  }
                } catch (JSONException ex) {
                  Milera.getInstance().logException(CoursesFragment.class, ex);
                  Log.d(tag, "onReceive: " + ex.getMessage(), ex);

                  CoursesFragment fragment = CoursesFragment.this;
                  String message = fragment.getString(R.string.network_problem_try_again);
                  showMessage(true, message);
                }
              } else if (error != null) {
                String tag = CoursesFragment.this.tag;
                String errorStr = AppUtils.volleyErrorToString(tag, error);

                Milera.getInstance().logError(CoursesFragment.class,
                    AppUtils.volleyErrorToString(CoursesFragment.this.tag, error));
                String ctag = CoursesFragment.this.tag;
                Log.d(ctag, "onErrorResponse: " + errorStr);

                CoursesFragment fragment = CoursesFragment.this;
                String message = fragment.getString(R.string.network_problem_try_again);
                showMessage(true, message);
              }
            }
          });

      // onDetach cancels requests by the tag set here.
      if (this.requestQueue != null) {
        request.setTag(this.tag);
        this.requestQueue.add(request);
      }
    }
  }

  /**
   * The swipe spinner mirrors isLoading. While loading, showList(false) hides the message and
   * shows the list beneath the progress animation. Otherwise only the animation is hidden, and the
   * list or message stays as it was last set.
   */
  public final void showLoading() {
    SwipeRefreshLayout refreshLayout;
    refreshLayout = (SwipeRefreshLayout) _$_findCachedViewById(ViewIds.srlRefresh);
    if (refreshLayout != null) {
      refreshLayout.setRefreshing(this.viewModel.isLoading);
    }
    if (this.viewModel.isLoading) {
      this.showList(false);
      LottieAnimationView progress;

      progress = (LottieAnimationView) _$_findCachedViewById(ViewIds.pbProgress);
      if (progress != null) {
        progress.setVisibility(View.VISIBLE);
      }
    } else {
      LottieAnimationView progress;
      progress = (LottieAnimationView) _$_findCachedViewById(ViewIds.pbProgress);
      if (progress != null) {
        progress.setVisibility(View.GONE);
      }
    }
  }

  /**
   * When showRspView is true, the message text and icon appear and the list is hidden; when it is
   * false, the reverse happens. Every view is null-checked because the cache returns null when no
   * view is present.
   */
  public final void showList(boolean showRspView) {
    if (showRspView) {
      RecyclerView recyclerView = (RecyclerView) _$_findCachedViewById(ViewIds.rvCourses);
      if (recyclerView != null) {
        recyclerView.setVisibility(View.GONE);
      }
      TextView rspText = (TextView) _$_findCachedViewById(ViewIds.tvRspText);
      if (rspText != null) {
        rspText.setVisibility(View.VISIBLE);
      }
      ImageView rspIcon = (ImageView) _$_findCachedViewById(ViewIds.ivRspIcon);
      if (rspIcon != null) {
        rspIcon.setVisibility(View.VISIBLE);
      }
    } else {
      TextView rspText = (TextView) _$_findCachedViewById(ViewIds.tvRspText);
      if (rspText != null) {
        rspText.setVisibility(View.GONE);
      }
      ImageView rspIcon = (ImageView) _$_findCachedViewById(ViewIds.ivRspIcon);
      if (rspIcon != null) {
        rspIcon.setVisibility(View.GONE);
      }
      RecyclerView recyclerView = (RecyclerView) _$_findCachedViewById(ViewIds.rvCourses);
      if (recyclerView != null) {
        recyclerView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * noConnection chooses the icon: true gives ic_no_connection, used for parse and network
   * failures, and false gives ic_empty, used for an empty course list. The method then switches to
   * the message view.
   */
  public final void showMessage(boolean noConnection, String message) {
    TextView rspText = (TextView) _$_findCachedViewById(ViewIds.tvRspText);
    if (rspText != null) {
      rspText.setText(message);
    }

    ImageView rspIcon;
    if (noConnection) {
      rspIcon = (ImageView) _$_findCachedViewById(ViewIds.ivRspIcon);
      if (rspIcon != null) {
        rspIcon.setImageResource(R.drawable.ic_no_connection);
      }
    } else {
      rspIcon = (ImageView) _$_findCachedViewById(ViewIds.ivRspIcon);
      if (rspIcon != null) {
        rspIcon.setImageResource(R.drawable.ic_empty);
      }
    }
    showList(true);
  }

  /**
   * These static helpers forward to the given fragment's fields and methods.
   */
  public static final CourseAdapter getAdapter(
      CoursesFragment coursesFragment) {
    return coursesFragment.courseAdapter;
  }

  /**
   * Calls loadCourses as is, which still skips the request when a load is already running.
   */
  public static final void loadCoursesIfConnected(
      CoursesFragment coursesFragment) {
    coursesFragment.loadCourses();
  }

  public static final void showMessageFrom(CoursesFragment coursesFragment,
      boolean b, String message) {
    coursesFragment.showMessage(b, message);
  }

  public static final void showListFrom(CoursesFragment coursesFragment,
      boolean b) {
    coursesFragment.showList(b);
  }

  /**
   * Calls showLoading, which hides the progress animation only once isLoading is false.
   */
  public static final void hideLoading(CoursesFragment coursesFragment) {
    coursesFragment.showLoading();
  }

  public static final TopicListState getViewModel(
      CoursesFragment coursesFragment) {
    return coursesFragment.viewModel;
  }

  public static final String getTag(CoursesFragment coursesFragment) {
    return coursesFragment.tag;
  }

  public static final class Companion {

    public Companion() {
    }

    /**
     * Returns a new fragment with no arguments set.
     */
    public final CoursesFragment newInstance(String param1, String param2) {
      return new CoursesFragment();
    }
  }
}

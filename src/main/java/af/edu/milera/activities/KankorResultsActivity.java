/*
 * Displays a paged list of exam records handed over by the caller and appends later pages fetched
 * from the server. onCreate takes the keyword and first page from the "mBundle" extra, or the page
 * number and list from saved state, then wires the list, tap handling and an idle-scroll listener
 * that calls fetchPage. fetchPage posts the keyword and page number and relays the reply or error
 * as an app-local broadcast. responseReceiver, registered only between onStart and onStop, parses
 * that broadcast, appends records and advances page. The shared isLoading flag keeps at most one
 * page request in flight.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import milera.ui.base.BaseLanguageActivity;
import h.a.a.listener.OnViewClickListener;
import app.model.StudentRecord;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.util.AppUtils;
import app.util.DividerItemDecoration;
import app.util.RecyclerTouchListener;

import androidx.recyclerview.widget.DefaultItemAnimator;

import java.util.ArrayList;

import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the StudentRecord list passed in "mBundle" under "kankorResults", loads further pages for
 * the same keyword while scrolling, and opens a detail screen on a tap.
 */
public class KankorResultsActivity extends BaseLanguageActivity {

    public static final String TAG = KankorResultsActivity.class.getSimpleName();
    public ResultsAdapter adapter;
    /**
     * Backing list for ResultsAdapter. It is replaced wholesale from saved state or the intent and
     * appended to by responseReceiver, so the adapter always reads it through this field rather
     * than keeping its own copy.
     */
    public ArrayList<StudentRecord> results = new ArrayList<>();
    public AdView adView;
    public String searchKeyword;
    public RecyclerView resultsList;
    public TextView emptyText;
    public ImageView emptyIcon;
    /**
     * True while a page request is outstanding. fetchPage sets it and both request callbacks clear
     * it, so a further idle scroll cannot queue a duplicate request.
     */
    public boolean isLoading;
    public LinearLayoutManager layoutManager;
    /**
     * Number of the last page already merged into results. The first page arrives with the intent,
     * so it starts at 1, and only responseReceiver increments it.
     */
    public int page = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kankor_results);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After recreation, the saved page number and list take the place of the intent's first
        // page; the intent list is read further down only when there is no saved state.
        if (savedInstanceState != null) {
            page = savedInstanceState.getInt("page", 1);
            results = savedInstanceState.getParcelableArrayList("kankorResults");
        }

        // Without the bundle there is neither a keyword nor a first page, so the screen reports a
        // network problem and closes. The return keeps the view setup below from running on a
        // finishing activity.
        if (!getIntent().hasExtra("mBundle") || getIntent().getBundleExtra("mBundle") == null) {
            Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
            finish();
            return;
        }


        Bundle mBundle = getIntent().getBundleExtra("mBundle");
        // searchKeyword stays null if the bundle lacks searchText, which makes fetchPage return at
        // once and limits the screen to the first page.
        if (mBundle != null && mBundle.containsKey("searchText") && mBundle.getString("searchText") != null) {
            searchKeyword = mBundle.getString("searchText");
        }

        emptyText = findViewById(R.id.tvRspText);
        emptyIcon = findViewById(R.id.ivRspIcon);
        resultsList = findViewById(R.id.rvKankorResults);
        layoutManager = new LinearLayoutManager(this);
        resultsList.setLayoutManager(layoutManager);
        resultsList.setItemAnimator(new DefaultItemAnimator());
        resultsList.addItemDecoration(new DividerItemDecoration(this, 1));
        adapter = new ResultsAdapter(this);
        resultsList.setAdapter(adapter);
        resultsList.addOnItemTouchListener(new RecyclerTouchListener(this, resultsList, new OnViewClickListener() {
            @Override
            public void onViewLongClicked(View view, int position) {

            }

            @Override
            public void onViewClicked(View view, int position) {
                // Positions of -1 or past the end of results are ignored, so a tap on a stale or
                // missing row cannot index out of range.
                if (position == -1 || position >= results.size()) return;
                Intent intent = new Intent(KankorResultsActivity.this, KankorResultActivity.class);
                Bundle bundle = new Bundle();
                // The tapped record travels as a Parcelable in a nested bundle under the same
                // "mBundle" key that this screen itself reads.
                bundle.putParcelable("kankorResult", results.get(position));
                intent.putExtra("mBundle", bundle);
                startActivity(intent);
            }
        }));

        // Only on a fresh start is the first page taken from the intent. An empty list shows the
        // empty message instead of the list, and a missing list closes the screen with a toast.
        if (savedInstanceState == null && mBundle != null) {
            if (mBundle.containsKey("kankorResults") && mBundle.getParcelableArrayList("kankorResults") != null) {
                results = mBundle.getParcelableArrayList("kankorResults");
                if (results.size() < 1) {
                    showEmptyMessage(getString(R.string.no_result_found));
                } else {
                    toggleEmptyView(false);
                }
                adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        resultsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Log.d(TAG, "onScrollStateChanged: SCROLL_STATE_IDLE");
                    // Paging is checked only when scrolling stops, not on every scroll step, and
                    // never while a request is running or the list is empty.
                    if (!isLoading && results.size() > 0) {
                        int pastItems = layoutManager.findLastVisibleItemPosition();
                        // The remainder by 20 is zero only when the item count is a whole number
                        // of pages. With 40 items it is 0 and a next page may exist; with 35 items
                        // it is 15, so the last page was short and no request is made.
                        int itemCount = layoutManager.getItemCount() % 20;
                        // Request the next page once the last item is reached and the list holds full pages of 20
                        if (pastItems == results.size() - 1 && itemCount == 0) {
                            // fetchPage is given the next page number but does not change page
                            // itself. page moves forward only once a reply with data arrives, so a
                            // failed request is retried with the same number on the next idle
                            // scroll at the bottom.
                            fetchPage(page + 1);
                        }
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    Log.d(TAG, "onScrollStateChanged: SCROLL_STATE_DRAGGING");
                } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    Log.d(TAG, "onScrollStateChanged: SCROLL_STATE_SETTLING");
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        adView = findViewById(R.id.adView);
        final com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // A failed ad load sends the same request again straight away.
                adView.loadAd(adRequest);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The banner is made visible only once an ad has actually loaded.
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }
        });
    }

    public final void fetchPage(final int page) {
        // Returns at once when no keyword was supplied or a request is already running; otherwise
        // isLoading is set before the request is built.
        if (searchKeyword == null || isLoading) return;
        isLoading = true;
        JSONObject requestJsonObject = new JSONObject();
        try {
            requestJsonObject.put("keyword", searchKeyword);
            // The page number is sent as a string, for example page 3 becomes "3". A JSONException
            // here is only logged, and the request still goes out with whatever fields were set.
            requestJsonObject.put("page", page + "");
        } catch (JSONException e) {
            Log.e(TAG, "searchKankor: " + e.getMessage(), e);
        }
        // The endpoint is the API base from PrefManager with "getKankorResult" appended, and the
        // JSON text is passed as the request body.
        StringRequest request = RequestFactory.postRequest(PrefManager
                .getInstance(Milera.getInstance())
                .getApi() + "getKankorResult", response -> {
            // Both callbacks clear isLoading first and then hand the result on as a broadcast
            // limited to this package by setPackage. The list itself is updated in
            // responseReceiver, not here.
            isLoading = false;
            Log.d(TAG, "searchKankor: response: " + response);
            Intent responseReceiver = new Intent("kankor_search_reasult_response_receiver");
            responseReceiver.setPackage(getPackageName());
            responseReceiver.putExtra("response", response);
            sendBroadcast(responseReceiver);
        }, error -> {
            isLoading = false;
            Milera.getInstance().logError(KankorResultsActivity.class, AppUtils.volleyErrorToString(TAG, error));
            String errorMessage = AppUtils.volleyErrorToString(TAG, error);
            Log.d(TAG, "onErrorResponse: " + errorMessage);
            Intent responseReceiver = new Intent("kankor_search_reasult_response_receiver");
            responseReceiver.setPackage(getPackageName());
            // The error intent carries only an "error" extra, which responseReceiver treats as a
            // signal to log and stop.
            responseReceiver.putExtra("error", errorMessage);
            sendBroadcast(responseReceiver);
        }, requestJsonObject.toString());
        // The request runs on the shared queue held by ImageCache.
        ImageCache.getInstance().getRequestQueue().add(request);
    }

    public BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String response = intent.getStringExtra("response");
            String error = intent.getStringExtra("error");
            // An error, or a reply without a body, leaves results and page unchanged.
            if (error != null || response == null) {
                Log.d(TAG, "onReceive: error: " + error);
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(response);
                // A reply without a "data" array is ignored. With one, the parsed records are
                // appended after the existing rows and page goes up by one; for example, the reply
                // to fetchPage(2) moves page from 1 to 2.
                if (jsonObject.has("data")) {
                    results.addAll(StudentRecord.fromJsonArray(jsonObject.getJSONArray("data")));
                    page++;
                    adapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                // Malformed JSON is reported through the application's exception log, and the list
                // is left as it was.
                Milera.getInstance().logException(KankorResultsActivity.class, e);
                Log.e(TAG, "onReceive: " + e.getMessage(), e);
            }

        }
    };


    /**
     * Sets the text and icon before the list is swapped out for the empty view.
     */
    public final void showEmptyMessage(String message) {
        emptyText.setText(message);
        emptyIcon.setImageResource(R.drawable.ic_empty);
        toggleEmptyView(true);
    }

    /**
     * Shows either the list or the empty text and icon, never both; GONE also removes the hidden
     * part from layout.
     */
    public final void toggleEmptyView(boolean isShow) {
        if (isShow) {
            resultsList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            emptyIcon.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
            emptyIcon.setVisibility(View.GONE);
            resultsList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar's up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page", page);
        // Saving the whole list along with page lets a recreated screen carry on paging from where
        // it was without fetching earlier pages again.
        outState.putParcelableArrayList("kankorResults", results);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered as not exported and only while the screen is started. A reply
        // that arrives after onStop does not reach it, although the request callback still clears
        // isLoading.
        app.util.compat.ContextCompat.registerReceiver(this, responseReceiver, 
                new IntentFilter("kankor_search_reasult_response_receiver"),
                Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(responseReceiver);
    }

    /**
     * Reads straight from the activity's results field, so every change to that list must be
     * followed by a notify call.
     */
    public class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.ResultViewHolder> {

        public final LayoutInflater inflater;

        public ResultsAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public void onBindViewHolder(ResultViewHolder holder, int position) {
            holder.bind(results.get(position));
        }

        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ResultViewHolder(inflater.inflate(R.layout.list_item_kankor_results, parent, false));
        }

        @Override
        public int getItemCount() {
            return results.size();
        }

        public class ResultViewHolder extends RecyclerView.ViewHolder {

            public TextView idNo, name, fatherName, grandFatherName, province;

            public ResultViewHolder(View itemView) {
                super(itemView);
                idNo = itemView.findViewById(R.id.tvIdNo);
                name = itemView.findViewById(R.id.tvName);
                fatherName = itemView.findViewById(R.id.tvFatherName);
                grandFatherName = itemView.findViewById(R.id.tvGrandFatherName);
                province = itemView.findViewById(R.id.tvProvince);
            }

            /**
             * Each value goes through String.format("%s"), so a null field shows as the text
             * "null" instead of failing.
             */
            public void bind(StudentRecord record) {
                idNo.setText(String.format("%s", record.getIdNo()));
                name.setText(String.format("%s", record.getName()));
                fatherName.setText(String.format("%s", record.getFatherName()));
                grandFatherName.setText(String.format("%s", record.getGrandFatherName()));
                province.setText(String.format("%s", record.getProvince()));
            }
        }
    }

}

/*
 * Lists strings from the items field in a RecyclerView, one row per string with only its title
 * filled in, and listens for connectivity broadcasts while the activity is visible. The adapter
 * and the view holder are inner classes that read the activity's items list directly, so changing
 * that list changes what the adapter reports. The network receiver is registered in onStart and
 * unregistered in onStop, and each broadcast triggers an internet check through AppUtils.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.views.VerticalProgressBar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import h.a.a.listener.OnViewClickListener;
import milera.ui.base.BaseLanguageActivity;
import app.util.AppUtils;
import app.util.RecyclerTouchListener;

import java.util.ArrayList;

public class BrowseActivity extends BaseLanguageActivity implements OnViewClickListener {
    public static final String TAG = BrowseActivity.class.getSimpleName();
    public RecyclerView recyclerView;
    /**
     * Starts empty; getItemCount and onBindViewHolder read this list directly, so with no strings
     * added the list shows no rows.
     */
    public ArrayList<String> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.rvSubjects);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new LearnAdapter(this));

        // Touch events on rows are passed back to this activity through the OnViewClickListener
        // callbacks.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, this));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each connectivity change broadcast received between onStart and onStop runs
     * AppUtils.checkInternetConnection with this activity as the context.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: networkStateChangeReceiver");
            AppUtils.checkInternetConnection(BrowseActivity.this);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // This must stay paired with the unregister in onStop, because Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        registerReceiver(networkReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(networkReceiver);
    }

    @Override
    public void onViewClicked(View view, int position) {

    }

    @Override
    public void onViewLongClicked(View view, int position) {

    }

    public class LearnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public final LayoutInflater inflater;

        public LearnAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row is inflated with attachToRoot false because the RecyclerView adds the row
            // itself.
            return new LearnItemViewHolder(inflater.inflate(R.layout.list_item_learn, parent, false));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            // The cast holds because onCreateViewHolder creates only LearnItemViewHolder
            // instances, whatever the view type.
            LearnItemViewHolder holder = (LearnItemViewHolder) viewHolder;
            String learningItem = items.get(position);
            holder.titleText.setText(learningItem);
        }
    }

    /**
     * Looks up all row views once at creation; the adapter sets only titleText, and the rest keep
     * whatever the layout gives them.
     */
    public class LearnItemViewHolder extends RecyclerView.ViewHolder {
        public TextView lastUpdatedText;
        public TextView bodyText;
        public TextView titleText;
        public ImageView imageView;
        public VerticalProgressBar progressBar;

        public LearnItemViewHolder(View v) {
            super(v);
            imageView = (ImageView) v.findViewById(R.id.ivImage);
            progressBar = (VerticalProgressBar) v.findViewById(R.id.pbProgress);
            titleText = (TextView) v.findViewById(R.id.tvTitle);
            bodyText = (TextView) v.findViewById(R.id.tvText);
            lastUpdatedText = (TextView) v.findViewById(R.id.tvLastUpdatedDate);
        }

    }

}

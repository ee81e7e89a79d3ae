/*
 * Shows a post's poll choices as a list inside a feed item. The constructor keeps the preferences,
 * request queue, item class, log tag and feed adapter in its own fields. On every bind, bindPoll
 * passes all of them, with the post and the holder's position, into a new PollOptionAdapter.
 */
package app.post.holder;

import af.edu.milera.R;
import af.edu.milera.utils.PrefManager;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.NewsFeedAdapter;
import app.adapter.PollOptionAdapter;
import app.model.Post;

import androidx.fragment.app.FragmentManager;

import com.android.volley.RequestQueue;

public class PollViewHolder extends PostViewHolder {
    public RecyclerView pollOptionsRecycler;
    public String logTagValue;
    public NewsFeedAdapter newsFeedAdapterValue;
    public PrefManager prefManagerValue;
    public RequestQueue requestQueue;
    public Class itemClass;

    public PollViewHolder(View itemView, String logTag, Class itemClass, Fragment fragment, Activity activity, PrefManager prefManager, RequestQueue requestQueue, FragmentManager fragmentManager, NewsFeedAdapter newsFeedAdapter) {
        super(itemView, logTag, itemClass, fragment, activity, prefManager, requestQueue, fragmentManager, newsFeedAdapter);
        this.logTagValue = logTag;
        this.itemClass = itemClass;
        this.prefManagerValue = prefManager;
        this.requestQueue = requestQueue;
        this.newsFeedAdapterValue = newsFeedAdapter;
        pollOptionsRecycler = itemView.findViewById(R.id.rvPollOptions);

        this.prefManagerValue = prefManager;
        this.requestQueue = requestQueue;
        this.itemClass = itemClass;
        this.logTagValue = logTag;
        this.newsFeedAdapterValue = newsFeedAdapter;
    }

    public void bindPoll(Post post) {
        // Vertical scrolling is turned off for this list, so the options do not scroll on their
        // own inside the scrolling feed; auto-measure is switched on further below.
        pollOptionsRecycler.setLayoutManager(new LinearLayoutManager(this.itemView.getContext()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        // getAdapterPosition() is read at bind time, so the adapter gets the position this holder
        // has when bindPoll runs.
        pollOptionsRecycler.setAdapter(new PollOptionAdapter(this.itemView.getContext(), this.prefManagerValue, post, getAdapterPosition(), this.requestQueue, this.itemClass, this.logTagValue, this.newsFeedAdapterValue));
        pollOptionsRecycler.setHasFixedSize(true);
        pollOptionsRecycler.setNestedScrollingEnabled(false);
        if (pollOptionsRecycler.getLayoutManager() != null) {
            pollOptionsRecycler.getLayoutManager().setAutoMeasureEnabled(true);
        }
    }
}

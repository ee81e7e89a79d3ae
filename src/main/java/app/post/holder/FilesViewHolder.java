/*
 * Shows a post's attached files as a horizontal strip inside a feed item, on top of the header,
 * counts and click handling from PostViewHolder. The constructor sets the list layout once, and
 * each bindFiles call resets that layout and attaches a new FileAdapter for the given post.
 */
package app.post.holder;

import af.edu.milera.R;
import af.edu.milera.utils.PrefManager;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.FileAdapter;
import app.adapter.NewsFeedAdapter;
import h.a.a.listener.OnSelectionListener;
import app.model.Post;

import androidx.fragment.app.FragmentManager;

import com.android.volley.RequestQueue;

public class FilesViewHolder extends PostViewHolder {
    public RecyclerView filesRecycler;
    public String source;
    public OnSelectionListener listener;

    /**
     * The logTag is kept as the source passed to each FileAdapter, and the selection listener is
     * held so every rebind hands the same one on.
     */
    public FilesViewHolder(View itemView, String logTag, Class itemClass, Fragment fragment, Activity activity, PrefManager prefManager, RequestQueue requestQueue, FragmentManager fragmentManager, NewsFeedAdapter newsFeedAdapter, OnSelectionListener listener) {
        super(itemView, logTag, itemClass, fragment, activity, prefManager, requestQueue, fragmentManager, newsFeedAdapter);
        this.source = logTag;
        this.listener = listener;
        filesRecycler = itemView.findViewById(R.id.rvFiles);
        configureRecyclerView();
    }

    public void bindFiles(Post post, int adapterPosition) {
        // The layout is reapplied on every bind, so a recycled holder always starts from the
        // horizontal, non-nested setup before the new adapter is attached.
        configureRecyclerView();
        // adapterPosition comes from the caller rather than from getAdapterPosition(), so the
        // adapter gets the position the feed used for this bind.
        filesRecycler.setAdapter(new FileAdapter(itemView.getContext(), post, source, listener, adapterPosition));
    }

    public final void configureRecyclerView() {
        filesRecycler.setLayoutManager(new LinearLayoutManager(this.itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        filesRecycler.setItemAnimator(new DefaultItemAnimator());
        filesRecycler.setHasFixedSize(true);
        filesRecycler.setNestedScrollingEnabled(false);
        if (filesRecycler.getLayoutManager() != null) {
            filesRecycler.getLayoutManager().setAutoMeasureEnabled(true);
        }
    }
}

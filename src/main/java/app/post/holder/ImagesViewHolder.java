/*
 * Lays out a post's images inside a feed item and picks the list shape from how many images the
 * post has. The constructor sets a one-column vertical list before any post is known. bindImages
 * then resets the layout for the actual image count and attaches a new ImagesAdapter built from
 * the post and the log tag.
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
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.adapter.ImagesAdapter;
import app.adapter.NewsFeedAdapter;
import app.model.Post;

import androidx.fragment.app.FragmentManager;

import com.android.volley.RequestQueue;

public class ImagesViewHolder extends PostViewHolder {
    public RecyclerView imagesRecycler;
    public String logTagValue;

    public ImagesViewHolder(View itemView,
                            String logTag,
                            Class itemClass,
                            Fragment fragment, Activity activity,
                            PrefManager prefManager,
                            RequestQueue requestQueue,
                            FragmentManager fragmentManager,
                            NewsFeedAdapter newsFeedAdapter) {
        super(itemView, logTag, itemClass, fragment, activity, prefManager, requestQueue, fragmentManager, newsFeedAdapter);
        this.logTagValue = logTag;
        imagesRecycler = itemView.findViewById(R.id.layoutImages);
        configureRecyclerView(0);// vertical layout for empty images
    }

    public void bindImages(Post post) {
        // The layout manager is replaced on each bind because a recycled holder may still carry
        // the layout chosen for an earlier post with a different image count.
        configureRecyclerView(post.getImages().size());
        imagesRecycler.setAdapter(new ImagesAdapter(this.itemView.getContext(), post, logTagValue));
    }

    public final void configureRecyclerView(int imagesCount) {
        // Two or more images go into a two-column staggered vertical grid, so 3 images fill two
        // columns; 0 or 1 image uses a plain vertical list.
        if (imagesCount >= 2) {
            imagesRecycler.setLayoutManager(new StaggeredGridLayoutManager(2, LinearLayoutManager.VERTICAL));
        } else {
            imagesRecycler.setLayoutManager(new LinearLayoutManager(this.itemView.getContext(), LinearLayoutManager.VERTICAL, false));
        }

        imagesRecycler.setItemAnimator(new DefaultItemAnimator());
        imagesRecycler.setHasFixedSize(true);
        imagesRecycler.setNestedScrollingEnabled(false);
        if (imagesRecycler.getLayoutManager() != null) {
            imagesRecycler.getLayoutManager().setAutoMeasureEnabled(true);
        }
    }
}

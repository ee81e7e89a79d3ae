/*
 * Shows animated GIF stickers and reports which one the user taps. Each row loads its sticker
 * through Glide as a GIF from StickerUrls.stickerUrl joined with the item's relative path. A tap
 * passes only that relative path to the OnPathListener. setItems and setGifs swap the whole list
 * and redraw every row.
 */
package app.adapter;

import af.edu.milera.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import h.a.a.listener.OnPathListener;
import app.model.ResourceLink;
import app.network.StickerUrls;

import java.util.ArrayList;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class GifAdapter extends RecyclerView.Adapter<GifAdapter.GifViewHolder> {
    private final LayoutInflater inflater;
    private ArrayList<ResourceLink> items;
    private Context context;
    /**
     * May be null; taps are then ignored.
     */
    private OnPathListener listener;

    public GifAdapter (Context context, ArrayList<ResourceLink> items, String logTag, OnPathListener listener) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public GifViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.gif_item, parent, false);
        return new GifViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GifViewHolder holder, int position) {
        holder.bindItem(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the list reference and redraws all rows, with no per-item change tracking.
     */
    public void setItems (ArrayList<ResourceLink> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setGifs (ArrayList<ResourceLink> gifs) {
        setItems(gifs);
    }

    public class GifViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;

        public GifViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.imageView);
        }

        /**
         * DiskCacheStrategy.RESOURCE stores the decoded result rather than the downloaded source,
         * and the memory cache stays enabled.
         */
        public void bindItem(ResourceLink item, int position) {
            RequestBuilder requestBuilder = Glide.with(context).asGif();
            // The model is the base string followed directly by item.getUrl(), with no separator
            // added, so the base must end exactly where the path begins.
            requestBuilder.load(StickerUrls.stickerUrl + item.getUrl());
            requestBuilder
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE).skipMemoryCache(false))
                    .into(image);

            image.setOnClickListener(v -> {
                if (listener != null) {
                    // The listener receives the relative item.getUrl(), not the full string that
                    // was loaded.
                    listener.onPathSelected((item.getUrl()));
                }
            });
        }
    }
}

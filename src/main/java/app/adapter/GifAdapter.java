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

import l.c.a.b;
import l.c.a.h_2;
import l.c.a.m.o.j_2;
import l.c.a.q.f;

/**
 * Grid of stickers. Each tap reports the item's relative path, not the full URL.
 */
public class GifAdapter extends RecyclerView.Adapter<GifAdapter.GifViewHolder> {
    private final LayoutInflater inflater;
    /**
     * Held by reference and not copied, so outside changes must be followed by setItems or a
     * notify call.
     */
    private ArrayList<ResourceLink> items;
    private Context context;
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
     * Replaces the whole list and redraws every row. Passing null makes getItemCount throw.
     */
    public void setItems (ArrayList<ResourceLink> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public class GifViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;

        public GifViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.imageView);
        }

        public void bindItem(ResourceLink item, int position) {
            // The load URL is the shared sticker prefix plus the item's relative path, e.g. prefix
            // + "cat.gif".
            h_2 requestBuilder = b.t(context).l();
            requestBuilder.Q0(StickerUrls.stickerUrl + item.getUrl());
            requestBuilder
                    .b(new f().g(j_2.d).l0(false))
                    .K0(image);

            // A null listener turns taps into no-ops. The listener gets item.getUrl() without the
            // prefix.
            image.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onPathSelected((item.getUrl()));
                }
            });
        }
    }
}
